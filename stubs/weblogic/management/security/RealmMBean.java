/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.security;

import weblogic.management.WebLogicMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserLockoutManagerMBean;

public interface RealmMBean extends WebLogicMBean {
    UserLockoutManagerMBean getUserLockoutManager();
    AuthenticationProviderMBean[] getAuthenticationProviders();
}
