/*
 * Stand-in of the kd.bos platform: builds a data set.
 */
package kd.bos.algo;

public interface DataSetBuilder {

    DataSet build();
}
