/*
 * Stand-in of the kd.bos platform: the type of a data set column.
 */
package kd.bos.algo;

public abstract class DataType {

    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
}
