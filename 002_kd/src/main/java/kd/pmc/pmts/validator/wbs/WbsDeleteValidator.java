/*
 * Blocks deleting a WBS record while any pmts_task row references it through its wbs field,
 * running one exists query for each record being deleted.
 */
package kd.pmc.pmts.validator.wbs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WBS 删除校验器
 * 1， WBS删除时校验，项目任务列表的WBS没有引用
 */
public class WbsDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject wbs = dataEntity.getDataEntity();
            Object pkValue = wbs.getPkValue();
            // Matches tasks whose wbs field holds this record's primary key.
            QFilter qFilter = new QFilter("wbs","=",pkValue);
            // exists only tests for a match, so no task rows are loaded, and one hit is enough to
            // add the error.
            boolean exists = QueryServiceHelper.exists("pmts_task", qFilter.toArray());
            if(exists){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在引用不能被删除，“项目任务清单”的字段“WBS”引用了此资料数据。",
                        "WbsDeleteValidator_1","mmc-fmm-opplugin", new Object[0]));
            }
        }
    }
}
