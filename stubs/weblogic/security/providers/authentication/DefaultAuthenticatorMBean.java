/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.security.providers.authentication;

import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserReaderMBean;

public interface DefaultAuthenticatorMBean extends UserReaderMBean, AuthenticationProviderMBean {
}
