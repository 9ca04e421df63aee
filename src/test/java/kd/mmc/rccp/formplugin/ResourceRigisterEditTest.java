/*
 * Tests the resource register form's plug-in by opening rccp_resourceregister through FormView on
 * records saved in setUp. setUp saves three records: an entity object numbered rccp_orderreq, a
 * register of type 12, and a transfer whose destbill is that entity. The tests pass these records
 * as picks to lookups. Each test saves a register of a chosen type, opens it, and then checks
 * captions and visibility, the filter text of each base-data lookup, and that editing the type
 * empties the three reference fields.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;

class ResourceRigisterEditTest {

    private DynamicObject entity;
    private DynamicObject related;
    private DynamicObject transfer;

    @BeforeEach
    void setUp() {
        // The store is reset before the fixtures are saved, so each test looks up these three
        // records and none left by an earlier test.
        Records.reset();
        entity = Records.save("bos_entityobject", "number", "rccp_orderreq");
        related = Records.save("rccp_resourceregister", "type", "12");
        // The transfer references entity through destbill, which is what the relativetransfer
        // lookup filter matches ("destbill.id = " plus entity's pk).
        transfer = Records.save("rccp_transfer", "destbill", entity);
    }

    private static String caption(FormView view, String key) {
        // The cast throws ClassCastException if the key names a control that is not a
        // BasedataEdit.
        return ((BasedataEdit) view.getControl(key)).getCaption().getLocaleValue();
    }

    private static String filter(ListShowParameter parameter) {
        // String.valueOf turns an absent filter into the text "null", which the type 11
        // relativeresource assertion relies on.
        return String.valueOf(parameter.getListFilterParameter().getFilter());
    }

    @Test
    void openingSetsCaptionsAndVisibilityByType() {
        // Opening with the saved record's pk gives the plug-in a record of type 01 to decide
        // captions and visibility from.
        FormView type01 = FormView.open("rccp_resourceregister", Records.save("rccp_resourceregister", "type", "01").getPkValue());
        assertEquals("资源产能模型配置", caption(type01, "relativeresource"));
        assertEquals("产能匹配维度", caption(type01, "relativetransfer"));
        assertTrue(type01.isVisible("relativeresource"));
        assertTrue(type01.isVisible("relativetransfer"));

        // The same form with type 11 hides both relative fields that type 01 shows.
        FormView type11 = FormView.open("rccp_resourceregister", Records.save("rccp_resourceregister", "type", "11").getPkValue());
        assertFalse(type11.isVisible("relativeresource"));
        assertFalse(type11.isVisible("relativetransfer"));
    }

    @Test
    void lookupsAreFilteredByTypeAndBusinessEntity() {
        FormView view = FormView.open("rccp_resourceregister", Records.save("rccp_resourceregister", "type", "02").getPkValue());
        // These are header fields, so -1 is passed as the row; the other test class passes an
        // entry row index such as 0.
        assertEquals("number = rccp_orderreq", filter(view.lookup("businessentity", -1, entity)));
        assertEquals("type = 12", filter(view.lookup("relativeresource", -1, related)));
        ListShowParameter transfers = view.lookup("relativetransfer", -1, transfer);
        // The filter also works as a predicate and must accept the fixture transfer, whose
        // destbill is the business entity.
        assertTrue(transfers.getListFilterParameter().getFilter().test(transfer));
        assertEquals("destbill.id = " + entity.getPkValue(), filter(transfers));
        // With type 11 the business entity is limited to rccp_resourcecap and related resources are not filtered.
        view.edit("type", "11");
        // A null pick still yields a parameter, so only the type decides the filter here.
        assertEquals("number = rccp_resourcecap", filter(view.lookup("businessentity", -1, null)));
        assertEquals("null", filter(view.lookup("relativeresource", -1, null)));
    }

    @Test
    void changingTheTypeClearsThePicks() {
        // All three references start filled so that the type change has values to clear.
        FormView view = FormView.open("rccp_resourceregister", Records.save("rccp_resourceregister", "type", "01",
                "businessentity", entity, "relativeresource", related, "relativetransfer", transfer).getPkValue());
        // Going from 01 to 02 must empty every pick, because each pick was filtered by the old
        // type.
        view.edit("type", "02");
        assertNull(view.getModel().getValue("businessentity"));
        assertNull(view.getModel().getValue("relativeresource"));
        assertNull(view.getModel().getValue("relativetransfer"));
    }
}
