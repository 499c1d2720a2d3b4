/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JMSServerRuntimeMBean extends WebLogicMBean {
    long getBytesReceivedCount();
    long getBytesCurrentCount();
    long getBytesPendingCount();
    long getBytesHighCount();
    long getMessagesReceivedCount();
    long getMessagesCurrentCount();
    long getMessagesPendingCount();
    long getMessagesHighCount();
    long getDestinationsCurrentCount();
    long getDestinationsHighCount();
    long getSessionPoolsCurrentCount();
    long getSessionPoolsHighCount();
}
