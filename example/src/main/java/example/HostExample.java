// Plays the host's part over the stand-in in stubs/ (not the host): declares the entity types it
// uses, puts a few records in the stand-in store and calls each plug-in once as the host would,
// printing what comes back.
package example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.query.impl.ProcessRouteQueryImpl;
import kd.mmc.fmm.formplugin.mftbom.MFTBOMReplacePlugin;
import kd.mmc.fmm.opplugin.basedata.FMMProcessRouteCostSyncForAudit;
import kd.mmc.fmm.opplugin.basedata.validator.BOMConfigCodeValidator;
import kd.pmc.event.project.audit.CreateProjectServiceEvent;
import kd.pmc.pmts.validator.PlanTypeConfSaveValidator;
import kd.pmc.pmts.validator.WorkScheduleValidator;
import kd.pmc.pmts.validator.wbs.WbsDeleteValidator;

/**
 * Sets up one shared static DataStore and then exercises the plug-ins in four groups: validators,
 * routes, project and bom. Every type is declared before any record is made from it by entity
 * name. Each group follows the same pattern. It builds records as alternating name/value pairs,
 * saves them, and hands them to a plug-in the way the host would. It then reads the outcome back
 * from the validator's result, the store, a query or the form view, and prints it. Records and the
 * PARAMS map stay in the store for the whole run, so later groups see everything earlier groups
 * saved.
 */
public class HostExample {
    /**
     * Shared by pdm_route and pdm_routecost so both are declared with the same header properties,
     * and PROCESS gives both the same processentry rows; this keeps a route's fields addressable
     * under the same names on the cost side.
     */
    static final String ROUTE = "createorg>bos_org number name version>pdm_routeversion status enable ismainprocess"
            + " processtype material>bd_material materialgroup>bd_materialgroup routereplace auxproperty";
    static final String PROCESS = "headunit seq parent operationno workcenter supplier";

    public static void main(String[] args) {
        // All entity types are declared up front because save and DataStore.newRecord look types
        // up by entity name, and referenced types such as bos_org or bd_material must exist before
        // records point at them.
        DataStore.declare(new DynamicObjectType("bos_org", "number"),
                new DynamicObjectType("bd_material", "number configproperties"),
                new DynamicObjectType("bd_materialgroup", "number"),
                new DynamicObjectType("bd_materialmftinfo", "masterid>bd_material materialattr")
                        .entry("mftcontrolentry", "materialcontrol>bd_materialgroup"),
                new DynamicObjectType("pmts_wbs", "number"), new DynamicObjectType("pmts_task", "wbs>pmts_wbs"),
                new DynamicObjectType("pmts_workschedule", "number executestatus taskstatus"),
                new DynamicObjectType("pmts_plantype", "number"),
                new DynamicObjectType("pmts_plantypeconf", "number")
                        .entry("entryentity", "seq sourceplantype>pmts_plantype targetplantype>pmts_plantype"),
                new DynamicObjectType("pdm_bomtype", "number purpose configtype"),
                new DynamicObjectType("pdm_configuredcode", "number"),
                new DynamicObjectType("pdm_mftbom", "number createorg>bos_org type>pdm_bomtype configuredcode>pdm_configuredcode")
                        .entry("entry", "seq entrytype entrymaterialid>bd_material entrymaterial>bd_materialmftinfo"
                                + " entryqtynumerator# entryqtydenominator# entryqtytype entryfixscrap# entryscraprate#"
                                + " entryisjumplevel? entryownertype entryreplacegroup entryisreplace?"
                                + " entryreplaceplan>mpdm_replaceplan entryisreplaceplanmm? reppriority entrymaterialattr"
                                + " entryprocessseq entryoperationnumber entryecn entryvaliddate entryinvaliddate"
                                + " entryversion entryauxproperty entryconfiguredcode>pdm_configuredcode configproperties"),
                new DynamicObjectType("mpdm_replaceplan", "number createorg>bos_org status enable")
                        .entry("mainmaterentry", "material>bd_materialmftinfo bomversion auxpty isreplace? mole# deno#")
                        .entry("repmaterentry", "repmaterial>bd_materialmftinfo repbomversion repauxpty isrep? repmole#"
                                + " repdeno# reppriority repqtytype repfixscrap# repscraprate# repeffectdate repinvaliddate"),
                new DynamicObjectType("pdm_routeversion", "enable status"),
                new DynamicObjectType("pdm_route", ROUTE).entry("processentry", PROCESS),
                new DynamicObjectType("pdm_routecost", ROUTE).entry("processentry", PROCESS),
                new DynamicObjectType("pmpd_project", "createorg>bos_org useorg>bos_org org>bos_org number name pjtype"
                        + " planstartdate planfinshdate parent isbdproject? ispsync? sysproject status"),
                new DynamicObjectType("bd_project", "createorg>bos_org useorg>bos_org org>bos_org number name group"
                        + " planbegindate planenddate parent ctrlstrategy enable systemtype status"));
        // The single organisation ORG1 is passed to routes, project and bom and set as createorg,
        // useorg or org there.
        DynamicObject org = save("bos_org", "number", "ORG1");
        validators();
        routes(org);
        project(org);
        bom(org);
    }

    /**
     * Builds a record from alternating name/value pairs, e.g. save("bos_org", "number", "ORG1")
     * sets number to ORG1, stores it at once and returns it so callers can reference it from other
     * records.
     */
    static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject record = DataStore.newRecord(entity, namesAndValues);
        DataStore.save(record);
        return record;
    }

    /**
     * Runs one validator over several records and prints, per record, either "passes" or the list
     * of messages reported against it.
     */
    static void validate(String title, AbstractValidator validator, DynamicObject... records) {
        List<ExtendedDataEntity> dataEntities = new ArrayList<>();
        for (DynamicObject record : records) {
            // Records built with newRecord reach the store only here, before the validator runs,
            // so anything the validator looks up in the store can find them.
            DataStore.save(record);
            dataEntities.add(new ExtendedDataEntity(record));
        }
        // All records go to the validator in one array, as one operation's data entities, and a
        // single validate call checks them together.
        validator.setDataEntities(dataEntities.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        System.out.println("== " + title);
        for (DynamicObject record : records) {
            List<String> messages = new ArrayList<>();
            // The whole error list is scanned for every record and kept only where the error's
            // primary key equals the record's, so each record gets only its own messages and
            // several errors on one record are all listed.
            for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                if (error.getPkValue().equals(record.getPkValue())) {
                    messages.add(error.getMessage());
                }
            }
            // Every validated type must have a number property, since it labels each printed line.
            System.out.println("  " + record.getString("number") + ": " + (messages.isEmpty() ? "passes" : messages));
        }
    }

    static void validators() {
        // WBS-USED is saved and then referenced by a pmts_task, while WBS-FREE is referenced by
        // nothing, so the two records differ only in that reference.
        DynamicObject used = save("pmts_wbs", "number", "WBS-USED");
        save("pmts_task", "wbs", used);
        validate("WBS delete", new WbsDeleteValidator(), used, DataStore.newRecord("pmts_wbs", "number", "WBS-FREE"));

        // The two schedules differ only in executestatus, "2" against "1", with the same
        // taskstatus.
        validate("work schedule delete", new WorkScheduleValidator(),
                DataStore.newRecord("pmts_workschedule", "number", "WS-STARTED", "executestatus", "2", "taskstatus", "1"),
                DataStore.newRecord("pmts_workschedule", "number", "WS-NEW", "executestatus", "1", "taskstatus", "1"));

        DynamicObject a = save("pmts_plantype", "number", "A");
        DynamicObject b = save("pmts_plantype", "number", "B");
        DynamicObject repeated = DataStore.newRecord("pmts_plantypeconf", "number", "CONF-REPEATED");
        DynamicObject distinct = DataStore.newRecord("pmts_plantypeconf", "number", "CONF-DISTINCT");
        // Two rows per configuration with seq 1 and 2: CONF-REPEATED gets A→B twice, while
        // CONF-DISTINCT gets A→A at i = 1 and A→B at i = 2, so only the first has a repeated
        // source/target pair.
        for (int i = 1; i <= 2; i++) {
            DataStore.addRow(repeated, "entryentity", "seq", i, "sourceplantype", a, "targetplantype", b);
            DataStore.addRow(distinct, "entryentity", "seq", i, "sourceplantype", a, "targetplantype", i == 1 ? a : b);
        }
        validate("linkage strategy save", new PlanTypeConfSaveValidator(), repeated, distinct);

        // Both BOMs below use bomtype ORDER (purpose C), a material with configproperties "2" and
        // header code CODE1; they differ only in whether the entry row carries
        // entryconfiguredcode.
        DynamicObject order = save("pdm_bomtype", "number", "ORDER", "purpose", "C");
        DynamicObject configured = save("bd_material", "number", "CONFIGURED", "configproperties", "2");
        DynamicObject code = save("pdm_configuredcode", "number", "CODE1");
        DynamicObject missing = DataStore.newRecord("pdm_mftbom", "number", "BOM-NO-CODE", "type", order, "configuredcode", code);
        DataStore.addRow(missing, "entry", "entrymaterialid", configured);
        DynamicObject filled = DataStore.newRecord("pdm_mftbom", "number", "BOM-CODED", "type", order, "configuredcode", code);
        DataStore.addRow(filled, "entry", "entrymaterialid", configured, "entryconfiguredcode", code);
        validate("BOM configuration code", new BOMConfigCodeValidator(), missing, filled);
    }

    static void routes(DynamicObject org) {
        // One enabled version with status C is shared by all three routes.
        DynamicObject version = save("pdm_routeversion", "enable", "1", "status", "C");
        DynamicObject group = save("bd_materialgroup", "number", "GROUP1");
        DynamicObject[] materials = new DynamicObject[3];
        DynamicObject[] infos = new DynamicObject[3];
        // Creates MAT1 to MAT3, each with a bd_materialmftinfo record; only MAT2's (i == 1) gets a
        // control row pointing at GROUP1, and the row is added before the info record is saved.
        for (int i = 0; i < 3; i++) {
            materials[i] = save("bd_material", "number", "MAT" + (i + 1));
            infos[i] = DataStore.newRecord("bd_materialmftinfo", "masterid", materials[i]);
            if (i == 1) {
                DataStore.addRow(infos[i], "mftcontrolentry", "materialcontrol", group);
            }
            DataStore.save(infos[i]);
        }
        // ROUTE-A is tied to MAT1 by material, ROUTE-B to GROUP1 by materialgroup and ROUTE-C to
        // neither, with process types A, B and C.
        DynamicObject[] routes = {
            DataStore.newRecord("pdm_route", "number", "ROUTE-A", "processtype", "A", "material", materials[0]),
            DataStore.newRecord("pdm_route", "number", "ROUTE-B", "processtype", "B", "materialgroup", group),
            DataStore.newRecord("pdm_route", "number", "ROUTE-C", "processtype", "C")};
        // Every route gets the same header values and the same two operations, 10 at WC1 and 20 at
        // WC2, and is saved before the audit plug-in runs.
        for (DynamicObject route : routes) {
            route.set("name", route.getString("number") + " name");
            route.set("createorg", org);
            route.set("version", version);
            route.set("status", "C");
            route.set("enable", "1");
            route.set("ismainprocess", "1");
            DataStore.addRow(route, "processentry", "operationno", "10", "workcenter", "WC1");
            DataStore.addRow(route, "processentry", "operationno", "20", "workcenter", "WC2");
            DataStore.save(route);
        }

        // The three saved routes are passed as the audited records, as the host does after the
        // audit transaction.
        new FMMProcessRouteCostSyncForAudit().afterExecuteOperationTransaction(new AfterOperationArgs(routes));
        System.out.println("== route audit: pdm_routecost written");
        // An empty filter array reads every pdm_routecost record; the entry field is aliased op,
        // which is the name cost.get("op") reads back.
        for (DynamicObject cost : QueryServiceHelper.query("pdm_routecost", "id,number,status,processentry.operationno op",
                new QFilter[0])) {
            System.out.println("  id " + cost.get("id") + " " + cost.get("number") + " status " + cost.get("status")
                    + " operation " + cost.get("op"));
        }

        System.out.println("== route query: main route per material");
        for (int i = 0; i < 3; i++) {
            // Only the returned route's primary key is used; the printed number is read from the
            // stored pdm_route record under that key.
            DynamicObject route = new ProcessRouteQueryImpl().getRouteFromCache(infos[i], org);
            Object routeNumber = DataStore.get("pdm_route", route.getPkValue()).get("number");
            System.out.println("  " + materials[i].get("number") + " -> " + routeNumber);
        }
    }

    static void project(DynamicObject org) {
        // Dates are plain strings here; status C is set before the event.
        DynamicObject project = save("pmpd_project", "createorg", org, "useorg", org, "org", org, "number", "PRJ1",
                "name", "Project one", "planstartdate", "2026-01-01", "planfinshdate", "2026-12-31", "status", "C");
        // The event carries id 9 and a one-element list holding the project's primary key.
        Object eventId = new CreateProjectServiceEvent().handleEvent(new KDBizEvent(9L, List.of(project.getPkValue())));
        // Both records are read from the store under the same key: the bd_project mirror is
        // expected to share the project's id. The source is re-read so the printout shows what the
        // store holds after the handler ran.
        DynamicObject mirror = DataStore.get("bd_project", project.getPkValue());
        DynamicObject source = DataStore.get("pmpd_project", project.getPkValue());
        System.out.println("== project audit event " + eventId);
        System.out.println("  bd_project " + mirror.get("number") + " " + mirror.get("name") + " status "
                + mirror.get("status") + " systemtype " + mirror.get("systemtype"));
        System.out.println("  pmpd_project ispsync " + source.get("ispsync") + " sysproject " + source.get("sysproject"));
    }

    static void bom(DynamicObject org) {
        DynamicObject[] infos = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Index 0, 1 and 2 pick the numbers MAIN, REP1 and REP2; all three info records share
            // the same materialattr.
            DynamicObject material = save("bd_material", "number", new String[] {"MAIN", "REP1", "REP2"}[i]);
            infos[i] = save("bd_materialmftinfo", "masterid", material, "materialattr", "10030");
        }
        DynamicObject plan = DataStore.newRecord("mpdm_replaceplan", "number", "PLAN1", "createorg", org,
                "status", "C", "enable", "1");
        // PLAN1 has status C and is enabled. Its main row is MAIN at 1/1. REP1 (3/1) is flagged
        // isrep and REP2 (1/1) is not, and both have priority 1. The plan is saved only after all
        // rows are added.
        DataStore.addRow(plan, "mainmaterentry", "material", infos[0], "isreplace", true, "mole", 1, "deno", 1);
        DataStore.addRow(plan, "repmaterentry", "repmaterial", infos[1], "isrep", true, "repmole", 3, "repdeno", 1,
                "reppriority", 1);
        DataStore.addRow(plan, "repmaterentry", "repmaterial", infos[2], "repmole", 1, "repdeno", 1, "reppriority", 1);
        DataStore.save(plan);
        // PLAN-DRAFT differs from PLAN1 in status A and has no rows, so the admitted list below
        // can be compared against both.
        save("mpdm_replaceplan", "number", "PLAN-DRAFT", "createorg", org, "status", "A", "enable", "1");
        // Both host parameters are set before the form runs and stay set for the rest of the run.
        DataStore.PARAMS.put("isCalculate", "true");
        DataStore.PARAMS.put("isReduction", "true");

        // BOM1's type STANDARD (purpose B) is saved inline. Its one row is type A for material
        // MAIN, taken via infos[0]'s masterid, at quantity 2/1.
        DynamicObject bill = DataStore.newRecord("pdm_mftbom", "number", "BOM1", "createorg", org,
                "type", save("pdm_bomtype", "number", "STANDARD", "purpose", "B"));
        DataStore.addRow(bill, "entry", "entrytype", "A", "entrymaterialid", infos[0].get("masterid"),
                "entryqtynumerator", 2, "entryqtydenominator", 1);
        // The view hosts the bill with the plug-in attached, and row 0 is selected before the
        // operation is invoked.
        FormView view = new FormView("pdm_mftbom", bill, new MFTBOMReplacePlugin());
        ((EntryGrid) view.getControl("entry")).selectRows(new int[] {0}, 0);

        // REPLACE_ADD shows a list form. Its filters are taken from the shown ListShowParameter
        // and run against mpdm_replaceplan to print which plans that list would offer.
        view.invokeOperation(MFTBOMReplacePlugin.REPLACE_ADD);
        List<QFilter> filters = ((ListShowParameter) view.getShownForm()).getListFilterParameter().getQFilters();
        System.out.println("== BOM replace add: the list admits");
        for (DynamicObject admitted : QueryServiceHelper.query("mpdm_replaceplan", "number", filters.toArray(new QFilter[0]))) {
            System.out.println("  " + admitted.get("number"));
        }
        // Closing the shown list with PLAN1's primary key as the selection returns PLAN1 to the
        // plug-in as the user's pick.
        view.closeShownForm(new ListSelectedRowCollection(List.of(new ListSelectedRow(plan.getPkValue()))));
        printRows("BOM rows after choosing PLAN1", view);

        ((EntryGrid) view.getControl("entry")).selectRows(new int[] {0}, 0);
        // REPLACE_DEL runs on row 0, selected again just above after the add step.
        view.invokeOperation(MFTBOMReplacePlugin.REPLACE_DEL);
        printRows("BOM rows after replace delete", view);
    }

    /**
     * Prints each BOM entry row as seq, material number, quantity, main/replace role, plan number
     * or "-" when none, and replace group.
     */
    static void printRows(String title, FormView view) {
        System.out.println("== " + title);
        for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
            DynamicObject plan = row.getDynamicObject("entryreplaceplan");
            // Trailing zeros are stripped so a stored 2.00 prints as 2 and 3.0/1.0 as 3/1. A row
            // whose entryisreplace is false prints "main", and a null replace group prints as
            // null.
            System.out.println("  " + row.get("seq") + " " + row.getDynamicObject("entrymaterialid").get("number")
                    + " qty " + row.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("entryqtydenominator").stripTrailingZeros().toPlainString()
                    + (row.getBoolean("entryisreplace") ? " replace" : " main")
                    + " plan " + (plan == null ? "-" : plan.get("number")) + " group " + row.get("entryreplacegroup"));
        }
    }
}
