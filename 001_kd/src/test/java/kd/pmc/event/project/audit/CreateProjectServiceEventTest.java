/*
 * Checks CreateProjectServiceEvent, which turns each pmpd_project whose id the event carries into
 * a bd_project record with the same id, brings that record to status C and marks the source.
 * handle() passes the projects' ids as strings with event id 42 and returns what handleEvent
 * returns. project() saves a project of org O1 with fixed field values, and extra name/value pairs
 * overwrite them before saving. The last test calls executeOperate directly, with results from
 * OperationServiceHelper, to see how a failed operation is reported.
 */
package kd.pmc.event.project.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The host calls handleEvent with the ids of audited projects. */
class CreateProjectServiceEventTest {
  static {
    // Some fields differ in name between the two entities: pjtype is read back as group,
    // planstartdate and planfinshdate as planbegindate and planenddate, as the first test checks.
    DataStore.declare(new DynamicObjectType("bos_org", "number"),
        new DynamicObjectType("pmpd_project", "createorg>bos_org useorg>bos_org org>bos_org number name pjtype"
            + " planstartdate planfinshdate parent isbdproject? ispsync? sysproject status"),
        new DynamicObjectType("bd_project", "createorg>bos_org useorg>bos_org org>bos_org number name group"
            + " planbegindate planenddate parent ctrlstrategy enable systemtype status"));
  }

  DynamicObject org;

  @BeforeEach
  void setUp() {
    DataStore.clear();
    org = DataStore.newRecord("bos_org", "number", "O1");
    DataStore.save(org);
  }

  DynamicObject project(String number, Object... more) {
    DynamicObject project = DataStore.newRecord("pmpd_project", "createorg", org, "useorg", org, "org", org,
        "number", number, "name", number + " name", "pjtype", "T1", "planstartdate", "2026-01-01",
        "planfinshdate", "2026-12-31", "parent", 7L, "status", "C");
    for (int i = 0; i < more.length; i += 2) {
      project.set((String) more[i], more[i + 1]);
    }
    DataStore.save(project);
    return project;
  }

  /**
   * The ids go in as strings, so handleEvent has to turn them back into the stored numeric keys;
   * 42 is the event id it should hand back.
   */
  static Object handle(DynamicObject... projects) {
    List<Object> ids = new ArrayList<>();
    for (DynamicObject project : projects) {
      ids.add(String.valueOf(project.getPkValue()));
    }
    return new CreateProjectServiceEvent().handleEvent(new KDBizEvent(42L, ids));
  }

  @Test
  void auditedProjectIsMirroredSubmittedAndAudited() {
    DynamicObject project = project("P1");
    // handleEvent returns the event id, not a count or a flag.
    assertEquals(42L, handle(project));

    DynamicObject mirror = DataStore.get("bd_project", project.getPkValue());
    assertEquals("C", mirror.getString("status"));
    assertEquals(org.getPkValue(), mirror.getDynamicObject("createorg").getPkValue());
    assertEquals(org.getPkValue(), mirror.getDynamicObject("useorg").getPkValue());
    assertEquals(org.getPkValue(), mirror.getDynamicObject("org").getPkValue());
    // Beyond the copied fields the copy gets fixed values: ctrlstrategy 5, enable 1 and systemtype
    // pmc; parent 7L reads back as the string 7.
    assertEquals(List.of("P1", "P1 name", "T1", "2026-01-01", "2026-12-31", "7", "5", "1", "pmc"),
        List.of(mirror.getString("number"), mirror.getString("name"), mirror.getString("group"),
            mirror.getString("planbegindate"), mirror.getString("planenddate"), mirror.getString("parent"),
            mirror.getString("ctrlstrategy"), mirror.getString("enable"), mirror.getString("systemtype")));
    DynamicObject source = DataStore.get("pmpd_project", project.getPkValue());
    assertTrue(source.getBoolean("ispsync"));
    // ispsync true and sysproject holding the copy's id, which equals the project's own id, are
    // the marks left on the source.
    assertEquals(project.getPkValue(), source.get("sysproject"));
  }

  @Test
  void existingMirrorIsOverwrittenAndMovedOnByItsStatus() {
    // Existing copies in status A, B and C cover each starting point; every one must end at C with
    // the project's name in place of old, so existing records are overwritten, not skipped.
    DynamicObject[] projects = {project("P1"), project("P2"), project("P3")};
    String[] statuses = {"A", "B", "C"};
    for (int i = 0; i < 3; i++) {
      DataStore.save(DataStore.newRecord("bd_project", "id", projects[i].getPkValue(), "name", "old", "status", statuses[i]));
    }
    handle(projects);
    for (DynamicObject project : projects) {
      DynamicObject mirror = DataStore.get("bd_project", project.getPkValue());
      assertEquals("C", mirror.getString("status"));
      assertEquals(project.getString("name"), mirror.getString("name"));
    }
  }

  @Test
  void projectAlreadyInBaseDataIsLeftAlone() {
    // A project with isbdproject true gets no copy and its ispsync stays false.
    DynamicObject project = project("P1", "isbdproject", true);
    handle(project);
    assertNull(DataStore.get("bd_project", project.getPkValue()));
    assertFalse(DataStore.get("pmpd_project", project.getPkValue()).getBoolean("ispsync"));
  }

  @Test
  void failedOperationStopsWithItsValidationErrorsOrItsMessage() {
    // Auditing a record in status A fails validation, and submitting id 99 fails because no such
    // record exists; executeOperate is expected to turn each failed result into a KDBizException
    // carrying the validation text or the operation's own message.
    DynamicObject saved = DataStore.newRecord("bd_project", "status", "A");
    DataStore.save(saved);
    KDBizException error = assertThrows(KDBizException.class, () -> new CreateProjectServiceEvent()
        .executeOperate(OperationServiceHelper.executeOperate("audit", "bd_project", new Object[] {saved.getPkValue()}, null)));
    assertEquals("audit_status数据状态不是B，不能执行audit。", error.getMessage());
    error = assertThrows(KDBizException.class, () -> new CreateProjectServiceEvent()
        .executeOperate(OperationServiceHelper.executeOperate("submit", "bd_project", new Object[] {99L}, null)));
    assertEquals("数据99不存在，不能执行submit。", error.getMessage());
  }
}
