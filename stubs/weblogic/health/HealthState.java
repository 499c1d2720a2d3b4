/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.health;

import java.io.Serializable;

/** A server's health: 0 OK, 1 WARN, 2 CRITICAL, 3 FAILED, 4 OVERLOADED. */
public class HealthState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int state;

    public HealthState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
