/*
 * Checks how ProcessRouteQueryImpl picks a material's main route and how its map query filters by
 * route version. Every test starts from setUp's cleared store: two orgs, one material, one group,
 * a mftinfo record tying the material to the group through a mftcontrolentry row, and one enabled,
 * audited version. route() saves a route that meets every condition, and the test then breaks one
 * condition at a time. found() runs getRouteFromCache on the shared mftInfo and org and returns
 * only the primary key, or null.
 */
package kd.mmc.fmm.business.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/** A manufacturing material's main route in an org: type A, else B, else C. */
class ProcessRouteQueryImplTest {
  static {
    // A field written as name>entity holds a record of that entity, as masterid holds the material
    // and materialcontrol holds the group the fallback uses.
    DataStore.declare(new DynamicObjectType("bos_org", "number"), new DynamicObjectType("bd_material", "number"),
        new DynamicObjectType("bd_materialgroup", "number"), new DynamicObjectType("pdm_routeversion", "enable status"),
        new DynamicObjectType("bd_materialmftinfo", "masterid>bd_material")
            .entry("mftcontrolentry", "materialcontrol>bd_materialgroup"),
        new DynamicObjectType("pdm_route", "createorg>bos_org number version>pdm_routeversion status enable"
            + " ismainprocess? processtype material>bd_material materialgroup>bd_materialgroup"));
  }

  final ProcessRouteQueryImpl query = new ProcessRouteQueryImpl();
  DynamicObject org;
  DynamicObject otherOrg;
  DynamicObject material;
  DynamicObject group;
  DynamicObject mftInfo;
  DynamicObject version;

  static DynamicObject save(String entity, Object... namesAndValues) {
    DynamicObject record = DataStore.newRecord(entity, namesAndValues);
    DataStore.save(record);
    return record;
  }

  @BeforeEach
  void setUp() {
    DataStore.clear();
    org = save("bos_org", "number", "O1");
    otherOrg = save("bos_org", "number", "O2");
    material = save("bd_material", "number", "M1");
    group = save("bd_materialgroup", "number", "G1");
    mftInfo = DataStore.newRecord("bd_materialmftinfo", "masterid", material);
    DataStore.addRow(mftInfo, "mftcontrolentry", "materialcontrol", group);
    DataStore.save(mftInfo);
    // Enable "1" with status "C" is the version the map query accepts; a later test adds versions
    // with status A and with enable 0 to see them rejected.
    version = save("pdm_routeversion", "enable", "1", "status", "C");
  }

  /**
   * Type A routes point at the material itself, every other type at the group. The pairs in more
   * overwrite defaults before saving, e.g. route("A", "status", "B") gives an unaudited type A
   * route.
   */
  DynamicObject route(String type, Object... more) {
    DynamicObject route = DataStore.newRecord("pdm_route", "number", "R" + type, "createorg", org, "processtype", type,
        "ismainprocess", true, "status", "C", "enable", "1", "version", version,
        "A".equals(type) ? "material" : "materialgroup", "A".equals(type) ? material : group);
    for (int i = 0; i < more.length; i += 2) {
      route.set((String) more[i], more[i + 1]);
    }
    DataStore.save(route);
    return route;
  }

  /**
   * Saving matters: the query reads routes from the store, so an unsaved change would not be seen.
   */
  void disable(DynamicObject route) {
    route.set("enable", "0");
    DataStore.save(route);
  }

  Object found() {
    DynamicObject route = query.getRouteFromCache(mftInfo, org);
    return route == null ? null : route.getPkValue();
  }

  @Test
  void materialsOwnRouteWins() {
    route("C");
    route("B");
    DynamicObject typeA = route("A");
    assertEquals(typeA.getPkValue(), found());
  }

  @Test
  void fallsBackFromMaterialToControlGroupToOrg() {
    // Each of these four type A routes misses exactly one condition (other org, not main, status
    // B, disabled), so none may win and the result must fall back to type B, then to C once B is
    // disabled, then to null.
    route("A", "createorg", otherOrg);
    route("A", "ismainprocess", false);
    route("A", "status", "B");
    route("A", "enable", "0");
    DynamicObject typeC = route("C");
    DynamicObject typeB = route("B");
    assertEquals(typeB.getPkValue(), found());
    // the groups are read from the stored material, not from the one handed in
    mftInfo = DataStore.newRecord("bd_materialmftinfo", "id", mftInfo.getPkValue(), "masterid", material);
    assertEquals(typeB.getPkValue(), found());
    disable(typeB);
    assertEquals(typeC.getPkValue(), found());
    disable(typeC);
    assertNull(found());
    // A null material or a null org gives null rather than an exception.
    assertNull(query.getRouteFromCache(null, org));
    assertNull(query.getRouteFromCache(mftInfo, null));
  }

  @Test
  void routeMapHasTheAskedFieldsOfRoutesWithAnAuditedEnabledVersion() {
    DynamicObject typeA = route("A");
    // Only id and number are asked for; the map is keyed by route primary key and its records
    // answer getString for the asked fields.
    Map<Object, DynamicObject> routes = query.queryRouteMapFromCache(mftInfo, org, "id,number");
    assertEquals(Set.of(typeA.getPkValue()), routes.keySet());
    assertEquals("RA", routes.get(typeA.getPkValue()).getString("number"));
  }

  @Test
  void routeMapSkipsRoutesWhoseVersionIsNotUsable() {
    // The draft version (status A) and the disabled one (enable 0) each hide their type A route,
    // so B is returned; after B is disabled, C is.
    DynamicObject draftVersion = save("pdm_routeversion", "enable", "1", "status", "A");
    route("A", "version", draftVersion);
    route("A", "version", save("pdm_routeversion", "enable", "0", "status", "C"));
    DynamicObject typeB = route("B");
    assertEquals(Set.of(typeB.getPkValue()), query.queryRouteMapFromCache(mftInfo, org, "id").keySet());
    disable(typeB);
    DynamicObject typeC = route("C");
    assertEquals(Set.of(typeC.getPkValue()), query.queryRouteMapFromCache(mftInfo, org, "id").keySet());
    // With a null material or org the map is empty, not null.
    assertTrue(query.queryRouteMapFromCache(null, org, "id").isEmpty());
    assertTrue(query.queryRouteMapFromCache(mftInfo, null, "id").isEmpty());
  }
}
