/*
 * Tests the capacity definition form's plug-in on a new rccp_rescapacitydef form with two
 * capacityinfo rows. In row 0, 8 standard hours with factor 75 are set. In row 1, 10 hours are set
 * and the factor is left at its default. The assertions read dayactualworkhours, which follows
 * standard hours × factor / 100 × qty. Picking a resource or a class system writes header or row
 * fields and locks them. Changing qty recomputes every row, while hours or factor recompute only
 * their own row. The work-centre resource lookup carries a Base64 custom filter.
 */
package kd.mmc.rccp.formplugin.supply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.mmc.rccp.formplugin.Records;

class ResCapacityDefEditPluginTest {

    private FormView view;
    private DataModel model;

    @BeforeEach
    void open() {
        Records.reset();
        view = FormView.open("rccp_rescapacitydef");
        model = view.getModel();
        // insertEntryRow moves focus to the new row; two rows let the tests tell a row-only
        // recompute from an all-rows one.
        model.insertEntryRow("capacityinfo", 0);
        model.insertEntryRow("capacityinfo", 1);
        view.edit("daystandworkhours", "8", 0);
        view.edit("capacityfactor", "75", 0);
        // Row 1's factor stays at its default, which the expected values treat as 100.
        view.edit("daystandworkhours", "10", 1);
    }

    private String actual(int row) {
        // stripTrailingZeros alone would show 12 as "1.2E+1"; toPlainString gives "12", and a zero
        // result prints "0".
        return ((BigDecimal) model.getValue("dayactualworkhours", row)).stripTrailingZeros().toPlainString();
    }

    @Test
    void pickingAResourceFillsItAndSetsTheQuantity() {
        // resourcecount 2 is the value the pick must copy into qty.
        DynamicObject lathe = Records.save("mpdm_resources", "number", "RES-01", "name", "Lathe", "resourcecount", 2);
        view.lookup("resource", -1, lathe);
        assertEquals("RES-01", model.getValue("number"));
        assertEquals("Lathe", model.getValue("name"));
        assertEquals(lathe.getPkValue(), model.getValue("resourceid"));
        assertEquals(2, model.getValue("qty"));
        // A quantity taken from a resource is locked against hand edits.
        assertFalse(view.isEnabled("qty"));
        // The new quantity recomputes every row: 8 h at 75 with qty 2 gives 12, 10 h at 100 gives 20.
        assertEquals("12", actual(0));
        assertEquals("20", actual(1));

        // After switching to work centres, the pick sets qty to 1 and unlocks it, so row 0 becomes
        // 8 × 75 / 100 × 1 = 6.
        view.edit("resourcetype", "mpdm_workcentre");
        view.lookup("resource", -1, Records.save("mpdm_workcentre", "number", "WC-01", "name", "Line 1"));
        assertEquals("WC-01", model.getValue("number"));
        assertEquals(1, model.getValue("qty"));
        assertTrue(view.isEnabled("qty"));
        assertEquals("6", actual(0));
    }

    @Test
    void hoursOrFactorRecomputeTheirRowOnly() {
        // A hand-set qty of 2 recomputes both rows, so row 0 is 8 × 0.75 × 2 = 12.
        view.edit("qty", 2);
        // Factor 50 on row 1 recomputes only that row: 10 × 0.5 × 2 = 10, while row 0 stays at 12.
        view.edit("capacityfactor", "50", 1);
        assertEquals("12", actual(0));
        assertEquals("10", actual(1));
    }

    @Test
    void aClassSystemSetsAndLocksTheStandardHoursOfItsRow() {
        DynamicObject shift = Records.save("rccp_classsystem", "number", "S1", "classsystemtime", "7.5");
        // The lookup targets row 0 only, so row 1's standard hours stay editable.
        view.lookup("calsssystem", 0, shift);
        assertEquals(new BigDecimal("7.5"), model.getValue("daystandworkhours", 0));
        assertFalse(view.isEnabled("daystandworkhours", 0));
        assertTrue(view.isEnabled("daystandworkhours", 1));
        // 7.5 × 75 / 100 × the default qty 1 = 5.625.
        assertEquals("5.625", actual(0));

        // Clearing the class system empties and unlocks row 0's standard hours, so its actual
        // hours fall to 0.
        view.edit("calsssystem", null, 0);
        assertNull(model.getValue("daystandworkhours", 0));
        assertTrue(view.isEnabled("daystandworkhours", 0));
        assertEquals("0", actual(0));
    }

    @Test
    void theResourceLookupOfAWorkCentreIsNarrowed() throws Exception {
        // For the default resource type the lookup carries no cusWorkCenterFilter.
        assertNull(view.lookup("resource", -1, null).getCustomParam("cusWorkCenterFilter"));

        view.edit("resourcetype", "mpdm_workcentre");
        ListShowParameter parameter = view.lookup("resource", -1, null);
        assertEquals("工作中心/生产线", parameter.getCaption());
        // The parameter is Base64 of a Java-serialised filter; it is read back to compare its
        // text.
        byte[] bytes = Base64.getDecoder().decode((String) parameter.getCustomParam("cusWorkCenterFilter"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            assertEquals("product_type in [A, B]", in.readObject().toString());
        }
    }
}
