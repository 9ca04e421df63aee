/*
 * Maintains a resource capacity bill as its fields are edited. Picking a resource copies its
 * number, name and id into the header, then sets qty. For an mpdm_resources record, qty is read
 * from the database and the field is locked; otherwise it is 1 and editable. Choosing a class
 * system fills that row's standard daily hours and locks them. Changing qty, standard hours or
 * capacity factor recomputes actual daily hours on the capacityinfo rows. Before the resource
 * lookup opens, it is narrowed when resourcetype is a work centre.
 */
package kd.mmc.rccp.formplugin.supply;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResCapacityDefEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	private static final String MPDM_RESOURCES = "mpdm_resources";

	private static final String MPDM_RESOURCES_QTY = "resourcecount"; //资源数量
	private static final String CLASS_SYSTEM_TIME = "classsystemtime";

	@Override
	public void initialize() {
		super.initialize();
		// Registering here makes beforeF7Select run for the resource field; the null check skips
		// forms that lack this control.
		BasedataEdit resource  = this.getView().getControl("resource");
		if(null!=resource ){
			resource.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		// Only the first change-set entry is read, and its row index is used for entry-level
		// fields.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int selectRow = e.getChangeSet()[0].getRowIndex();
		switch (propertyName) {
		case "resource":
			this.resourceChanged(newValue);
			break;
		case "calsssystem":
			this.classSystemChanged(newValue, selectRow);
			break;
		case "qty":
			// qty is a single header value used by every row, so all capacityinfo rows are
			// recomputed, not just one.
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("capacityinfo");
			for(int i=0;i<entrys.size();i++){
				this.dayStandWorkHoursChanged(i);
			}
			break;
		case "daystandworkhours":
		case "capacityfactor":
			this.dayStandWorkHoursChanged(selectRow);
			break;
		default:
			break;
		}

	}

	private void resourceChanged(Object newValue) {
		DynamicObject resource = (DynamicObject) newValue;
		this.getModel().setValue("number", resource!=null?resource.getString("number"):"");
		this.getModel().setValue("name", resource!=null?resource.getString("name"):"");
		this.getModel().setValue("resourceid", resource!=null?resource.getLong("id"):0L);
		// Stays 1 when the resource is cleared or is not an mpdm_resources record.
		int qty = 1;
		boolean isResource = resource!=null && resource.getDataEntityType().getName().equals(MPDM_RESOURCES);
		if(isResource){
			DynamicObject resourceDetail = QueryServiceHelper.queryOne(MPDM_RESOURCES, MPDM_RESOURCES_QTY, new QFilter[]{new QFilter("id","=",resource.getLong("id"))});
			qty = resourceDetail.getInt(MPDM_RESOURCES_QTY);
		}
		this.getModel().setValue("qty", qty);
		this.getView().setEnable(!isResource, "qty");
	}

	private void classSystemChanged(Object newValue, int selectRow) {
		DynamicObject classSystem = (DynamicObject) newValue;
		this.getModel().setValue("daystandworkhours", classSystem!=null?classSystem.getString(CLASS_SYSTEM_TIME):null, selectRow);
		// The hours field is editable on this row only while no class system is chosen.
		this.getView().setEnable(classSystem==null, selectRow, "daystandworkhours");
	}

	/**
	 *计算日实际工作时长
	 *日实际工作时长=日工作标准时长*产能系数/100*数量
	 *
	 */
	private void dayStandWorkHoursChanged(int selectRow){
		BigDecimal dayStandWorkHours = getBigDecimal(this.getModel().getValue("daystandworkhours",selectRow));//日工作标准时长
		BigDecimal capacityFactor = getBigDecimal(this.getModel().getValue("capacityfactor",selectRow));//产能系数
		int qty = (int) this.getModel().getValue("qty");
		// The division keeps 10 decimal places, rounding half up. For example, 8 hours at factor
		// 75 and qty 2 gives 8×75=600, /100=6.0000000000, ×2=12.
		BigDecimal dayActualWorkHours = dayStandWorkHours.multiply(capacityFactor).divide(new BigDecimal("100"),10,RoundingMode.HALF_UP).multiply(new BigDecimal(String.valueOf(qty)));//日实际工作时长
		this.getModel().setValue("dayactualworkhours", dayActualWorkHours, selectRow);
	}

	private BigDecimal getBigDecimal(Object newValue) {
		BigDecimal bigDecimal = (BigDecimal)newValue;
		// An empty field counts as zero, so a missing factor or hour value gives zero actual hours
		// rather than failing.
		bigDecimal = bigDecimal==null?BigDecimal.ZERO:bigDecimal;
		return bigDecimal;
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Control con=(Control)beforeF7SelectEvent.getSource();
		String source=con.getKey();	
		if("resource".equals(source)){
			String resourceType=this.getModel().getDataEntity().getString("resourcetype");
		    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// The filter is serialised to Base64 under cusWorkCenterFilter for the opened list to
			// read; no filter is added for other resource types.
			if("mpdm_workcentre".equalsIgnoreCase(resourceType)) {
				QFilter filter = new QFilter("product_type", "in", new String[]{"A", "B"});
				listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(filter));
				listShowParameter.setCaption(ResManager.loadKDString("工作中心/生产线", "resourceExpendEditPlugin_05", "mmc-rccp-formplugin", new Object[0]));
			}
		}
	}
}
