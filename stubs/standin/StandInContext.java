/*
 * Part of the WebLogic stand-in: the JNDI context that weblogic.jndi.Environment returns. It
 * knows the names weblogic.management.home.<server> and closes its connection on close().
 */
package standin;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

public class StandInContext extends InitialContext {
    public static final String RUNTIME = "weblogic.management.mbeanservers.runtime";
    static final String HOME = "weblogic.management.home.";
    static final String LOCALHOME = "localhome";
    private final JMXConnector connector;

    public StandInContext(JMXConnector connector) throws NamingException {
        super(true);
        this.connector = connector;
    }

    /**
     * The home of the named server, or of the connected server for "localhome"; a server the
     * stand-in does not hold gives NameNotFoundException.
     */
    public Object lookup(String name) throws NamingException {
        // Every name outside weblogic.management.home.* gives NameNotFoundException here, whereas
        // a WebLogic server's JNDI tree resolves any name that is bound in it.
        if (!name.startsWith(HOME)) {
            throw new NameNotFoundException(name);
        }
        String server = name.substring(HOME.length());
        try {
            MBeanServerConnection conn = connector.getMBeanServerConnection();
            String local = (String) conn.getAttribute(new ObjectName(WebLogicStandIn.LOCAL_SERVER), "Name");
            if (server.equals(LOCALHOME) || server.equals(local)) {
                return new LegacyHome(conn, local, true);
            }
            for (ObjectName n : conn.queryNames(new ObjectName("com.bea:*"), null)) {
                if (server.equals(n.getKeyProperty("Location"))) {
                    return new LegacyHome(conn, server, false);
                }
            }
        } catch (IOException e) {
            ServiceUnavailableException ne = new ServiceUnavailableException(e.toString());
            ne.setRootCause(e);
            throw ne;
        } catch (Exception e) {
            NamingException ne = new NamingException(e.toString());
            ne.setRootCause(e);
            throw ne;
        }
        throw new NameNotFoundException(name);
    }

    public void close() throws NamingException {
        try {
            connector.close();
        } catch (IOException e) {
            NamingException ne = new NamingException(e.toString());
            ne.setRootCause(e);
            throw ne;
        }
    }
}
