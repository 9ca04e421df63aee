/*
 * Stand-in of the kd.bos platform: the style of one grid cell (field and row).
 */
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;
    private int row;
    private String backColor;
    private String foreColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getBackColor() {
        return backColor;
    }

    public String getForeColor() {
        return foreColor;
    }
}
