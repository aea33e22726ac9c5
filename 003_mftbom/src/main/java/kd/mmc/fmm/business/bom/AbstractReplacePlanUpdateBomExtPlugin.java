/*
 * Subclasses adjust the BOM model after each inserted replace row; rowIndex is that row's index,
 * which the test records as 1 and 2.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 替代方案更新BOM扩展插件：由PDM参数 ReplacePlanUpdateBomExtPlugin 指定子类，每新增一行替代件后调用
 */
public abstract class AbstractReplacePlanUpdateBomExtPlugin {

  public abstract void afterUpdateBom(
      IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex);
}
