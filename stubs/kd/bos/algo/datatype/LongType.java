/*
 * Stand-in of the kd.bos platform: the Long column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
}
