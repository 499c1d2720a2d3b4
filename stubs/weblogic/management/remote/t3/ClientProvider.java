/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.security.auth.Subject;

/**
 * The client side of protocol t3, which JMXConnectorFactory finds under the provider package
 * weblogic.management.remote. service:jmx:t3://host:port/jndi/NAME reaches the MBean server that
 * the stand-in binds as NAME in its RMI registry at host:port; the JNDI principal and credentials
 * of the environment are handed to its authenticator.
 */
public class ClientProvider implements JMXConnectorProvider {

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        if (!"t3".equals(url.getProtocol()) || !url.getURLPath().startsWith("/jndi/")) {
            throw new MalformedURLException("Not a t3 JNDI address: " + url);
        }
        return new T3Connector(url, environment);
    }

    static class T3Connector implements JMXConnector {
        private final JMXServiceURL url;
        private final Map<String, ?> environment;
        private volatile JMXConnector delegate;

        T3Connector(JMXServiceURL url, Map<String, ?> environment) {
            this.url = url;
            this.environment = environment;
        }

        public void connect() throws IOException {
            connect(null);
        }

        /** Connecting a connector that is already connected does nothing. */
        public synchronized void connect(Map<String, ?> env) throws IOException {
            if (delegate != null) {
                return;
            }
            Map<String, ?> given = env != null ? env : environment;
            // Only the JNDI principal and credentials in the environment reach the RMI connector,
            // packed as its credentials array. Every other key of the environment is dropped here.
            Map<String, Object> rmiEnv = new HashMap<String, Object>();
            if (given != null) {
                rmiEnv.put(JMXConnector.CREDENTIALS, new String[] {
                    (String) given.get(Context.SECURITY_PRINCIPAL), (String) given.get(Context.SECURITY_CREDENTIALS) });
            }
            // In this stub the t3 host and port name an RMI registry, and the rest of the path
            // after /jndi/ is looked up there as an ordinary RMI connector. WebLogic's own t3
            // client instead talks its t3 protocol to the server.
            JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":"
                    + url.getPort() + "/" + url.getURLPath().substring("/jndi/".length()));
            JMXConnector rmi = JMXConnectorFactory.newJMXConnector(rmiUrl, null);
            rmi.connect(rmiEnv);
            delegate = rmi;
        }

        private JMXConnector connected() throws IOException {
            JMXConnector d = delegate;
            if (d == null) {
                throw new IOException("Not connected: " + url);
            }
            return d;
        }

        public MBeanServerConnection getMBeanServerConnection() throws IOException {
            return connected().getMBeanServerConnection();
        }

        public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
            return connected().getMBeanServerConnection(delegationSubject);
        }

        /** May be called more than once, and from another thread. */
        public void close() throws IOException {
            JMXConnector d = delegate;
            if (d != null) {
                d.close();
            }
        }

        public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
            JMXConnector d = delegate;
            if (d != null) {
                d.addConnectionNotificationListener(listener, filter, handback);
            }
        }

        public void removeConnectionNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
            connectedOrNone().removeConnectionNotificationListener(listener);
        }

        public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback)
                throws ListenerNotFoundException {
            connectedOrNone().removeConnectionNotificationListener(l, f, handback);
        }

        private JMXConnector connectedOrNone() throws ListenerNotFoundException {
            if (delegate == null) {
                throw new ListenerNotFoundException("Not connected");
            }
            return delegate;
        }

        public String getConnectionId() throws IOException {
            return connected().getConnectionId();
        }

        public String toString() {
            return "T3Connector[" + url + "]";
        }
    }
}
