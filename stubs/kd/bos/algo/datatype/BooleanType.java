/*
 * Stand-in of the kd.bos platform: the Boolean column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
}
