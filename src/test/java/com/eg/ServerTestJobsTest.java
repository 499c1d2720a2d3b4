/*
 * Checks the server test job over the legacy path and over JMX against one AdminServer runtime
 * MBean, and uses the same job to cover the connection failures: a wrong password, no server at
 * the port and an unknown server name. Every failure case asserts an empty measure list, and most
 * also check the exception named in the debug text, which differs between the two paths.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.health.HealthState;
import weblogic.management.runtime.ServerRuntimeMBean;

/** The server test over both paths, and the connection errors every job rests on. */
class ServerTestJobsTest extends StandInTestBase {

    @BeforeAll
    static void serverRuntime() throws Exception {
        // State, open sockets and sockets opened total become the three figures of the measure
        // line; HealthState(1) appears only in the JMX line, as HEALTH_WARN.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class,
                "State", "RUNNING", "OpenSocketsCurrentCount", 3, "SocketsOpenedTotalCount", 120L,
                "HealthState", new HealthState(1));
    }

    /**
     * The port is a String here and an int in jmx, to match the two helpers' signatures.
     */
    ArrayList legacy(String password, String port, String serverName, long timeout) {
        return new WLServerTestJSPHelper().getWLServerTest(HOST, port, USER, password, serverName, "t3", true, timeout);
    }

    ArrayList jmx(String password, int port, String serverName, long timeout) {
        return new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(HOST, port, serverName, USER, password,
                "t3", true, timeout);
    }

    @Test
    void serverMeasuresOverBothPaths() {
        assertEquals(List.of("WLServerTest:RUNNING,3,120"), measures(legacy(PASSWORD, "" + port, "AdminServer", 10)));
        // The JMX line adds the health state after the same three figures.
        assertEquals(List.of("WLServerTest:RUNNING,3,120,HEALTH_WARN"), measures(jmx(PASSWORD, port, "AdminServer", 10)));
    }

    @Test
    void emptyServerNameIsTheLocalHome() {
        // Both an empty name and null still produce the AdminServer figures, so the legacy job
        // falls back to the server it connected to.
        assertEquals(List.of("WLServerTest:RUNNING,3,120"), measures(legacy(PASSWORD, "" + port, "", 10)));
        assertEquals(List.of("WLServerTest:RUNNING,3,120"), measures(legacy(PASSWORD, "" + port, null, 10)));
    }

    @Test
    void wrongPasswordGivesNoMeasures() {
        // A timeout of 1 keeps the failing runs short; the JMX run checks only that nothing is
        // measured.
        ArrayList r = legacy("wrong", "" + port, "AdminServer", 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("AuthenticationException"), debug(r));
        r = jmx("wrong", port, "AdminServer", 1);
        assertEquals(List.of(), measures(r));
    }

    @Test
    void noServerAtThePortGivesNoMeasures() throws Exception {
        int closed = WebLogicStandIn.freePort();
        // On the legacy path a closed port is reported as CommunicationException.
        ArrayList r = legacy(PASSWORD, "" + closed, "AdminServer", 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("CommunicationException"), debug(r));
        assertEquals(List.of(), measures(jmx(PASSWORD, closed, "AdminServer", 1)));
    }

    @Test
    void unknownServerNameGivesNoMeasures() {
        // An unknown name fails as NameNotFoundException on the legacy path and as
        // InstanceNotFoundException over JMX.
        ArrayList r = legacy(PASSWORD, "" + port, "NoSuchServer", 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("NameNotFoundException"), debug(r));
        r = jmx(PASSWORD, port, "NoSuchServer", 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("InstanceNotFoundException"), debug(r));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        ArrayList r = jmx(PASSWORD, WebLogicStandIn.freePort(), "AdminServer", 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
