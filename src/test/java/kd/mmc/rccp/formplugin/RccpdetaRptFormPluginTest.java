/*
 * Drives the capacity detail report through a fixture that opens it with two draft plans (draftA,
 * draftB) and one history version, then checks what the user sees. Each test gets a fresh report
 * from open(). Edits go through view.edit as a user's would, while model.beginInit/endInit and
 * loadEntry set data silently. showPage mimics a page load followed by the refreshcurrentpage
 * operation for each grid. Assertions read tree labels, button visibility and enabled state, cell
 * styles, locked rows, the change log and page-cache keys.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;

class RccpdetaRptFormPluginTest {

    /**
     * Rebuilt before every test, so no edit, log entry or cache key carries over between tests.
     */
    private RccpdetaRptFixture report;

    @BeforeEach
    void open() {
        report = new RccpdetaRptFixture();
    }

    @Test
    void openingBuildsTheTreeAndTheButtons() {
        // The bracketed number on each child node matches the size of that node's change log: 0
        // for the fresh current adjustment, 1 for Plan A and 2 for LOG-9, as
        // clickingANodeShowsItsLogAndButtons confirms. Plan B is listed before Plan A.
        assertEquals(Arrays.asList("当前编辑", "草稿", "历史版本"), report.nodes(""));
        assertEquals(Collections.singletonList("当前调整（0）"), report.nodes("currentedit"));
        assertEquals(Arrays.asList("Plan B（0）", "Plan A（1）"), report.nodes("draft"));
        assertEquals(Collections.singletonList("LOG-9（2）"), report.nodes("versionhistory"));
        // At opening the current adjustment is focused, so the buttons for editing (sync, clear,
        // save plan) show and those for drafts and versions are hidden.
        assertEquals("currentadjust", report.tree.getFocusedId());
        assertFalse(report.view.isVisible("flexplan"));
        assertTrue(report.view.isVisible("syncbtn") && report.view.isVisible("clearbtn") && report.view.isVisible("saveplanbtn"));
        assertFalse(report.view.isVisible("deletedraft") || report.view.isVisible("loaddraft") || report.view.isVisible("loadver"));
        assertFalse(report.view.isEnabled("changevalue"));
        assertFalse(report.view.isEnabled("sourcepkvalue"));
        assertTrue(report.view.isEnabled("sourcenewvalue"));
        assertEquals(0, report.model.getEntryRowCount("changeentity"));
    }

    @Test
    void searchStepsThroughTheMatchingNodes() {
        // Repeating the same text steps to the next match in tree order: Plan B first, then Plan
        // A. The third entry finds no further match and gives a completion notice instead, and the
        // fourth wraps round to Plan B. The parent node "draft" is the one shown.
        Search search = report.view.getControl("searchap");
        search.enter("Plan");
        assertEquals("draft_" + report.draftB.getPkValue(), report.tree.getFocusedId());
        assertEquals("draft", report.tree.getShownId());
        search.enter("Plan");
        assertEquals("draft_" + report.draftA.getPkValue(), report.tree.getFocusedId());
        search.enter("Plan");
        assertEquals("tip: 已完成搜索", report.lastNotice());
        search.enter("Plan");
        assertEquals("draft_" + report.draftB.getPkValue(), report.tree.getFocusedId());

        // Text that matches no node gives a not-found notice.
        search.enter("nothing");
        assertEquals("tip: 未找到匹配节点", report.lastNotice());
    }

    @Test
    void clickingANodeShowsItsLogAndButtons() {
        // Edits the current adjustment first, so that returning to it at the end has a change
        // (10->12) to rebuild.
        report.view.edit("num1", 12, 0);
        // A draft node puts the draft's name in txtplan and shows its own log (10->16), not the
        // pending edit, and swaps in the draft buttons.
        report.tree.click("draft_" + report.draftA.getPkValue());
        assertEquals("Plan A", report.model.getValue("txtplan"));
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->16 A"), report.log());
        assertTrue(report.view.isVisible("deletedraft") && report.view.isVisible("loaddraft"));
        assertFalse(report.view.isVisible("syncbtn") || report.view.isVisible("loadver"));

        // A version node shows its name and its two log entries, and the load-version button
        // instead of the draft ones.
        report.tree.click("versionhistory_" + report.version.getPkValue());
        assertEquals("V1", report.model.getValue("txtplan"));
        assertEquals(2, report.log().size());
        assertTrue(report.view.isVisible("loadver"));
        assertFalse(report.view.isVisible("loaddraft"));

        // The current adjustment is rebuilt from the page cache.
        report.tree.click("currentadjust");
        // The log shows the edit from the start of the test again (10->12), not the draft's 16.
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->12 A"), report.log());
        assertTrue(report.view.isVisible("syncbtn"));
    }

    @Test
    void editingADetailCellLogsItUntilItIsBackAtItsFirstValue() {
        report.view.edit("num1", 12, 0);
        // A log line reads resource, metric label, day, first value->new value, change type.
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->12 A"), report.log());
        // Detail-grid edits are typed A in changetype; order-load edits are typed B (see the next
        // test).
        assertEquals("A", report.model.getValue("changetype", 0));
        assertEquals("当前调整（1）", report.adjustNode());
        // Style entries read "field:row:background:font" with null where unset, so the edited cell
        // gets a background and no font colour.
        assertTrue(report.styles("resentryentitydetail").contains("num1:0:#fef3e7:null"));
        // An F row above 100 gets a red font; rows other than A are locked.
        assertTrue(report.styles("resentryentitydetail").contains("num1:1:null:#ff0000"));
        assertFalse(report.styles("resentryentitydetail").contains("num2:1:null:#ff0000"));
        // Only row 1, the F row, is locked.
        assertEquals(Collections.singleton(1), ((EntryGrid) report.view.getControl("resentryentitydetail")).getLockedRows());

        // A second edit of the same cell replaces its entry rather than adding one: the old value
        // stays the first value 10 and the count stays 1.
        report.view.edit("num1", 15, 0);
        assertEquals(Collections.singletonList("R1 产能(h) 2026-12-07 10->15 A"), report.log());
        assertEquals("当前调整（1）", report.adjustNode());

        // Going back to the first value 10 drops the entry, so the count returns to 0, the
        // background goes and the day's cache key deta_edited_cap_2026-12-07 is removed.
        // changedata_cache keeps an empty list "[]".
        report.view.edit("num1", 10, 0);
        assertEquals(Collections.emptyList(), report.log());
        assertEquals("当前调整（0）", report.adjustNode());
        assertFalse(report.styles("resentryentitydetail").contains("num1:0:#fef3e7:null"));
        assertEquals(null, report.view.getPageCache().get("deta_edited_cap_2026-12-07"));
        assertEquals("[]", report.view.getPageCache().get("changedata_cache"));
    }

    @Test
    void editingTheOrderLoadLogsQuantityAndDateChanges() {
        // The quantity change has no day, hence two spaces in the log line, and it is typed B.
        report.view.edit("orloadoriginorderqty", "120", 0);
        assertEquals(Collections.singletonList("PO001 订单数量  100->120 A"), report.log());
        assertEquals("B", report.model.getValue("changetype", 0));
        // In the order-load grid only the edited cell is styled.
        assertEquals(Collections.singletonList("orloadoriginorderqty:0:#fef3e7:null"), report.styles("orderloadentryentity"));

        // A start on or after the end is put back and not logged.
        report.view.edit("orloadplanstartdate", "2026-12-10", 0);
        // The start 2026-12-10 equals the end 2026-12-10, so the start goes back to 2026-12-01, a
        // tip is shown and the log keeps its single entry.
        assertEquals(RccpdetaRptFixture.day("2026-12-01"), report.model.getValue("orloadplanstartdate", 0));
        assertEquals("tip: 计划订单的计划开工日期不能大于等于计划完工日期", report.lastNotice());
        assertEquals(1, report.log().size());

        // An end on a Saturday moves to the next Monday.
        report.view.edit("orloadplanenddate", "2026-12-12", 0);
        // 2026-12-12 is a Saturday, so the end moves to Monday 2026-12-14. The log records the old
        // end 12-10 against the moved value, not against the typed 12-12, and the count rises to
        // 2.
        assertEquals(RccpdetaRptFixture.day("2026-12-14"), report.model.getValue("orloadplanenddate", 0));
        assertEquals("PO001 计划完工日期  2026-12-10->2026-12-14 A", report.log().get(1));
        assertEquals("当前调整（2）", report.adjustNode());
    }

    @Test
    void refreshingTheCurrentPageRestoresAndColoursTheEditsOfThatPage() {
        // Both page indexes are set to 2 before editing, so these edits belong to page 2 of each
        // grid.
        report.view.edit("pageindexdeta", 2);
        report.view.edit("pageindexorl", 2);
        report.view.edit("num2", 30, 0);
        report.view.edit("orloadoriginorderqty", "70", 1);

        // Page 1 is shown: its rows get nothing.
        showPage(1);
        // Page 1's loaded values 20 and 50 are left alone.
        assertEquals(new BigDecimal("20"), report.model.getValue("num2", 0));
        assertEquals(new BigDecimal("50"), report.model.getValue("orloadoriginorderqty", 1));

        // Page 2 is shown again, as loaded: the edits are written back and coloured.
        showPage(2);
        assertEquals(new BigDecimal("30"), report.model.getValue("num2", 0));
        assertEquals(new BigDecimal("70"), report.model.getValue("orloadoriginorderqty", 1));
        assertTrue(report.styles("resentryentitydetail").contains("num2:0:#fef3e7:null"));
        assertEquals(Collections.singletonList("orloadoriginorderqty:1:#fef3e7:null"), report.styles("orderloadentryentity"));
        // Restoring page 2 writes the values back without adding log entries: there are still two.
        assertEquals(2, report.log().size());
        // The first row of page 2 gets 20 in sourceabsoluterow, not its on-page index 0.
        assertEquals("20", report.model.getValue("sourceabsoluterow", 0).toString());
    }

    @Test
    void restoredValuesAreNeitherCheckedNorLoggedAgain() {
        // The end is moved to 12-22 before the start to 12-15. In the other order the start would
        // meet the end 12-10 and be refused, as in the previous test.
        report.view.edit("num1", 12, 0);
        report.view.edit("orloadplanenddate", "2026-12-22", 0);
        report.view.edit("orloadplanstartdate", "2026-12-15", 0);
        // Setting changetime inside beginInit/endInit logs nothing itself, and it marks row 0 so
        // that a re-stamp during the restore would show.
        report.model.beginInit();
        report.model.setValue("changetime", "2026-12-01", 0);
        report.model.endInit();
        int notices = report.view.getNotices().size();

        // The reloaded row has start 12-01 and end 12-10. An unchanged notice count, log size 3
        // and changetime 12-01 show the restored dates and quantity went in without a date check
        // or a new log entry.
        showPage(1);
        assertEquals(RccpdetaRptFixture.day("2026-12-15"), report.model.getValue("orloadplanstartdate", 0));
        assertEquals(RccpdetaRptFixture.day("2026-12-22"), report.model.getValue("orloadplanenddate", 0));
        assertEquals(new BigDecimal("12"), report.model.getValue("num1", 0));
        assertEquals(notices, report.view.getNotices().size());
        assertEquals(3, report.log().size());
        assertEquals(RccpdetaRptFixture.day("2026-12-01"), report.model.getValue("changetime", 0));
    }

    /** Loads a page of both grids as the report does, then refreshes the current page of each. */
    private void showPage(int page) {
        // Page indexes are set before loading, so the refresh treats the loaded rows as that page.
        report.view.edit("pageindexdeta", page);
        report.view.edit("pageindexorl", page);
        // Emptying both grids first makes loadEntry leave exactly these rows: R1 with num1 10 and
        // num2 20, and orders PO001 and PO002.
        report.model.deleteEntryData("resentryentitydetail");
        report.model.deleteEntryData("orderloadentryentity");
        report.model.loadEntry("resentryentitydetail", "resnumberdetail,staquota,resourceid,num1,num2",
                new Object[] {"R1", "A", "501", 10, 20});
        report.model.loadEntry("orderloadentryentity",
                "orloadbillno,pronumber,productid,orloadoriginorderqty,orloadplanstartdate,orloadplanenddate",
                new Object[] {"PO001", "P1", 9L, 100, "2026-12-01", "2026-12-10"},
                new Object[] {"PO002", "P2", 8L, 50, "2026-12-02", "2026-12-09"});
        // refresh_entry_key names the grid that refreshcurrentpage works on, so it is written
        // before each call.
        for (String entry : new String[] {"resentryentitydetail", "orderloadentryentity"}) {
            report.view.getPageCache().put("refresh_entry_key", entry);
            report.view.invokeOperation("refreshcurrentpage");
        }
    }
}
