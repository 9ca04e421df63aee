/*
 * Stand-in of the kd.bos platform: the entry point of the algo engine. Here it only builds data sets
 * in memory from a row meta.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Algo {

    public static Algo create(String name) {
        return new Algo() {
        };
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Row> rows = new ArrayList<>();
        return () -> new DataSet() {
            @Override
            public RowMeta getRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }
        };
    }
}
