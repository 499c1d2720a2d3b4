/*
 * Part of the WebLogic stand-in: a domain's security configuration, whose DefaultRealm attribute
 * (an ObjectName) names the realm marked as default; findDefaultRealm() returns it.
 */
package standin;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import weblogic.management.configuration.SecurityConfigurationMBean;

public class StandInSecurityConfiguration extends StandInMBean {

    public StandInSecurityConfiguration(String name, Object... attributes) throws MalformedObjectNameException {
        super(name, SecurityConfigurationMBean.class, attributes);
    }

    /** The realm marked as default, or null if none is. */
    public ObjectName findDefaultRealm() {
        return (ObjectName) attributes.get("DefaultRealm");
    }
}
