/*
 * Stand-in of the kd.bos platform: the list of a list form. It shows the stored records of its
 * entity (refresh reloads them) and keeps the user's selection.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private final String entity;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, FormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    public void refresh() {
        rows = Arrays.asList(BusinessDataServiceHelper.load(entity, "", null));
        selectedRows.clear();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user selects rows of the list. */
    public void select(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
