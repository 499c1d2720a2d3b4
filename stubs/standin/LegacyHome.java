/*
 * Part of the WebLogic stand-in: the MBeanHome of one server, read over the stand-in's runtime
 * MBean server. A server's MBeans are the com.bea MBeans whose Location key names it; those
 * without a Location key belong to the stand-in's own server. Sets are in ObjectName order.
 */
package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.configuration.DomainMBean;

public class LegacyHome implements MBeanHome {
    private final MBeanServerConnection conn;
    private final String server;
    private final boolean local;

    LegacyHome(MBeanServerConnection conn, String server, boolean local) {
        this.conn = conn;
        this.server = server;
        this.local = local;
    }

    public Set getMBeansByType(String type) {
        return select("com.bea:Type=" + type + ",*");
    }

    public Set getAllMBeans() {
        return select("com.bea:*");
    }

    private Set select(String pattern) {
        Set result = new LinkedHashSet();
        try {
            for (ObjectName n : new TreeSet<ObjectName>(conn.queryNames(new ObjectName(pattern), null))) {
                String location = n.getKeyProperty("Location");
                if (location == null ? local : location.equals(server)) {
                    result.add(LegacyProxy.of(conn, n, WebLogicMBean.class));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public WebLogicMBean getMBean(ObjectName name) throws InstanceNotFoundException {
        try {
            return (WebLogicMBean) LegacyProxy.of(conn, name, WebLogicMBean.class);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The domain's configuration MBean (Type=Domain), or null where the stand-in holds none. */
    public DomainMBean getActiveDomain() {
        try {
            for (ObjectName n : conn.queryNames(new ObjectName("com.bea:Type=Domain,*"), null)) {
                return (DomainMBean) LegacyProxy.of(conn, n, DomainMBean.class);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
