/*
 * Drives the resource consumption detail form: it filters F7 lookups, fills fields from
 * selections, enables row fields by consumption type and manages replacement groups in the
 * entryentity grid. A replacement group is a set of rows sharing a three-digit tdgroup: main rows
 * with tdresources false, plus replacement rows with rising tdpriority. Adding a replacement is
 * validated in beforeDoOperation and carried out in afterDoOperation. Deleting rows first stores
 * the main rows' groups in the page cache under deletereplace; after the deletion, the rest of
 * those groups is removed and main rows left without a replacement lose their group data.
 */
package kd.mmc.rccp.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资源消耗明细编辑页面插件
 */
public class resourceExpendEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener ,AfterF7SelectListener{

	/**
	 * unit and itemclass get before-F7 filtering, and proclass gets an after-F7 handler that
	 * copies number and name; the null checks let the plugin run on layouts where a control is
	 * absent.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		//注册单位、proclass、itemclass的F7事件
		BasedataEdit unit = this.getView().getControl("unit");
		if(unit != null)
			unit.addBeforeF7SelectListener(this);
		
		BasedataEdit proclass = this.getView().getControl("proclass");
		if(proclass != null)
			proclass.addAfterF7SelectListener(this);
		
		BasedataEdit itemclass = this.getView().getControl("itemclass");
		if(itemclass != null)
			itemclass.addBeforeF7SelectListener(this);
		
		
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String key = e.getProperty().getName();
		
		// 单位-过滤为物料可换算的单位
		if ("unit".equalsIgnoreCase(key)) {
			Set<Long> matBaseUnits = getMatBaseUnitIdlst();
			if(!matBaseUnits.isEmpty()) {
				// The filter widens the material's own units to every unit linked to them through
				// conversion records, chained conversions included; with no material chosen the
				// set is empty and the lookup stays unfiltered.
				QFilter filter = new QFilter("id","in",getMatBaseUnitIdconv(matBaseUnits));
				
				showParameter.getListFilterParameter().setFilter(filter);
			}
				
		} 
		
		
		// 资源-根据物料大类取值
		else if ("itemclass".equalsIgnoreCase(key)) {
			String itemclasstype = this.getModel().getValue("itemclasstype").toString();
			
			if("mpdm_workcentre".equalsIgnoreCase(itemclasstype)) {
				//按照资源类型取值
				QFilter filter = new QFilter("product_type", "in", new String[] {"A", "B" });
				
				ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
				// The filter is not set on the list filter; it is handed to the opened list
				// Base64-serialized under the custom parameter cusWorkCenterFilter, and the
				// caption is replaced.
				param.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(filter)); 
				//重新指定列表的标题
				param.setCaption(ResManager.loadKDString("工作中心/生产线", "resourceExpendEditPlugin_05", "mmc-rccp-formplugin", new Object[0]));
			}
		}
	}
	
	public void afterF7Select(AfterF7SelectEvent e)
	{
		BasedataEdit proclasscontrol = (BasedataEdit) e.getSource();

		if ("proclass".equalsIgnoreCase(proclasscontrol.getKey()))
		{	
			// Number and name are copied only when proclass holds a base data object; a cleared
			// value leaves them as they were.
			Object proclass = this.getModel().getValue("proclass");
			if(proclass instanceof DynamicObject) {
				DynamicObject obj=(DynamicObject)proclass;
				
				//带出编码、名称
				this.getModel().setValue("number", obj.getString("number"));
				this.getModel().setValue("name", obj.getString("name"));
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		 String key = formOperate.getOperateKey();
		 // The deleteentry branch runs before the operation because the selected rows' tdgroup and
		 // tdresources can no longer be read once the rows are gone.
		 if ("newreplace".equalsIgnoreCase(key)) {
			 beforeReplaceNew(args, "newreplace");
		 } else  if ("deleteentry".equalsIgnoreCase(key)) {
			 delReplace();
		 }
	}
	
	//记录要删除的替代组
	private void delReplace() {
		EntryGrid entryGrid = getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		//记录要删除的替代组号
		StringBuilder sb = new StringBuilder();
		// Only main rows with a non-empty group are recorded, each followed by ";;"; for example,
		// main rows in groups 001 and 002 give "001;;002;;". A group may repeat, which only
		// repeats the later matching.
		for(int i=0;i<selectRows.length;i++) {
			int index = selectRows[i];
			String tdgroup = getView().getModel().getValue("tdgroup", index).toString();
			Boolean tdresources = (Boolean)getView().getModel().getValue("tdresources", index);

			if(!tdresources.booleanValue() && !"".equals(tdgroup)) {
				sb.append(tdgroup);
				sb.append(";;");
			}
		}
		// When no grouped main row is selected nothing is cached, so the post-delete cleanup does
		// nothing.
		if(sb.length()>0)
			this.getPageCache().put("deletereplace", sb.toString());
	}
	
	//删除替代组的代替资源
	private void DeleteEntryEntity() {
		
		String deletereplace = this.getPageCache().get("deletereplace");
		if(deletereplace != null) {
			//记录要删除的替代行。
			String[] tdgroups  = deletereplace.split(";;");
			DynamicObjectCollection  entryCol  = this.getModel().getEntryEntity("entryentity");
			// Matches are collected first and removed afterwards, because removing from entryCol
			// while iterating over it would break the iteration.
			List<DynamicObject> result =  new ArrayList<>(entryCol.size());
			for(String tdgroup : tdgroups) {
				if(!"".equals(tdgroup)) {
					for(DynamicObject item :entryCol) {
						if(tdgroup.equals(item.getString("tdgroup"))) {
							result.add(item);
						}
					}
				}
			}
			
			for(DynamicObject item :result) {
				entryCol.remove(item);					
			}
			
			// The collection was edited directly, so the model cache and the view are refreshed by
			// hand; the cache key is then removed so a later deletion does not reuse old groups.
			getModel().updateEntryCache(entryCol);
						
			this.getView().updateView();
			this.getPageCache().remove("deletereplace");
		}	
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	
		// 以保存状态打开单据
		if ("A".equals(this.getModel().getValue("status"))) {
			refreshEntryEntity();
			this.getModel().setDataChanged(false);
		}
	}
	
	private void refreshEntryEntity() {
		int scount = this.getModel().getEntryRowCount("entryentity");	

		for(int i=0;i<scount; i++) {
			initEntryEntity(i);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rows = e.getRowDataEntities();
		// Only the first added row is initialised; when several rows are added in one event, the
		// others keep their default field states.
		int i = rows[0].getRowIndex();
		initEntryEntity(i);
	}

	/**
	 * 初始化行属性
	 * @param rowIndex
	 */
	private void initEntryEntity(int rowIndex) {
		// cntype A locks qty at 1 and clears and locks dayqty. B also unlocks qty. Both open
		// usetime and timeunit and set an empty timeunit to A. C opens only dayqty and
		// clears usetime, timeunit and qty. Any other value leaves the row untouched.
		String cntype = this.getModel().getValue("cntype", rowIndex).toString();
		if ("A".equals(cntype)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "qty" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "dayqty" });
	
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "usetime" });
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "timeunit" });
		
			this.getModel().setValue("qty",BigDecimal.ONE, rowIndex);
			this.getModel().setValue("dayqty",null, rowIndex);
			if (StringUtils.isEmpty((String) this.getModel().getValue("timeunit", rowIndex)))
				this.getModel().setValue("timeunit","A", rowIndex);
	        
		} else if("B".equals(cntype)){
			//执行时间 启用
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "qty" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "dayqty" });
	
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "usetime" });
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "timeunit" });
		
			this.getModel().setValue("dayqty",null, rowIndex);
			if (StringUtils.isEmpty((String) this.getModel().getValue("timeunit", rowIndex)))
				this.getModel().setValue("timeunit","A", rowIndex);
		} else if("C".equals(cntype)){
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "qty" });
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "dayqty" });
	
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "usetime" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "timeunit" });
		    
		    this.getModel().setValue("usetime",null, rowIndex);
		    this.getModel().setValue("timeunit",null, rowIndex);		    
		    this.getModel().setValue("qty",null, rowIndex);
		
		}
		
		// Strategy and priority are editable only inside a group. Main rows of a group
		// (tdresources false) keep priority locked, while replacement rows may edit it.
		String tdgroup = this.getModel().getValue("tdgroup", rowIndex).toString();
		if("".equals(tdgroup)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "tdstrategy","tdpriority" }); 
		}
		else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "tdstrategy","tdpriority" });
			Boolean tdresources = (Boolean)this.getModel().getValue("tdresources", rowIndex);
			
			if(Boolean.FALSE.equals(tdresources)) {
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "tdpriority" });
			}
		}
	}
	
	/**
	 * The operation is cancelled when no row is selected or validation fails. A single error is
	 * shown as a tip; several are joined with newlines in one message box.
	 */
	private void beforeReplaceNew(BeforeDoOperationEventArgs args, String operationName) {
		EntryGrid entryGrid = getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		int length = selectRows.length;
		if (length == 0) {
			args.setCancel(true);
			// 请选择要执行的数据。
			getView()
					.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "resourceExpendEditPlugin_03", "mmc-rccp-formplugin", new Object[0]));
			return;
		}
		List<String> errorMsgs = checkReplaceNew(operationName, selectRows);
		if (!errorMsgs.isEmpty()) {
			args.setCancel(true);
			if (errorMsgs.size() == 1)
				getView().showTipNotification(errorMsgs.get(0));
			else {
				// 校验未通过.
				String title = ResManager.loadKDString("操作失败", "resourceExpendEditPlugin_02", "mmc-rccp-formplugin", new Object[0]);
				String errorMsg = String.join("\n", errorMsgs);
				getView().showMessage(title, errorMsg, MessageTypes.Default);
			}
		}
		
	}

	
	/**
	 * Two rules apply. A selected replacement row is rejected, with its row number shown 1-based
	 * as selectRow + 1. The selected main rows must also share one group, and an empty group
	 * counts as its own value. For example, main rows in 001 and in no group give the set {"001",
	 * ""}, so the size is 2 and an error is added.
	 */
	private List<String> checkReplaceNew(String operationName, int[] selectRows) {
		IDataModel model = getView().getModel();
		// 行号从1开始
		List<String> errorMsgs = new ArrayList<>(10);

		// #1 是否存在替代资源
		for (int selectRow : selectRows) {
			boolean isReplacementPart = (Boolean) model.getValue("tdresources", selectRow);
			if (isReplacementPart) {
				errorMsgs.add(ResManager.loadKDString("第{0}行，被标记为“替代资源”的资源不允许创建替代资源。", "resourceExpendEditPlugin_01", "mmc-rccp-formplugin",
						new Object[] { String.valueOf(selectRow + 1) }));
			}
		}

		// #2 收集非替代资源行的替代组号
		Set<String> tdGroups = new HashSet<>(10);
		for (int selectRow : selectRows) {
			boolean isReplacementPart = (Boolean) model.getValue("tdresources", selectRow);
			String tdgroup = model.getValue("tdgroup", selectRow).toString();
			if (!isReplacementPart)
				tdGroups.add(tdgroup);
		}

		// #3 存在多个替代组号无法新增，选中的行不属于同一个替代组。
		if (tdGroups.size() > 1) {
			errorMsgs.add(ResManager.loadKDString("选中的行中存在不同的替代组号，不允许新增替代资源。", "resourceExpendEditPlugin_04", "mmc-rccp-formplugin", new Object[0]));
		}
		return errorMsgs;
	}
	

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = operate.getOperateKey();
		if ("newreplace".equals(key)) {
			//新增替代资源
			newReplacement();
		} 
		else if ("deleteentry".equalsIgnoreCase(key)) {
			//删除成功后，清空替代组信息
			DeleteEntryEntity();
			// This runs after the group rows are removed, so it judges what remains; index mirrors
			// the position in entryCol and is used as the row index for setValue.
			clearReplaceGroup();
		}
	}
	
	private void clearReplaceGroup() {
			DynamicObjectCollection  entryCol  = this.getModel().getEntryEntity("entryentity");
			int index = 0;
			
			for(DynamicObject item : entryCol) {
				String tdgroup= item.getString("tdgroup");
				boolean tdresources = item.getBoolean("tdresources");
				boolean isfind = false;
				if(!tdresources) {
					for(DynamicObject citem : entryCol) {
						// A main row keeps its group only if another row (different seq) in that
						// group is a replacement. Deleting the last replacement of group 002
						// therefore clears tdgroup, tdpriority and tdstrategy on its main rows and
						// locks those fields.
						if(tdgroup.equals(citem.getString("tdgroup")) && citem.getBoolean("tdresources") && citem.getInt("seq")!=item.getInt("seq")) {
							isfind = true;
						}
					}	
					
					if(!isfind) {
						getModel().setValue("tdgroup", "", index);
						getModel().setValue("tdpriority", null, index);
						getModel().setValue("tdstrategy", "", index);
						getView().setEnable(Boolean.FALSE, index, new String[] { "tdstrategy","tdpriority" });
					}
				}
				index++;
			}
	}
	
	
	private void newReplacement() {
		EntryGrid entryGrid = getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		Set<Integer> toBeUpdatedEntryIndexs = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
		// The last selected row is the focus, and its group decides the target. When it has none,
		// a new group number is issued and set on all selected rows with priority 0. Validation
		// has already ensured the selection is non-empty and its main rows share a group.
		int focusRow = selectRows[selectRows.length - 1];
		int appendIndex = focusRow;
		
		IDataModel model = getModel();
		// Values are set between beginInit and endInit, so each touched row is refreshed in the
		// view explicitly after endInit.
		model.beginInit();

		String replacementGroupNo = (String) model.getValue("tdgroup", focusRow);
		 if("".equals(replacementGroupNo)) {
			 replacementGroupNo = getMaxGroupNo();
			 for(int index : selectRows) {
				// 替代组号 
				model.setValue("tdgroup", replacementGroupNo, index);
				// 替代优先级
				model.setValue("tdpriority", 0, index);
			 }
		 }
		
		//获取该替代组中最后一行的索引
		DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");

		// The grid is scanned backwards for the last row of the group, and that index is passed as
		// the position for the new row. For example, group rows at 1, 2 and 4 give appendIndex 4.
		// If no row matches, the focus row is used.
		for (int i = entryEntities.size() - 1; i >= 0; i--) {
			DynamicObject entryEntity = entryEntities.get(i);				
			if (replacementGroupNo.equals(entryEntity.getString("tdgroup"))) {
				appendIndex =i;
				break;
			}
		}
		
		int appendRow = model.appendEntryRow("entryentity", appendIndex, 1)[0];

		// 初始化新增替代资源值
		initNewReplaceRow(appendRow,Long.valueOf(0L), replacementGroupNo);

		// The maximum is taken after the new row receives its group but before its priority is
		// set, so its empty priority counts as 0. Existing priorities 0, 1 and 2 give the new row
		// 3.
		int maxPriority = getMaxPriority(replacementGroupNo);

		// 替代资源
		model.setValue("tdresources", true, appendRow);
		// 替代优先级
		model.setValue("tdpriority", maxPriority + 1, appendRow);

		toBeUpdatedEntryIndexs.add(appendRow);
		model.endInit();

		for (Integer toBeUpdatedEntryIndex : toBeUpdatedEntryIndexs) {
			getView().updateView("entryentity", toBeUpdatedEntryIndex);
		}
		
		//刷新替代组相关的信息
		refreshEntryEntity();

		// Every row's enable state is recomputed because the group changes affect strategy and
		// priority fields; the original selection is restored with focus on its last row.
		entryGrid.selectRows(selectRows, focusRow);
	}
	
	protected int getMaxPriority(String replacementGroupNo) {
		DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");

		// Rows with a null priority count as 0, and a group with no rows yields 0.
		return entryEntities.stream().filter(dynamicObject -> replacementGroupNo.equals(dynamicObject.getString("tdgroup")))
				.map(dynamicObject -> {
					Object tdpriority = dynamicObject.get( "tdpriority");
					
					int priority = 0;
					if (tdpriority != null)
						priority = dynamicObject.getInt("tdpriority");
					
					return priority;
				}).max(Integer::compareTo).orElse(0);
	}
	
	//获取最大替代组号
	protected String getMaxGroupNo() {	
		
		// Group numbers are compared as strings starting from "000", so among three-digit values
		// the largest wins. With 001 and 003 present the result is 004, and an empty grid gives
		// 001.
		String maxGroupNo = "000";
		DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
		
		for(DynamicObject item : entryEntities) {			
			String tdgroup= item.getString("tdgroup");
			
			if(tdgroup != null && !tdgroup.isEmpty() && tdgroup.compareTo(maxGroupNo) > 0) {
				maxGroupNo = tdgroup;
			}
		}
		
		
		// 字符串转换成整数，然后将整数增加 1，并格式化为3位字符串。
 		int nextGroupNo = Integer.parseInt(maxGroupNo) + 1;
		return 	String.format("%03d", nextGroupNo);
	}
	
	protected void initNewReplaceRow(int row, Long replacementPlanId,String replacementGroupNo) {
		getModel().setValue("tdgroup", replacementGroupNo, row);
	}
	
	 public void clearBomEntryReplaceInfo(DynamicObject entryObj)
	  {
		
	  }

	public void propertyChanged(PropertyChangedArgs e) 
	{
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();//改值后
		
		if("proclass".equals(name)) {
			// Choosing a proclass sets unit to that material's base unit, or to null when protype
			// is not bd_material; changing protype always clears unit.
			getModel().setValue("unit", getMatBaseUnit());
		}
		else if ("protype".equals(name)) {
			getModel().setValue("unit", null);
		}
		else if ("cntype".equals(name)) {
			initEntryEntity(changeData[0].getRowIndex());
		}
		else if ("tdresources".equals(name)) {
			int rowIndex = changeData[0].getRowIndex();
			Boolean tdresources = (Boolean) newValue;
			//优先级
			this.getView().setEnable(!Boolean.FALSE.equals(tdresources), rowIndex, new String[] {"tdpriority" });
			
		}
	}
	
	//获取基本单位
	private DynamicObject getMatBaseUnit() {
		// matId stays 0, and the method returns null, unless protype is bd_material and a proclass
		// is chosen; the material is read through the cache.
		String protype = this.getModel().getValue("protype").toString();
		DynamicObject proclass = (DynamicObject)this.getModel().getValue("proclass");
		
		Long matId = 0L;
		if("bd_material".equalsIgnoreCase(protype) && proclass != null) {			
			matId = proclass.getLong("id");
		}
		if(matId>0) {
			DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache("bd_material","id,baseunit",new QFilter[] {new QFilter("id", "=", matId)});			
			if(mat != null)
				return mat.getDynamicObject("baseunit");
		}
		return null;
	}
	
	//获取物料的基本单位及多计量单位清单
	private Set<Long> getMatBaseUnitIdlst() {
		String protype = this.getModel().getValue("protype").toString();
		DynamicObject proclass = (DynamicObject)this.getModel().getValue("proclass");
		
		Long matId = 0L;
		// The set holds the material's base unit plus every measureunitid listed for it in
		// bd_multimeasureunit; it is empty when no material applies.
		Set<Long> res =new HashSet<>(10);
		if("bd_material".equalsIgnoreCase(protype) && proclass != null) {			
			matId = proclass.getLong("id");
		}
		if(matId>0) {
			DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache("bd_material","id,baseunit",new QFilter[] {new QFilter("id", "=", matId)});			
			if(mat != null)
				res.add(mat.getLong("baseunit.id"));
			
			//获取物料所有的单位清单。
			DynamicObjectCollection matunits = 	QueryServiceHelper.query("bd_multimeasureunit", "id,measureunitid", 
					 new QFilter[] {new QFilter("materialid","=",matId)});
			if(matunits != null && !matunits.isEmpty()) {
				for(DynamicObject item : matunits) {
					res.add(item.getLong("measureunitid"));
				}
			}
		}
		return res;
	}

		//获取可以换算的单位清单，结果直接加入传入的集合
		private Set<Long> getMatBaseUnitIdconv(Set<Long> unitids) {
	
			// The method finds a fixed point by recursion. Each round queries conversions touching
			// any unit in the set, adds both ends, and recurses while new ids appear, mutating and
			// returning the caller's set. Starting from {kg}, kg→g gives {kg, g}; the next round's
			// g→mg gives {kg, g, mg}; the next round adds nothing and stops.
			QFilter qf = new QFilter("srcmuid","in",unitids);
			qf.or(new QFilter("desmuid","in",unitids));
			
			
			//获取单位换算关系。
			DynamicObjectCollection mats= QueryServiceHelper.query("bd_measureunitconv", "id,srcmuid,desmuid", 
					qf.toArray());
			Set<Long> tmpset =new HashSet<>(10);
			if(mats != null) {
				for(DynamicObject item : mats) {
					tmpset.add(item.getLong("srcmuid"));
					tmpset.add(item.getLong("desmuid"));
				}
			}
			//判断新增的元素不存在原有集合中，则增加。
			if(!unitids.containsAll(tmpset)) {
				unitids.addAll(tmpset);
				getMatBaseUnitIdconv(unitids);
			}
			
			return unitids;
		}
}
