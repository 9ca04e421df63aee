/*
 * Tests the adjustment workflow of the capacity report rccp_detarpt on the grids that the fixture
 * fills. Edits in the detail and order-load grids are logged as rows in changeentity and mirrored
 * as JSON in the page cache under "changedata_cache". They can be saved as named drafts, loaded
 * back from draft or version-history tree nodes, deleted, undone, or synced to plan orders and
 * resource capacity definitions. A change row with status "A" is pending and one with "B" is
 * synced. A sync that would write invalid data leaves the row at "A" with a reason. Tree node
 * texts carry change counts.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RccpdetaRptDraftAndSyncTest {

    /**
     * A new fixture is built before each test, which resets the store and reopens the report, so
     * no state passes between tests.
     */
    private RccpdetaRptFixture report;

    @BeforeEach
    void open() {
        report = new RccpdetaRptFixture();
    }

    private DynamicObject stored(String entity, String field, Object value) {
        // Loads one record by a single equality filter and returns null when none matches, which
        // the refusal test relies on.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter(field, "=", value).toArray());
    }

    private JSONArray cachedLog() {
        return JSONArray.parseArray(report.view.getPageCache().get("changedata_cache"));
    }

    @Test
    void savingADraftStoresTheLog() {
        // Row 0 of the detail grid is R1 with num1 holding 10 for 2026-12-07, and row 0 of the
        // order grid is PO001 with quantity 100.
        report.view.edit("num1", 12, 0);
        report.view.edit("orloadoriginorderqty", "120", 0);
        // saveplanbtn only opens the naming panel flexplan with an empty name; nothing is saved
        // yet.
        report.view.invokeOperation("saveplanbtn");
        assertTrue(report.view.isVisible("flexplan"));
        assertEquals("", report.model.getValue("txtplan"));

        // With no name the save is refused and the panel stays open.
        report.view.invokeOperation("btnsave");
        assertEquals("tip: 请输入草稿名称", report.lastNotice());
        assertTrue(report.view.isVisible("flexplan"));

        report.view.edit("txtplan", "Plan C");
        report.view.invokeOperation("btnsave");
        assertEquals("success: 保存成功", report.lastNotice());
        assertFalse(report.view.isVisible("flexplan"));
        // The draft is stored with the current user as creator and logid 0, unlike a version,
        // which links to a calculation log.
        DynamicObject draft = stored("rccp_adjustdeta", "name", "Plan C");
        assertEquals(Records.USER, draft.getLong("creator"));
        assertEquals(0L, draft.getLong("logid"));
        DynamicObjectCollection rows = draft.getDynamicObjectCollection("changeentity");
        assertEquals("10->12", rows.get(0).getString("changevalue"));
        assertEquals("2026-12-07", rows.get(0).getString("changedate"));
        assertEquals("100->120", rows.get(1).getString("changevalue"));
        // The order quantity change is logged with type "B", while the detail capacity change uses
        // "A", as in the fixture's rows.
        assertEquals("B", rows.get(1).getString("changetype"));
        // Each node reads as name plus change count: Plan C has 2, Plan B 0 and Plan A 1, and Plan
        // X of user 2 is not listed.
        assertEquals(Arrays.asList("Plan C（2）", "Plan B（0）", "Plan A（1）"), report.nodes("draft"));

        // A second save under an existing name is refused, and btnclose then hides the panel
        // without saving.
        report.view.invokeOperation("btnsave");
        assertEquals("tip: 该名称已存在，请重新输入", report.lastNotice());
        assertTrue(report.view.isVisible("flexplan"));
        report.view.invokeOperation("btnclose");
        assertFalse(report.view.isVisible("flexplan"));
    }

    @Test
    void savingIsRefusedWithoutChangesOrPastTheDraftLimit() {
        // A name alone is not enough when there are no logged changes.
        report.view.edit("txtplan", "Plan C");
        report.view.invokeOperation("btnsave");
        assertEquals("tip: 暂无可保存的调整记录", report.lastNotice());

        report.view.edit("num1", 12, 0);
        // The fixture gives this user two drafts, Plan A and Plan B, so 18 more reach the limit of
        // 20, and the next save is refused without storing Plan C.
        for (int i = 0; i < 18; i++) {
            RccpdetaRptFixture.adjustment("More " + i, Records.USER, 0L);
        }
        report.view.invokeOperation("btnsave");
        assertEquals("tip: 您已保存20条未应用草稿，超出上限20条，请删除多余条数后再保存。", report.lastNotice());
        assertNull(stored("rccp_adjustdeta", "name", "Plan C"));
    }

    @Test
    void loadingADraftMakesItsLogTheCurrentAdjustment() {
        // Each load operation needs a focused tree node of its own kind, draft or version history.
        report.view.invokeOperation("loaddraft");
        assertEquals("tip: 请先选中草稿节点", report.lastNotice());
        report.view.invokeOperation("loadver");
        assertEquals("tip: 请先选中版本历史节点", report.lastNotice());

        // An unsaved order edit made before the load is dropped, and its edit cache key is
        // cleared.
        report.view.edit("orloadoriginorderqty", "120", 0);
        report.tree.click("draft_" + report.draftA.getPkValue());
        report.view.invokeOperation("loaddraft");
        // Loading Plan A replaces the log with its single change and applies 10->16 to num1 on row
        // 0.
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->16 A"), report.log());
        assertEquals(new BigDecimal("16"), report.model.getValue("num1", 0));
        assertNull(report.view.getPageCache().get("orl_edited_orloadoriginorderqty"));
        assertEquals(1, cachedLog().size());
        // The shown value is cached under deta_value_<row>_cap_<date>, here row 0 on 2026-12-07
        // with 16.
        assertEquals("16", report.view.getPageCache().get("deta_value_0_cap_2026-12-07"));
        // After a load, focus moves to currentadjust, its count becomes 1, and the sync button is
        // shown.
        assertEquals("currentadjust", report.tree.getFocusedId());
        assertEquals("当前调整（1）", report.adjustNode());
        assertTrue(report.view.isVisible("syncbtn"));

        report.tree.click("versionhistory_" + report.version.getPkValue());
        report.view.invokeOperation("loadver");
        assertEquals(2, report.log().size());
        // The version replaces the draft instead of adding to it: num1 on row 0 returns to 10,
        // num2 on row 0 becomes 25 (2026-12-08), and num1 on row 2 (R2) becomes 9.
        assertEquals(new BigDecimal("10"), report.model.getValue("num1", 0));
        assertEquals(new BigDecimal("25"), report.model.getValue("num2", 0));
        assertEquals(new BigDecimal("9"), report.model.getValue("num1", 2));
        assertEquals("当前调整（2）", report.adjustNode());
    }

    /** Saves the current adjustment as a draft and returns its tree node. */
    private String saveDraft(String name) {
        report.view.invokeOperation("saveplanbtn");
        report.view.edit("txtplan", name);
        report.view.invokeOperation("btnsave");
        // Tree node ids are "draft_" followed by the stored key, the form that clicks on draft
        // nodes use.
        return "draft_" + stored("rccp_adjustdeta", "name", name).getPkValue();
    }

    @Test
    void loadingADraftOrVersionShowsOnlyItsValuesAndColours() {
        // Draft D gets two changes: num2 on row 2 (R2 on 2026-12-08) from 8 to 11, and order row 0
        // from 100 to 130.
        report.view.edit("num2", 11, 2);
        report.view.edit("orloadoriginorderqty", "130", 0);
        String draft = saveDraft("D");
        // Undoing both rows restores 8 and removes the edit styles from both grids.
        report.selectChanges(0, 1);
        report.view.invokeOperation("clearbtn");
        assertEquals(new BigDecimal("8"), report.model.getValue("num2", 2));
        assertFalse(report.styles("resentryentitydetail").contains("num2:2:#fef3e7:null"));
        assertEquals(Collections.emptyList(), report.styles("orderloadentryentity"));

        // These edits are never saved, so loading D has to discard them.
        report.view.edit("num1", 12, 0);
        report.view.edit("orloadoriginorderqty", "55", 1);
        report.tree.click(draft);
        report.view.invokeOperation("loaddraft");
        assertEquals(new BigDecimal("10"), report.model.getValue("num1", 0));
        assertEquals(new BigDecimal("11"), report.model.getValue("num2", 2));
        assertEquals(new BigDecimal("130"), report.model.getValue("orloadoriginorderqty", 0));
        assertEquals(new BigDecimal("50"), report.model.getValue("orloadoriginorderqty", 1));
        // Only D's two edited cells get the #fef3e7 background; the red foreground on num1 of row
        // 1 stays, while the order grid keeps a style on its row 0 alone.
        assertEquals(Arrays.asList("num1:1:null:#ff0000", "num2:2:#fef3e7:null"), report.styles("resentryentitydetail"));
        assertEquals(Collections.singletonList("orloadoriginorderqty:0:#fef3e7:null"), report.styles("orderloadentryentity"));

        // Loading the version drops D's values: num2 on row 2 returns to 8, the order quantity
        // returns to 100, and the order grid loses every style.
        report.tree.click("versionhistory_" + report.version.getPkValue());
        report.view.invokeOperation("loadver");
        assertEquals(new BigDecimal("25"), report.model.getValue("num2", 0));
        assertEquals(new BigDecimal("8"), report.model.getValue("num2", 2));
        assertEquals(new BigDecimal("100"), report.model.getValue("orloadoriginorderqty", 0));
        assertEquals(Collections.emptyList(), report.styles("orderloadentryentity"));
    }

    @Test
    void deletingTheShownDraftShowsTheCurrentAdjustmentAgain() {
        report.view.edit("num1", 12, 0);
        // D2 holds this edit and is deleted while its node is the one shown.
        report.tree.click(saveDraft("D2"));
        report.view.invokeOperation("deletedraft");
        // After the delete, the deleted draft's change stays as the current adjustment with a
        // count of 1.
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->12 A"), report.log());
        assertEquals("当前调整（1）", report.adjustNode());

        // This second change (num2 on row 0, 20 to 30) is the one undone, so 20 returns while the
        // first change stays logged.
        report.view.edit("num2", 30, 0);
        report.selectChanges(1);
        report.view.invokeOperation("clearbtn");
        assertEquals(new BigDecimal("20"), report.model.getValue("num2", 0));
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->12 A"), report.log());
    }

    @Test
    void aLoadedSyncedChangeKeepsItsUser() {
        // R1 gets a resource record and a capacity definition, so the sync has data to write to.
        DynamicObject r1 = Records.save("mpdm_resources", "number", "R1", "name", "Lathe");
        Records.save("rccp_rescapacitydef", "resource", r1, "qty", 1);
        report.view.edit("num1", 16, 0);
        report.selectChanges(0);
        report.view.invokeOperation("syncbtn");
        report.tree.click(saveDraft("D1"));
        report.view.invokeOperation("loaddraft");
        report.tree.click("currentadjust");
        // The synced row keeps the syncing user through the save, the load and the return to the
        // current adjustment.
        assertEquals(Records.USER, ((DynamicObject) report.model.getValue("syncuserid", 0)).getLong("id"));
    }

    @Test
    void deletingADraftRemovesItAndItsNode() {
        report.view.invokeOperation("deletedraft");
        assertEquals("tip: 请先选择要删除的草稿", report.lastNotice());

        report.tree.click("draft_" + report.draftA.getPkValue());
        report.view.invokeOperation("deletedraft");
        assertEquals("success: 删除成功", report.lastNotice());
        assertNull(BusinessDataServiceHelper.loadSingle(report.draftA.getPkValue(), "rccp_adjustdeta"));
        assertEquals(0, report.model.getEntryRowCount("changeentity"));
        assertEquals(Collections.singletonList("Plan B（0）"), report.nodes("draft"));
    }

    @Test
    void syncWritesTheSelectedChangesToTheBusinessData() {
        // PO001 runs from 2026-12-01 to 2026-12-10 with quantity 100, the same data as order row
        // 0.
        DynamicObject planOrder = Records.save("mrp_planorder", "billno", "PO001", "orderqty", new BigDecimal("100"),
                "startdate", RccpdetaRptFixture.day("2026-12-01"), "enddate", RccpdetaRptFixture.day("2026-12-10"));
        DynamicObject r1 = Records.save("mpdm_resources", "number", "R1", "name", "Lathe");
        Records.save("rccp_rescapacitydef", "resource", r1, "qty", 2);
        report.view.edit("orloadoriginorderqty", "120", 0);
        // This end date edit of 2026-12-12 is expected to be stored as 2026-12-14 in both enddate
        // and availabledate.
        report.view.edit("orloadplanenddate", "2026-12-12", 0);
        report.view.edit("num1", 16, 0);

        // All three changes are synced together: order quantity, end date and R1's capacity.
        report.selectChanges(0, 1, 2);
        report.view.invokeOperation("syncbtn");
        assertEquals("success: 同步完成", report.lastNotice());
        DynamicObject order = BusinessDataServiceHelper.loadSingle(planOrder.getPkValue(), "mrp_planorder");
        assertEquals(new BigDecimal("120"), new BigDecimal(order.get("orderqty").toString()));
        assertEquals(RccpdetaRptFixture.day("2026-12-14"), order.get("enddate"));
        assertEquals(RccpdetaRptFixture.day("2026-12-14"), order.get("availabledate"));
        DynamicObject capacity = stored("rccp_rescapacitydef", "resource.number", "R1");
        // The sync adds a capacity row that starts on 2026-12-07 and holds 16 actual hours, 8
        // standard hours and factor 100.
        DynamicObject info = capacity.getDynamicObjectCollection("capacityinfo").get(0);
        assertEquals(RccpdetaRptFixture.day("2026-12-07"), info.get("effectivedate_start"));
        assertEquals(new BigDecimal("16"), info.get("dayactualworkhours"));
        // compareTo ignores scale, so 8 and 8.00 count as equal here, while the values checked
        // with equals must also match in scale.
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) info.get("daystandworkhours")));
        assertEquals(new BigDecimal("100"), info.get("capacityfactor"));

        // Each synced row becomes "B" with a sync time and user, both in the model and in the
        // cached JSON.
        for (int row = 0; row < 3; row++) {
            assertEquals("B", report.model.getValue("changestat", row));
            assertNotNull(report.model.getValue("synctime", row));
            assertEquals(Records.USER, ((DynamicObject) report.model.getValue("syncuserid", row)).getLong("id"));
            assertEquals("B", cachedLog().getJSONObject(row).getString("changestat"));
        }
        // A selection of rows that are already synced gives one tip, and an empty selection gives
        // another.
        report.selectChanges(1);
        report.view.invokeOperation("syncbtn");
        assertEquals("tip: 选中的记录均已同步", report.lastNotice());
        report.selectChanges();
        report.view.invokeOperation("syncbtn");
        assertEquals("tip: 请先选中要同步的记录", report.lastNotice());
    }

    @Test
    void syncUpdatesTheCapacityRowOfThatDateAndTheLoadedDraft() {
        DynamicObject r1 = Records.save("mpdm_resources", "number", "R1", "name", "Lathe");
        DynamicObject capacity = new DynamicObject("rccp_rescapacitydef");
        capacity.set("resource", r1);
        capacity.set("qty", 1);
        // An existing capacity row for exactly 2026-12-07 with a class system checks that the sync
        // overwrites it instead of adding a second row.
        DynamicObject info = capacity.getDynamicObjectCollection("capacityinfo").addNew();
        info.set("effectivedate_start", RccpdetaRptFixture.day("2026-12-07"));
        info.set("effectivedate_end", RccpdetaRptFixture.day("2026-12-07"));
        info.set("calsssystem", Records.save("rccp_classsystem", "classsystemtime", "8"));
        SaveServiceHelper.save(new DynamicObject[] {capacity});

        report.tree.click("draft_" + report.draftA.getPkValue());
        report.view.invokeOperation("loaddraft");
        report.selectChanges(0);
        report.view.invokeOperation("syncbtn");
        DynamicObjectCollection infos = stored("rccp_rescapacitydef", "resource.number", "R1")
                .getDynamicObjectCollection("capacityinfo");
        // There is still one row, with its hours set to 16 and its class system cleared.
        assertEquals(1, infos.size());
        assertEquals(new BigDecimal("16"), infos.get(0).get("dayactualworkhours"));
        assertNull(infos.get(0).get("calsssystem"));
        // The loaded draft's stored change row is also marked "B" with the current user.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(report.draftA.getPkValue(), "rccp_adjustdeta");
        DynamicObject draftRow = draft.getDynamicObjectCollection("changeentity").get(0);
        assertEquals("B", draftRow.getString("changestat"));
        assertEquals(Records.USER, draftRow.getLong("syncuserid"));
    }

    @Test
    void aChangeThatWouldEndBeforeItStartsStaysPending() {
        // The order starts on 2026-12-06, so the edited end date of 2026-12-04 would come before
        // the start.
        Records.save("mrp_planorder", "billno", "PO001", "startdate", RccpdetaRptFixture.day("2026-12-06"),
                "enddate", RccpdetaRptFixture.day("2026-12-10"));
        report.view.edit("orloadplanenddate", "2026-12-04", 0);
        report.selectChanges(0);
        report.view.invokeOperation("syncbtn");
        // The row stays pending with a message that the planned start date must be before the
        // planned end date, and the cached log also keeps "A".
        assertEquals("A", report.model.getValue("changestat", 0));
        assertEquals("计划订单的计划开工日期不能大于等于计划完工日期", report.model.getValue("syncdesc", 0));
        assertEquals("A", cachedLog().getJSONObject(0).getString("changestat"));
    }

    @Test
    void undoPutsBackTheOldValuesOfThePendingRows() {
        // Undo with no change row selected only shows a tip.
        report.view.invokeOperation("clearbtn");
        assertEquals("tip: 请先选中要还原的记录", report.lastNotice());

        // Storing PO001 lets the quantity change (change row 1) sync, so one of the rows selected
        // for undo is already "B".
        Records.save("mrp_planorder", "billno", "PO001");
        report.view.edit("num1", 12, 0);
        report.view.edit("orloadoriginorderqty", "120", 0);
        report.view.edit("num2", 30, 0);
        report.selectChanges(1);
        report.view.invokeOperation("syncbtn");

        // Of the two selected rows only the pending num1 change is undone: num1 returns to 10,
        // while the synced quantity stays at 120 and keeps its log row.
        report.selectChanges(0, 1);
        report.view.invokeOperation("clearbtn");
        assertEquals("success: 已撤销调整", report.lastNotice());
        assertEquals(new BigDecimal("10"), report.model.getValue("num1", 0));
        assertEquals(new BigDecimal("120"), report.model.getValue("orloadoriginorderqty", 0));
        List<String> log = report.log();
        assertEquals(Arrays.asList("PO001 订单数量  100->120 B", "R1 产能(h) 2026-12-08 20->30 A"), log);
        assertEquals(2, cachedLog().size());
        // The undone cell's cached value is removed, while the edited list for 2026-12-08 still
        // holds absolute row 0.
        assertNull(report.view.getPageCache().get("deta_value_0_cap_2026-12-07"));
        assertEquals("[0]", report.view.getPageCache().get("deta_edited_cap_2026-12-08"));
        assertEquals("当前调整（2）", report.adjustNode());
    }
}
