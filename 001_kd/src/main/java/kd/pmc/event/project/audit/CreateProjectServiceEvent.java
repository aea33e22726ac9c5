/*
 * Copies approved pmpd_project records to bd_project and marks the source records as synced. The
 * event handler loads the project ids from the base class that are not yet flagged isbdproject.
 * For each one it creates or updates a bd_project record with the same id, then drives that record
 * to audited through submit and audit. It then saves the sync flag and the link back on the source
 * projects. Every operation result passes through executeOperate, which throws KDBizException on
 * the first failure, so later steps are skipped.
 */
package kd.pmc.event.project.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

/**
 * pmpd_project 审核时，同步信息到bd_project
 */
public class CreateProjectServiceEvent extends AbstractProjectServiceEvent {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The base handler's result is cast to a Long event id and returned unchanged; ids used
        // below is a field of the base class.
        long eventId = (Long) super.handleEvent(evt);
        List<DynamicObject> dataEntities = new ArrayList<>(8);
        QFilter[] qFilters=new QFilter[]{new QFilter("id", "in", ids),new QFilter("isbdproject","=",Boolean.FALSE)};//只筛选出非通同步过去的
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pmpd_project", qFilters);
        dynamicObjectMap.forEach((id,obj)->dataEntities.add(obj));
        // 同步数据到bd_project
        createSysProject(dataEntities);
        // 修改源头项目的 是否同步-ispsync
        updateSyncFlag(dataEntities);
        return eventId;
    }

    /**
     * 修改源头项目的 是否同步-ispsync
     */
    protected void updateSyncFlag(List<DynamicObject> dataEntities) {
        for (DynamicObject project : dataEntities) {
            project.set("ispsync", Boolean.TRUE);
            // sysproject points at the project's own id because createSysProject gives the
            // bd_project record the same id.
            project.set("sysproject", project.getPkValue());
        }
        // Saves all flagged projects in one save operation; any validation error or failed result
        // aborts with KDBizException.
        executeOperate(SaveServiceHelper.saveOperate("pmpd_project", dataEntities.toArray(new DynamicObject[0]), OperateOption.create()));
    }

    protected void createSysProject(List<DynamicObject> dataEntities) {

        for (DynamicObject project : dataEntities) {
            long pkValue = (Long) project.getPkValue();
            // Existence is checked by the shared id: an existing bd_project is loaded and
            // overwritten, otherwise a new one is built.
            boolean exists = QueryServiceHelper.exists("bd_project", new QFilter[]{new QFilter("id", "=", pkValue)});

            DynamicObject sysProject = BusinessDataServiceHelper.newDynamicObject("bd_project");
            if (exists) {
                sysProject =  BusinessDataServiceHelper.loadSingle(pkValue,"bd_project");
            }
            // A zero id is not copied, so a new bd_project keeps whatever id it was created with.
            if (pkValue != 0) {
                //项目id 唯一性  项目id相同一定是通过同步过来的
                sysProject.set("id", pkValue);
            }
            sysProject.set("createorg", project.get("createorg"));               // 创建组织
            sysProject.set("useorg", project.get("useorg"));                     // 使用组织
            sysProject.set("org", project.get("org"));                           // 业务组织
            sysProject.set("number", project.get("number"));                     // 编码
            sysProject.set("name",  project.get("name"));                        // 名称
            sysProject.set("group",  project.get("pjtype"));                     // 类型->大类
            sysProject.set("planbegindate", project.get("planstartdate"));               // 预计开始时间
            sysProject.set("planenddate", project.get("planfinshdate"));                 // 预计结束时间

            sysProject.set("parent", project.get("parent"));                     // 上级项目
            // ctrlstrategy and enable are set as char values, not strings.
            sysProject.set("ctrlstrategy", '5');                      // 控制策略
            sysProject.set("enable", '1');                                 // 有效
            sysProject.set("systemtype", "pmc");                                  // 所属系统
            // For an existing record the status it already has decides the path: A is submitted
            // then audited, B is only audited, and any other status is only saved.
            if(exists){
                //保存数据
                SaveServiceHelper.save(new DynamicObject[]{sysProject});
                //保存后按状态提交、审核
                String status = sysProject.getString("status");
                if(StringUtils.equals("A",status)){
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "bd_project", new Object[]{pkValue}, OperateOption.create());
                    executeOperate(submitResult);
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_project", new Object[]{pkValue}, OperateOption.create());
                    executeOperate(auditResult);
                }else if(StringUtils.equals("B",status)){
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_project", new Object[]{pkValue}, OperateOption.create());
                    executeOperate(auditResult);
                }
            }else {
                sysProject.set("status", "A");                               // 初始状态
                //创建项目提交在审核
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "bd_project", new DynamicObject[]{sysProject} , OperateOption.create());
                executeOperate(submitResult);
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_project", new DynamicObject[]{sysProject} , OperateOption.create());
                executeOperate(auditResult);
            }
        }
    }

    /**
     * Validation messages are checked first, so their combined text becomes the exception message;
     * a result that failed without validation errors falls back to its own message.
     */
    protected void executeOperate(OperationResult operationResult) {
        String errorMsg = getErrorMsg(operationResult);
        if (StringUtils.isNotEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }
    }
    /**
     * Joins validator key and message, with no separator, across all validation errors. Only
     * validation errors are read here; executeOperate also stops on a failed result without them.
     */
    protected String getErrorMsg(OperationResult operationResult) {

        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();

            String validatorKey = validateResult.getValidatorKey();

            // Each message is prefixed with its validator key, so key "k" with messages "x" and
            // "y" adds "kxky".
            allErrorInfo.forEach((operateErrorInfo) ->{
                String message = operateErrorInfo.getMessage();

                errMsg.append(validatorKey).append(message);
            });
        }
        return errMsg.toString();
    }

}
