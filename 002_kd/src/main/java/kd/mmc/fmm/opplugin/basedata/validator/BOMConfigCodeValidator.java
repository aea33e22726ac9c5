/*
 * Checks BOM records before an operation proceeds, adding error messages against each failing
 * record rather than throwing. Each record must have a type, whose purpose code selects the
 * checks. Purpose "B" skips everything. Purpose "C" requires a header configured code. Records
 * that pass go to entryValidate, which checks component rows against their material's
 * configuration property and copies that property onto each row it reaches.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 
 * 单级BOM行验证器 : 验证 是否实例化配置件是否填写<b>配置号</b>.
 */
public class BOMConfigCodeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] objs = getDataEntities();
        // A null or empty batch produces no errors.
        if (objs == null || objs.length <= 0) {
            return;
        }

        DynamicObject bom;
        DynamicObject typeObj;
        for (ExtendedDataEntity obj : objs) {
            bom = obj.getDataEntity();
            typeObj = bom.getDynamicObject("type");
            if (typeObj == null) {
                // Purpose is read from the type, so a missing type ends all checks for this
                // record.
                addErrorMessage(obj, String
                        .format(ResManager.loadKDString("请填写BOM类型。", "BOMConfigCodeValidator_5", "mmc-fmm-opplugin", new Object[0])));
                continue;
            }
            String purpose = typeObj.getString("purpose");

            // B标准不需校验
            if ("B".equals(purpose)) {
                // Purpose "B" also skips entryValidate, so its rows are neither checked nor given
                // configproperties.
                continue;
            }

            // C定制:配置号必填
            DynamicObject configCodeObj = bom.getDynamicObject("configuredcode");
            // Purposes other than "B" and "C" fall through to entryValidate, where both row rules
            // need "C", so only the write-back applies to them.
            if ("C".equals(purpose) && configCodeObj == null) {
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "BOM类型[%s]用途为“订单”，请填写“配置号”。", "BOMConfigCodeValidator_6", "mmc-fmm-opplugin", new Object[0]), typeObj.getString("number")));
                // A header error for "C" means the component rows are not examined.
                continue;
            }
            entryValidate(bom, obj);
        }


    }

    /**
     * 组件分录行验证
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj) {
        // Requires a non-null type; validate guarantees this before calling.
        DynamicObject typeObj = bom.getDynamicObject("type");
        String purpose = typeObj.getString("purpose");
        DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
        if (entryCol == null)
            return;

        DynamicObject entryMatInfo;
        DynamicObject entryMatObj;
        DynamicObject entryConfigCode;
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entry = entryCol.get(i);
            entryMatInfo = entry.getDynamicObject("entrymaterial");
            // 分录含 entrymaterialid 时优先取该字段
            if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid"))
                entryMatInfo = entry.getDynamicObject("entrymaterialid");
            if (entryMatInfo == null) {
                addErrorMessage(obj, String.format(
                        ResManager.loadKDString("组件分录第%s行,组件编码为空，请填写组件编码。", "BOMConfigCodeValidator_7", "mmc-fmm-opplugin", new Object[0]),
                        i + 1));
                // Returning stops at the first empty component, so later rows get no errors and no
                // write-back; the reported row is one-based, so i=2 is shown as row 3.
                return;
            }

            // A manufacturing-info record is resolved to its material through masterid; any other
            // object is used as the material itself.
            if ("bd_materialmftinfo".equals(entryMatInfo.getDataEntityType().getName())) {
                entryMatObj = entryMatInfo.getDynamicObject("masterid");
            } else {
                entryMatObj = entryMatInfo;
            }
            String configproperties = entryMatObj.getString("configproperties");
            entryConfigCode = entry.getDynamicObject("entryconfiguredcode");

            // C定制BOM, 组件配置属性,分录配置号
            // 1. 物料为配置件， BOM分录配置号必填
            if ("C".equals(purpose) && "2".equals(configproperties) && entryConfigCode == null) {
                addErrorMessage(obj,
                        String.format(
                                ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为配置件，请填写“配置号”。",
                                        "BOMConfigCodeValidator_8", "mmc-fmm-opplugin", new Object[0]),
                                i + 1, entryMatObj.getString("number")));
            }
            // 2.物料为通用件，分录配置号不能填写
            if ("C".equals(purpose) && !"2".equals(configproperties) && entryConfigCode != null) {
                addErrorMessage(obj,
                        String.format(
                                ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为通用件，不能填写“配置号”。",
                                        "BOMConfigCodeValidator_9", "mmc-fmm-opplugin", new Object[0]),
                                i + 1, entryMatObj.getString("number")));
            }
            // 回写分录的物料配置属性
            entry.set("configproperties", configproperties);
        }


    }
}
