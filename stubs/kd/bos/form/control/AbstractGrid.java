/*
 * Stand-in of the kd.bos platform: a grid of an entry; it keeps the cell styles last set on it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormView;

public abstract class AbstractGrid extends Control {

    private List<CellStyle> cellStyles = new ArrayList<>();

    protected AbstractGrid(String key, FormView view) {
        super(key, view);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles = new ArrayList<>(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
