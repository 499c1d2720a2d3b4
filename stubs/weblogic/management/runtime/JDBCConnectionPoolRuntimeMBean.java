/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JDBCConnectionPoolRuntimeMBean extends WebLogicMBean {
    boolean getPoolState();
    int getFailuresToReconnectCount();
    int getConnectionsTotalCount();
    int getConnectionDelayTime();
    int getLeakedConnectionCount();
    int getActiveConnectionsHighCount();
    int getWaitingForConnectionHighCount();
    int getStatementProfileCount();
    int getWaitingForConnectionCurrentCount();
    int getMaxCapacity();
    int getActiveConnectionsCurrentCount();
    int getWaitSecondsHighCount();
    JDBCStatementProfile[] getStatementProfiles(int index, int count);
    void resetStatementProfile();
}
