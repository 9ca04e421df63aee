/*
 * Before each draft and sync test, resets the store and saves the test user. It then saves two
 * drafts and one version for that user, plus one draft for user 2. Only then does it open
 * rccp_detarpt and fill the detail and order-load grids. Its helpers return the change log, cell
 * styles, tree node texts and the last notice as strings for tests to compare, and they select
 * change rows.
 */
package kd.mmc.rccp.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The capacity report rccp_detarpt opened on stored drafts and versions, its grids filled as a report load does. */
class RccpdetaRptFixture {

    /**
     * Each field is set once by the constructor and shared by every helper.
     */
    final FormView view;
    final DataModel model;
    final TreeView tree;
    /**
     * draftA holds one change of R1 on 2026-12-07 from 10 to 16 at absolute row 0, draftB holds
     * none, and version is linked to log LOG-9.
     */
    final DynamicObject draftA;
    final DynamicObject draftB;
    final DynamicObject version;

    RccpdetaRptFixture() {
        Records.reset();
        // The user is stored with the fixed id Records.USER, so a syncuserid reference resolves to
        // this user.
        Records.save("bos_user", "id", Records.USER, "number", "tester");
        draftA = adjustment("Plan A", Records.USER, 0L, new String[] {"R1", "2026-12-07", "10", "16", "0"});
        draftB = adjustment("Plan B", Records.USER, 0L);
        DynamicObject log = Records.save("rccp_calculate_log", "number", "LOG-9", "calculatestatus", "C");
        version = adjustment("V1", Records.USER, log, new String[] {"R1", "2026-12-08", "20", "25", "0"},
                new String[] {"R2", "2026-12-07", "8", "9", "2"});
        // A draft of user 2 that the report must leave out of its draft nodes.
        adjustment("Plan X", 2L, 0L);
        view = FormView.open("rccp_detarpt");
        model = view.getModel();
        tree = view.getControl("treeplan");
        // Detail rows are R1 A (absolute row 0), R1 F (row 1) and R2 A (row 2); the tests log num1
        // as 2026-12-07 and num2 as 2026-12-08.
        model.loadEntry("resentryentitydetail", "resnumberdetail,staquota,resourceid,num1,num2",
                new Object[] {"R1", "A", "501", 10, 20},
                new Object[] {"R1", "F", "501", 150, 100},
                new Object[] {"R2", "A", "502", 8, 8});
        // Order rows PO001 and PO002, with their planned dates given as text.
        model.loadEntry("orderloadentryentity",
                "orloadbillno,pronumber,productid,orloadoriginorderqty,orloadplanstartdate,orloadplanenddate",
                new Object[] {"PO001", "P1", 9L, 100, "2026-12-01", "2026-12-10"},
                new Object[] {"PO002", "P2", 8L, 50, "2026-12-02", "2026-12-09"});
    }

    /** A stored rccp_adjustdeta with detail change rows {resource, column caption, old, new, absolute row}. */
    static DynamicObject adjustment(String name, long creator, Object logid, String[]... changes) {
        DynamicObject record = new DynamicObject("rccp_adjustdeta");
        record.set("name", name);
        record.set("creator", creator);
        record.set("logid", logid);
        for (String[] change : changes) {
            // Each change array becomes one pending change of type "A" in the detail grid, with
            // its value written as "old->new".
            DynamicObject row = record.getDynamicObjectCollection("changeentity").addNew();
            row.set("changetime", new Date());
            row.set("changetype", "A");
            row.set("changeobject", change[0]);
            row.set("changefiled", "产能(h)");
            row.set("changevalue", change[2] + "->" + change[3]);
            row.set("changestat", "A");
            row.set("changedate", change[1]);
            row.set("syncdesc", "");
            row.set("sourceentrykey", "resentryentitydetail");
            // sourcefield and changedate both hold the date text of the changed column.
            row.set("sourcefield", change[1]);
            row.set("sourceabsoluterow", Integer.valueOf(change[4]));
            row.set("sourcecacheprefix", "deta");
            row.set("sourceoldvalue", change[2]);
            row.set("sourcenewvalue", change[3]);
            row.set("sourcepkfield", "resnumberdetail+staquota");
            // The key value joins the resource and "+A" to match the two parts of sourcepkfield,
            // so each change points at a staquota "A" row.
            row.set("sourcepkvalue", change[0] + "+A");
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    static Date day(String text) {
        // The text is parsed in the default time zone, and a malformed text is rethrown as an
        // unchecked exception, so callers need no throws clause.
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The change log as "object field date value status" per row. */
    List<String> log() {
        return model.getEntryEntity("changeentity").stream()
                .map(r -> r.get("changeobject") + " " + r.get("changefiled") + " " + r.get("changedate") + " "
                        + r.get("changevalue") + " " + r.get("changestat"))
                .collect(Collectors.toList());
    }

    /** The cell styles of a grid as "field:row:back colour:fore colour". */
    List<String> styles(String grid) {
        // The styles are sorted so the comparison does not depend on the order in which they were
        // set.
        return ((AbstractGrid) view.getControl(grid)).getCellStyles().stream()
                .map(s -> s.getFieldKey() + ":" + s.getRow() + ":" + s.getBackColor() + ":" + s.getForeColor())
                .sorted().collect(Collectors.toList());
    }

    /** The texts of the tree nodes under a parent. */
    List<String> nodes(String parentId) {
        // Keeps the tree's order, which the tests check as the order of the drafts.
        return tree.getNodes().stream().filter(n -> parentId.equals(n.getParentid())).map(n -> n.getText())
                .collect(Collectors.toList());
    }

    String adjustNode() {
        return tree.getNode("currentadjust").getText();
    }

    /**
     * The second argument is the first selected row, or 0 when no row is given.
     */
    void selectChanges(int... rows) {
        ((EntryGrid) view.getControl("changeentity")).selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }

    String lastNotice() {
        List<String> notices = view.getNotices();
        // Returns null when no notice was shown, so a missing notice fails the compare instead of
        // throwing.
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }
}
