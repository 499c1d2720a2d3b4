/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ServletRuntimeMBean extends WebLogicMBean {
    String getServletName();
    String getContextPath();
    int getExecutionTimeAverage();
    int getExecutionTimeHigh();
    int getExecutionTimeLow();
    int getExecutionTimeTotal();
    int getInvocationTotalCount();
    int getReloadTotalCount();
}
