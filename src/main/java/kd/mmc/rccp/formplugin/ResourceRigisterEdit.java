/*
 * Bill edit plugin where the "type" field controls three base-data pickers. Before a picker opens,
 * beforeF7Select narrows its list by the current type or by the chosen businessentity. Changing
 * type clears all three picked values and reapplies captions and visibility, and afterBindData
 * applies them when the bill loads. Codes "01" and "02" show relativeresource and
 * relativetransfer, and any other code hides both.
 */
package kd.mmc.rccp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ResourceRigisterEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public ResourceRigisterEdit()
    {
    }

    /**
     * One listener serves all three pickers, and beforeF7Select tells them apart by property name.
     * A control absent from the view is skipped.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit businessentity = getView().getControl("businessentity");
        if (businessentity != null) {
            businessentity.addBeforeF7SelectListener(this);
        }


        BasedataEdit relativeresource = getView().getControl("relativeresource");
        if (relativeresource != null) {
            relativeresource.addBeforeF7SelectListener(this);
        }

        BasedataEdit relativetransfer = getView().getControl("relativetransfer");
        if (relativetransfer != null) {
            relativetransfer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        // The cast assumes the picker opens a list form.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        String key = e.getProperty().getName();
        if ("businessentity".equalsIgnoreCase(key)){
            // type must be set here, because a null value throws NullPointerException from
            // toString.
            String type = getModel().getValue("type").toString();
            QFilter filter = null;
            // Each type code allows one entity number in the list: 01 allows rccp_resourcesup, 02
            // rccp_orderreq, 11 rccp_resourcecap and 12 rccp_sourceuse. Any other code leaves the
            // filter null, so the list stays unfiltered.
            switch (type) {
                case "01":{
                    //源单是资源供应
                    filter = new QFilter("number", "=", "rccp_resourcesup");
                    break;
                }
                case "02":{
                    filter = new QFilter("number", "=", "rccp_orderreq");
                    break;
                }
                case "11":{
                    filter = new QFilter("number", "=", "rccp_resourcecap");
                    break;
                }
                case "12":{
                    filter = new QFilter("number", "=", "rccp_sourceuse");
                    break;
                }

            }
            if (filter!=null) {
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } else if ("relativeresource".equalsIgnoreCase(key)){
            // A type 02 record may only pick type 12 records and a type 01 record only type 11.
            // Other types get no filter.
            String type = getModel().getValue("type").toString();
            if ("02".equalsIgnoreCase(type)) {
                //类型为02时，只能选择类型为12的数据
                QFilter filter = new QFilter("type", "=","12");
                showParameter.getListFilterParameter().setFilter(filter);
            }
            if ("01".equalsIgnoreCase(type)) {
                QFilter filter = new QFilter("type", "=", "11");
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } else if ("relativetransfer".equalsIgnoreCase(key)){
            // The list is limited to records whose destbill id equals the selected
            // businessentity's primary key. With no businessentity chosen, it is unfiltered.
            DynamicObject businessentity = (DynamicObject)getModel().getValue("businessentity");
            if (businessentity!= null) {
                QFilter filter = new QFilter("destbill.id", "=", businessentity.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName() ;
        ChangeData[] changeData = e.getChangeSet() ;
        // Only the first entry of the change set is read.
        Object newValue =  changeData[0].getNewValue() ;
        Object oldValue =  changeData[0].getOldValue() ;
        if ("type".equals(name)) {
            // Picked values are cleared only when the type actually changes, but captions and
            // visibility are reapplied either way. The three fields depend on type through the
            // filters in beforeF7Select.
            if (!oldValue.equals(newValue)) {
                getModel().setValue("relativetransfer", null);
                getModel().setValue("relativeresource", null);
                getModel().setValue("businessentity", null);
            }
            initcontrol(newValue.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initcontrol(getModel().getValue("type").toString()) ;
    }

    /**
     * Captions change only for 01 and 02; other codes keep the old caption and hide both controls
     * below. setVisible works by key, whether or not getControl found the control.
     */
    private void initcontrol(String newValue) {
        BasedataEdit relativeresource = getView().getControl("relativeresource");
        if (relativeresource != null) {
            if ("01".equals(newValue)) {
                relativeresource.setCaption(ResManager.getLocaleString("资源产能模型配置", "ResourceRigisterEdit_01", "mmc-rccp-formplugin"));
            }
            if ("02".equals(newValue)) {
                relativeresource.setCaption(ResManager.getLocaleString("资源耗用模型配置", "ResourceRigisterEdit_02", "mmc-rccp-formplugin"));
            }
        }

        BasedataEdit relativetransfer = getView().getControl("relativetransfer");
        if (relativetransfer != null) {
            if ("01".equals(newValue)) {
                relativetransfer.setCaption(ResManager.getLocaleString("产能匹配维度", "ResourceRigisterEdit_03", "mmc-rccp-formplugin"));
            }
            if ("02".equals(newValue)) {
                relativetransfer.setCaption(ResManager.getLocaleString("耗用匹配维度", "ResourceRigisterEdit_04", "mmc-rccp-formplugin"));
            }
        }

        if (!("01".equals(newValue) || "02".equals(newValue))) {
            getView().setVisible(false, "relativetransfer");
            getView().setVisible(false, "relativeresource");
        }else {
            getView().setVisible(true, "relativetransfer");
            getView().setVisible(true, "relativeresource");
        }
    }
}
