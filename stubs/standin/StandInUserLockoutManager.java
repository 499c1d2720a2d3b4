/*
 * Part of the WebLogic stand-in: a realm's user lockout manager. Its six counters are the
 * attributes it is given; per user it answers from the lockout records it holds, and a user
 * without a record is not locked out and has no login failures.
 */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;

import weblogic.management.security.authentication.UserLockoutManagerMBean;

public class StandInUserLockoutManager extends StandInMBean {
    private final Map<String, Lockout> lockouts = new HashMap<String, Lockout>();

    /** One user's lockout record. */
    public static final class Lockout {
        final String user;
        final boolean lockedOut;
        final long loginFailureCount;
        final long lastLoginFailure;

        /** @param lastLoginFailure the time of the last failed login, in ms since the epoch */
        public Lockout(String user, boolean lockedOut, long loginFailureCount, long lastLoginFailure) {
            this.user = user;
            this.lockedOut = lockedOut;
            this.loginFailureCount = loginFailureCount;
            this.lastLoginFailure = lastLoginFailure;
        }
    }

    /** @param counters the six counters as attribute names and Long values, in pairs */
    public StandInUserLockoutManager(String name, List<Lockout> lockouts, Object... counters)
            throws MalformedObjectNameException {
        super(name, UserLockoutManagerMBean.class, counters);
        for (Lockout l : lockouts) {
            this.lockouts.put(l.user, l);
        }
    }

    public boolean isLockedOut(String userName) {
        Lockout l = lockouts.get(userName);
        return l != null && l.lockedOut;
    }

    public long getLoginFailureCount(String userName) {
        Lockout l = lockouts.get(userName);
        return l == null ? 0 : l.loginFailureCount;
    }

    public long getLastLoginFailure(String userName) {
        Lockout l = lockouts.get(userName);
        return l == null ? 0 : l.lastLoginFailure;
    }
}
