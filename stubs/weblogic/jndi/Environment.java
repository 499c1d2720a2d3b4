/*
 * Stand-in for WebLogic: only the members that the helpers call. WebLogic itself supplies this
 * type in a real deployment; the stand-in server in stubs/standin serves it for builds and tests.
 */
package weblogic.jndi;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;

import standin.StandInContext;
import weblogic.management.remote.t3.ClientProvider;

/**
 * Connects and authenticates to the server at the provider URL (protocol://host:port). The
 * returned Context looks up weblogic.management.home.SERVER on that server's runtime MBeans.
 */
public class Environment {
    private String providerUrl;
    private String principal;
    private Object credentials;

    public Environment() {
    }

    public void setProviderUrl(String url) {
        this.providerUrl = url;
    }

    public void setSecurityPrincipal(String principal) {
        this.principal = principal;
    }

    public void setSecurityCredentials(Object credentials) {
        this.credentials = credentials;
    }

    public Context getInitialContext() throws NamingException {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credentials == null ? null : credentials.toString());
        try {
            URI uri = URI.create(providerUrl);
            JMXServiceURL url = new JMXServiceURL(uri.getScheme(), uri.getHost(), uri.getPort(),
                    "/jndi/" + StandInContext.RUNTIME);
            JMXConnector connector = new ClientProvider().newJMXConnector(url, env);
            connector.connect();
            return new StandInContext(connector);
        } catch (SecurityException e) {
            AuthenticationException ne = new AuthenticationException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        } catch (IOException | RuntimeException e) {
            CommunicationException ne = new CommunicationException("Cannot connect to " + providerUrl);
            ne.setRootCause(e);
            throw ne;
        }
    }
}
