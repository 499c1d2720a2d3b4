/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebLogicObjectName extends ObjectName {
    private static final long serialVersionUID = 1L;

    public WebLogicObjectName(String name) throws MalformedObjectNameException {
        super(name);
    }

    /** The value of the Type key. */
    public String getType() {
        return getKeyProperty("Type");
    }
}
