/*
 * Makes one rccp_evaplan record the single default when the list runs its "setdef" operation. The
 * operation hook calls a helper that reads the one selected list row, clears isdef on every record
 * currently flagged and saves them, then flags and saves the chosen record. The list is refreshed
 * afterwards so the moved flag shows at once.
 */
package kd.mmc.rccp.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class evaplanListPlugin extends AbstractListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();		
		if ("setdef".equals(operateKey))
		{
			setDefaultTpl();
			//重新刷新列表
			this.getView().invokeOperation("refresh");
		} 
	}
	
	private void setDefaultTpl(){
		
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			return;
		}		 
		// An empty selection returns silently, while two or more rows show a tip; in both cases no
		// record is changed.
		if (selectedRows.size() !=1){
			getView().showTipNotification(ResManager.loadKDString("一次只能选择一条数据。","evaplanListPlugin_0", "mmc-rccp-formplugin", new Object[0]));
			return;
		} 

		ListSelectedRow listSelectedRow =selectedRows.get(0);
		Long planId = (Long)listSelectedRow.getPrimaryKeyValue();
		//只能有一张单据是默认，先取消已有的默认
		QFilter[] filters = new QFilter[] { new QFilter("isdef", "=", true) };
		// Clearing before setting keeps at most one default; if the chosen record was already the
		// default, it is cleared here and set again below.
		DynamicObject[] queryResult = BusinessDataServiceHelper.load("rccp_evaplan",
				"id,isdef",filters);
		if (queryResult != null) {
			for(DynamicObject obj :queryResult){
				obj.set("isdef", false);
			}
			//批量更新
			SaveServiceHelper.save(queryResult);
		}
		//针对选择的这一条数据进行默认
		DynamicObject plan= BusinessDataServiceHelper.loadSingle(planId,"rccp_evaplan");
		if(plan != null )
		{
			plan.set("isdef", true);
			//更新
			SaveServiceHelper.save(new DynamicObject[]{plan});
		}
	
	}
	
	
	
}
