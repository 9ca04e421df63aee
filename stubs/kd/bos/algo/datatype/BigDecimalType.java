/*
 * Stand-in of the kd.bos platform: the BigDecimal column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
