/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import weblogic.management.configuration.DomainMBean;

public interface MBeanHome {
    /** Every MBean of the home whose Type key is the given type; never null. */
    Set getMBeansByType(String type);
    Set getAllMBeans();
    WebLogicMBean getMBean(ObjectName name) throws InstanceNotFoundException;
    DomainMBean getActiveDomain();
}
