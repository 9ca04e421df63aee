/*
 * Checks the resource consumption bill form rccp_sourceuse, opened fresh per test after
 * Records.reset empties the store and signs in the test user. Tests act as a user: lookups on
 * unit, material and item-class fields, value edits, row selection on the entryentity grid, and
 * the newreplace and deleteentry operations. They then read values, enabled states, notices and,
 * through groups(), each row's group/replacement/priority. A replacement group ties main rows
 * (tdresources false) to replacement rows (true) by a shared tdgroup, with replacements numbered
 * in tdpriority from 1.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ResourceExpendEditPluginTest {

    private FormView view;
    private DataModel model;
    private EntryGrid grid;

    @BeforeEach
    void open() {
        Records.reset();
        view = FormView.open("rccp_sourceuse");
        model = view.getModel();
        grid = view.getControl("entryentity");
    }

    private void addRows(int count) {
        for (int i = 0; i < count; i++) {
            // Inserting at the current row count appends each new row at the end.
            model.insertEntryRow("entryentity", model.getEntryRowCount("entryentity"));
        }
    }

    private void select(int... rows) {
        // The second argument is the last selected row, or 0 when nothing is selected.
        grid.selectRows(rows, rows.length == 0 ? 0 : rows[rows.length - 1]);
    }

    /** group/replacement/priority of each row, e.g. "001/false/0". */
    private String groups() {
        // An unset group prints as nothing and an unset priority as "null", so "/false/null" is a
        // plain row that has been through a group change.
        return model.getEntryEntity("entryentity").stream()
                .map(r -> r.get("tdgroup") + "/" + r.get("tdresources") + "/" + r.get("tdpriority"))
                .collect(Collectors.joining(" "));
    }

    @Test
    void theUnitLookupOffersTheMaterialsConvertibleUnits() {
        // Steel's base unit is kg. g is linked both as a multi-unit and by the kg->g conversion,
        // and mg by the g->mg conversion. box has no link and must not be offered.
        DynamicObject kg = Records.save("bd_measureunits", "number", "kg");
        DynamicObject g = Records.save("bd_measureunits", "number", "g");
        DynamicObject mg = Records.save("bd_measureunits", "number", "mg");
        Records.save("bd_measureunits", "number", "box");
        DynamicObject steel = Records.save("bd_material", "number", "M-01", "name", "Steel", "baseunit", kg);
        Records.save("bd_multimeasureunit", "materialid", steel.getPkValue(), "measureunitid", g);
        Records.save("bd_measureunitconv", "srcmuid", kg, "desmuid", g);
        Records.save("bd_measureunitconv", "srcmuid", g, "desmuid", mg);

        // Before a material is picked the unit lookup carries no filter at all.
        assertNull(view.lookup("unit", -1, null).getListFilterParameter().getFilter());

        view.lookup("proclass", -1, steel);
        QFilter filter = view.lookup("unit", -1, null).getListFilterParameter().getFilter();
        // Runs the lookup's filter over all units to see which numbers it lets through.
        Set<Object> offered = QueryServiceHelper.query("bd_measureunits", "number", filter.toArray()).stream()
                .map(u -> u.get("number")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("kg", "g", "mg")), offered);
    }

    @Test
    void pickingAMaterialCopiesItAndItsBaseUnit() {
        DynamicObject kg = Records.save("bd_measureunits", "number", "kg");
        view.lookup("proclass", -1, Records.save("bd_material", "number", "M-01", "name", "Steel", "baseunit", kg));
        assertEquals("M-01", model.getValue("number"));
        assertEquals("Steel", model.getValue("name"));
        assertEquals(kg.getPkValue(), ((DynamicObject) model.getValue("unit")).getPkValue());

        // Switching protype to a BOM drops the unit copied from the material.
        view.edit("protype", "bd_bom");
        assertNull(model.getValue("unit"));
    }

    @Test
    void theItemClassLookupOfAWorkCentreIsNarrowed() {
        // Without the work-centre type the item-class lookup has no caption.
        assertNull(view.lookup("itemclass", -1, null).getCaption());
        view.edit("itemclasstype", "mpdm_workcentre");
        ListShowParameter parameter = view.lookup("itemclass", -1, null);
        assertEquals("工作中心/生产线", parameter.getCaption());
        assertTrue(parameter.getCustomParam("cusWorkCenterFilter") instanceof String);
    }

    @Test
    void rowsAreSetUpByConsumptionType() {
        addRows(1);
        // A new row has type A: quantity 1 and locked, day quantity cleared and locked.
        assertEquals(BigDecimal.ONE, model.getValue("qty", 0));
        assertFalse(view.isEnabled("qty", 0));
        assertFalse(view.isEnabled("dayqty", 0));
        assertEquals("A", model.getValue("timeunit", 0));
        assertFalse(view.isEnabled("tdstrategy", 0));

        // Type B opens qty and keeps dayqty locked.
        view.edit("cntype", "B", 0);
        assertTrue(view.isEnabled("qty", 0));
        assertFalse(view.isEnabled("dayqty", 0));

        // usetime is set first so the switch to C can be seen clearing it. C opens dayqty, locks
        // qty and usetime, and empties qty, usetime and timeunit.
        view.edit("usetime", "3", 0);
        view.edit("cntype", "C", 0);
        assertTrue(view.isEnabled("dayqty", 0));
        assertFalse(view.isEnabled("qty", 0));
        assertFalse(view.isEnabled("usetime", 0));
        assertNull(model.getValue("qty", 0));
        assertNull(model.getValue("usetime", 0));
        assertEquals("", model.getValue("timeunit", 0));
    }

    @Test
    void aSavedBillSetsUpItsRowsWhenOpened() {
        // The bill is saved directly, so the form sets up its rows only on opening. Row 0 is a
        // type C main row of group 001, and row 1 a type B replacement with timeunit B.
        DynamicObject bill = new DynamicObject("rccp_sourceuse");
        bill.set("status", "A");
        bill.set("protype", "bd_material");
        bill.set("itemclasstype", "mpdm_resources");
        DynamicObject main = bill.getDynamicObjectCollection("entryentity").addNew();
        main.set("cntype", "C");
        main.set("tdgroup", "001");
        main.set("tdresources", false);
        DynamicObject replacement = bill.getDynamicObjectCollection("entryentity").addNew();
        replacement.set("cntype", "B");
        replacement.set("timeunit", "B");
        replacement.set("tdgroup", "001");
        replacement.set("tdresources", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});

        FormView saved = FormView.open("rccp_sourceuse", bill.getPkValue());
        // Setting up the rows on open must not mark the bill as changed.
        assertFalse(saved.getModel().isDataChanged());
        assertTrue(saved.isEnabled("dayqty", 0));
        assertFalse(saved.isEnabled("qty", 0));
        assertTrue(saved.isEnabled("qty", 1));
        // The saved B is kept, not reset to the A a new row gets.
        assertEquals("B", saved.getModel().getValue("timeunit", 1));
        // Inside a group the strategy is open; the priority only on replacement rows.
        assertTrue(saved.isEnabled("tdstrategy", 0));
        assertFalse(saved.isEnabled("tdpriority", 0));
        assertTrue(saved.isEnabled("tdpriority", 1));

        // Toggling the replacement flag locks and unlocks the priority both ways.
        saved.edit("tdresources", false, 1);
        assertFalse(saved.isEnabled("tdpriority", 1));
        saved.edit("tdresources", true, 1);
        assertTrue(saved.isEnabled("tdpriority", 1));
    }

    @Test
    void newreplaceAddsAReplacementAfterTheGroup() {
        // With three plain rows, selecting 0 and 1 makes both main rows of group 001 and inserts a
        // priority 1 replacement at row 2. The third row moves to row 3 untouched.
        addRows(3);
        select(0, 1);
        view.invokeOperation("newreplace");
        assertEquals("001/false/0 001/false/0 001/true/1 /false/0", groups());
        assertTrue(view.isEnabled("tdpriority", 2));
        assertFalse(view.isEnabled("tdpriority", 0));

        // Selecting a main row of an existing group adds another replacement after the group's
        // last row, with the same number and priority 2.
        select(0);
        view.invokeOperation("newreplace");
        assertEquals("001/false/0 001/false/0 001/true/1 001/true/2 /false/0", groups());

        // The last row has no group yet, so it gets the next number.
        select(4);
        view.invokeOperation("newreplace");
        // Only the rows from the first "002" on are compared.
        assertEquals("002/false/0 002/true/1", groups().substring(groups().indexOf("002")));
    }

    @Test
    void newreplaceIsRefusedForAWrongSelection() {
        addRows(3);
        select();
        // Nothing selected gives a tip and changes no rows.
        view.invokeOperation("newreplace");
        assertEquals("tip: 请选择要执行的数据。", view.getNotices().get(0));

        // This makes group 001 with its replacement at row 1. Selecting that replacement is
        // refused, and the tip counts rows from 1.
        select(0);
        view.invokeOperation("newreplace");
        select(1);
        view.invokeOperation("newreplace");
        assertEquals("tip: 第2行，被标记为“替代资源”的资源不允许创建替代资源。", view.getNotices().get(1));

        // Row 0 is in group 001, row 2 in none.
        select(0, 2);
        view.invokeOperation("newreplace");
        assertEquals("tip: 选中的行中存在不同的替代组号，不允许新增替代资源。", view.getNotices().get(2));

        // With both faults in one selection, a single failure message lists them, separated by a
        // newline.
        select(0, 1, 2);
        view.invokeOperation("newreplace");
        assertEquals("message: 操作失败: 第2行，被标记为“替代资源”的资源不允许创建替代资源。\n选中的行中存在不同的替代组号，不允许新增替代资源。",
                view.getNotices().get(3));
        // Three rows plus the one replacement from the first accepted call; the refused calls
        // added nothing.
        assertEquals(4, model.getEntryRowCount("entryentity"));
    }

    @Test
    void deletingAMainRowRemovesItsGroup() {
        addRows(3);
        // Rows 0 and 1 become main rows of 001, row 2 their replacement and row 3 stays plain.
        // Deleting main row 0 also removes row 1 and the replacement, leaving the plain row.
        select(0, 1);
        view.invokeOperation("newreplace");
        select(0);
        view.invokeOperation("deleteentry");
        assertEquals("/false/null", groups());
    }

    @Test
    void deletingTheLastReplacementClearsTheGroupOfItsMainRows() {
        addRows(2);
        // Rows 0 and 1 are main rows of 001 and row 2 their only replacement, with strategy A set
        // on row 0. Deleting the replacement ungroups both main rows, empties and locks the
        // strategy, and leaves priorities unset.
        select(0, 1);
        view.invokeOperation("newreplace");
        view.edit("tdstrategy", "A", 0);
        select(2);
        view.invokeOperation("deleteentry");
        assertEquals("/false/null /false/null", groups());
        assertEquals("", model.getValue("tdstrategy", 0));
        assertFalse(view.isEnabled("tdstrategy", 0));
        // Row 1 is now a plain row, so its priority is locked.
        assertFalse(view.isEnabled("tdpriority", 1));
    }
}
