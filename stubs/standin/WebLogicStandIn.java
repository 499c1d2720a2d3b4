/*
 * Stand-in for a WebLogic server, for tests and the example: it serves the MBeans that its
 * caller gives it over real JMX on 127.0.0.1:<port>, with the JDK's RMI connector, under the
 * names weblogic.management.mbeanservers.runtime and ...domainruntime, and refuses wrong
 * credentials. Protocol t3 (weblogic.management.remote.t3.ClientProvider) and the legacy
 * weblogic.jndi.Environment reach it. It is no WebLogic: it only holds and serves MBeans.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class WebLogicStandIn {
    public static final String RUNTIME = StandInContext.RUNTIME;
    public static final String DOMAIN_RUNTIME = "weblogic.management.mbeanservers.domainruntime";
    /** Names the stand-in's own server, the one that "localhome" stands for. */
    static final String LOCAL_SERVER = "standin:Type=LocalServer";

    static {
        // RMI hands out this address in its stubs: loopback only.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    }

    /** One server's MBeans (the runtime MBean server). */
    public final MBeanServer runtime = MBeanServerFactory.newMBeanServer();
    /** The domain view (the domain runtime MBean server). */
    public final MBeanServer domainRuntime = MBeanServerFactory.newMBeanServer();
    private final Registry registry;
    private final List<JMXConnectorServer> connectorServers = new ArrayList<JMXConnectorServer>();

    /** Starts serving on 127.0.0.1:port as the server serverName, for the one user given. */
    public WebLogicStandIn(int port, String serverName, final String user, final String password) throws Exception {
        register(runtime, new StandInMBean(LOCAL_SERVER, null, "Name", serverName));
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }
        };
        JMXAuthenticator authenticator = new JMXAuthenticator() {
            public Subject authenticate(Object credentials) {
                String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
                if (c.length != 2 || !user.equals(c[0]) || !password.equals(c[1])) {
                    throw new SecurityException("Authentication failed for " + (c.length > 0 ? c[0] : null));
                }
                return new Subject();
            }
        };
        registry = LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        try {
            serve(RUNTIME, runtime, port, env);
            serve(DOMAIN_RUNTIME, domainRuntime, port, env);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private void serve(String jndiName, MBeanServer server, int port, Map<String, Object> env) throws IOException {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/" + jndiName);
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
        cs.start();
        connectorServers.add(cs);
    }

    /** A port on 127.0.0.1 that is free now. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Serves an MBean on the runtime MBean server.
     *
     * @param type the weblogic interface the legacy API reads it as, or null
     * @param attributes attribute names and values in pairs, each value of the type the code casts to
     */
    public ObjectName add(String name, Class<?> type, Object... attributes) throws Exception {
        return register(runtime, new StandInMBean(name, type, attributes));
    }

    /** Serves an MBean on the domain runtime MBean server. */
    public ObjectName addDomain(String name, Object... attributes) throws Exception {
        return register(domainRuntime, new StandInMBean(name, null, attributes));
    }

    public ObjectName register(MBeanServer server, StandInMBean mbean) throws Exception {
        server.registerMBean(mbean, mbean.objectName());
        return mbean.objectName();
    }

    public void stop() {
        for (JMXConnectorServer cs : connectorServers) {
            try {
                cs.stop();
            } catch (IOException e) {
                // already stopped
            }
        }
        try {
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (IOException e) {
            // not exported
        }
    }
}
