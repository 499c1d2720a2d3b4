/*
 * Checks the connector connection pool jobs over the legacy helper and the JMX helper, and the
 * Jolt connection pool job, against MBeans that the static setup registers once on the shared
 * server. Each pool gets ten distinct counter values, so an expected measure line shows which
 * attributes were read and in what order. The result of each job goes through measures(...) before
 * it is compared. The failure tests check two things: an error comes back before the timeout, and
 * its cause lands in the debug output.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.management.runtime.ConnectorConnectionPoolRuntimeMBean;
import weblogic.management.runtime.ConnectorServiceRuntimeMBean;
import weblogic.management.runtime.JoltConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JoltConnectionRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/** The connector pool jobs over both paths and the Jolt pool job. MS1 has no connector services. */
class ConnectionPoolJobsTest extends StandInTestBase {

    /**
     * Runs once for the whole class, and every test reads the same MBeans, so no test may leave
     * them changed.
     */
    @BeforeAll
    static void pools() throws Exception {
        // The AdminServer connector service lists both pools in its ConnectionPools attribute, and
        // this array is how the pools reach the jobs; the two pools get separate number ranges (1
        // to 15 and 21 to 35) so a swapped pair would show.
        ObjectName service = server.add("com.bea:Name=AdminServer,Type=ConnectorServiceRuntime",
                ConnectorServiceRuntimeMBean.class, "ConnectionPools", new ObjectName[] {
                        connectorPool("eis/Pool1", "Pool1", 1, 3, 5, 2, 11, 4, 7, 9, 6, 15),
                        connectorPool("eis/Pool2", "Pool2", 21, 23, 25, 22, 31, 24, 27, 29, 26, 35)});
        // The AdminServer ServerRuntime carries only the ConnectorServiceRuntime link and no
        // interface. MS1 is registered with the interface but no attributes. That is why the MS1
        // run in legacyJobErrorsReturnAtOnce fails with no Service Runtimes.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", null, "ConnectorServiceRuntime", service);
        server.add("com.bea:Name=MS1,Location=MS1,Type=ServerRuntime", ServerRuntimeMBean.class);

        // JoltPool1 has three connections, two of them alive. JoltPool2 passes no booleans, so its
        // Connections array is empty.
        joltPool("JoltPool1", "Active", 10, true, false, true);
        joltPool("JoltPool2", "Suspended", 4);
    }

    /**
     * counts maps in order to the ten counters below, and the jobs print them back in that order.
     * So the expected line for Pool1 is its name followed by exactly the arguments
     * 1,3,5,2,11,4,7,9,6,15. Fewer than ten counts throw ArrayIndexOutOfBoundsException.
     */
    static ObjectName connectorPool(String name, String poolName, int... counts) throws Exception {
        return server.add("com.bea:Name=" + name + ",Type=ConnectorConnectionPoolRuntime",
                ConnectorConnectionPoolRuntimeMBean.class, "PoolName", poolName, "TransactionSupport", "XATransaction",
                "ActiveConnectionsCurrentCount", counts[0], "ActiveConnectionsHighCount", counts[1],
                "ConnectionsCreatedTotalCount", counts[2], "ConnectionsDestroyedTotalCount", counts[3],
                "ConnectionsMatchedTotalCount", counts[4], "ConnectionsRejectedTotalCount", counts[5],
                "FreeConnectionsCurrentCount", counts[6], "FreeConnectionsHighCount", counts[7], "RecycledTotal",
                counts[8], "MaxCapacity", counts[9]);
    }

    /**
     * Each element of alive becomes a JoltConnectionRuntime named <name>-<index>, for example
     * JoltPool1-0 to JoltPool1-2, and the pool's Connections attribute holds them in that order.
     */
    static void joltPool(String name, String state, int maxCapacity, boolean... alive) throws Exception {
        ObjectName[] connections = new ObjectName[alive.length];
        for (int i = 0; i < alive.length; i++) {
            connections[i] = server.add("com.bea:Name=" + name + "-" + i + ",Type=JoltConnectionRuntime",
                    JoltConnectionRuntimeMBean.class, "Alive", alive[i]);
        }
        // PoolName is set to the same text as the MBean name, so the measure line starts with it
        // either way.
        server.add("com.bea:Name=" + name + ",Type=JoltConnectionPoolRuntime", JoltConnectionPoolRuntimeMBean.class,
                "PoolName", name, "PoolState", state, "MaxCapacity", maxCapacity, "Connections", connections);
    }

    @Test
    void connectorTest() {
        // The legacy job names each pool by its PoolName attribute (Pool1), while the JMX job
        // below names it by the Name key of the MBean (eis/Pool1). The ten counters match in both.
        assertEquals(List.of("WLConnectorTest:Pool1,1,3,5,2,11,4,7,9,6,15", "WLConnectorTest:Pool2,21,23,25,22,31,24,27,29,26,35"),
                measures(new WLConnectorTestJSPHelper().getWLConnectorTest(HOST, "" + port, USER, PASSWORD,
                        "AdminServer", "t3", true, 10)));
    }

    @Test
    void connectorTestUsingJMX() {
        // The JMX helper takes the port as an int and the server name before the credentials,
        // unlike the legacy helper, which needs "" + port.
        assertEquals(List.of("WLConnectorTest:eis/Pool1,1,3,5,2,11,4,7,9,6,15", "WLConnectorTest:eis/Pool2,21,23,25,22,31,24,27,29,26,35"),
                measures(new WLConnectorTestUsingJMXJSPHelper().getWLConnectorTestUsingJMX(HOST, port, "AdminServer",
                        USER, PASSWORD, "t3", true, 10)));
    }

    /** Only the connections that are alive count as active; the rest of the capacity is free. */
    @Test
    void joltConnPoolTestCountsAliveConnections() {
        // JoltPool1 has two of three connections alive, which gives active 2.0 and free 10 - 2 =
        // 8.0 out of capacity 10.0. JoltPool2 has no connections, so 0.0 is active and all 4.0 are
        // free. Every number prints as a double.
        assertEquals(List.of("WLJoltConnPoolTest:JoltPool1,Active,10.0,2.0,8.0", "WLJoltConnPoolTest:JoltPool2,Suspended,4.0,0.0,4.0"),
                measures(new WLJoltConnPoolTestJSPHelper().getWLJoltConnPoolTest(HOST, "" + port, USER, PASSWORD,
                        "AdminServer", "t3", true, 10)));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLConnectorTestUsingJMXJSPHelper().getWLConnectorTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        // With the 10 s used elsewhere, a quarter would be 2500 ms, under the floor, so 200 s is
        // used to make the quarter itself visible. The run uses the t3record protocol, whose
        // request timeout recordedRequestTimeout() then returns.
        assertEquals(50000L, recordedRequestTimeout());
    }

    /**
     * A server without connector services, and a wrong password, give [[], debug] at once, not
     * after the timeout; so does a wrong password for the Jolt pool job.
     */
    @Test
    void legacyJobErrorsReturnAtOnce() {
        // MS1 exists but has no connector service runtime, so the job fails on the missing
        // service, not on the login or the connect.
        assertFailure("no Service Runtimes", atOnce(() -> new WLConnectorTestJSPHelper().getWLConnectorTest(HOST,
                "" + port, USER, PASSWORD, "MS1", "t3", true, 10)));
        // Only the password differs from connectorTest, so the failure can come only from the
        // login.
        assertFailure("AuthenticationException", atOnce(() -> new WLConnectorTestJSPHelper().getWLConnectorTest(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
        assertFailure("AuthenticationException", atOnce(() -> new WLJoltConnPoolTestJSPHelper()
                .getWLJoltConnPoolTest(HOST, "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
    }

    /** A refused connect puts its cause into the debug output, not the failure on the missing connector after it. */
    @Test
    void connectorTestUsingJMXReportsTheConnectFailure() throws Exception {
        // Nothing listens on the port from freePort(), so the JMX connect itself fails before any
        // MBean is read.
        ArrayList r = new WLConnectorTestUsingJMXJSPHelper().getWLConnectorTestUsingJMX(HOST, WebLogicStandIn.freePort(),
                "AdminServer", USER, PASSWORD, "t3", true, 10);
        assertFailure("Connection refused", r);
    }
}
