/*
 * Checks the result analysis form. On opening, it lists one card for each calculation log that is
 * linked to an adjustment created by the current user, newest first, with the number prefixed by
 * "●" and the second card marked as suggested. A click on a card fills entryresult with one scored
 * row per selected card and replaces any rows left from an earlier click.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;

class RccpResultAnalysisFormPluginTest {

    private FormView view;
    private DataModel model;

    @BeforeEach
    void open() {
        Records.reset();
        DynamicObject log1 = Records.save("rccp_calculate_log", "number", "LOG-001");
        DynamicObject log2 = Records.save("rccp_calculate_log", "number", "LOG-002");
        DynamicObject log3 = Records.save("rccp_calculate_log", "number", "LOG-003");
        Records.save("rccp_adjustdeta", "name", "older", "creator", Records.USER, "logid", log1);
        // A draft with logid 0 and an adjustment created by user 2 are saved to show that both are
        // left out of the cards.
        Records.save("rccp_adjustdeta", "name", "draft", "creator", Records.USER, "logid", 0L);
        Records.save("rccp_adjustdeta", "name", "other user", "creator", 2L, "logid", log3);
        Records.save("rccp_adjustdeta", "name", "newer", "creator", Records.USER, "logid", log2);
        view = FormView.open("rccp_result_analysis");
        model = view.getModel();
    }

    @Test
    void openingListsTheUsersCalculationsNewestFirst() {
        // Only two cards appear: the draft has no log, and LOG-003 belongs to another user.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        // "newer" was saved last, so its log LOG-002 comes first.
        assertEquals("●LOG-002", model.getValue("lognumber", 0));
        assertEquals("●LOG-001", model.getValue("lognumber", 1));
        assertEquals("LOG-002", ((DynamicObject) model.getValue("logobj", 0)).getString("number"));
        assertEquals(false, model.getValue("issuggest", 0));
        assertEquals(true, model.getValue("issuggest", 1));
    }

    @Test
    void clickingFillsOneResultRowPerSelectedCard() {
        CardEntry cards = view.getControl("entryentity");
        cards.selectRows(new int[] {0, 1}, 1);
        cards.clickRow(1);
        assertEquals(2, model.getEntryRowCount("entryresult"));
        assertEquals("LOG-002", ((DynamicObject) model.getValue("logid", 0)).getString("number"));
        assertEquals("LOG-001", ((DynamicObject) model.getValue("logid", 1)).getString("number"));
        // Row 0 is scored 75.0, and row 1 gets 0.25 in czgb and is the one marked chktj.
        assertEquals(new BigDecimal("75.0"), model.getValue("zhpf", 0));
        assertEquals(new BigDecimal("0.25"), model.getValue("czgb", 1));
        assertEquals(false, model.getValue("chktj", 0));
        assertEquals(true, model.getValue("chktj", 1));

        // A second click starts the results over.
        cards.selectRows(new int[] {1}, 1);
        cards.clickRow(1);
        // Only LOG-001 is selected now, so the two earlier rows are replaced by a single row,
        // which keeps its suggested mark.
        assertEquals(1, model.getEntryRowCount("entryresult"));
        assertEquals(true, model.getValue("chktj", 0));
    }
}
