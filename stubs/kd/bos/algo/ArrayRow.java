/*
 * Stand-in of the kd.bos platform: a row holding its values in the column order of a row meta.
 */
package kd.bos.algo;

public class ArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(String name) {
        int i = rowMeta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name);
        }
        return values[i];
    }
}
