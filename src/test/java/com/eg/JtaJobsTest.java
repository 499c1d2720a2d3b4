/*
 * Checks the JTA job on the legacy and JMX paths against a single JTARuntime bean of AdminServer,
 * and both paths must give the same one line. It also checks the legacy errors for a refused login
 * and an unknown server, and the JMX error for a port with no listener.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;

import weblogic.management.runtime.JTARuntimeMBean;

/** The JTA test over both paths. */
class JtaJobsTest extends StandInTestBase {

    /**
     * The inner add returns the JTARuntime's ObjectName, which becomes AdminServer's JTARuntime
     * attribute, so both jobs reach the bean through the server.
     */
    @BeforeAll
    static void jtaRuntime() throws Exception {
        // SecondsActiveTotalCount (40) is read but not written.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", null, "JTARuntime",
                server.add("com.bea:Name=JTARuntime,ServerRuntime=AdminServer,Location=AdminServer,Type=JTARuntime",
                        JTARuntimeMBean.class, "ActiveTransactionsTotalCount", 3, "SecondsActiveTotalCount", 40L,
                        "TransactionAbandonedTotalCount", 41L, "TransactionRolledBackAppTotalCount", 42L,
                        "TransactionRolledBackResourceTotalCount", 43L, "TransactionRolledBackSystemTotalCount", 44L,
                        "TransactionRolledBackTimeoutTotalCount", 45L, "TransactionCommittedTotalCount", 46L,
                        "TransactionHeuristicsTotalCount", 47L, "TransactionRolledBackTotalCount", 48L,
                        "TransactionTotalCount", 49L));
    }

    /**
     * ActiveTransactionsTotalCount (3) comes first. After it come the counts from
     * TransactionAbandonedTotalCount (41) to TransactionTotalCount (49), in setup order.
     */
    static final List<String> LINE = List.of("WLJTATest:3,41,42,43,44,45,46,47,48,49");

    @Test
    void wlJtaTest() {
        assertEquals(LINE, measures(new WLJTATestJSPHelper().getWLJTATest(HOST, "" + port, USER, PASSWORD,
                "AdminServer", "t3", true, 10)));
    }

    @Test
    void wlJtaTestUsingJmx() {
        assertEquals(LINE, measures(new WLJTATestUsingJMXJSPHelper().getWLJTATestUsingJMX(HOST, port, "AdminServer",
                USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLJTATestUsingJMXJSPHelper().getWLJTATestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD, "t3record",
                false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    @Test
    void legacyErrorsReturnAtOnce() {
        // A refused login and an unknown server name give [[], debug] well before the 10 s timeout.
        for (String[] c : new String[][] { { "nobody", "AdminServer", "while creating the Weblogic Context" },
                { USER, "NoSuchServer", "<b>NoSuchServer</b> is not found" } }) {
            // The legacy JTA job reports these failures in its own words rather than by exception
            // name, so the expected texts are its messages.
            assertFailure(c[2], atOnce(() -> new WLJTATestJSPHelper().getWLJTATest(HOST, "" + port, c[0], PASSWORD, c[1],
                    "t3", true, 10)));
        }
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        // A port that was free when picked has no listener, so the connect fails at once.
        ArrayList r = new WLJTATestUsingJMXJSPHelper().getWLJTATestUsingJMX(HOST, WebLogicStandIn.freePort(), "AdminServer",
                USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
