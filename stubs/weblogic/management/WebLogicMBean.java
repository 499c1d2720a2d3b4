/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public interface WebLogicMBean {
    String getName();
    WebLogicObjectName getObjectName();
    Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException;
}
