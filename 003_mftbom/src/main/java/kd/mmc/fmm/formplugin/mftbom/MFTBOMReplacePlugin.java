/*
 * Handles the replacement operations on the component entry grid of a manufacturing BOM form and
 * of a BOM change form (the two form ids it tells apart). beforeDoOperation checks the selected
 * rows and cancels bad requests. afterDoOperation then opens a list of replacement plans filtered
 * by getShowParams, or removes a replacement group. closedCallBack applies the plan the user
 * picked: it validates it, marks the matching main rows with the plan and a new group number in
 * updateBomEntry, and inserts substitute rows through addRepMaterial and addEntry. A group is
 * identified by the key from getEntryRepKeys, which is the plan PK plus "_" plus the group number.
 * The instance fields percent and isReduction are shared state, so getRepConfigSet must run before
 * the reduction helpers and before the plan filtering.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * The instance fields percent and isReduction carry values from one method call to the next. Any
 * method that reads them depends on which earlier call in the same plugin instance last wrote
 * them.
 */
public class MFTBOMReplacePlugin extends AbstractFormPlugin {
  /**
   * Form id of the manufacturing BOM. In this class it only appears when building the sequence key
   * for new entry ids in genBomEntryId.
   */
  public static final String MFTBOM_FORM = "pdm_mftbom";
  /**
   * Form id of the BOM change form; isEcoBom compares the current form id to it without regard to
   * case, and that result switches on every entry-mode check below.
   */
  public static final String ECOBOM_FORM = "pdm_ecobom";
  /**
   * Replacement plan entity: it is queried for candidate plans, shown as the pick list and used as
   * the sequence key for new replacement group numbers.
   */
  public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";
  /**
   * These operation keys double as close-callback action ids, because showBomList passes the
   * operation key into the CloseCallBack.
   */
  public static final String REPLACE_ADD = "btn_addreplace";
  public static final String REPLACE_DEL = "btn_delreplace";
  public static final String REPLACE_RESET = "btn_resetreplace";
  public static final String BTN_DEL = "deleteentry";
  /** bom entry 单据体标识 */
  public static final String BOM_ENTRY = "entry";
  /** bom entry 行分录类型 */
  public static final String BOM_ENTRY_ENTRYTYPE = "entrytype";
  /** bom entry 序号 */
  public static final String BOM_ENTRY_SEQ = "seq";
  /** bom entry 物料 */
  public static final String BOM_ENTRY_MATERIALID = "entrymaterialid";
  /** bom entry 物料版本 */
  public static final String BOM_ENTRY_MATERIALINFOID = "entrymaterial";
  /** bom entry BOM版本 */
  public static final String BOM_ENTRY_VERSION = "entryversion";
  /** bom entry 辅助属性 */
  public static final String BOM_ENTRY_AUXPROPERTY = "entryauxproperty";
  /** bom entry 用量分子 */
  public static final String BOM_ENTRY_MOLE = "entryqtynumerator";
  /** bom entry 用量分母 */
  public static final String BOM_ENTRY_DONE = "entryqtydenominator";
  /** bom entry 子组件用量类型 */
  public static final String BOM_ENTRY_QTYTYPE = "entryqtytype";
  /** bom entry 固定损耗量 */
  public static final String BOM_ENTRY_FIXSCRAP = "entryfixscrap";
  /** bom entry 变动损耗率（%） */
  public static final String BOM_ENTRY_SCRAPRATE = "entryscraprate";
  /** bom entry 提前期偏置 */
  public static final String BOM_ENTRY_LEADTIME = "entryleadtime";
  /** bom entry 是否跳层 */
  public static final String BOM_ENTRY_JUMPLEVEL = "entryisjumplevel";
  /** bom entry 子件归属方类型 */
  public static final String BOM_ENTRY_OWNTYPE = "entryownertype";
  /** bom entry 替代组号 */
  public static final String BOM_ENTRY_REPLACEGROUP = "entryreplacegroup";
  /** bom entry 是否为替代件 */
  public static final String BOM_ENTRY_ENTRYISREPLACE = "entryisreplace";
  /** bom entry 应用替代方案 */
  public static final String BOM_ENTRY_PLAN = "entryreplaceplan";
  /** bom entry 应用替代方案是否主物料标识 */
  public static final String BOM_ENTRY_PLANMM = "entryisreplaceplanmm";
  /** 替代方案id */
  public static final String BOM_REPLACE_ID = "id";
  /** 替代方案 主替代分录 主物料 */
  public static final String BOM_REPLACE_MAINENTRY_MATERIAL = "masterid";
  /** 替代方案 主替代分录 主物料版本 */
  public static final String BOM_REPLACE_MAINENTRY_MATERIALINFO = "material";
  /** 替代方案 主替代分录 主BOM版本 */
  public static final String BOM_REPLACE_MAINENTRY_BOMVERSION = "bomversion";
  /** 替代方案 主替代分录 主料辅助属性 */
  public static final String BOM_REPLACE_MAINENTRY_AUXPTY = "auxpty";
  /** 替代方案 主替代分录 是否为替代事件 */
  public static final String BOM_REPLACE_MAINENTRY_ISREPLACE = "isreplace";
  /** 替代方案 主替代分录 主料分子 */
  public static final String BOM_REPLACE_MAINENTRY_MOLE = "mole";
  /** 替代方案 主替代分录 主料分母 */
  public static final String BOM_REPLACE_MAINENTRY_DENO = "deno";
  /** 替代方案 替代组分录 替代物料 */
  public static final String BOM_REPLACE_REPENTRY_REPMATERIAL = "repmasterid";
  /** 替代方案 替代组分录 替代物料版本 */
  public static final String BOM_REPLACE_REPENTRY_REPMATERIALINFO = "repmaterial";
  /** 替代方案 替代组分录 替代BOM版本 */
  public static final String BOM_REPLACE_REPENTRY_REPBOMVERSION = "repbomversion";
  /** 替代方案 替代组分录 替代料辅助属性 */
  public static final String BOM_REPLACE_REPENTRY_REPAUXPTY = "repauxpty";
  /** 替代方案 替代组分录 是否为替代事件 */
  public static final String BOM_REPLACE_REPENTRY_REPISREPLACE = "isrep";
  /** 替代方案 替代组分录 替代分子 */
  public static final String BOM_REPLACE_REPENTRY_REPMOLE = "repmole";
  /** 替代方案 替代组分录 替代分母 */
  public static final String BOM_REPLACE_REPENTRY_REPDENO = "repdeno";
  /** 替代方案 替代组分录 替代用量类型 */
  public static final String BOM_REPLACE_REPENTRY_REPQTYTYPE = "repqtytype";
  /** 替代方案 替代组分录 替代固定损耗量 */
  public static final String BOM_REPLACE_REPENTRY_REPFIXSCRAP = "repfixscrap";
  /** 替代方案 替代组分录 替代变动损耗率 */
  public static final String BOM_REPLACE_REPENTRY_REPSCRAPRATE = "repscraprate";

  /**
   * Used only to log failures while instantiating the configured extension plugin class.
   */
  private static final Log logger = LogFactory.getLog(MFTBOMReplacePlugin.class);

  /**
   * Primary key field name, read from material, BOM version and entry row objects alike.
   */
  private static final String BOM_ID = "id";

  /**
   * Change-form entry fields copied from the main row onto every new substitute row; addEntry then
   * overwrites the two date fields, so only the copies of the others survive as copied.
   */
  private static final String[] ECOBOM_UPDATE_FIELDS =
      new String[] {
        "entrymode", "entrygroupno", "entryrefno", "acttime", "entryvaliddate", "entryinvaliddate"
      };

  /**
   * Quantity ratio of a plan's main quantity to the BOM row's quantity; getShowParams resets it to
   * zero for each candidate plan and isEntryExist fills it from the first matched main entry, zero
   * meaning not yet set.
   */
  BigDecimal percent = BigDecimal.ZERO;
  /** 是否按最大公约数约分 */
  private boolean isReduction = true;

  /**
   * Guards the ordinary delete and the three replacement operations. The first failing row cancels
   * the whole operation and shows a tip naming that row's seq. For an ordinary delete it also
   * widens the grid selection so that the substitute rows of each affected group are deleted along
   * with their main rows.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    FormOperate operate = (FormOperate) e.getSource();
    String key = operate.getOperateKey();
    if (StringUtils.equals(key, BTN_DEL)
        || StringUtils.equals(key, REPLACE_ADD)
        || StringUtils.equals(key, REPLACE_DEL)
        || StringUtils.equals(key, REPLACE_RESET)) {
      IFormView view = this.getView();
      IDataModel model = view.getModel();
      DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
      EntryGrid entryGrid = this.getControl(BOM_ENTRY);
      int[] index = entryGrid.getSelectRows();
      // An empty selection cancels every one of the four operations before any row is read.
      if (index.length < 1) {
        e.setCancel(true);
        view.showTipNotification(
            ResManager.loadKDString(
                "请选择一条组件分录数据。", "MFTBOMReplacePlugin_35", "mmc-fmm-formplugin", new Object[0]));
        return;
      }
      boolean isEcoBom = isEcoBom();
      // selMulRepKeys enforces a single replacement group per reset or delete, selEntryMode
      // enforces one entry mode per add or reset on a change form, and delSet gathers grid indexes
      // for an ordinary delete.
      Set<String> selMulRepKeys = new HashSet<>(16);
      Set<String> selEntryMode = new HashSet<>(16);
      Set<Integer> delSet = new HashSet<>(16);
      // Adding or resetting several rows at once is refused only when isOpt reports single-choice
      // component configuration; isOpt is always false on a change form.
      if (index.length > 1
          && (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET))
          && this.isOpt()) {
        e.setCancel(true);
        view.showTipNotification(
            ResManager.loadKDString(
                "BOM类型为组件选配且选项控制为单选，只允许选择一行分录进行替代处理。",
                "MFTBOMReplacePlugin_47",
                "mmc-fmm-formplugin",
                new Object[0]));
        return;
      }
      for (int i = 0; i < index.length; i++) {
        DynamicObject entryObj = entryCol.get(index[i]);
        String seq = entryObj.getString(BOM_ENTRY_SEQ);
        String entrytype = entryObj.getString(BOM_ENTRY_ENTRYTYPE);
        DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
        if (StringUtils.equals(key, BTN_DEL)) {
          // 普通删除时，替代件须通过替代删除处理
          if ((!isEcoBom || !isAfterChange(entryObj)) && isReplace(entryObj)) {
            e.setCancel(true);
            view.showTipNotification(
                String.format(
                    ResManager.loadKDString(
                        "第【%s】行是替代件，请通过【替代删除】实施删除。",
                        "MFTBOMReplacePlugin_41", "mmc-fmm-formplugin", new Object[0]),
                    seq));
            return;
          }
          // Only rows that passed the substitute check reach the set, and they are turned into the
          // final selection after the loop.
          delSet.add(index[i]);
        }
        if (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET)) {
          // 选项类组件不允许设置替代
          if ("B".equals(entrytype)) {
            e.setCancel(true);
            view.showTipNotification(
                ResManager.loadKDString(
                    "选项类组件，不允许设置替代。",
                    "MFTBOMReplacePlugin_50",
                    "mmc-fmm-formplugin",
                    new Object[0]));
            return;
          }

          DynamicObject material = (DynamicObject) entryObj.get(BOM_ENTRY_MATERIALID);
          if (material == null) {
            e.setCancel(true);
            view.showTipNotification(
                String.format(
                    ResManager.loadKDString(
                        "组件分录：第【%s】行物料编码为空，不能实施替代。",
                        "MFTBOMReplacePlugin_51", "mmc-fmm-formplugin", new Object[0]),
                    seq));
            return;
          }
          boolean jumpLevel = entryObj.getBoolean(BOM_ENTRY_JUMPLEVEL);
          if (jumpLevel) {
            e.setCancel(true);
            view.showTipNotification(
                String.format(
                    ResManager.loadKDString(
                        "组件分录：第【%s】行已设置跳层，不允许进行替代。",
                        "MFTBOMReplacePlugin_36", "mmc-fmm-formplugin", new Object[0]),
                    seq));
            return;
          }
          // The later ratio in isEntryExist divides by deno times the BOM numerator, and
          // addRepMaterial scales by both values. A zero or negative numerator or denominator is
          // therefore refused here, before either calculation runs.
          BigDecimal bomMole = entryObj.getBigDecimal(BOM_ENTRY_MOLE);
          BigDecimal bomDeno = entryObj.getBigDecimal(BOM_ENTRY_DONE);
          if (bomMole.compareTo(BigDecimal.ZERO) <= 0 || bomDeno.compareTo(BigDecimal.ZERO) <= 0) {
            e.setCancel(true);
            view.showTipNotification(
                String.format(
                    ResManager.loadKDString(
                        "组件分录：第【%s】行分子或分母为0，不允许进行替代。",
                        "MFTBOMReplacePlugin_49", "mmc-fmm-formplugin", new Object[0]),
                    seq));
            return;
          }
          // Adding requires a row with no plan, while resetting requires a main row that already
          // has one; only the message for a filled plan differs between the two form kinds.
          if (StringUtils.equals(key, REPLACE_ADD)) {
            // 新增替代提示已设置替代
            if (entryreplaceplan != null) {
              e.setCancel(true);
              if (isEcoBom) {
                view.showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行已经进行了替代设置，请通过[替代删除]后重新实施。",
                            "MFTBOMReplacePlugin_43", "mmc-fmm-formplugin", new Object[0]),
                        seq));
              } else {
                view.showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行已经进行了替代设置，请通过[重新替代设置]或[替代删除]后重新实施。",
                            "MFTBOMReplacePlugin_34", "mmc-fmm-formplugin", new Object[0]),
                        seq));
              }
              return;
            }
          } else if (StringUtils.equals(key, REPLACE_RESET)) {
            // 重新替代须已设置替代，且只允许选择主物料
            if (entryreplaceplan == null) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行没有进行替代(替代方案为空)，不能进行重新替代。",
                          "MFTBOMReplacePlugin_32", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
            if (isReplace(entryObj)) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行是替代件，只允许选择主物料数据进行重新替代。",
                          "MFTBOMReplacePlugin_38", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
            // A set of group keys larger than one means the selection spans two groups. For
            // example, keys "10_a" and "11_b" give size 2 on the second row, and the reset is
            // cancelled there.
            selMulRepKeys.add(getEntryRepKeys(entryObj));
            if (selMulRepKeys.size() > 1) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行分录的替代组与其它分录的替代组不一致，请重新选择(每次只允许对一个替代组进行重新替代)。",
                          "MFTBOMReplacePlugin_39", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
          }
          // On a change form the rows must be in mode "A" or "C" and must all share one mode,
          // because the later matching steps skip rows of any other mode.
          if (isEcoBom) {
            if (!isAddOrAfterChange(entryObj)) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行行标识不是[新增]或[变更后]，不能实施替代。",
                          "MFTBOMReplacePlugin_20", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
            String entryMode = getEcoBomEntryMode(entryObj);
            selEntryMode.add(entryMode);
            if (selEntryMode.size() > 1) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行行标识与其他选择行的行标识不一致，不能实施替代。",
                          "MFTBOMReplacePlugin_40", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
          }
        }
        if (StringUtils.equals(key, REPLACE_DEL)) {
          if (entryreplaceplan == null) {
            e.setCancel(true);
            view.showTipNotification(
                String.format(
                    ResManager.loadKDString(
                        "组件分录：第【%s】行没有进行替代(替代方案为空)，不能进行替代删除。",
                        "MFTBOMReplacePlugin_31", "mmc-fmm-formplugin", new Object[0]),
                    seq));
            return;
          }
          // 变更单只允许对新增或变更后行进行替代删除
          if (isEcoBom()) {
            if (!isAddOrAfterChange(entryObj)) {
              e.setCancel(true);
              view.showTipNotification(
                  String.format(
                      ResManager.loadKDString(
                          "组件分录：第【%s】行行标识不是[新增]或[变更后]，不能进行替代删除。",
                          "MFTBOMReplacePlugin_30", "mmc-fmm-formplugin", new Object[0]),
                      seq));
              return;
            }
            if (isAfterChange(entryObj)) {
              selMulRepKeys.add(getEntryRepKeys(entryObj));
              if (selMulRepKeys.size() > 1) {
                e.setCancel(true);
                view.showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行分录的替代组与其它分录的替代组不一致，请重新选择(每次只允许对一个替代组进行替代删除)。",
                            "MFTBOMReplacePlugin_42", "mmc-fmm-formplugin", new Object[0]),
                        seq));
                return;
              }
              if (isReplace(entryObj)) {
                e.setCancel(true);
                view.showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行分录为替代件，不允许进行替代删除。",
                            "MFTBOMReplacePlugin_46", "mmc-fmm-formplugin", new Object[0]),
                        seq));
                return;
              }
              // The after-change row is tied to its before-change row through entrybomentryid. If
              // that before row carries the same plan and group number, and the group still holds
              // a substitute row, the delete is cancelled.
              DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
              String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
              if (beforeEntryObj != null
                  && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN) != null
                  && beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP) != null
                  && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN).getPkValue().equals(entryreplaceplan.getPkValue())
                  && beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP).equals(replaceGroupNo)
                  && this.existReplaceEntry(entryObj)) {
                e.setCancel(true);
                view.showTipNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行分录为替代主料，但本变更单已存在相同替代方案的替代料数据，不允许进行替代删除。",
                            "MFTBOMReplacePlugin_48", "mmc-fmm-formplugin", new Object[0]),
                        seq));
                return;
              }
            }
          }
        }
      }
      if (StringUtils.equals(key, BTN_DEL)) {
        // getDelReplace returns seq values, and each is turned into an index by subtracting one,
        // which relies on seq equalling index plus one. As a side effect, the plan fields of every
        // main row in the affected groups are cleared before the framework deletes anything.
        int[] delData = SetToInt(delSet);
        List<Integer> delIndexList = this.getDelReplace(delData, entryCol);
        for (Integer seq : delIndexList) {
          delSet.add(seq - 1);
        }
        delData = SetToInt(delSet);
        // Replacing the grid selection makes the delete act on the widened set; delSet is never
        // empty here because at least one row was selected and each passing row was added.
        entryGrid.selectRows(delData, delData[0]);
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);

    IFormView view = this.getView();
    IDataModel model = view.getModel();
    DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
    FormOperate operate = (FormOperate) e.getSource();
    String key = operate.getOperateKey();
    EntryGrid entryGrid = this.getControl(BOM_ENTRY);
    // The selection read here is still the one that beforeDoOperation approved, since that method
    // only changes the selection for an ordinary delete.
    int[] index = entryGrid.getSelectRows();
    // 重新替代/替代
    if (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET)) {
      // Add and reset share one path; the key decides both how many main entries a plan must have
      // and which action id the list callback receives.
      List<QFilter> qFilters = this.getShowParams(index, entryCol, key);
      this.showBomList(qFilters, key);
    } else if (StringUtils.equals(key, REPLACE_DEL)) {
      // On a change form the delete is skipped entirely when the first selected after-change row
      // with a plan has a before-change twin holding the same plan and group.
      if (isEcoBom() && isAfterChangeAndReplacePlan(index, entryCol)) {
        // 变更后行与其变更前行的替代方案和替代组一致时不做删除
        return;
      }
      // delReplace always returns true, so the cache refresh and grid redraw follow every delete
      // that reaches this point.
      if (this.delReplace(index, entryCol)) {
        this.getModel().updateEntryCache(entryCol);
        this.getView().updateView(BOM_ENTRY);
      }
    }
  }

  /**
   * 获取所选替代组中替代件的序号，并清除该替代组主料的替代信息
   * @param index
   * @param entryCol
   * @return
   */
  public List<Integer> getDelReplace(int[] index, DynamicObjectCollection entryCol) {
    // First pass collects group keys from selected rows that have a plan. The second pass scans
    // every row, regardless of entry mode: it returns the seq of each substitute row in those
    // groups and clears the plan, main flag and group number on each main row.
    List<Integer> retList = new ArrayList<>(16);
    Set<String> repSet = new HashSet<>(16);
    for (int i = 0; i < index.length; i++) {
      DynamicObject entryObj = entryCol.get(index[i]);
      DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
      if (entryreplaceplan != null) {
        String replaceKeys = getEntryRepKeys(entryObj);
        repSet.add(replaceKeys);
      }
    }

    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject entryObj = entryCol.get(i);
      DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
      if (entryreplaceplan != null) {
        String replaceKeys = getEntryRepKeys(entryObj);
        if (repSet.contains(replaceKeys)) {
          if (isReplace(entryObj)) {
            retList.add(entryObj.getInt(BOM_ENTRY_SEQ));
          } else {
            entryObj.set(BOM_ENTRY_PLAN, null);
            entryObj.set(BOM_ENTRY_PLANMM, null);
            entryObj.set(BOM_ENTRY_REPLACEGROUP, "");
          }
        }
      }
    }
    return retList;
  }

  /**
   * The flag is read as text and only "true", in any case, counts as a substitute; null or any
   * other text is treated as a main row.
   */
  private boolean isReplace(DynamicObject entryObj) {
    String entryisreplace = entryObj.getString(BOM_ENTRY_ENTRYISREPLACE);
    return "true".equalsIgnoreCase(entryisreplace);
  }

  /**
   * 检查当前行所在的替代组中是否存在替代件数据
   * @param entryObj
   * @return
   */
  private boolean existReplaceEntry(DynamicObject entryObj) {
    // A row without a plan yields false at once. Otherwise every row, including this one, is
    // compared on plan PK and group number, and the first substitute found returns true.
    DynamicObject replacePlan = entryObj.getDynamicObject(BOM_ENTRY_PLAN);
    String replaceGroup = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
    if (replacePlan == null) {
      return false;
    }

    DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject bomEntryObj = entryCol.get(i);
      DynamicObject replacePlan2 = bomEntryObj.getDynamicObject(BOM_ENTRY_PLAN);
      String replaceGroup2 = bomEntryObj.getString(BOM_ENTRY_REPLACEGROUP);
      if (replacePlan2 != null
              && replacePlan2.getPkValue().equals(replacePlan.getPkValue())
              && replaceGroup.equals(replaceGroup2)
              && isReplace(bomEntryObj)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Group keys come only from selected rows that carry a plan, so selecting one row of a group
   * affects the whole group.
   */
  public boolean delReplace(int[] index, DynamicObjectCollection entryCol) {
    Set<String> repSet = getSelectReplaceNo(index, entryCol);
    return this.delReplaceByKeys(repSet, entryCol);
  }

  /**
   * Rows are removed only after updateBomEntryForDel has finished its scan, so the loop over
   * indexes in that method never sees the collection shrink.
   */
  private boolean delReplaceByKeys(Set<String> repSet, DynamicObjectCollection entryCol) {
    List<DynamicObject> retList = this.updateBomEntryForDel(repSet, entryCol);
    if (!retList.isEmpty()) {
      for (int m = 0; m < retList.size(); m++) {
        DynamicObject empObj = retList.get(m);
        entryCol.remove(empObj);
      }
    }
    return true;
  }

  /**
   * Rows without a plan add nothing, so a selection with no plans gives an empty set and the later
   * deletion changes no row.
   */
  private Set<String> getSelectReplaceNo(int[] index, DynamicObjectCollection entryCol) {
    Set<String> repSet = new HashSet<>(16);
    for (int i = 0; i < index.length; i++) {
      DynamicObject entryObj = entryCol.get(index[i]);
      DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
      if (entryreplaceplan != null) {
        repSet.add(getEntryRepKeys(entryObj));
      }
    }
    return repSet;
  }

  /**
   * 获取需要删除的替代件分录，并清除主料的替代信息
   *
   * @param repSet
   * @param entryCol
   * @return
   */
  public List<DynamicObject> updateBomEntryForDel(
      Set<String> repSet, DynamicObjectCollection entryCol) {
    // Same grouping as getDelReplace, but on a change form rows not in mode "A" or "C" are passed
    // over, so before-change rows keep their plan data. Substitute rows are returned for removal
    // instead of being cleared.
    List<DynamicObject> list = new ArrayList<>();
    boolean isEcoBom = this.isEcoBom();
    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject entryObj = entryCol.get(i);
      // 变更单中非新增、非变更后的行都忽略
      if (isEcoBom && !isAddOrAfterChange(entryObj)) {
        continue;
      }
      DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);

      if (entryreplaceplan != null && repSet.contains(getEntryRepKeys(entryObj))) {
        if (isReplace(entryObj)) {
          list.add(entryObj);
        } else {
          entryObj.set(BOM_ENTRY_PLAN, null);
          entryObj.set(BOM_ENTRY_PLANMM, null);
          entryObj.set(BOM_ENTRY_REPLACEGROUP, "");
        }
      }
    }
    return list;
  }

  /**
   * 获取弹框的列表过滤条件
   * @param index 选择的行索引
   * @param entryCol bom分录单据体数据包
   * @param opKey  操作的key
   * @return qFilters 单据的过滤条件
   */
  private List<QFilter> getShowParams(int[] index, DynamicObjectCollection entryCol, String opKey) {
    // Also refreshes isReduction through getRepConfigSet. The three flags are unboxed straight
    // from the map, so each key must be present in the returned settings.
    Map<String, Boolean> configMap = this.getRepConfigSet();
    boolean isNeedVer = configMap.get("isNeedVer");
    boolean isNeedAuxp = configMap.get("isNeedAuxp");
    boolean isNeedNum = configMap.get("isNeedNum");

    List<QFilter> qFilters = new ArrayList<>(16);
    // Only the first selected row drives the material, version and auxiliary-property filters; the
    // other selected rows are checked per plan later through isEntryExist.
    DynamicObject entryObj = entryCol.get(index[0]);
    // 物料id  物料过滤
    DynamicObject entrymaterialObj = (DynamicObject) entryObj.get(BOM_ENTRY_MATERIALID);
    long entrymaterialId;
    if (entrymaterialObj != null) {
      entrymaterialId = entrymaterialObj.getLong("id");
    } else {
      entrymaterialId = 0L;
    }
    QFilter materialId =
        new QFilter("mainmaterentry.material.masterid", "=", entrymaterialId);
    // 版本过滤
    DynamicObject verObj = (DynamicObject) entryObj.get(BOM_ENTRY_VERSION);
    long entryversion;
    if (verObj != null) {
      entryversion = verObj.getLong("id");
    } else {
      entryversion = 0L;
    }
    QFilter version =
        new QFilter("mainmaterentry.bomversion", "=", entryversion);
    // 替代辅助属性过滤
    DynamicObject auxpro = (DynamicObject) entryObj.get(BOM_ENTRY_AUXPROPERTY);
    long auxpty = (auxpro == null) ? 0L : ((Long) auxpro.getPkValue()).longValue();
    QFilter auxproperty =
        new QFilter("mainmaterentry.auxpty", "=", auxpty);

    // Material always filters the plan's main entries; version and auxiliary property join the
    // filter only when the replacement settings ask for them.
    QFilter rowFilter = materialId;
    if (isNeedVer) {
      rowFilter = rowFilter.and(version);
    }
    if (isNeedAuxp) {
      rowFilter = rowFilter.and(auxproperty);
    }

    qFilters.add(rowFilter);
    // Limits plans to those the BOM's create organisation may use as base data, together with
    // status "C" and enable "1".
    DynamicObject orgObj = (DynamicObject) this.getView().getModel().getValue("createorg");
    QFilter orgFilter =
        BaseDataServiceHelper.getBaseDataFilter(BOM_REPLACE_FORM, (Long) orgObj.getPkValue());

    qFilters.add(orgFilter);
    QFilter status = new QFilter("status", "=", "C");
    QFilter enable = new QFilter("enable", "=", "1");
    qFilters.add(status);
    qFilters.add(enable);
    // The query returns one row per substitute entry, so a plan's id repeats once for each of its
    // substitute rows.
    DynamicObjectCollection planCol =
        QueryServiceHelper.query(
            BOM_REPLACE_FORM,
            "id,repmaterentry.id entryid",
            qFilters.toArray(new QFilter[0]));
    Set<Long> set = new HashSet<>(64);
    Set<Long> optSet = new HashSet<>(64);
    // A failed add means the id was already seen. In single-choice configuration mode such plans
    // are dropped. For example, a plan with two substitute rows yields its id twice, lands in
    // optSet, and is removed from the candidates.
    for (int i = 0; i < planCol.size(); i++) {
      DynamicObject planObj = planCol.get(i);
      long pkId = planObj.getLong("id");
      if (!set.add(pkId) && isOpt()) {
        optSet.add(pkId);
      }
    }
    if (!optSet.isEmpty()) {
      set.removeAll(optSet);
    }

    String fields =
        "mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.auxpty,mainmaterentry.mole,mainmaterentry.deno";
    DynamicObject[] planArrayObj =
        BusinessDataServiceHelper.load(
            BOM_REPLACE_FORM, fields, new QFilter[] {new QFilter("id", "in", set)});
    Set<Long> retIdSet = new HashSet<>(100);
    int replaceMMSize = -1;
    // A plan qualifies only if its count of main entries equals this number: the count of main
    // rows in the selected group for a reset, or the number of selected rows for an add.
    if (StringUtils.equals(opKey, REPLACE_RESET)) {
      replaceMMSize = this.getReplaceNoSize();
    } else {
      replaceMMSize = index.length;
    }
    for (int i = 0; i < planArrayObj.length; i++) {
      DynamicObject planObj = planArrayObj[i];
      DynamicObjectCollection repMainCol = planObj.getDynamicObjectCollection("mainmaterentry");
      if (repMainCol.size() == replaceMMSize) {
        boolean isAdapt = false;
        // percent starts at zero for each plan, so the first matched main entry sets the reference
        // ratio and each later entry of the same plan must reproduce it.
        percent = BigDecimal.ZERO;
        for (int j = 0; j < repMainCol.size(); j++) {
          DynamicObject repMainObj = repMainCol.get(j);
          isAdapt = this.isEntryExist(repMainObj, isNeedVer, isNeedAuxp, isNeedNum, opKey);
          if (!isAdapt) {
            break;
          }
        }
        if (isAdapt) {
          retIdSet.add(Long.parseLong(planObj.getPkValue().toString()));
        }
      }
    }
    List<QFilter> retQFilters = new ArrayList<>();
    if (!retIdSet.isEmpty()) {
      QFilter retQFilter = new QFilter("id", "in", retIdSet);
      retQFilters.add(retQFilter);
    } else {
      // With no qualifying plan, a filter of 1 != 1 makes the list match no rows instead of
      // showing every plan.
      QFilter retQFilter = new QFilter("1", "!=", 1);
      retQFilters.add(retQFilter);
    }
    return retQFilters;
  }

  /**
   * 当前替代方案的主替代是否存在于BOM组件分录中
   * @param repMainObj 替代方案的主替代数据
   * @param isNeedVer 是否控制版本
   * @param isNeedAuxp 是否控制辅助属性
   * @param isNeedNum 是否控制数量
   * @param opKey 操作的key
   * @return boolean
   */
  public boolean isEntryExist(DynamicObject repMainObj, boolean isNeedVer, boolean isNeedAuxp, boolean isNeedNum, String opKey) {
    // Looks for the BOM row matching one plan main entry: the material master id must be equal,
    // and version and auxiliary property must match only when required. The first row whose
    // material matches settles the result.
    DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
    EntryGrid entryGrid = this.getControl(BOM_ENTRY);
    int[] index = entryGrid.getSelectRows();
    DynamicObject repMainMatObj = (DynamicObject) repMainObj.get(BOM_REPLACE_MAINENTRY_MATERIALINFO);
    DynamicObject repMainVerObj = (DynamicObject) repMainObj.get(BOM_REPLACE_MAINENTRY_BOMVERSION);
    BigDecimal mole = repMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_MOLE);
    BigDecimal deno = repMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_DENO);
    long repMainMatId;
    if (repMainMatObj != null) {
      DynamicObject matObj = (DynamicObject) repMainMatObj.get(BOM_REPLACE_MAINENTRY_MATERIAL);
      repMainMatId = matObj.getLong(BOM_ID);
    } else {
      repMainMatId = 0L;
    }
    long repMainVerId;
    if (repMainVerObj != null) {
      repMainVerId = repMainVerObj.getLong(BOM_ID);
    } else {
      repMainVerId = 0L;
    }

    DynamicObject repMainAuxptyObj = repMainObj.getDynamicObject(BOM_REPLACE_MAINENTRY_AUXPTY);
    long repMainAuxpty =
        (repMainAuxptyObj == null) ? 0L : ((Long) repMainAuxptyObj.getPkValue()).longValue();

    boolean isEcoBom = this.isEcoBom();
    Set<Integer> selectSeqSet = IntToSet(index);
    // For an add, the group key of the first row is not used; for a reset, it limits the scan to
    // main rows of that row's group.
    DynamicObject firstBomEntry = entryCol.get(index[0]);
    String repKeys = getEntryRepKeys(firstBomEntry);
    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject bomEntryObj = entryCol.get(i);
      // 新增替代只检查选中的行
      if (StringUtils.equals(opKey, REPLACE_ADD)) {
        if (!selectSeqSet.contains(i)) {
          continue;
        }
      } else {
        // 重新替代只检查所选替代组中的主料行
        if (isReplace(bomEntryObj) || !repKeys.equals(getEntryRepKeys(bomEntryObj))) {
          continue;
        }
      }
      DynamicObject entryMatObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
      if (entryMatObj == null) {
        continue;
      }
      long entryMatId = entryMatObj.getLong(BOM_ID);
      // On a change form only rows in mode "A" or "C" can match, which mirrors the filter used
      // when plan data is written.
      if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
        continue;
      }
      DynamicObject entryVerObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
      long entryVerId;
      if (entryVerObj != null) {
        entryVerId = entryVerObj.getLong("id");
      } else {
        entryVerId = 0L;
      }
      DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
      BigDecimal bomMole = bomEntryObj.getBigDecimal(BOM_ENTRY_MOLE);
      BigDecimal bomDeno = bomEntryObj.getBigDecimal(BOM_ENTRY_DONE);
      long entryauxproperty =
          (auxproObj == null) ? 0L : ((Long) auxproObj.getPkValue()).longValue();
      boolean verFlag = false;

      if (!isNeedVer || (isNeedVer && repMainVerId == entryVerId)) {
        verFlag = true;
      }

      boolean verAuxp = false;

      if (!isNeedAuxp || (isNeedAuxp && repMainAuxpty == entryauxproperty)) {
        verAuxp = true;
      }
      if (repMainMatId == entryMatId && verFlag && verAuxp) {
        // The ratio is plan mole times BOM denominator over plan denominator times BOM mole, at
        // scale 20. For example, a plan of 2/1 against a BOM row of 4/1 gives 0.5. A second entry
        // of 3/1 against 6/1 also gives 0.5 and passes, while 3/1 against 3/1 gives 1 and fails
        // when quantity control is on.
        BigDecimal tmpPercent = mole.multiply(bomDeno).divide(deno.multiply(bomMole), 20, RoundingMode.HALF_UP);
        if (percent.compareTo(BigDecimal.ZERO) == 0) {
          percent = tmpPercent;
        }
        if (!isNeedNum) {
          return true;
        }
        if (percent.compareTo(tmpPercent) == 0) {
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * The callback carries the operation key as its action id; closedCallBack returns early when no
   * rows come back or the id is empty.
   */
  public void showBomList(List<QFilter> qFilters, String key) {
    ListShowParameter showParams =
        (ListShowParameter) ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, false);
    ListFilterParameter filterParam = showParams.getListFilterParameter();
    filterParam.setQFilters(qFilters);
    CloseCallBack callBack = new CloseCallBack(this, key);
    showParams.setCloseCallBack(callBack);
    this.getView().showForm(showParams);
  }

  /**
   * Counts main rows whose group key equals the first selected row's key across the whole grid,
   * without any entry-mode filter.
   */
  public int getReplaceNoSize() {
    DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
    EntryGrid entryGrid = this.getControl(BOM_ENTRY);
    int[] index = entryGrid.getSelectRows();
    DynamicObject firstBomEntry = entryCol.get(index[0]);
    String repKeys = this.getEntryRepKeys(firstBomEntry);
    int size = 0;
    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject bomEntryObj = entryCol.get(i);
      if (!isReplace(bomEntryObj) && repKeys.equals(getEntryRepKeys(bomEntryObj))) {
        size++;
      }
    }
    return size;
  }

  /**
   * Applies the plans picked in the list. It checks the plan data and the main entries, and for a
   * reset it first removes the old group while remembering its rows by entry id. It then renumbers
   * seq, marks the main rows, inserts the substitutes and restores the user's selection.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    ListSelectedRowCollection retCol = (ListSelectedRowCollection) e.getReturnData();
    if (retCol == null) {
      return;
    }
    String actID = e.getActionId();
    if (StringUtils.isEmpty(actID)) {
      return;
    }

    // Comments 获取替代系数配置，判断是否复制版本，是否复制辅助属性，是否计算替代用量
    Map<String, Boolean> configMap = this.getRepConfigSet();
    boolean isNeedVer = configMap.get("isNeedVer");
    boolean isNeedAuxp = configMap.get("isNeedAuxp");
    boolean isCalculate = configMap.get("isCalculate");

    IFormView view = this.getView();
    IDataModel model = view.getModel();

    Set<Long> replaceIds;
    // The literals equal REPLACE_ADD and REPLACE_RESET, so any other action id leaves the form
    // untouched.
    if ("btn_addreplace".equalsIgnoreCase(actID) || "btn_resetreplace".equalsIgnoreCase(actID)) {
      // Comments 只获取替代方案的id集合
      replaceIds = new HashSet<>(retCol.size());
      // After the loop pkId holds the key of the last returned row, and that is the only plan id
      // passed to checkReplacePlanData.
      Long pkId = 0L;
      for (int i = 0; i < retCol.size(); i++) {
        ListSelectedRow row = (ListSelectedRow) retCol.get(i);
        pkId = Long.parseLong(row.getPrimaryKeyValue().toString());
        replaceIds.add(pkId);
      }

      // 检查选择的方案数据是否正确
      if (!this.checkReplacePlanData(pkId)) {
        return;
      }

      // Comments 替代方案中，主替代分录的 物料ID，BOM，辅助属性，替代状态，用量分子，用量分母
      DynamicObjectCollection mainPlanCol = this.queryMainPlan(replaceIds);
      // Comments 替代方案中，替代组分录的 替代物料ID，替代BOM，辅助属性，替代状态，用量分子，用量分母，替代用量类型，固定损耗，损耗率，各个时间
      DynamicObjectCollection repPlanCol = this.queryRepPlan(replaceIds);

      // Comments 检查方案主替代数据是否在BOM分录中存在
      if (!validate(mainPlanCol, isNeedVer, isNeedAuxp)) {
        return;
      }

      int[] index = null;
      DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
      EntryGrid entryGrid = this.getControl(BOM_ENTRY);
      index = entryGrid.getSelectRows();
      //记录选中行的分录id，处理完成后重新选中
      Set<Long> selIdSet = this.getSelectEntryIdSet(index, REPLACE_ADD);
      // For a reset, the old substitutes are removed and the main rows cleared first. The
      // selection is then moved to the group's surviving rows, so the new plan is applied to
      // exactly that group.
      if ("btn_resetreplace".equalsIgnoreCase(actID)) {
        Set<Long> selGroupIdSet = this.getSelectEntryIdSet(index, actID);
        if (!delReplace(index, entryCol)) {
          return;
        }
        getModel().updateEntryCache(entryCol);
        getView().updateView(BOM_ENTRY);
        index = setSelectEntryIdSet(selGroupIdSet);
      }
      // updateBomEntry turns seq minus one into a row index and getReplaceGroup embeds seq in the
      // group number, so seq must match positions after any removal.
      setSeq();

      // 分录行上标记替代方案，选择，替代组号（生成的ID + “_” + 序号）
      String replaceGroupNo = this.updateBomEntry(mainPlanCol, isNeedVer, isNeedAuxp, index);
      // 添加替代用料行
      this.addRepMaterial(
          mainPlanCol, repPlanCol, isCalculate, isNeedVer, isNeedAuxp, replaceGroupNo);

      model.updateCache();
      this.getView().updateView(BOM_ENTRY);
      //重新选中原选择行
      setSelectEntryIdSet(selIdSet);
    }
  }

  /**
   * 分录行上标记替代方案，选择，替代组号（生成的ID + “_” + 序号）
   *
   * @param mainPlanCol
   * @param isNeedVer
   * @param isNeedAuxp
   * @param index
   * @return String
   */
  public String updateBomEntry(
      DynamicObjectCollection mainPlanCol, boolean isNeedVer, boolean isNeedAuxp, int[] index) {
    // For every main entry of the plan, each selected row that matches it gets the plan id, the
    // main flag and one shared group number. The number is generated from the first matching row,
    // and an empty string comes back when no row matched.
    IFormView view = this.getView();
    IDataModel model = view.getModel();
    DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
    boolean isEcoBom = this.isEcoBom();
    String replaceGroup = "";
    for (int i = 0; i < mainPlanCol.size(); i++) {
      DynamicObject mainObj = mainPlanCol.get(i);
      long materialId = mainObj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
      long version = mainObj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
      long auxpty = mainObj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
      String isReplace = mainObj.getString(BOM_REPLACE_MAINENTRY_ISREPLACE);
      long id = mainObj.getLong("id");
      for (int j = 0; j < index.length; j++) {
        DynamicObject bomEntryObj = entryCol.get(index[j]);
        if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
          continue;
        }
        DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
        // A row without material uses minus one, so the comparison below cannot succeed through a
        // missing material.
        long entrymaterialId = (entrymaterialObj == null) ? -1L : entrymaterialObj.getLong("id");
        DynamicObject verObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
        long entryversion;
        if (verObj != null) {
          entryversion = verObj.getLong("id");
        } else {
          entryversion = 0L;
        }
        DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
        long entryauxproperty =
            (auxproObj == null) ? 0L : ((Long) auxproObj.getPkValue()).longValue();
        boolean verFlag = false;
        // The version check fails only when isNeedVer is on and the versions differ; the
        // auxiliary-property check below follows the same rule.
        if (isNeedVer && (!isNeedVer || version != entryversion)) {
          verFlag = false;
        } else {
          verFlag = true;
        }
        boolean verAuxp = false;
        if (isNeedAuxp && (!isNeedAuxp || auxpty != entryauxproperty)) {
          verAuxp = false;
        } else {
          verAuxp = true;
        }

        // The row index is derived from seq, which relies on setSeq having just renumbered the
        // rows; a seq of zero or less is skipped.
        int rowIndex = bomEntryObj.getInt(BOM_ENTRY_SEQ) - 1;
        if (materialId == entrymaterialId && verFlag && verAuxp && rowIndex >= 0) {
          if (kd.bos.util.StringUtils.isEmpty(replaceGroup)) {
            replaceGroup = this.getReplaceGroup(bomEntryObj);
          }
          model.setValue(BOM_ENTRY_PLAN, id, rowIndex);
          // The main flag is copied as the plan entry's isreplace text, and addRepMaterial looks
          // for "true" in the same field to pick the key main entry.
          model.setValue(BOM_ENTRY_PLANMM, isReplace, rowIndex);
          model.setValue(BOM_ENTRY_REPLACEGROUP, replaceGroup, rowIndex);
        }
      }
    }
    return replaceGroup;
  }

  public String getReplaceGroup(DynamicObject bomEntry) {
    // Produces the framework's next long id for the plan entity, then "_", then the row's seq; for
    // a row with seq 5 the result is that id followed by "_5".
    return ORM.create().genLongId(BOM_REPLACE_FORM) + "_" + bomEntry.get(BOM_ENTRY_SEQ);
  }

  /**
   * 添加替代用料行
   *
   * @param mainPlanCol
   * @param repPlanCol
   * @param isCalculate
   * @param isNeedVer
   * @param isNeedAuxp
   * @param replaceGroupNo
   */
  public void addRepMaterial(
      DynamicObjectCollection mainPlanCol,
      DynamicObjectCollection repPlanCol,
      boolean isCalculate,
      boolean isNeedVer,
      boolean isNeedAuxp,
      String replaceGroupNo) {
    // The first plan main entry flagged "true" is the key main material. Substitute entries
    // flagged "true" are keyed by reppriority, so each priority has one anchor; a later entry with
    // the same priority replaces an earlier one.
    IFormView view = this.getView();
    IDataModel model = view.getModel();
    DynamicObject mainMainObj = null;
    for (int i = 0; i < mainPlanCol.size(); i++) {
      DynamicObject mainObj = mainPlanCol.get(i);
      String isReplace = mainObj.getString(BOM_REPLACE_MAINENTRY_ISREPLACE);
      if ("true".equals(isReplace)) {
        mainMainObj = mainObj;
        break;
      }
    }
    if (mainMainObj == null) {
      throw new KDBizException(
          ResManager.loadKDString(
              "选择的替代方案主物料没有替代主料。",
              "MFTBOMReplacePlugin_26",
              "mmc-fmm-formplugin",
              new Object[0]));
    }
    long materialId = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
    long version = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
    long auxpty = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
    BigDecimal mole = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_MOLE);
    BigDecimal deno = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_DENO);
    // Material info ids of every substitute row are gathered so that initMat loads them in a
    // single call.
    Set<Object> matInfoSet = new HashSet<>(repPlanCol.size());
    Map<String, DynamicObject> repMainObjMap = new LinkedHashMap<>();
    for (int i = 0; i < repPlanCol.size(); i++) {
      DynamicObject repObj = repPlanCol.get(i);
      matInfoSet.add(repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO));
      String isReplace = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
      if ("true".equals(isReplace)) {
        String reppriority = repObj.getString("reppriority");
        repMainObjMap.put(reppriority, repObj);
      }
    }
    if (repMainObjMap.isEmpty()) {
      throw new KDBizException(
          ResManager.loadKDString(
              "选择的替代方案替代物料没有替代主料。",
              "MFTBOMReplacePlugin_27",
              "mmc-fmm-formplugin",
              new Object[0]));
    }
    Map<Long, DynamicObject> matInfoMap = initMat(matInfoSet);
    DynamicObject bomEntryMainObj = null;
    DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
    boolean isEcoBom = this.isEcoBom();
    int mainIndex = 0;

    // Finds the BOM row that carries the new group number and matches the key main material,
    // version and auxiliary property. Its quantities and position become the base for every
    // inserted row.
    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject bomEntryObj = entryCol.get(i);
      if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
        continue;
      }

      String curReplaceGroupNo = bomEntryObj.getString(BOM_ENTRY_REPLACEGROUP);
      if (curReplaceGroupNo == null || !curReplaceGroupNo.equalsIgnoreCase(replaceGroupNo)) {
        continue;
      }

      DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
      long entrymaterialId = (entrymaterialObj == null) ? -1L : entrymaterialObj.getLong(BOM_ID);
      DynamicObject verObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
      long entryversion;
      if (verObj != null) {
        entryversion = verObj.getLong("id");
      } else {
        entryversion = 0L;
      }
      DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
      long entryauxproperty =
          (auxproObj == null) ? 0L : ((Long) auxproObj.getPkValue()).longValue();
      boolean verFlag = false;
      if (isNeedVer && (!isNeedVer || version != entryversion)) {
        verFlag = false;
      } else {
        verFlag = true;
      }
      boolean verAuxp = false;
      if (isNeedAuxp && (!isNeedAuxp || auxpty != entryauxproperty)) {
        verAuxp = false;
      } else {
        verAuxp = true;
      }
      if (materialId == entrymaterialId && verFlag && verAuxp) {
        bomEntryMainObj = bomEntryObj;
        mainIndex = i;
        break;
      }
    }
    if (bomEntryMainObj == null) {
      throw new KDBizException(
          ResManager.loadKDString(
              "选择的替代方案，主物料在BOM组件分录中不存在。",
              "MFTBOMReplacePlugin_28",
              "mmc-fmm-formplugin",
              new Object[0]));
    }

    if (bomEntryMainObj.getString(BOM_ENTRY_REPLACEGROUP) == null
        || "".equals(bomEntryMainObj.getString(BOM_ENTRY_REPLACEGROUP))) {
      throw new KDBizException(
          ResManager.loadKDString(
              "主物料在BOM组件分录中不存在替代组号。",
              "MFTBOMReplacePlugin_45",
              "mmc-fmm-formplugin",
              new Object[0]));
    }
    BigDecimal bomMole = bomEntryMainObj.getBigDecimal(BOM_ENTRY_MOLE);
    BigDecimal bomDeno = bomEntryMainObj.getBigDecimal(BOM_ENTRY_DONE);
    // no counts inserted rows, so each new row goes one position further below the selection.
    int no = 0;
    Iterator<Map.Entry<String, DynamicObject>> iterator = repMainObjMap.entrySet().iterator();
    Set<Integer> addRepMaterialEntryRowSet = new HashSet<>(16);
    // The extension plugin is resolved once per call and passed to every addEntry, which calls it
    // after each row is filled.
    Object extPluginObject = this.getExtPlugin();
    while (iterator.hasNext()) {
      Map.Entry<String, DynamicObject> entryMap = iterator.next();
      String key = entryMap.getKey();
      DynamicObject repMainObj = entryMap.getValue();
      BigDecimal repMainmole = repMainObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
      BigDecimal repMaindeno = repMainObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);
      long entryMainId = repMainObj.getLong("entryId");
      // The anchor substitute's quantity is rescaled by the BOM row's quantity relative to the
      // plan main quantity. For example, a plan main of 1/1, a BOM row of 2/1 and an anchor of 3/1
      // give 3*2*1 over 1*1*1, which is 6/1.
      BigDecimal newMainMole = repMainmole.multiply(bomMole).multiply(deno);
      BigDecimal newMainDeno = repMaindeno.multiply(bomDeno).multiply(mole);
      for (int i = 0; i < repPlanCol.size(); i++) {
        DynamicObject repObj = repPlanCol.get(i);
        String reppriority = repObj.getString("reppriority");
        long entryId = repObj.getLong("entryId");
        // Only substitute rows with the same priority as the current anchor are placed in this
        // pass, in the order the plan query sorted them.
        if (key == null || !key.equals(reppriority)) {
          continue;
        }
        long repmaterialInfoId = repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO);
        DynamicObject material = matInfoMap.get(repmaterialInfoId);
        String isrep = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
        BigDecimal repmole = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
        BigDecimal repdeno = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);
        // 获取添加替代分录所在的行索引
        int addRow = -1;
        if ("true".equals(isrep) && entryMainId == entryId) {
          // Scales both numbers by the same power of ten and divides by their common divisor, so
          // the ratio is kept and only the form changes. For example, 1.5/0.25 becomes 1500/250,
          // and dividing by 250 gives 6/1. Division uses scale 4 with rounding mode half up.
          BigDecimal pointNum = this.getMultiplyNumber(newMainMole, newMainDeno);
          newMainMole = newMainMole.multiply(pointNum);
          newMainDeno = newMainDeno.multiply(pointNum);
          BigDecimal commonDivisor =
              this.getCommomDivisor(newMainMole.intValue(), newMainDeno.intValue());
          newMainMole = newMainMole.divide(commonDivisor, 4, RoundingMode.HALF_UP);
          newMainDeno = newMainDeno.divide(commonDivisor, 4, RoundingMode.HALF_UP);
          addRow = this.addEntry(
              model,
              bomEntryMainObj,
              repObj,
              material,
              newMainMole,
              newMainDeno,
              no,
              isCalculate,
              mainIndex,
              extPluginObject
            );
          no++;
        } else {
          // A non-anchor row is scaled by its own quantity relative to the anchor's. Continuing
          // the example, a row of 1/1 gives 6*1/3 = 2 over 1*1/1 = 1, so 2/1. It is then brought
          // to whole numbers and reduced the same way as the anchor.
          BigDecimal newMole =
              newMainMole.multiply(repmole).divide(repMainmole, 4, RoundingMode.HALF_UP);
          BigDecimal newDeno =
              newMainDeno.multiply(repdeno).divide(repMaindeno, 4, RoundingMode.HALF_UP);
          BigDecimal pointNum = this.getMultiplyNumber(newMole, newDeno);
          newMole = newMole.multiply(pointNum);
          newDeno = newDeno.multiply(pointNum);
          BigDecimal commonDivisor = this.getCommomDivisor(newMole.intValue(), newDeno.intValue());
          newMole = newMole.divide(commonDivisor, 4, RoundingMode.HALF_UP);
          newDeno = newDeno.divide(commonDivisor, 4, RoundingMode.HALF_UP);
          addRow = this.addEntry(
              model,
              bomEntryMainObj,
              repObj,
              material,
              newMole,
              newDeno,
              no,
              isCalculate,
              mainIndex,
              extPluginObject
            );
          no++;
        }
        // 将添加了替代件的分录索引放入集合，用于更新视图
        if (addRow >= 0) {
          addRepMaterialEntryRowSet.add(addRow);
        }
      }
    }
    // Only the inserted rows have their plan, flag, group and priority cells redrawn.
    if (!addRepMaterialEntryRowSet.isEmpty()) {
      for (int row : addRepMaterialEntryRowSet) {
        view.updateView(BOM_ENTRY_PLANMM, row);
        view.updateView(BOM_ENTRY_PLAN, row);
        view.updateView(BOM_ENTRY_REPLACEGROUP, row);
        view.updateView("reppriority", row);
      }
    }
  }

  /**
   * 在选中行之后添加替代件分录
   *
   * @param model
   * @param material
   * @return int 新增行的索引
   */
  public int addEntry(
      IDataModel model,
      DynamicObject bomEntryMainObj,
      DynamicObject repObj,
      DynamicObject material,
      BigDecimal mole,
      BigDecimal deno,
      int no,
      boolean isCalculate,
      int mainIndex,
      Object extPluginObject) {
    // When calculation is off, the plan's own substitute quantities replace the computed ones.
    if (!isCalculate) {
      mole = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
      deno = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);
    }
    // The row goes after the highest selected index, shifted by the count already inserted. For
    // example, with rows 2 and 4 selected, the third substitute (no = 2) gives maxSelectIndex 6
    // and its fields are written at index 7.
    int maxSelectIndex = this.getMaxSelectIndex(BOM_ENTRY);
    maxSelectIndex += no;
    int curIndex = maxSelectIndex + 1;

    // A blank quantity type on the plan falls back to "A".
    String entryqtytype = repObj.getString(BOM_REPLACE_REPENTRY_REPQTYTYPE);
    if (kd.bos.util.StringUtils.isEmpty(entryqtytype)) {
      entryqtytype = "A";
    }

    // Process sequence, operation number, ECN and group number are copied from the main row, so
    // the substitute stays attached to the same step and group.
    String entryprocessseq = bomEntryMainObj.getString("entryprocessseq");//替代用料同步工序
    String entryoperationnumber = bomEntryMainObj.getString("entryoperationnumber"); //替代用料同步操作编号
    DynamicObject entryecn = bomEntryMainObj.getDynamicObject("entryecn");
    String replaceGroupNo = bomEntryMainObj.getString(BOM_ENTRY_REPLACEGROUP);

    DynamicObject repmaterialObj = material.getDynamicObject("masterid");
    String matAttr = material.getString("materialattr");
    long repmaterialId = (repmaterialObj == null) ? -1L : repmaterialObj.getLong("id");
    // A BOM type with purpose "B" fills the material master field; any other purpose fills the
    // material info field.
    DynamicObject typeObj = (DynamicObject) model.getValue("type");
    String purpose = typeObj.getString("purpose");
    long repmaterialInfoId = repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO);
    long repBomVersion = repObj.getLong(BOM_REPLACE_REPENTRY_REPBOMVERSION);
    String isrep = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
    long repauxpty = repObj.getLong(BOM_REPLACE_REPENTRY_REPAUXPTY);
    long id = repObj.getLong("id");
    String reppriority = repObj.getString("reppriority");
    Date entryvaliddate = repObj.getDate("repeffectdate");
    Date entryinvaliddate = repObj.getDate("repinvaliddate");
    model.appendEntryRow(BOM_ENTRY, maxSelectIndex, 1);
    model.setValue(BOM_ENTRY_ENTRYTYPE, "A", curIndex);
    model.setValue(BOM_ENTRY_QTYTYPE, entryqtytype, curIndex);
    // 将替代分录标识设置为true
    model.setValue(BOM_ENTRY_ENTRYISREPLACE, "1", curIndex);
    // 设置替代件行归属方类型为组织
    model.setValue(BOM_ENTRY_OWNTYPE, "bos_org", curIndex);
    if ("B".equals(purpose)) {
      model.setValue(BOM_ENTRY_MATERIALID, repmaterialId, curIndex);
    } else {
      model.setValue(BOM_ENTRY_MATERIALINFOID, repmaterialInfoId, curIndex);
    }
    model.setValue(BOM_ENTRY_VERSION, repBomVersion, curIndex);
    model.setValue(BOM_ENTRY_PLAN, id, curIndex);
    model.setValue(BOM_ENTRY_PLANMM, isrep, curIndex);
    model.setValue(BOM_ENTRY_REPLACEGROUP, replaceGroupNo, curIndex);
    model.setValue(BOM_ENTRY_AUXPROPERTY, repauxpty, curIndex);
    model.setValue(BOM_ENTRY_MOLE, mole, curIndex);
    model.setValue(BOM_ENTRY_DONE, deno, curIndex);
    model.setValue("reppriority", reppriority, curIndex);
    // 子物料属性 工序号 操作编号 ECN编号
    model.setValue("entrymaterialattr",matAttr, curIndex);
    model.setValue("entryprocessseq",entryprocessseq, curIndex);
    model.setValue("entryoperationnumber",entryoperationnumber, curIndex);
    model.setValue("entryecn",entryecn, curIndex);
    model.setValue(
        BOM_ENTRY_FIXSCRAP, repObj.get(BOM_REPLACE_REPENTRY_REPFIXSCRAP), curIndex);
    model.setValue(
        BOM_ENTRY_SCRAPRATE, repObj.get(BOM_REPLACE_REPENTRY_REPSCRAPRATE), curIndex);

    //选配的赋值
    if (this.isEntryOpt()) {
      model.setValue("opt", true, curIndex);
    }

    // On a change form, the change fields are copied from the main row. The two date writes are
    // wrapped in the "isIgnoreChangeListener" page-cache flag, the valid date takes the row's act
    // time, and the mode is forced to "A".
    if (this.isEcoBom()) {
      for (String fields : ECOBOM_UPDATE_FIELDS) {
        model.setValue(fields, bomEntryMainObj.get(fields), curIndex);
      }
      this.getPageCache().put("isIgnoreChangeListener", "true");
      model.setValue("entryvaliddate", model.getValue("acttime", curIndex), curIndex);
      model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
      this.getPageCache().put("isIgnoreChangeListener", "false");

      model.setValue("entrymode", "A", curIndex);
    } else {
      // On the BOM form the dates come straight from the plan entry, and the plan-driven cells are
      // locked for the row.
      model.setValue("entryvaliddate", entryvaliddate, curIndex);
      model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
      this.setEnable(curIndex);
    }
    // The extension is called after all standard fields are set, so it sees and may overwrite the
    // finished row.
    this.afterAddBomEntry(extPluginObject, model, bomEntryMainObj, repObj, curIndex);

    return curIndex;
  }


  /**
   * getExtPlugin returns an object only when it is an AbstractReplacePlanUpdateBomExtPlugin
   * instance, so the cast holds for any non-null value.
   */
  private void afterAddBomEntry(
      Object extPlugin,
      IDataModel model,
      DynamicObject bomEntryMainObj,
      DynamicObject repObj,
      int rowIndex) {
    if (extPlugin != null) {
      ((AbstractReplacePlanUpdateBomExtPlugin) extPlugin)
          .afterUpdateBom(model, bomEntryMainObj, repObj, rowIndex);
    }
  }

  /**
   * True when the BOM type's configtype is "A", the header material's configproperties is "3" and
   * optioncontrol is "A"; unlike isOpt it does not check the form kind.
   */
  private boolean isEntryOpt() {
    IDataModel model = this.getModel();
    DynamicObject matObj = (DynamicObject) model.getValue("materialid");
    Object type = model.getValue("type");
    String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
    boolean isWriteOpt = false;
    if (type instanceof DynamicObject) {
      String configType = ((DynamicObject) type).getString("configtype");
      if ("A".equals(configType) && matObj != null) {
        String configProp = matObj.getString("configproperties");
        if ("3".equals(configProp) && "A".equals(optionCtl)) {
          isWriteOpt = true;
        }
      }
    }
    return isWriteOpt;
  }

  private void setEnable(int index) {
    // 替代件行由替代方案带出的字段只能通过替代按钮修改
    this.getView().setEnable(Boolean.FALSE, index, BOM_ENTRY_PLAN, BOM_ENTRY_PLANMM, BOM_ENTRY_REPLACEGROUP, "reppriority");
  }

  /**
   * 获取选择分录中的最大索引
   *
   * @param entryName
   * @return
   */
  public int getMaxSelectIndex(String entryName) {
    // Starts at zero, so an empty selection yields zero rather than a negative index.
    int retIndex = 0;
    EntryGrid entryGrid = this.getControl(entryName);
    int[] selectIndex = entryGrid.getSelectRows();
    for (int i = 0; i < selectIndex.length; i++) {
      int index = selectIndex[i];
      if (index > retIndex) {
        retIndex = index;
      }
    }
    return retIndex;
  }

  /**
   * 根据数据精度，获取两个BigDecimal相乘的倍数
   *
   * @param mole
   * @param deno
   * @return BigDecimal
   */
  public BigDecimal getMultiplyNumber(BigDecimal mole, BigDecimal deno) {
    // 若不需要约分则直接返回1
    if(!isReduction) {
      return BigDecimal.ONE;
    }

    // The multiplier is ten to the larger count from getNumberOfPoint. For 1.5 the count is 2 and
    // for 0.25 it is 3, so the result is 1000.
    int moleIndex = this.getNumberOfPoint(mole);
    int denoIndex = this.getNumberOfPoint(deno);

    int tmpIndex = denoIndex;
    if (moleIndex > denoIndex) {
      tmpIndex = moleIndex;
    }
    StringBuilder pointNumStr = new StringBuilder("1");
    for (int num = 0; num < tmpIndex; num++) {
      pointNumStr = pointNumStr.append("0");
    }
    BigDecimal pointNum = new BigDecimal(pointNumStr.toString());
    return pointNum;
  }

  /**
   * 获取两数的最大公约数
   *
   * @param param1
   * @param param2
   * @return
   */
  public BigDecimal getCommomDivisor(int param1, int param2) {
    // 若不需要约分则直接返回1
    if(!isReduction) {
      return BigDecimal.ONE;
    }

    // Counts down from the smaller argument to the first value dividing both. For example, 1500
    // and 250 start at 250 and stop at once, giving 250; if the smaller argument is zero or below,
    // the result stays 1.
    int result = 1;
    int tmp = param1;
    if (param1 > param2) {
      tmp = param2;
    }

    for (int i = tmp; i > 0; i--) {
      if (param1 % i == 0 && param2 % i == 0) {
        result = i;
        break;
      }
    }
    return new BigDecimal(result);
  }

  /**
   * Trailing zeros are stripped first. The result is the string length minus the position of the
   * point, which is the number of decimal digits plus one; "0.25" gives 3, and a whole number
   * gives 0.
   */
  public int getNumberOfPoint(BigDecimal dec) {
    String str = dec.stripTrailingZeros().toPlainString();
    int index = str.indexOf('.');
    if (index <= 0) {
      return 0;
    }
    return str.length() - index;
  }

  /**
   * Each plan main entry must match some row that is not an option component and, on a change
   * form, is in mode "A" or "C". All rows are scanned, not only selected ones. A scanned row
   * without material throws. The first matching row shows an error and returns false if it is set
   * to jump level; otherwise it counts as found.
   */
  public boolean validate(
      DynamicObjectCollection replacePlanCol, boolean isNeedVer, boolean isNeedAuxp) {
    boolean retFlag = true;
    IFormView view = this.getView();
    IDataModel model = view.getModel();
    DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
    boolean isEcoBom = this.isEcoBom();
    for (int j = 0; j < replacePlanCol.size(); j++) {
      DynamicObject obj = replacePlanCol.get(j);
      long materialId = obj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
      long version = obj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
      long auxpty = obj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
      String number = obj.getString("number");
      boolean isExist = false;
      for (int i = 0; i < entryCol.size(); i++) {
        DynamicObject bomEntryObj = entryCol.get(i);
        DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
        String entryType = bomEntryObj.getString(BOM_ENTRY_ENTRYTYPE);
        // 选项类组件排除
        if ("B".equals(entryType)) {
          continue;
        }
        if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
          continue;
        }
        if (entrymaterialObj == null) {
          throw new KDBizException(
              ResManager.loadKDString(
                  "BOM分录选择的数据对应字段子物料为空。",
                  "MFTBOMReplacePlugin_25",
                  "mmc-fmm-formplugin",
                  new Object[0]));
        }
        long entrymaterialId = entrymaterialObj.getLong(BOM_ID);
        DynamicObject verObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
        long entryversion;
        if (verObj != null) {
          entryversion = verObj.getLong("id");
        } else {
          entryversion = 0L;
        }
        DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
        long entryauxproperty =
            (auxproObj == null) ? 0L : ((Long) auxproObj.getPkValue()).longValue();
        boolean verFlag = false;
        if (isNeedVer && (!isNeedVer || version != entryversion)) {
          verFlag = false;
        } else {
          verFlag = true;
        }
        boolean verAuxp = false;
        if (isNeedAuxp && (!isNeedAuxp || auxpty != entryauxproperty)) {
          verAuxp = false;
        } else {
          verAuxp = true;
        }
        boolean jumpLevel = bomEntryObj.getBoolean(BOM_ENTRY_JUMPLEVEL);
        String seq = bomEntryObj.getString(BOM_ENTRY_SEQ);

        if (materialId == entrymaterialId && verFlag && verAuxp) {
          if (jumpLevel) {
            getView()
                .showErrorNotification(
                    String.format(
                        ResManager.loadKDString(
                            "组件分录：第【%s】行已设置跳层，不允许进行替代。",
                            "MFTBOMReplacePlugin_36", "mmc-fmm-formplugin", new Object[0]),
                        seq));
            return false;
          }
        }
        if (materialId == entrymaterialId && verFlag && verAuxp) {
          isExist = true;
          break;
        }
      }
      // The first main entry with no matching row stops the check, and the error names its
      // material number.
      if (!isExist) {
        view.showErrorNotification(
            String.format(
                ResManager.loadKDString(
                    "您选择的替代方案中主物料【%s】在BOM分录中不存在，不能进行组合替代。",
                    "MFTBOMReplacePlugin_52", "mmc-fmm-formplugin", new Object[0]),
                number));
        retFlag = false;
        return retFlag;
      }
    }
    return retFlag;
  }

  /**
   * Returns one row per substitute entry, ordered by entry seq. The aliases equal the REPENTRY
   * constants, plus entryId, reppriority and the two dates that addEntry reads.
   */
  public DynamicObjectCollection queryRepPlan(Set<Long> replacePlanIds) {
    QFilter ids = new QFilter("id", "in", replacePlanIds);
    StringBuilder field = new StringBuilder();
    field.append("id");
    field.append(",repmaterentry.isrep isrep");
    field.append(",repmaterentry.repmaterial repmaterial");
    field.append(",repmaterentry.repmaterial.masterid repmasterid");
    field.append(",repmaterentry.repbomversion repbomversion");

    field.append(",repmaterentry.repauxpty repauxpty");
    field.append(",repmaterentry.repmole repmole");
    field.append(",repmaterentry.repdeno repdeno");
    field.append(",repmaterentry.id entryId");
    field.append(",repmaterentry.repeffectdate repeffectdate");
    field.append(",repmaterentry.repinvaliddate repinvaliddate");
    field.append(",repmaterentry.reppriority reppriority");
    field.append(",repmaterentry.repfixscrap repfixscrap");
    field.append(",repmaterentry.repscraprate repscraprate");
    field.append(",repmaterentry.repqtytype repqtytype");

    return QueryServiceHelper.query(
        BOM_REPLACE_FORM, field.toString(), new QFilter[] {ids}, "repmaterentry.seq");
  }

  /**
   * material is the material info id and masterid the master id compared against BOM rows; number
   * is used only in validate's message.
   */
  public DynamicObjectCollection queryMainPlan(Set<Long> replacePlanIds) {
    QFilter ids = new QFilter("id", "in", replacePlanIds);
    StringBuilder field = new StringBuilder();
    field.append("id");
    field.append(",mainmaterentry.isreplace isreplace");
    field.append(",mainmaterentry.material material ");
    field.append(",mainmaterentry.material.masterid.number number");
    field.append(",mainmaterentry.material.masterid masterid ");
    field.append(",mainmaterentry.bomversion bomversion");

    field.append(",mainmaterentry.auxpty auxpty");
    field.append(",mainmaterentry.mole mole");
    field.append(",mainmaterentry.deno deno");
    return QueryServiceHelper.query(BOM_REPLACE_FORM, field.toString(), new QFilter[] {ids});
  }

  /**
   * 加载物料信息
   *
   * @param matInfoSet
   * @return
   */
  public Map<Long, DynamicObject> initMat(Set<Object> matInfoSet) {
    // Reads from the cached loader and rekeys by each object's own id, so lookups by substitute
    // material info id work regardless of the returned map's key type.
    QFilter filter = new QFilter("id", "in", matInfoSet);
    String field = "id,masterid,materialattr";
    Map<Object, DynamicObject> mftMap =
        BusinessDataServiceHelper.loadFromCache(
            "bd_materialmftinfo", field, new QFilter[] {filter});
    Map<Long, DynamicObject> matInfoMap = new HashMap<>(mftMap.size());
    for (Map.Entry<Object, DynamicObject> entrys : mftMap.entrySet()) {
      DynamicObject matInfo = entrys.getValue();
      long id = matInfo.getLong("id");
      matInfoMap.put(id, matInfo);
    }
    return matInfoMap;
  }

  /**
   * Delegates to MMCUtils; callers use element zero of the result as the focus row.
   */
  private static int[] SetToInt(Set<Integer> allSet) {
    return MMCUtils.SetToInt(allSet);
  }

  private static Set<Integer> IntToSet(int[] datas) {
    Set<Integer> resultSet = new HashSet<Integer>(datas.length);
    for (int dataValue : datas) {
      resultSet.add(dataValue);
    }
    return resultSet;
  }

  /**
   * Reading the settings also refreshes isReduction, so any later reduction depends on the
   * settings read most recently.
   */
  private Map<String, Boolean> getRepConfigSet() {
    Map<String, Boolean> retMap = BomReplaceUtils.getRepConfigSet();
    // 是否按最大公约数约分
    this.isReduction = retMap.get("isReduction");
    return retMap;
  }

  private boolean isEcoBom() {
    String formId = this.getView().getFormShowParameter().getFormId();
    return ECOBOM_FORM.equalsIgnoreCase(formId);
  }

  private boolean isAddOrAfterChange(DynamicObject entryObj) {
    String entryMode = entryObj.getString("entrymode");
    return "A".equals(entryMode) || "C".equals(entryMode);
  }

  private boolean isAfterChange(DynamicObject entryObj) {
    String entryMode = entryObj.getString("entrymode");
    return "C".equals(entryMode);
  }

  private boolean isBeforeChange(DynamicObject entryObj) {
    String entryMode = entryObj.getString("entrymode");
    return "B".equals(entryMode);
  }

  /**
   * Only the first selected after-change row with a plan and group is judged; the result depends
   * on its before-change twin alone, and later rows are not examined.
   */
  private boolean isAfterChangeAndReplacePlan(int[] index, DynamicObjectCollection entryCol) {
    for (int i = 0; i < index.length; i++) {
      DynamicObject entryObj = entryCol.get(index[i]);
      DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
      String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
      if (entryreplaceplan != null && replaceGroupNo != null && isAfterChange(entryObj)) {
        DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
        return beforeEntryObj != null
                && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN) != null
                && beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP) != null
                && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN).getPkValue().equals(entryreplaceplan.getPkValue())
                && beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP).equals(replaceGroupNo);
      }
    }
    return false;
  }

  /**
   * Pairs rows by entrybomentryid and considers only before-change rows (mode "B"), returning the
   * first match or null.
   */
  private DynamicObject getBeforeEntry(DynamicObject afterEntry) {
    Long bomentryId = afterEntry.getLong("entrybomentryid");
    int rowCount = this.getModel().getEntryRowCount(BOM_ENTRY);
    for (int i = 0; i < rowCount; i++) {
      DynamicObject entryDO = this.getModel().getEntryRowEntity(BOM_ENTRY, i);
      if (isBeforeChange(entryDO)) {
        Long bomentryId2 = entryDO.getLong("entrybomentryid");
        if (bomentryId2.equals(bomentryId)) {
          return entryDO;
        }
      }
    }
    return null;
  }

  private String getEcoBomEntryMode(DynamicObject entryObj) {
    return entryObj.getString("entrymode");
  }

  /**
   * 生成替代组标识，当前行替代方案的PK与替代组号的组合
   *
   * @param entryObj
   * @return
   */
  private String getEntryRepKeys(DynamicObject entryObj) {
    // Returns "" for a row without a plan. Otherwise it returns the plan PK, "_" and the group
    // number, with an empty group giving only the PK and "_".
    DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
    if (entryreplaceplan == null) {
      return "";
    }
    String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
    return ((entryreplaceplan.getPkValue() + "_")
        + (kd.bos.util.StringUtils.isEmpty(replaceGroupNo) ? "" : replaceGroupNo));
  }

  /**
   * 记录选择行的分录id，重新替代时包含所选替代组的全部分录id
   *
   * @param index
   * @param actId
   * @return
   */
  private Set<Long> getSelectEntryIdSet(int[] index, String actId) {
    // Rows without an id receive a generated one, so they can be found by setSelectEntryIdSet
    // after rows are removed or inserted. For a reset, every row of the selected groups is added
    // as well.
    DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
    Set<Long> idSet = new HashSet<>(16);
    ORM orm = ORM.create();
    Set<String> repSet = new HashSet<>(16);
    boolean isReset = REPLACE_RESET.equalsIgnoreCase(actId);
    for (int j = 0; j < index.length; j++) {
      DynamicObject bomEntryObj = entryCol.get(index[j]);
      Long entryId = bomEntryObj.getLong(BOM_ID);
      if (entryId == null || entryId.equals(0L)) {
        entryId = this.genBomEntryId(orm);
        bomEntryObj.set(BOM_ID, entryId);
      }
      idSet.add(entryId);
      if (isReset) {
        String repKeys = getEntryRepKeys(bomEntryObj);
        if (!kd.bos.util.StringUtils.isEmpty(repKeys)) {
          repSet.add(repKeys);
        }
      }
    }
    if (isReset && !repSet.isEmpty()) {
      int size = entryCol.size();
      for (int j = 0;j < size; j++) {
        DynamicObject bomEntryObj = entryCol.get(j);
        if (repSet.contains(getEntryRepKeys(bomEntryObj))) {
          Long entryId = bomEntryObj.getLong(BOM_ID);
          if (entryId == null || entryId.equals(0L)) {
            entryId = this.genBomEntryId(orm);
            bomEntryObj.set(BOM_ID, entryId);
          }
          idSet.add(entryId);
        }
      }
    }
    return idSet;
  }

  /**
   * 为没有ID的分录生成分录ID
   * @param orm
   * @return
   */
  private Long genBomEntryId(ORM orm) {
    // The sequence key is the current form id followed by ".entry", so ids come from the sequence
    // of whichever BOM form is open.
    return ORM.create().genLongId((this.isEcoBom()?ECOBOM_FORM:MFTBOM_FORM) + "." + BOM_ENTRY);
  }

  /**
   * 按分录id重新选中行，返回选中行的索引
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  private int[] setSelectEntryIdSet(Set<Long> selectEntryIdSet) {
    // Rows are matched by entry id in grid order, and the first matched index becomes the focus
    // row; the returned indexes are what closedCallBack uses after a reset.
    DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
    Set<Integer> selSet = new HashSet<Integer>(selectEntryIdSet.size());
    for (int j = 0; j < entryCol.size(); j++) {
      DynamicObject bomEntryObj = entryCol.get(j);
      Long entryId = bomEntryObj.getLong(BOM_ID);
      if (entryId != null && !entryId.equals(0L)) {
        if (selectEntryIdSet.contains(entryId)) {
          selSet.add(j);
        }
      }
    }
    int[] index = SetToInt(selSet);
    EntryGrid entryGrid = this.getControl(BOM_ENTRY);
    entryGrid.selectRows(index, index[0]);
    return index;
  }

  /**
   * Sets seq to index plus one on the data objects directly, without model events, ahead of the
   * index arithmetic in updateBomEntry.
   */
  private void setSeq() {
    IFormView view = this.getView();
    IDataModel model = view.getModel();
    DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
    for (int j = 0; j < entryCol.size(); j++) {
      DynamicObject bomEntryObj = entryCol.get(j);
      bomEntryObj.set(BOM_ENTRY_SEQ, j + 1);
    }
  }

  /**
   * 复制之后，重新生成替代组号
   *
   * @param e
   */
  @SuppressWarnings("unchecked")
  @Override
  public void afterCopyData(EventObject e) {
    // Copied rows keep the source's group numbers. Each distinct old number is mapped to one fresh
    // number, built from the first row that carries it, so rows of one group stay together under
    // the new number.
    super.afterCopyData(e);
    DynamicObjectCollection entrys = this.getModel().getEntryEntity(BOM_ENTRY);
    if (entrys == null || entrys.isEmpty()) {
      return;
    }
    Map<String, String> oldReplaceMap = new HashMap<>(16);
    String newReplaceNo = null;
    String replaceGroupNo;
    DynamicObject replacePlan;
    DynamicObject entry;
    int i = 0;
    for (i = 0; i < entrys.size(); i++) {
      entry = entrys.get(i);
      replacePlan = entry.getDynamicObject(BOM_ENTRY_PLAN);
      replaceGroupNo = entry.getString(BOM_ENTRY_REPLACEGROUP);
      if (replacePlan == null || kd.bos.util.StringUtils.isEmpty(replaceGroupNo)) {
        continue;
      }
      newReplaceNo = oldReplaceMap.get(replaceGroupNo);
      if (kd.bos.util.StringUtils.isEmpty(newReplaceNo)) {
        newReplaceNo = this.getReplaceGroup(entry);
        oldReplaceMap.put(replaceGroupNo, newReplaceNo);
      }
      entry.set(BOM_ENTRY_REPLACEGROUP, newReplaceNo);
    }
  }

  /**
   * Returns false on a change form. Otherwise the test matches isEntryOpt, and beforeDoOperation
   * and getShowParams use it to limit replacement to one row and to plans with a single substitute
   * row.
   */
  private boolean isOpt() {
    if (this.isEcoBom()) {
      return false;
    }
    IDataModel model = this.getModel();
    Object type = model.getValue("type");
    String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
    DynamicObject matObj = (DynamicObject) model.getValue("materialid");
    boolean isWriteOpt = false;
    if (type instanceof DynamicObject) {
      String configType = ((DynamicObject) type).getString("configtype");
      if ("A".equals(configType) && matObj != null) {
        String configProp = matObj.getString("configproperties");
        // BOM类型设置为组件选配，且选项控制为单选，只允许选择一行分录进行替代处理
        if ("3".equals(configProp) && "A".equals(optionCtl)) {
          isWriteOpt = true;
        }
      }
    }
    return isWriteOpt;
  }

  /**
   * 检查选择的替代方案数据
   * @param id 替代方案id
   *
   * @return boolean
   */
  private boolean checkReplacePlanData(Long id) {
    // An empty message from BomReplaceUtils means the plan passed; any other text is shown as a
    // tip and stops the callback.
    String msg = BomReplaceUtils.checkReplacePlanData(id);
    if (kd.bos.util.StringUtils.isEmpty(msg)) {
      return true;
    } else {
      this.getView().showTipNotification(msg);
      return false;
    }
  }

  /**
   * The class name comes from the "ReplacePlanUpdateBomExtPlugin" parameter. A blank name, a class
   * of the wrong type, or a failure to load or instantiate it all give null, and the failures are
   * logged.
   */
  private Object getExtPlugin() {
    String extClassPlugin =
        PdmParamSetHelper.getStringParamValue("ReplacePlanUpdateBomExtPlugin");
    if (!StringUtils.isEmpty(extClassPlugin)) {
      try {
        Object object = Class.forName(extClassPlugin).newInstance();
        if (!AbstractReplacePlanUpdateBomExtPlugin.class.isInstance(object)) {
          return null;
        }
        return object;
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        logger.error(e);
        return null;
      }
    }
    return null;
  }
}
