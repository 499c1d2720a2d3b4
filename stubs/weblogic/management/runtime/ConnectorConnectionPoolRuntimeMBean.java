/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ConnectorConnectionPoolRuntimeMBean extends WebLogicMBean {
    String getPoolName();
    String getTransactionSupport();
    int getActiveConnectionsCurrentCount();
    int getActiveConnectionsHighCount();
    int getConnectionsCreatedTotalCount();
    int getConnectionsDestroyedTotalCount();
    int getConnectionsMatchedTotalCount();
    int getConnectionsRejectedTotalCount();
    int getFreeConnectionsCurrentCount();
    int getFreeConnectionsHighCount();
    int getRecycledTotal();
    int getMaxCapacity();
}
