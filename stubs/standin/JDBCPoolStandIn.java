/*
 * Part of the WebLogic stand-in: a JDBC connection pool runtime MBean that holds statement
 * profiles in recorded order. StatementProfileCount is the number held; the operations
 * getStatementProfiles(index, count) and resetStatementProfile() have WebLogic's meaning.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MalformedObjectNameException;

import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JDBCStatementProfile;

public class JDBCPoolStandIn extends StandInMBean {
    private final List<JDBCStatementProfile> profiles = new ArrayList<JDBCStatementProfile>();

    /**
     * @param profiles the statement profiles the pool holds, in recorded order
     * @param attributes attribute names and values, in pairs
     */
    public JDBCPoolStandIn(String name, JDBCStatementProfile[] profiles, Object... attributes)
            throws MalformedObjectNameException {
        super(name, JDBCConnectionPoolRuntimeMBean.class, attributes);
        this.profiles.addAll(Arrays.asList(profiles));
    }

    public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
        if (attribute.equals("StatementProfileCount")) {
            return profiles.size();
        }
        return super.getAttribute(attribute);
    }

    /** The held profiles from position index on, at most count; empty when index is past them. */
    public synchronized JDBCStatementProfile[] getStatementProfiles(int index, int count) {
        int from = Math.min(index, profiles.size());
        int to = from + Math.max(0, Math.min(count, profiles.size() - from));
        return profiles.subList(from, to).toArray(new JDBCStatementProfile[0]);
    }

    /** Clears the held profiles, so StatementProfileCount becomes 0. */
    public synchronized void resetStatementProfile() {
        profiles.clear();
    }
}
