/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;
import weblogic.management.security.RealmMBean;

public interface SecurityConfigurationMBean extends WebLogicMBean {
    RealmMBean findDefaultRealm();
    RealmMBean getDefaultRealm();
}
