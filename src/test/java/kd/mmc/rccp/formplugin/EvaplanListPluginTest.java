/*
 * Checks the setdef operation of the evaluation plan list, starting each test from three plans
 * with P1 as the default. With one row selected, the chosen plan becomes the only stored default
 * and the list reloads to show it. With two rows selected, only a tip is shown and the stored
 * flags stay as they were.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EvaplanListPluginTest {

    private FormView list;
    private BillList billList;

    @BeforeEach
    void openList() {
        // Resetting first means the three plans saved below are the only ones in the store.
        Records.reset();
        Records.save("rccp_evaplan", "name", "P1", "isdef", true);
        Records.save("rccp_evaplan", "name", "P2", "isdef", false);
        Records.save("rccp_evaplan", "name", "P3", "isdef", false);
        list = FormView.open("rccp_evaplan_list");
        billList = list.getControl("billlistap");
    }

    /**
     * Keeps the row order, so the flag lists can be compared position by position.
     */
    private static List<Boolean> defaults(List<DynamicObject> plans) {
        return plans.stream().map(p -> p.getBoolean("isdef")).collect(Collectors.toList());
    }

    @Test
    void setdefMakesTheSelectedPlanTheOnlyDefault() {
        billList.select(2);
        list.invokeOperation("setdef");
        // Reloading from the store with a null filter shows that the change was saved and not only
        // displayed.
        List<DynamicObject> stored = java.util.Arrays.asList(BusinessDataServiceHelper.load("rccp_evaplan", "id,isdef", null));
        assertEquals(java.util.Arrays.asList(false, false, true), defaults(stored));
        // The list was refreshed and shows the moved flag.
        assertEquals(java.util.Arrays.asList(false, false, true), defaults(billList.getRows()));
    }

    @Test
    void setdefWithTwoRowsSelectedOnlyShowsATip() {
        billList.select(1, 2);
        list.invokeOperation("setdef");
        // The tip says that only one record may be selected at a time.
        assertEquals("tip: 一次只能选择一条数据。", list.getNotices().get(0));
        List<DynamicObject> stored = java.util.Arrays.asList(BusinessDataServiceHelper.load("rccp_evaplan", "id,isdef", null));
        // P1 is still the only default, so the refused operation wrote nothing.
        assertEquals(java.util.Arrays.asList(true, false, false), defaults(stored));
    }
}
