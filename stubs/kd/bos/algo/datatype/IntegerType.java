/*
 * Stand-in of the kd.bos platform: the Integer column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
}
