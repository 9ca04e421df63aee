/*
 * The start: does the host's part and no more. It sets the current user, puts a few records into the
 * stand-in's data store, opens each form of the module through the stand-in, does one user action on
 * each and prints what the form then shows.
 */
package kd.mmc.rccp.example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs each form in turn in one process without clearing records between steps, so the user saved
 * first is the one whose id is later read back as creator of the adjustment records.
 */
public class RccpExample {

    public static void main(String[] args) {
        // The id read from the saved user record becomes the current user id, which the analysis
        // step reads back and stores as the creator of its adjustments.
        RequestContext.getOrCreate().setCurrUserId(save("bos_user", "number", "admin").getLong("id"));

        System.out.println("== rccp_evaplan_list: select the third plan and set it as the default");
        // Three plans are saved and only the first is flagged as default, so the printed rows show
        // whether setdef moved the flag to the selected row.
        save("rccp_evaplan", "name", "Plan 1", "isdef", true);
        save("rccp_evaplan", "name", "Plan 2", "isdef", false);
        save("rccp_evaplan", "name", "Plan 3", "isdef", false);
        FormView list = FormView.open("rccp_evaplan_list");
        BillList billList = list.getControl("billlistap");
        // Row indexes start at zero, so 2 selects the third of the three plans.
        billList.select(2);
        list.invokeOperation("setdef");
        billList.getRows().forEach(r -> System.out.println(r.getString("name") + " isdef=" + r.getBoolean("isdef")));

        System.out.println("== rccp_resourceregister: change the type from 01 to 02");
        // The register opens on the key of a record that already holds type "01", so editing it to
        // "02" changes an existing value.
        FormView register = FormView.open("rccp_resourceregister", save("rccp_resourceregister", "type", "01").getPkValue());
        register.edit("type", "02");
        // Prints the caption and the visibility of the two related fields as they stand after the
        // type change.
        for (String key : new String[] {"relativeresource", "relativetransfer"}) {
            System.out.println(key + ": " + ((BasedataEdit) register.getControl(key)).getCaption()
                    + (register.isVisible(key) ? ", visible" : ", hidden"));
        }

        System.out.println("== rccp_rescapacitydef: 8 h at factor 75, then pick a resource with 2 machines");
        DynamicObject lathe = save("mpdm_resources", "number", "RES-01", "name", "Lathe", "resourcecount", 2);
        FormView capacity = FormView.open("rccp_rescapacitydef");
        // An entry row has to exist at index 0 before the edits that name row 0 can reach it.
        capacity.getModel().insertEntryRow("capacityinfo", 0);
        capacity.edit("daystandworkhours", new BigDecimal("8"), 0);
        capacity.edit("capacityfactor", new BigDecimal("75"), 0);
        // The lookup supplies the saved Lathe record, whose resourcecount of 2 lets the output
        // show how the form fills number, name and qty from it.
        capacity.lookup("resource", -1, lathe);
        DataModel model = capacity.getModel();
        // stripTrailingZeros and toPlainString print the actual hours without trailing zeros or
        // exponent notation.
        System.out.println(model.getValue("number") + " " + model.getValue("name") + ", qty " + model.getValue("qty")
                + (capacity.isEnabled("qty") ? " (editable)" : " (locked)") + ", actual hours "
                + ((BigDecimal) model.getValue("dayactualworkhours", 0)).stripTrailingZeros().toPlainString());

        System.out.println("== rccp_sourceuse: add a replacement resource to two selected rows");
        FormView use = FormView.open("rccp_sourceuse");
        use.getModel().insertEntryRow("entryentity", 0);
        use.getModel().insertEntryRow("entryentity", 1);
        ((EntryGrid) use.getControl("entryentity")).selectRows(new int[] {0, 1}, 1);
        use.invokeOperation("newreplace");
        // Prints the group, replacement resource and priority of each entry row after newreplace.
        for (DynamicObject row : use.getModel().getEntryEntity("entryentity")) {
            System.out.println("row " + row.get("seq") + ": group " + row.get("tdgroup") + ", replacement "
                    + row.get("tdresources") + ", priority " + row.get("tdpriority"));
        }

        System.out.println("== rccp_result_analysis: select both calculations and click");
        // Both logs have status "C", the status that EmptyDataQueryPluginTest expects to give no
        // error.
        DynamicObject log1 = save("rccp_calculate_log", "number", "LOG-001", "calculatestatus", "C");
        DynamicObject log2 = save("rccp_calculate_log", "number", "LOG-002", "calculatestatus", "C");
        long user = RequestContext.getOrCreate().getCurrUserId();
        // Each adjustment ties one log to the current user, and the analysis form lists
        // calculations through these records.
        save("rccp_adjustdeta", "name", "V1", "creator", user, "logid", log1);
        save("rccp_adjustdeta", "name", "V2", "creator", user, "logid", log2);
        FormView analysis = FormView.open("rccp_result_analysis");
        CardEntry cards = analysis.getControl("entryentity");
        // Both cards are selected before the click, so the result entry gets one row per selected
        // card.
        cards.selectRows(new int[] {0, 1}, 0);
        cards.clickRow(0);
        for (DynamicObject row : analysis.getModel().getEntryEntity("entryresult")) {
            System.out.println(row.get("logid") + " score " + row.get("zhpf") + " suggested " + row.get("chktj"));
        }

        System.out.println("== rccp_detarpt: edit the capacity of R1 on 2026-12-07 from 10 to 12");
        FormView report = FormView.open("rccp_detarpt");
        // loadEntry puts one row straight into the detail grid, with num1 holding 10 as R1's
        // capacity.
        report.getModel().loadEntry("resentryentitydetail", "resnumberdetail,staquota,resourceid,num1",
                new Object[] {"R1", "A", "501", 10});
        // The edit from 10 to 12 is expected to add a row to changeentity, which the loop then
        // prints.
        report.edit("num1", 12, 0);
        for (DynamicObject row : report.getModel().getEntryEntity("changeentity")) {
            System.out.println(row.get("changeobject") + " " + row.get("changefiled") + " " + row.get("changedate")
                    + " " + row.get("changevalue") + " status " + row.get("changestat"));
        }
        TreeView tree = report.getControl("treeplan");
        // The text of the currentadjust node includes the number of logged changes.
        System.out.println("tree: " + tree.getNode("currentadjust").getText());
    }

    /**
     * Pairs the arguments as field name then value; with an odd count the last i + 1 is past the
     * end and throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The same object is returned after the save, so callers can read getPkValue or the "id"
        // field from it.
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }
}
