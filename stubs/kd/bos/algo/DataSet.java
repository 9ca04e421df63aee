/*
 * Stand-in of the kd.bos platform: a data set, the rows of one row meta.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    RowMeta getRowMeta();
}
