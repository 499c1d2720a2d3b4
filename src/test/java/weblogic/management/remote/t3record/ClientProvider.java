/*
 * Records the environment of every JMX connection made with protocol t3record in a static field,
 * then opens the real connection through the t3 provider with the same host, port, path and
 * environment. Tests read the field to see what a helper passed, such as its request timeout.
 */
package weblogic.management.remote.t3record;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Test protocol t3record: keeps the environment a helper connects with, then connects over t3.
 * A helper given the protocol "t3record" finds this class under its provider package.
 */
public class ClientProvider implements JMXConnectorProvider {
    /** The environment of the last connection made over t3record. */
    public static volatile Map<String, ?> lastEnvironment;

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        lastEnvironment = environment;
        return new weblogic.management.remote.t3.ClientProvider().newJMXConnector(
                new JMXServiceURL("t3", url.getHost(), url.getPort(), url.getURLPath()), environment);
    }
}
