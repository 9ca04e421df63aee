/*
 * Stand-in of the kd.bos platform: a group reduce that emits its result rows to a collector.
 */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract void reduce(Iterator<Row> iterator, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
