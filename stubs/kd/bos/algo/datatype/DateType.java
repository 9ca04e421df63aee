/*
 * Stand-in of the kd.bos platform: the Date column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
