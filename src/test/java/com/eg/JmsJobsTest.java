/*
 * Checks the JMS server jobs and the JMS destination job, all reading beans that jmsServers
 * registers once. The lookup runs from RuntimeService to ServerRuntime, then JMSRuntime, then
 * JMSServers, then each server's Destinations. jmsServer and destination number their counts in
 * sequence from a start value, so every expected field traces back to one setup count.
 * ManagedServer1 has a ServerRuntime with no JMS runtime, which gives the empty case.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;

import weblogic.management.runtime.JMSServerRuntimeMBean;

/** The JMS server jobs over both paths, and the JMS destination job. */
class JmsJobsTest extends StandInTestBase {

    @BeforeAll
    static void jmsServers() throws Exception {
        // Two queues and a topic spread over two JMS servers let the destination job be checked
        // both for filtering by type and for reading across servers.
        ObjectName q1 = destination("mod!Q1", "JMSServer1", "Queue", 11);
        ObjectName t1 = destination("mod!T1", "JMSServer1", "Topic", 21);
        ObjectName q2 = destination("mod!Q2", "JMSServer2", "Queue", 31);
        ObjectName s1 = jmsServer("JMSServer1", 101, q1, t1);
        ObjectName s2 = jmsServer("JMSServer2", 201, q2);
        ObjectName jms = server.add("com.bea:Name=AdminServer.jms,ServerRuntime=AdminServer,Location=AdminServer,Type=JMSRuntime",
                null, "JMSServers", new ObjectName[] {s1, s2});
        ObjectName rt = server.add("com.bea:Name=AdminServer,Type=ServerRuntime", null, "JMSRuntime", jms);
        server.add("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean", null,
                "ServerRuntime", rt);
        // A second server whose home holds no JMS server.
        server.add("com.bea:Name=ManagedServer1,Location=ManagedServer1,Type=ServerRuntime", null);
    }

    /** A JMS server whose twelve counts run from first up, in the order of the WLJMSTest line. */
    static ObjectName jmsServer(String name, long first, ObjectName... destinations) throws Exception {
        // The counts run from first to first + 11 in WLJMSTest field order, so JMSServer1,
        // starting at 101, gives 101 to 112.
        return server.add("com.bea:Name=" + name + ",ServerRuntime=AdminServer,Location=AdminServer,Type=JMSServerRuntime",
                JMSServerRuntimeMBean.class, "BytesReceivedCount", first, "BytesCurrentCount", first + 1,
                "BytesPendingCount", first + 2, "BytesHighCount", first + 3, "MessagesReceivedCount", first + 4,
                "MessagesCurrentCount", first + 5, "MessagesPendingCount", first + 6, "MessagesHighCount", first + 7,
                "DestinationsCurrentCount", first + 8, "DestinationsHighCount", first + 9,
                "SessionPoolsCurrentCount", first + 10, "SessionPoolsHighCount", first + 11,
                "Destinations", destinations);
    }

    /** A destination whose seven counts run from first up, in the order of the zenreRoNEWPERF line. */
    static ObjectName destination(String name, String jmsServer, String type, long first) throws Exception {
        // The destination's name, including its "!" part, is printed exactly as registered.
        return server.add("com.bea:Name=" + name + ",JMSServerRuntime=" + jmsServer
                + ",ServerRuntime=AdminServer,Location=AdminServer,Type=JMSDestinationRuntime", null,
                "DestinationType", type, "MessagesCurrentCount", first, "MessagesDeletedCurrentCount", first + 1,
                "MessagesPendingCount", first + 2, "MessagesMovedCurrentCount", first + 3, "BytesCurrentCount", first + 4,
                "BytesPendingCount", first + 5, "ConsumersCurrentCount", first + 6);
    }

    static final List<String> WLJMS_LINES = List.of(
            "WLJMSTest:JMSServer1,101,102,103,104,105,106,107,108,109,110,111,112",
            "WLJMSTest:JMSServer2,201,202,203,204,205,206,207,208,209,210,211,212");

    /**
     * The zenrero line picks six of the twelve counts. They are BytesCurrent (first + 1),
     * BytesPending (+2), DestinationsCurrent (+8), MessagesCurrent (+5), MessagesPending (+6) and
     * SessionPoolsCurrent (+10). For JMSServer1 that gives 102, 103, 109, 106, 107 and 111.
     */
    static final List<String> ZENRERO_LINES = List.of("zenreRoWLJMS:JMSServer1,102,103,109,106,107,111",
            "zenreRoWLJMS:JMSServer2,202,203,209,206,207,211");

    ArrayList legacy(String serverName, long timeout) {
        return new WLJMSTestJSPHelper().getWLJMSTest(HOST, "" + port, USER, PASSWORD, serverName, "t3", true, timeout);
    }

    ArrayList zenrero(String password) {
        return new ZenreroJMSTestJSPHelper().getZenreroJMSTest(HOST, "" + port, USER, password, "AdminServer", "t3", true, 10);
    }

    /**
     * userDestName is the destination type to report, and it is compared ignoring case.
     */
    ArrayList destinations(String userDestName) {
        return new ZenreroJMSDestinationTestJSPHelper().getZenreroJMSDestinationTest(HOST, port, USER, PASSWORD,
                "AdminServer", "t3", true, userDestName, 10);
    }

    @Test
    void wlJmsTest() {
        assertEquals(WLJMS_LINES, measures(legacy("AdminServer", 10)));
    }

    @Test
    void wlJmsTestUsingJmx() {
        assertEquals(WLJMS_LINES, measures(new WLJMSTestUsingJMXJSPHelper().getWLJMSTestUsingJMX(HOST, port,
                "AdminServer", USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void zenreroJmsTest() {
        assertEquals(ZENRERO_LINES, measures(zenrero(PASSWORD)));
    }

    @Test
    void zenreroJmsDestinationTest() {
        // Each matching destination is preceded by a <BR> line, and its seven counts print as
        // doubles. Q1, starting at 11, gives 11.0 to 17.0, and the topic T1 is skipped.
        assertEquals(List.of("<BR>", "zenreRoNEWPERF:mod!Q1,11.0,12.0,13.0,14.0,15.0,16.0,17.0",
                "<BR>", "zenreRoNEWPERF:mod!Q2,31.0,32.0,33.0,34.0,35.0,36.0,37.0"), measures(destinations("Queue")));
    }

    @Test
    void destinationTypeIsMatchedIgnoringCase() {
        assertEquals(List.of("<BR>", "zenreRoNEWPERF:mod!T1,21.0,22.0,23.0,24.0,25.0,26.0,27.0"),
                measures(destinations("TOPIC")));
        // A null type matches nothing and gives no lines instead of failing.
        assertEquals(List.of(), measures(destinations(null)));
    }

    @Test
    void serverWithoutJmsServersGivesNoLines() {
        // ManagedServer1 has no JMSRuntime attribute, so the job's debug part states that no JMS
        // server is configured.
        ArrayList r = legacy("ManagedServer1", 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("no JMS server configured"), debug(r));
    }

    @Test
    void zenreroJmsDecodesItsPassword() {
        // "secret1" as colon-separated codes; the plain password passes unchanged (zenreroJmsTest).
        assertEquals(ZENRERO_LINES, measures(zenrero("93:23:35:19:31:26:9")));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLJMSTestUsingJMXJSPHelper().getWLJMSTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD, "t3record",
                false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    @Test
    void legacyErrorsReturnAtOnce() {
        assertFailure("AuthenticationException", atOnce(() -> new WLJMSTestJSPHelper().getWLJMSTest(HOST, "" + port,
                "nobody", PASSWORD, "AdminServer", "t3", true, 10)));
        assertFailure("NameNotFoundException", atOnce(() -> legacy("NoSuchServer", 10)));
        assertFailure("no JMS server configured", atOnce(() -> legacy("ManagedServer1", 10)));
        // The zenrero job reports a bad login by the same exception name as the legacy job.
        assertFailure("AuthenticationException", atOnce(() -> zenrero("wrong")));
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        ArrayList r = new WLJMSTestUsingJMXJSPHelper().getWLJMSTestUsingJMX(HOST, WebLogicStandIn.freePort(), "AdminServer",
                USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
