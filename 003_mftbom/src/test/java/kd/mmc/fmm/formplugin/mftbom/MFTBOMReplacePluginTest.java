/*
 * Drives MFTBOMReplacePlugin's replace add, reset and delete, its entry delete, its copy handling
 * and the ECO BOM modes through a FormView. setUp clears the store, switches on isCalculate and
 * isReduction, names RecordingExt as the extension and saves org O1, a purpose B BOM type and five
 * materials with their mftinfo. A typical step is select() rows, invokeOperation, which opens the
 * plan list, then choose() to close the list with a plan; admitted() applies the list's filters to
 * the store to see which plans they let through.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;

/** Drives the plug-in as the host does, over the stand-in store and form. */
class MFTBOMReplacePluginTest {
  /**
   * Static because the plug-in creates RecordingExt itself from the class name in the PDM
   * parameter, so the test cannot reach the instance; setUp clears it before each test.
   */
  static final List<Integer> EXT_ROWS = new ArrayList<>();

  public static class RecordingExt extends AbstractReplacePlanUpdateBomExtPlugin {
    @Override
    public void afterUpdateBom(IDataModel model, DynamicObject main, DynamicObject rep, int rowIndex) {
      EXT_ROWS.add(rowIndex);
    }
  }

  static {
    // pdm_mftbom and pdm_ecobom share these header and entry fields, so the same helpers build
    // both; entrymode, entrygroupno, acttime and entrybomentryid matter only in the ECO test.
    String entry = "seq entrytype entrymaterialid>bd_material entrymaterial>bd_materialmftinfo"
        + " entryversion>pdm_bomversion entryauxproperty>bd_auxproperty entryqtynumerator# entryqtydenominator#"
        + " entryqtytype entryfixscrap# entryscraprate# entryisjumplevel? entryownertype entryreplacegroup"
        + " entryisreplace? entryreplaceplan>mpdm_replaceplan entryisreplaceplanmm? reppriority entrymaterialattr"
        + " entryprocessseq entryoperationnumber entryecn entryvaliddate entryinvaliddate opt?"
        + " entrymode entrygroupno entryrefno acttime entrybomentryid";
    String bill = "createorg>bos_org type>pdm_bomtype materialid>bd_material optioncontrol";
    DataStore.declare(new DynamicObjectType("bos_org", "number"),
        new DynamicObjectType("pdm_bomtype", "number purpose configtype"),
        new DynamicObjectType("pdm_bomversion", "number"),
        new DynamicObjectType("bd_material", "number configproperties"),
        new DynamicObjectType("bd_materialmftinfo", "masterid>bd_material materialattr"),
        new DynamicObjectType("pdm_mftbom", bill).entry("entry", entry),
        new DynamicObjectType("pdm_ecobom", bill).entry("entry", entry),
        new DynamicObjectType("mpdm_replaceplan", "number createorg>bos_org status enable")
            .entry("mainmaterentry", "material>bd_materialmftinfo bomversion>pdm_bomversion"
                + " auxpty>bd_auxproperty isreplace? mole# deno#")
            .entry("repmaterentry", "repmaterial>bd_materialmftinfo repbomversion>pdm_bomversion"
                + " repauxpty>bd_auxproperty isrep? repmole# repdeno# reppriority repqtytype repfixscrap#"
                + " repscraprate# repeffectdate repinvaliddate"));
  }

  DynamicObject org;
  DynamicObject standard;
  DynamicObject[] mat = new DynamicObject[5];
  DynamicObject[] info = new DynamicObject[5];
  DynamicObject bill;
  MFTBOMReplacePlugin plugin;

  @BeforeEach
  void setUp() {
    DataStore.clear();
    EXT_ROWS.clear();
    // Only these two switches start on; isNeedVer, isNeedAuxp and isNeedNum read as "" and so
    // count as false until a test puts "true".
    DataStore.PARAMS.put("isCalculate", "true");
    DataStore.PARAMS.put("isReduction", "true");
    DataStore.PARAMS.put("ReplacePlanUpdateBomExtPlugin", RecordingExt.class.getName());
    org = save(DataStore.newRecord("bos_org", "number", "O1"));
    standard = save(DataStore.newRecord("pdm_bomtype", "purpose", "B"));
    for (int i = 0; i < mat.length; i++) {
      mat[i] = save(DataStore.newRecord("bd_material", "number", "M" + i));
      info[i] = save(DataStore.newRecord("bd_materialmftinfo", "masterid", mat[i], "materialattr", "10030"));
    }
  }

  static DynamicObject save(DynamicObject record) {
    DataStore.save(record);
    return record;
  }

  /** A plan of the org replacing info[main] (1/1); each rep is {info index, isrep, mole, priority}. */
  DynamicObject plan(String status, String enable, int main, int[]... reps) {
    DynamicObject plan = DataStore.newRecord("mpdm_replaceplan", "createorg", org, "status", status, "enable", enable);
    DataStore.addRow(plan, "mainmaterentry", "material", info[main], "isreplace", true, "mole", 1, "deno", 1);
    // Each rep array is read by position: {2, 1, 3, 1} adds info[2] with isrep true, repmole 3 and
    // priority 1, while {3, 0, 1, 1} adds info[3] with isrep false and repmole 1.
    for (int[] rep : reps) {
      DataStore.addRow(plan, "repmaterentry", "repmaterial", info[rep[0]], "isrep", rep[1] == 1,
          "repmole", rep[2], "repdeno", 1, "reppriority", rep[3]);
    }
    return save(plan);
  }

  /**
   * Pairs in more are appended after the defaults, so a later entrytype replaces the default A, as
   * in the option-class row.
   */
  static Object[] row(DynamicObject material, int mole, int deno, Object... more) {
    List<Object> values = new ArrayList<>(Arrays.asList("entrytype", "A", "entrymaterialid", material,
        "entryqtynumerator", mole, "entryqtydenominator", deno));
    values.addAll(Arrays.asList(more));
    return values.toArray();
  }

  FormView open(String formId, Object[]... rows) {
    // The bill stays unsaved; each call makes a new bill, plug-in and view, and the bill and
    // plugin fields then point at the newest ones.
    bill = DataStore.newRecord(formId, "createorg", org, "type", standard);
    for (Object[] row : rows) {
      DataStore.addRow(bill, "entry", row);
    }
    plugin = new MFTBOMReplacePlugin();
    return new FormView(formId, bill, plugin);
  }

  static void select(FormView view, int... rows) {
    ((EntryGrid) view.getControl("entry")).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
  }

  static Set<Object> admitted(FormView view) {
    // Rather than read the list form, runs its QFilters against mpdm_replaceplan and collects the
    // ids that match.
    List<QFilter> filters = ((ListShowParameter) view.getShownForm()).getListFilterParameter().getQFilters();
    Set<Object> ids = new HashSet<>();
    for (DynamicObject planRow : QueryServiceHelper.query("mpdm_replaceplan", "id", filters.toArray(new QFilter[0]))) {
      ids.add(planRow.get("id"));
    }
    return ids;
  }

  static void choose(FormView view, DynamicObject plan) {
    // Closing the shown list with one selected row hands the user's pick back to the plug-in.
    view.closeShownForm(new ListSelectedRowCollection(List.of(new ListSelectedRow(plan.getPkValue()))));
  }

  static DynamicObjectCollection rows(FormView view) {
    return view.getModel().getEntryEntity("entry");
  }

  static String ratio(DynamicObject row) {
    // stripTrailingZeros makes the text independent of scale, e.g. 6.0000 prints as 6.
    return row.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString() + "/"
        + row.getBigDecimal("entryqtydenominator").stripTrailingZeros().toPlainString();
  }

  static List<String> repRatios(FormView view) {
    // Rows 1 and 2 are where the two replace rows land when addOnFirstRow adds them under row 0.
    return List.of(ratio(rows(view).get(1)), ratio(rows(view).get(2)));
  }

  static Object planOf(DynamicObject row) {
    DynamicObject plan = row.getDynamicObject("entryreplaceplan");
    return plan == null ? null : plan.getPkValue();
  }

  static void refused(FormView view, String operation, String message, int... selection) {
    // A refusal means invokeOperation returns false, the newest notification contains the expected
    // text and no list form is open.
    select(view, selection);
    assertFalse(view.invokeOperation(operation), message);
    List<String> shown = view.getNotifications();
    assertTrue(shown.get(shown.size() - 1).contains(message), shown.toString());
    assertNull(view.getShownForm());
  }

  /** Adds a replace of plan p on row 0 of a two-row BOM: row 0 material 0, row 1 material 1. */
  FormView addOnFirstRow(DynamicObject p, int mole, int deno) {
    // Row 0 carries the quantity under test; row 1 is a plain neighbour that must end up after the
    // inserted rows.
    FormView view = open("pdm_mftbom", row(mat[0], mole, deno), row(mat[1], 1, 1));
    select(view, 0);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD));
    choose(view, p);
    return view;
  }

  @Test
  void replaceAddListsFittingPlansAndInsertsReplaceRows() {
    // Only fits meets every list condition: unaudited has status A, disabled has enable 0, the
    // fourth plan's main is info[1] and otherOrg is moved to O2.
    DynamicObject fits = plan("C", "1", 0, new int[] {2, 1, 3, 1}, new int[] {3, 0, 1, 1});
    DynamicObject unaudited = plan("A", "1", 0, new int[] {2, 1, 1, 1});
    DynamicObject disabled = plan("C", "0", 0, new int[] {2, 1, 1, 1});
    plan("C", "1", 1, new int[] {2, 1, 1, 1});
    DynamicObject otherOrg = plan("C", "1", 0, new int[] {2, 1, 1, 1});
    otherOrg.set("createorg", save(DataStore.newRecord("bos_org", "number", "O2")));
    save(otherOrg);

    FormView view = open("pdm_mftbom", row(mat[0], 2, 1), row(mat[1], 1, 1), row(mat[4], 1, 1));
    select(view, 0);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD));
    assertEquals(Set.of(fits.getPkValue()), admitted(view));
    // A plan the list excludes still reaches BomReplaceUtils' check when chosen, so its message is
    // shown and no row is added.
    choose(view, unaudited);
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    choose(view, disabled);
    List<String> shown = view.getNotifications();
    assertEquals(List.of("选择的替代方案未审核，请重新选择。", "选择的替代方案已禁用，请重新选择。"), shown);
    assertEquals(3, rows(view).size());
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    choose(view, fits);

    // Row 0 stays the main row, the plan's replace materials 2 and 3 go in at rows 1 and 2, and
    // the old row 1 moves to 3. With row 0 at 2/1 the repmoles 3 and 1 give 6/1 and 2/1; main and
    // replace rows share one group value of digits, an underscore and 1.
    DynamicObjectCollection rows = rows(view);
    assertEquals(5, rows.size());
    DynamicObject main = rows.get(0);
    assertEquals(fits.getPkValue(), main.getDynamicObject("entryreplaceplan").getPkValue());
    assertTrue(main.getBoolean("entryisreplaceplanmm"));
    String group = main.getString("entryreplacegroup");
    assertTrue(group.matches("\\d+_1"), group);
    for (int i = 1; i <= 2; i++) {
      assertTrue(rows.get(i).getBoolean("entryisreplace"));
      assertEquals(group, rows.get(i).getString("entryreplacegroup"));
      assertEquals("1", rows.get(i).getString("reppriority"));
      assertEquals(mat[i + 1].getPkValue(), rows.get(i).getDynamicObject("entrymaterialid").getPkValue());
    }
    assertEquals("6/1", ratio(rows.get(1)));
    assertEquals("2/1", ratio(rows.get(2)));
    assertEquals(mat[1].getPkValue(), rows.get(3).getDynamicObject("entrymaterialid").getPkValue());
    assertNull(rows.get(3).get("entryreplaceplan"));
    // The extension ran once per inserted row, with indexes 1 and 2, and the replace row's group
    // field is locked on the form.
    assertEquals(List.of(1, 2), EXT_ROWS);
    assertTrue(view.getLocked(1).contains("entryreplacegroup"));

    // Row 4 holds mat[4], which no plan has as its main material, so the list admits nothing.
    select(view, 4);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD));
    assertTrue(admitted(view).isEmpty());
  }

  @Test
  void listFiltersFollowVersionAndQuantitySettings() {
    // versioned has a BOM version on its main row while the BOM row has none, so it is admitted
    // until isNeedVer is on; each invokeOperation rebuilds the filters, so the switch counts at
    // once. twoMains, mains info[0] and info[1] at 1/1, is the only plan admitted when rows 0 and
    // 1 are both selected, and once isNeedNum is on the rows' 2/1 and 3/1 no longer fit it.
    DynamicObject version = save(DataStore.newRecord("pdm_bomversion", "number", "V1"));
    DynamicObject versioned = plan("C", "1", 0, new int[] {2, 1, 1, 1});
    versioned.getDynamicObjectCollection("mainmaterentry").get(0).set("bomversion", version);
    save(versioned);
    DynamicObject twoMains = plan("C", "1", 0, new int[] {2, 1, 1, 1});
    DataStore.addRow(twoMains, "mainmaterentry", "material", info[1], "mole", 1, "deno", 1);
    save(twoMains);
    FormView view = open("pdm_mftbom", row(mat[0], 2, 1), row(mat[1], 3, 1));
    select(view, 0);
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    assertTrue(admitted(view).contains(versioned.getPkValue()));
    DataStore.PARAMS.put("isNeedVer", "true");
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    assertFalse(admitted(view).contains(versioned.getPkValue()));

    select(view, 0, 1);
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    assertEquals(Set.of(twoMains.getPkValue()), admitted(view));
    DataStore.PARAMS.put("isNeedNum", "true");
    view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
    assertTrue(admitted(view).isEmpty());
  }

  @Test
  void replaceQuantitiesFollowReductionAndCalculateSettings() {
    // The plan's main is 1/1 and its repmoles are 3 and 1 over 1. On a 2/4 row, calculation gives
    // 2/4 × 3 = 6/4 and 2/4 × 1 = 2/4, reduced to 3/2 and 1/2; without reduction 6/4 and 2/4 stay;
    // without calculation the replace rows take the plan's own 3/1 and 1/1.
    DynamicObject p = plan("C", "1", 0, new int[] {2, 1, 3, 1}, new int[] {3, 0, 1, 1});
    assertEquals(List.of("3/2", "1/2"), repRatios(addOnFirstRow(p, 2, 4)));
    DataStore.PARAMS.put("isReduction", "false");
    assertEquals(List.of("6/4", "2/4"), repRatios(addOnFirstRow(p, 2, 4)));
    DataStore.PARAMS.put("isCalculate", "false");
    assertEquals(List.of("3/1", "1/1"), repRatios(addOnFirstRow(p, 2, 4)));
  }

  @Test
  void replaceResetSwapsTheGroupsReplaceRows() {
    // first adds one replace row, info[2]; resetting row 0 to second removes it and inserts
    // info[3] and info[4], so the materials read 0, 3, 4, 1 and all rows but the last carry
    // second's plan.
    DynamicObject first = plan("C", "1", 0, new int[] {2, 1, 3, 1});
    DynamicObject second = plan("C", "1", 0, new int[] {3, 1, 1, 1}, new int[] {4, 0, 1, 1});
    FormView view = addOnFirstRow(first, 2, 1);
    select(view, 0);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_RESET));
    assertTrue(admitted(view).contains(second.getPkValue()));
    choose(view, second);

    DynamicObjectCollection rows = rows(view);
    assertEquals(4, rows.size());
    int[] materials = {0, 3, 4, 1};
    for (int i = 0; i < 4; i++) {
      assertEquals(mat[materials[i]].getPkValue(), rows.get(i).getDynamicObject("entrymaterialid").getPkValue());
      assertEquals(i < 3 ? second.getPkValue() : null, planOf(rows.get(i)));
    }
  }

  @Test
  void replaceDeleteRemovesReplaceRowsAndClearsMainRows() {
    // Deleting on the main row removes both replace rows and clears the main row's plan, flag and
    // group, the group to "" rather than null, leaving the main row and the old row 1.
    FormView view = addOnFirstRow(plan("C", "1", 0, new int[] {2, 1, 3, 1}, new int[] {3, 0, 1, 1}), 2, 1);
    select(view, 0);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_DEL));
    DynamicObjectCollection rows = rows(view);
    assertEquals(2, rows.size());
    assertNull(planOf(rows.get(0)));
    assertFalse(rows.get(0).getBoolean("entryisreplaceplanmm"));
    assertEquals("", rows.get(0).getString("entryreplacegroup"));
    assertEquals(mat[1].getPkValue(), rows.get(1).getDynamicObject("entrymaterialid").getPkValue());
  }

  @Test
  void entryDeleteRefusesReplaceRowsAndTakesTheGroupWithItsMainRow() {
    FormView view = addOnFirstRow(plan("C", "1", 0, new int[] {2, 1, 3, 1}, new int[] {3, 0, 1, 1}), 2, 1);
    // The plain delete refuses a replace row on its own; on the main row it removes the main row
    // and both replace rows, so four rows become one.
    refused(view, MFTBOMReplacePlugin.BTN_DEL, "请通过【替代删除】实施删除", 1);
    assertEquals(4, rows(view).size());
    select(view, 0);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.BTN_DEL));
    assertEquals(1, rows(view).size());
    assertEquals(mat[1].getPkValue(), rows(view).get(0).getDynamicObject("entrymaterialid").getPkValue());
  }

  @Test
  void copyGivesEachReplaceGroupANewNumber() {
    DynamicObject p = plan("C", "1", 0, new int[] {2, 1, 1, 1});
    // Rows sharing g1 must still share a value after the copy, and the g2 row must get a new value
    // different from theirs.
    FormView view = open("pdm_mftbom",
        row(mat[0], 1, 1, "entryreplaceplan", p, "entryreplacegroup", "g1"),
        row(mat[2], 1, 1, "entryreplaceplan", p, "entryreplacegroup", "g1", "entryisreplace", true),
        row(mat[1], 1, 1, "entryreplaceplan", p, "entryreplacegroup", "g2"));
    plugin.afterCopyData(new EventObject(view));
    DynamicObjectCollection rows = rows(view);
    String first = rows.get(0).getString("entryreplacegroup");
    assertNotEquals("g1", first);
    assertEquals(first, rows.get(1).getString("entryreplacegroup"));
    assertNotEquals("g2", rows.get(2).getString("entryreplacegroup"));
    assertNotEquals(first, rows.get(2).getString("entryreplacegroup"));
  }

  @Test
  void ecoBomFollowsEntryModes() {
    DynamicObject p = plan("C", "1", 0, new int[] {2, 1, 3, 1});
    // The row with mode B is refused and the row with mode C accepted. The replace row is inserted
    // at index 2 and takes mode A, the main row's group number G1 and its acttime as
    // entryvaliddate.
    FormView view = open("pdm_ecobom", row(mat[0], 2, 1, "entrymode", "B", "entrybomentryid", 7L),
        row(mat[0], 2, 1, "entrymode", "C", "entrybomentryid", 7L, "entrygroupno", "G1", "acttime", "2026-12-01"));
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "行标识不是[新增]或[变更后]", 0);
    select(view, 1);
    assertTrue(view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD));
    choose(view, p);
    DynamicObjectCollection rows = rows(view);
    assertEquals(3, rows.size());
    DynamicObject added = rows.get(2);
    assertEquals("A", added.getString("entrymode"));
    assertEquals("G1", added.getString("entrygroupno"));
    assertEquals("2026-12-01", added.get("entryvaliddate"));

    // Giving row 0 the same plan and group as row 1 makes replace delete on row 1 refuse, and all
    // three rows stay.
    rows.get(0).set("entryreplaceplan", rows.get(1).get("entryreplaceplan"));
    rows.get(0).set("entryreplacegroup", rows.get(1).get("entryreplacegroup"));
    refused(view, MFTBOMReplacePlugin.REPLACE_DEL, "已存在相同替代方案的替代料数据", 1);
    assertEquals(3, rows.size());
  }

  @Test
  void selectionChecksCancelWithTheirOwnMessage() {
    DynamicObject p = plan("C", "1", 0, new int[] {2, 1, 3, 1});
    // Row 0 is plain and each other row breaks one precondition: option-class type B, no material,
    // jump level, numerator 0, then groups g1 and g2. Reset and replace delete on the plain row 0
    // are refused because it has no replace group, and a reset across two groups is refused too.
    FormView view = open("pdm_mftbom", row(mat[0], 1, 1), row(mat[1], 1, 1, "entrytype", "B"), row(null, 1, 1),
        row(mat[1], 1, 1, "entryisjumplevel", true), row(mat[1], 0, 1),
        row(mat[1], 1, 1, "entryreplaceplan", p, "entryreplacegroup", "g1"),
        row(mat[1], 1, 1, "entryreplaceplan", p, "entryreplacegroup", "g2"));
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "请选择一条组件分录数据");
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "选项类组件，不允许设置替代", 1);
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "物料编码为空", 2);
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "已设置跳层", 3);
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "分子或分母为0", 4);
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "已经进行了替代设置", 5);
    refused(view, MFTBOMReplacePlugin.REPLACE_RESET, "不能进行重新替代", 0);
    refused(view, MFTBOMReplacePlugin.REPLACE_DEL, "不能进行替代删除", 0);
    refused(view, MFTBOMReplacePlugin.REPLACE_RESET, "每次只允许对一个替代组进行重新替代", 5, 6);
    // With these header values a two-row selection is refused with the one-row message, while the
    // default header lets two rows through, as the twoMains selection in the filter test shows.
    bill.set("type", save(DataStore.newRecord("pdm_bomtype", "purpose", "B", "configtype", "A")));
    bill.set("materialid", save(DataStore.newRecord("bd_material", "configproperties", "3")));
    bill.set("optioncontrol", "A");
    refused(view, MFTBOMReplacePlugin.REPLACE_ADD, "只允许选择一行分录进行替代处理", 0, 3);
  }
}
