/*
 * Once the operation's transaction has run, hands every processed data entity to
 * RouteSyncCostUtils.syncCost in a single batch.
 */
package kd.mmc.fmm.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.common.util.RouteSyncCostUtils;

public class FMMProcessRouteCostSyncForAudit extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(FMMProcessRouteCostSyncForAudit.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        RouteSyncCostUtils.syncCost(e.getDataEntities());
    }

}
