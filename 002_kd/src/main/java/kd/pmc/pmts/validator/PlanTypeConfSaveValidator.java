/*
 * Rejects saving a plan-type linkage setup when two rows of its entryentity grid pair the same
 * source and target plan types. Rows are walked in grid order and keyed by their two plan-type
 * numbers. A map keeps the seq of the first row for each key, and each later row with that key
 * adds an error naming both rows.
 */
package kd.pmc.pmts.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 联动策略
 */
public class PlanTypeConfSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for(ExtendedDataEntity extend : entities){
            DynamicObject obj = extend.getDataEntity();
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
            // Maps each source and target number pair to the seq of the first row that used it.
            Map<List<String>, Integer> groupKey = new HashMap<>(entries.size());
            for(DynamicObject entry : entries){

                int rowIndex = entry.getInt("seq");
                DynamicObject sourceplantype = entry.getDynamicObject("sourceplantype");
                // A missing plan type becomes an empty number, so two rows that leave the same
                // side blank still count as duplicates.
                String snumber = sourceplantype == null ? "" : sourceplantype.getString("number");
                DynamicObject targetplantype = entry.getDynamicObject("targetplantype");
                String tnumber = targetplantype == null ? "" : targetplantype.getString("number");

                List<String> key = Arrays.asList(snumber, tnumber);

                Integer index = groupKey.get(key);

                if(index != null){
                    this.addErrorMessage(extend,String.format(ResManager.loadKDString("“联动策略”第%1$s行和第%2$s行存在“相同项目计划类型”和“联动项目计划类型”。",
                            "PlanTypeConfSaveValidator_1","mmc-fmm-opplugin", new Object[0]),
                            rowIndex,index));
                    // Skipping the put keeps the first row's seq, so rows 1, 2 and 3 with one pair
                    // give errors citing rows 2 and 1, then rows 3 and 1.
                    continue;
                }

                groupKey.put(key,rowIndex);
            }
        }
    }

}
