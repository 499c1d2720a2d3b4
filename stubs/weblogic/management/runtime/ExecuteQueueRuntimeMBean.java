/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ExecuteQueueRuntimeMBean extends WebLogicMBean {
    int getExecuteThreadCurrentIdleCount();
    int getPendingRequestCurrentCount();
    int getServicedRequestTotalCount();
    ExecuteThread[] getExecuteThreads();
}
