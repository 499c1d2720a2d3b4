/*
 * Builds a domain on the domain runtime MBean server: six running servers, each with a State and a
 * HealthState, seven configured Server MBeans, and the DomainRuntimeService that links both lists.
 * The server-list job walks ServerRuntimes and prints name#state for each. The health job walks
 * the configured servers and looks up each one's runtime. It then groups names by health code and
 * reports configured servers without a runtime only in its debug output. All tests share the
 * static setup, so the one test that changes the service puts it back in a finally block.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.health.HealthState;

/** The jobs that read every server of the domain from the domain runtime MBean server. */
class DomainServersJobsTest extends StandInTestBase {

    /**
     * addDomain registers on server.domainRuntime, the same MBean server that
     * healthWithoutAServerListGivesNoMeasure edits directly.
     */
    @BeforeAll
    static void domain() throws Exception {
        // Six running servers, one for each health code and a second OK one; MS6 is configured
        // but not running, so it has no ServerRuntime.
        String[] running = {"AdminServer", "MS1", "MS2", "MS3", "MS4", "MS5"};
        // states[i] and health[i] belong to running[i], so the three arrays must keep the same
        // length and order.
        String[] states = {"RUNNING", "ADMIN", "STANDBY", "RESUMING", "SUSPENDING", "STARTING"};
        // Codes 0 to 4 come out as HEALTH_OK, HEALTH_WARN, HEALTH_CRITICAL, HEALTH_FAILED and
        // HEALTH_OVERLOADED. AdminServer and MS5 both have 0, so the OK group holds two names.
        int[] health = {0, 1, 2, 3, 4, 0};
        ObjectName[] runtimes = new ObjectName[running.length];
        for (int i = 0; i < running.length; i++) {
            runtimes[i] = server.addDomain("com.bea:Name=" + running[i] + ",Location=" + running[i]
                    + ",Type=ServerRuntime", "State", states[i], "HealthState", new HealthState(health[i]));
        }
        // MS6 sits between MS1 and MS2 in the configured list yet has no runtime, so it appears
        // only in the debug output, as UNKNOWN.
        String[] configured = {"AdminServer", "MS1", "MS6", "MS2", "MS3", "MS4", "MS5"};
        ObjectName[] servers = new ObjectName[configured.length];
        for (int i = 0; i < configured.length; i++) {
            servers[i] = server.addDomain("com.bea:Name=" + configured[i] + ",Type=Server");
        }
        // The domain's Servers attribute holds every configured server, while ServerRuntimes on
        // the service holds only running ones. The health test needs the difference between the
        // two lists to find MS6.
        ObjectName domain = server.addDomain("com.bea:Name=mydomain,Type=Domain", "Servers", servers);
        server.addDomain("com.bea:Name=DomainRuntimeService,"
                + "Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                "DomainConfiguration", domain, "ServerRuntimes", runtimes);
    }

    @Test
    void everyRunningServerWithItsState() {
        ArrayList r = new WLServerALLTestUsingJMXJSPHelper().getWLServerALLTestUsingJMX(HOST, port, USER, PASSWORD, "t3",
                true);
        // The lines follow the order of the runtimes array, and MS6 is absent because it has no
        // runtime.
        assertEquals(List.of("WLServerALLTest:AdminServer#RUNNING", "WLServerALLTest:MS1#ADMIN",
                "WLServerALLTest:MS2#STANDBY", "WLServerALLTest:MS3#RESUMING", "WLServerALLTest:MS4#SUSPENDING",
                "WLServerALLTest:MS5#STARTING"), measures(r));
    }

    /** Health codes 0 to 4 each have a group; the server that is not running counts as UNKNOWN. */
    @Test
    void healthGroupsConfiguredServersByCode() {
        ArrayList r = new WLHealthTestUsingJMXJSPHelper().getWLHealthTestUsingJMX(HOST, port, USER, PASSWORD, "t3", true,
                10);
        // There is one line, with groups in code order, each written as HEALTH_x#names. Names
        // within a group are joined by $ and groups by commas. MS6 is in no group.
        assertEquals(List.of("WLHealthTest:HEALTH_OK#AdminServer$MS5,HEALTH_WARN#MS1,HEALTH_CRITICAL#MS2,"
                + "HEALTH_FAILED#MS3,HEALTH_OVERLOADED#MS4"), measures(r));
        assertTrue(debug(r).contains("Server: MS6,\t State: SHUTDOWN (or Not Reachable),\tHealth state :UNKNOWN"),
                debug(r));
        assertTrue(debug(r).contains("Unknown server count :1 Unknown server list  :MS6"), debug(r));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLHealthTestUsingJMXJSPHelper().getWLHealthTestUsingJMX(HOST, port, USER, PASSWORD, "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A server list that cannot be read gives no measure, not one with every group empty. */
    @Test
    void healthWithoutAServerListGivesNoMeasure() throws Exception {
        ObjectName service = new ObjectName("com.bea:Name=DomainRuntimeService,"
                + "Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        // The original value is kept so the finally block can restore it, because the other tests
        // in the class read the same service.
        Object domain = server.domainRuntime.getAttribute(service, "DomainConfiguration");
        // No MBean has this name, so reading the domain's server list throws
        // InstanceNotFoundException, which the debug output must name.
        server.domainRuntime.setAttribute(service, new Attribute("DomainConfiguration",
                new ObjectName("com.bea:Name=nosuchdomain,Type=Domain")));
        try {
            ArrayList r = new WLHealthTestUsingJMXJSPHelper().getWLHealthTestUsingJMX(HOST, port, USER, PASSWORD, "t3",
                    true, 10);
            assertEquals(List.of(), measures(r));
            assertTrue(debug(r).contains("InstanceNotFoundException"), debug(r));
        } finally {
            server.domainRuntime.setAttribute(service, new Attribute("DomainConfiguration", domain));
        }
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void healthWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        ArrayList r = new WLHealthTestUsingJMXJSPHelper().getWLHealthTestUsingJMX(HOST, WebLogicStandIn.freePort(), USER,
                PASSWORD, "t3", true, 10);
        // The cause reported is the RMI connect failure on the unused port, with no later error in
        // its place.
        assertFailure("java.rmi.ConnectException", r);
    }

    /** The connection is closed once every server has been read. */
    @Test
    void serverListClosesItsConnection() {
        WLServerALLTestUsingJMXJSPHelper helper = new WLServerALLTestUsingJMXJSPHelper();
        // Six measures show that every running server was read before the connector field is
        // checked.
        assertEquals(6, measures(helper.getWLServerALLTestUsingJMX(HOST, port, USER, PASSWORD, "t3", false)).size());
        // connector is read after the call has returned, so the helper must have set it back to
        // null once it closed the connection.
        assertNull(helper.connector, "connector left open");
    }
}
