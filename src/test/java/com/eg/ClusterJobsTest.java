package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/** The cluster test over both paths. */
class ClusterJobsTest extends StandInTestBase {

    @BeforeAll
    static void cluster() throws Exception {
        // The stand-in's own server (no Location key) is read by both paths, MS1 and MS2 by the
        // legacy path. MS3 is in no cluster, on both paths.
        clustered("", "AdminServer", 3, 11, 12, 13, 14, 15, 16);
        clustered("Location=MS1,", "MS1", 2, 21, 22, 23, 24, 25, 26);
        clustered("Location=MS2,", "MS2", 4, 31, 32, 33, 34, 35, 36);
        server.add("com.bea:Location=MS3,Name=MS3,Type=ServerRuntime", ServerRuntimeMBean.class, "ClusterRuntime", null);
        server.add("com.bea:Name=MS3,Type=ServerRuntime", ServerRuntimeMBean.class, "ClusterRuntime", null);
    }

    /**
     * The ClusterRuntime is registered first because its returned ObjectName becomes the
     * ServerRuntime's ClusterRuntime attribute. location is either empty or ends in a comma, so it
     * slots into the key list as typed. The seven numbers come back in this order on the
     * WLClusterTest line, e.g. MS1 gives 2,21,22,23,24,25,26.
     */
    static void clustered(String location, String serverName, int alive, long sent, long received, long dropped,
            long lost, long resend, long primary) throws Exception {
        ObjectName cluster = server.add("com.bea:" + location + "Name=Cluster1,Type=ClusterRuntime",
                ClusterRuntimeMBean.class, "AliveServerCount", alive, "FragmentsSentCount", sent,
                "FragmentsReceivedCount", received, "ForeignFragmentsDroppedCount", dropped,
                "MulticastMessagesLostCount", lost, "ResendRequestsCount", resend, "PrimaryCount", primary);
        server.add("com.bea:" + location + "Name=" + serverName + ",Type=ServerRuntime", ServerRuntimeMBean.class,
                "ClusterRuntime", cluster);
    }

    /**
     * Both readers are called with "t3", true and a 10 s timeout; only the legacy one takes the
     * port as text.
     */
    ArrayList legacy(String serverName) {
        return new WLClusterTestJSPHelper().getWLClusterTest(HOST, "" + port, USER, PASSWORD, serverName, "t3", true, 10);
    }

    ArrayList jmx(String serverName) {
        return new WLClusterTestUsingJMXJSPHelper().getWLClusterTestUsingJMX(HOST, port, serverName, USER, PASSWORD, "t3",
                true, 10);
    }

    @Test
    void legacyClusterOfEachServer() {
        assertEquals(List.of("WLClusterTest:2,21,22,23,24,25,26"), measures(legacy("MS1")));
        assertEquals(List.of("WLClusterTest:4,31,32,33,34,35,36"), measures(legacy("MS2")));
    }

    @Test
    void jmxCluster() {
        assertEquals(List.of("WLClusterTest:3,11,12,13,14,15,16"), measures(jmx("AdminServer")));
    }

    @Test
    void serverInNoClusterGivesNoLine() {
        ArrayList r = legacy("MS3");
        assertEquals(List.of(), measures(r));
        // A server whose ClusterRuntime is null gives no measure line on either path, only this
        // debug line.
        assertTrue(debug(r).contains("WLClusterTest.jsp : Server not part of any clusters"), debug(r));
        r = jmx("MS3");
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("WLClusterTestUsingJMX.jsp : Server not part of any clusters"), debug(r));
    }

    /**
     * Of the local home's ServerRuntimes (AdminServer and MS3) only the named one counts;
     * "localhome", which a blank name becomes, names none of them.
     */
    @Test
    void legacyMatchesTheServerName() {
        assertEquals(List.of("WLClusterTest:3,11,12,13,14,15,16"), measures(legacy("AdminServer")));
        // An empty name gives no line, yet the debug output shows the context lookup was still
        // created, so the run got past connecting before matching nothing.
        ArrayList r = legacy("");
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("context lookup created"), debug(r));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLClusterTestUsingJMXJSPHelper().getWLClusterTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        // The call's own result is ignored; only the timeout read back afterwards is checked.
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        ArrayList r = new WLClusterTestUsingJMXJSPHelper().getWLClusterTestUsingJMX(HOST, WebLogicStandIn.freePort(),
                "AdminServer", USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
