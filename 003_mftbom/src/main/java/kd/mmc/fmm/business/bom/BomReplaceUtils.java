/*
 * Two helpers for BOM replacement: one reads five PDM parameters as yes/no switches, the other
 * queries a chosen replace plan's id, status and enable fields. The check returns the localized
 * text of the first unmet condition, in the order missing, not status C, not enable 1, so an empty
 * string means the plan may be used.
 */
package kd.mmc.fmm.business.bom;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomReplaceUtils {
  /** 替代设置：是否控制版本、辅助属性、数量，是否计算替代用量，是否约分 */
  private static final String[] REP_CONFIG_KEYS =
      new String[] {"isNeedVer", "isNeedAuxp", "isNeedNum", "isCalculate", "isReduction"};

  /**
   * 获取替代设置，各项取同名PDM参数，"true"为是
   */
  public static Map<String, Boolean> getRepConfigSet() {
    Map<String, Boolean> configMap = new HashMap<>(8);
    for (String key : REP_CONFIG_KEYS) {
      // Any value other than exactly "true", including the "" of an unset key, counts as false.
      configMap.put(key, "true".equals(PdmParamSetHelper.getStringParamValue(key)));
    }
    return configMap;
  }

  /**
   * 检查选择的替代方案：存在、已审核、已启用时返回空串，否则返回提示
   */
  public static String checkReplacePlanData(Long id) {
    DynamicObjectCollection planCol =
        QueryServiceHelper.query(
            "mpdm_replaceplan", "id,status,enable", new QFilter[] {new QFilter("id", "=", id)});
    if (planCol.isEmpty()) {
      return ResManager.loadKDString(
          "选择的替代方案已不存在，请重新选择。", "BomReplaceUtils_0", "mmc-fmm-business", new Object[0]);
    }
    DynamicObject planObj = planCol.get(0);
    if (!"C".equals(planObj.getString("status"))) {
      return ResManager.loadKDString(
          "选择的替代方案未审核，请重新选择。", "BomReplaceUtils_1", "mmc-fmm-business", new Object[0]);
    }
    if (!"1".equals(planObj.getString("enable"))) {
      return ResManager.loadKDString(
          "选择的替代方案已禁用，请重新选择。", "BomReplaceUtils_2", "mmc-fmm-business", new Object[0]);
    }
    return "";
  }
}
