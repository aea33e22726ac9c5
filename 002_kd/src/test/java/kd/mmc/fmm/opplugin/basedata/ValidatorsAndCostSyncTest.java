/*
 * Exercises four validators and the route cost-sync audit plug-in the way an operation would.
 * run() wraps each record in an ExtendedDataEntity, passes them all to the validator, runs
 * validate and returns every error collected; messages() keeps only the texts, in the order
 * reported. Records that must be found by a query are saved through SaveServiceHelper first, and
 * each test starts from a cleared store.
 */
package kd.mmc.fmm.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.query.impl.ProcessRouteQueryImpl;
import kd.mmc.fmm.opplugin.basedata.validator.BOMConfigCodeValidator;
import kd.pmc.pmts.validator.PlanTypeConfSaveValidator;
import kd.pmc.pmts.validator.WorkScheduleValidator;
import kd.pmc.pmts.validator.wbs.WbsDeleteValidator;

/** Runs the validators and the audit plug-in as the host does, over the stand-in store. */
class ValidatorsAndCostSyncTest {
  /**
   * pdm_route and pdm_routecost share these field lists, so every header and entry field the sync
   * copies exists on both sides.
   */
  static final String ROUTE = "createorg number name version status enable ismainprocess processtype material"
      + " routereplace auxproperty";
  static final String PROCESS = "headunit seq parent operationno workcenter supplier";

  static {
    // On the material, configproperties 2 marks a part that needs a configured code and 1 a part
    // that must not have one, as the BOM tests' messages show.
    DataStore.declare(new DynamicObjectType("pmts_wbs", "number"), new DynamicObjectType("pmts_task", "wbs>pmts_wbs"),
        new DynamicObjectType("pmts_workschedule", "executestatus taskstatus"),
        new DynamicObjectType("pmts_plantype", "number"),
        new DynamicObjectType("pmts_plantypeconf", "").entry("entryentity", "seq sourceplantype targetplantype"),
        new DynamicObjectType("bd_material", "number configproperties"),
        new DynamicObjectType("pdm_bomtype", "number purpose"), new DynamicObjectType("pdm_configuredcode", "number"),
        new DynamicObjectType("bd_materialmftinfo", "masterid>bd_material"),
        new DynamicObjectType("pdm_mftbom", "type configuredcode")
            .entry("entry", "entrymaterial entryconfiguredcode configproperties"),
        new DynamicObjectType("pdm_ecobom", "type configuredcode")
            .entry("entry", "entrymaterial entrymaterialid entryconfiguredcode configproperties"),
        new DynamicObjectType("pdm_route", ROUTE).entry("processentry", PROCESS),
        new DynamicObjectType("pdm_routecost", ROUTE).entry("processentry", PROCESS));
  }

  @BeforeEach
  void setUp() {
    DataStore.clear();
  }

  static DynamicObject save(DynamicObject record) {
    SaveServiceHelper.save(new DynamicObject[] {record});
    return record;
  }

  static List<OperateErrorInfo> run(AbstractValidator validator, DynamicObject... records) {
    ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[records.length];
    for (int i = 0; i < records.length; i++) {
      dataEntities[i] = new ExtendedDataEntity(records[i]);
    }
    // setDataEntities must come before validate; errors from all records end up in one result, so
    // a single call can check a passing and a failing record together.
    validator.setDataEntities(dataEntities);
    validator.validate();
    return validator.getValidateResult().getAllErrorInfo();
  }

  static List<String> messages(AbstractValidator validator, DynamicObject... records) {
    List<String> messages = new ArrayList<>();
    run(validator, records).forEach(error -> messages.add(error.getMessage()));
    return messages;
  }

  @Test
  void wbsDeleteIsRefusedWhileATaskPointsAtIt() {
    DynamicObject used = save(DataStore.newRecord("pmts_wbs", "number", "W1"));
    DynamicObject free = save(DataStore.newRecord("pmts_wbs", "number", "W2"));
    save(DataStore.newRecord("pmts_task", "wbs", used));
    // Only the WBS a task points at is refused, and the error carries that record's primary key,
    // so free passes in the same call.
    List<OperateErrorInfo> errors = run(new WbsDeleteValidator(), used, free);
    assertEquals(1, errors.size());
    assertEquals(used.getPkValue(), errors.get(0).getPkValue());
    assertEquals("存在引用不能被删除，“项目任务清单”的字段“WBS”引用了此资料数据。", errors.get(0).getMessage());
  }

  @Test
  void workScheduleDeleteNeedsNotStartedAndPlanStatus() {
    // Deletion needs executestatus 1 and taskstatus 1; each failing field yields its own message,
    // and a record with both at 1 yields none.
    String notStarted = "必须是未开始状态，才能进行删除操作。";
    String planned = "必须是计划状态，才能进行删除操作。";
    assertEquals(List.of(notStarted), messages(new WorkScheduleValidator(),
        DataStore.newRecord("pmts_workschedule", "executestatus", "2", "taskstatus", "1")));
    assertEquals(List.of(planned), messages(new WorkScheduleValidator(),
        DataStore.newRecord("pmts_workschedule", "executestatus", "1", "taskstatus", "3")));
    assertEquals(List.of(), messages(new WorkScheduleValidator(),
        DataStore.newRecord("pmts_workschedule", "executestatus", "1", "taskstatus", "1")));
  }

  @Test
  void linkageStrategyRefusesRepeatedPlanTypePairs() {
    DynamicObject a = DataStore.newRecord("pmts_plantype", "number", "A");
    DynamicObject b = DataStore.newRecord("pmts_plantype", "number", "B");
    DynamicObject conf = DataStore.newRecord("pmts_plantypeconf");
    // Row numbers come from seq, i + 1. The pair a,b repeats at rows 3 and 5 and both are reported
    // against row 1, not the nearest earlier repeat; null,null at row 6 repeats row 4, so empty
    // pairs are compared too; a,a at row 2 is unique.
    DynamicObject[][] pairs = {{a, b}, {a, a}, {a, b}, {null, null}, {a, b}, {null, null}};
    for (int i = 0; i < pairs.length; i++) {
      DataStore.addRow(conf, "entryentity", "seq", i + 1, "sourceplantype", pairs[i][0], "targetplantype", pairs[i][1]);
    }
    String message = "“联动策略”第%s行和第%s行存在“相同项目计划类型”和“联动项目计划类型”。";
    assertEquals(List.of(String.format(message, 3, 1), String.format(message, 5, 1), String.format(message, 6, 4)),
        messages(new PlanTypeConfSaveValidator(), conf));
  }

  static DynamicObject code(String number) {
    return DataStore.newRecord("pdm_configuredcode", "number", number);
  }

  /**
   * A null purpose leaves the BOM without a type; otherwise the type is numbered T1 with the given
   * purpose, and the messages show that purpose C is the order purpose that requires a configured
   * code.
   */
  static DynamicObject bom(String entity, String purpose, DynamicObject configuredCode) {
    return DataStore.newRecord(entity, "configuredcode", configuredCode,
        "type", purpose == null ? null : DataStore.newRecord("pdm_bomtype", "number", "T1", "purpose", purpose));
  }

  /**
   * The returned mftinfo is not saved; its masterid material carries the number and
   * configproperties the validator reports and copies.
   */
  static DynamicObject component(String number, String configProperties) {
    DynamicObject material = DataStore.newRecord("bd_material", "number", number, "configproperties", configProperties);
    return DataStore.newRecord("bd_materialmftinfo", "masterid", material);
  }

  @Test
  void bomConfigCodeChecksRowsOfAnOrderBomAndWritesBackConfigProperties() {
    // In an order BOM coded CODE1, row 1's configured part lacks a code and row 2's common part
    // has one, so both are reported; row 3 passes. The validator also writes each row's material
    // configproperties onto the row: 2, 1, 1.
    DynamicObject bom = bom("pdm_mftbom", "C", code("CODE1"));
    DataStore.addRow(bom, "entry", "entrymaterial", component("P1", "2"));
    DataStore.addRow(bom, "entry", "entrymaterial", component("P2", "1"), "entryconfiguredcode", code("CODE2"));
    DataStore.addRow(bom, "entry", "entrymaterial", component("P3", "1"));
    assertEquals(List.of("组件分录第1行,组件编码[P1]对应物料为配置件，请填写“配置号”。",
        "组件分录第2行,组件编码[P2]对应物料为通用件，不能填写“配置号”。"),
        messages(new BOMConfigCodeValidator(), bom));
    DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
    assertEquals(List.of("2", "1", "1"), List.of(rows.get(0).getString("configproperties"),
        rows.get(1).getString("configproperties"), rows.get(2).getString("configproperties")));
  }

  @Test
  void bomConfigCodeBranches() {
    // A BOM without a type stops at one message before any row is checked.
    assertEquals(List.of("请填写BOM类型。"), messages(new BOMConfigCodeValidator(), bom("pdm_mftbom", null, null)));

    // A purpose B BOM with an empty row gives no error.
    DynamicObject standard = bom("pdm_mftbom", "B", null);
    DataStore.addRow(standard, "entry");
    assertEquals(List.of(), messages(new BOMConfigCodeValidator(), standard));

    // An order BOM without its own code fails at header level and its rows are left untouched, so
    // configproperties stays null.
    DynamicObject noCode = bom("pdm_mftbom", "C", null);
    DynamicObject row = DataStore.addRow(noCode, "entry", "entrymaterial", component("P1", "2"));
    assertEquals(List.of("BOM类型[T1]用途为“订单”，请填写“配置号”。"), messages(new BOMConfigCodeValidator(), noCode));
    assertNull(row.get("configproperties"));

    // With purpose A only the empty row 2 is reported; row 1 still gets configproperties 2, while
    // row 3, after the empty row, gets none.
    DynamicObject empty = bom("pdm_mftbom", "A", null);
    DataStore.addRow(empty, "entry", "entrymaterial", component("P1", "2"));
    DataStore.addRow(empty, "entry");
    DynamicObject last = DataStore.addRow(empty, "entry", "entrymaterial", component("P3", "1"));
    assertEquals(List.of("组件分录第2行,组件编码为空，请填写组件编码。"), messages(new BOMConfigCodeValidator(), empty));
    assertEquals("2", empty.getDynamicObjectCollection("entry").get(0).getString("configproperties"));
    assertNull(last.get("configproperties"));

    // For pdm_ecobom the material in entrymaterialid is the one checked: P4 with 2 wins over
    // entrymaterial's P1 with 1, so the row needs a code and gets 2.
    DynamicObject eco = bom("pdm_ecobom", "C", code("CODE1"));
    DynamicObject material = DataStore.newRecord("bd_material", "number", "P4", "configproperties", "2");
    row = DataStore.addRow(eco, "entry", "entrymaterial", component("P1", "1"), "entrymaterialid", material);
    assertEquals(List.of("组件分录第1行,组件编码[P4]对应物料为配置件，请填写“配置号”。"), messages(new BOMConfigCodeValidator(), eco));
    assertEquals("2", row.getString("configproperties"));
  }

  /**
   * Rows get operation numbers OP10, OP20 and so on, since (i + 1) * 10 is computed before it is
   * appended, and work centers 700, 701 and so on.
   */
  static DynamicObject route(String number, String status, int processes) {
    DynamicObject route = DataStore.newRecord("pdm_route", "number", number, "name", number + " route",
        "status", status, "enable", "1", "ismainprocess", "1", "processtype", "A", "material", 501L);
    for (int i = 0; i < processes; i++) {
      DataStore.addRow(route, "processentry", "operationno", "OP" + (i + 1) * 10, "workcenter", 700L + i);
    }
    return save(route);
  }

  @Test
  void auditSyncsTheRoutesCostSideCopy() {
    DynamicObject first = route("R1", "C", 2);
    DynamicObject second = route("R2", "C", 1);
    DynamicObject unaudited = route("R3", "B", 1);
    FMMProcessRouteCostSyncForAudit plugin = new FMMProcessRouteCostSyncForAudit();
    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(new DynamicObject[] {first, second, unaudited}));
    // R3 has status B, so no cost copy exists for it even though it was passed to the plug-in.
    assertNull(DataStore.get("pdm_routecost", unaudited.getPkValue()));

    for (DynamicObject route : new DynamicObject[] {first, second}) {
      DynamicObject cost = DataStore.get("pdm_routecost", route.getPkValue());
      // Header fields are compared over the same list the sync uses, skipping every processentry
      // name; entry rows are compared by position.
      for (String field : new ProcessRouteQueryImpl().getSelectProperties().split(",")) {
        if (!field.startsWith("processentry")) {
          assertEquals(route.get(field), cost.get(field), field);
        }
      }
      DynamicObjectCollection routeRows = route.getDynamicObjectCollection("processentry");
      DynamicObjectCollection costRows = cost.getDynamicObjectCollection("processentry");
      assertEquals(routeRows.size(), costRows.size());
      for (int i = 0; i < routeRows.size(); i++) {
        assertEquals(routeRows.get(i).get("operationno"), costRows.get(i).get("operationno"));
        assertEquals(routeRows.get(i).get("workcenter"), costRows.get(i).get("workcenter"));
      }
    }

    // Renaming, removing the first row and syncing again must leave the new name and the single
    // row OP20, so a rerun replaces the earlier copy instead of adding to it.
    first.set("name", "changed");
    first.getDynamicObjectCollection("processentry").remove(0);
    save(first);
    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(new DynamicObject[] {first}));
    DynamicObject cost = DataStore.get("pdm_routecost", first.getPkValue());
    assertEquals("changed", cost.get("name"));
    assertEquals(List.of("OP20"), List.of(cost.getDynamicObjectCollection("processentry").get(0).get("operationno")));
    assertEquals(1, cost.getDynamicObjectCollection("processentry").size());
  }
}
