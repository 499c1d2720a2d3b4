/*
 * Checks the execute-queue jobs on the legacy and JMX paths against runtime beans that
 * executeQueues registers once for the whole class. AdminServer's ServerRuntime reaches its two
 * queues only through ExecuteQueueRuntimes. MS1 has a ServerRuntime with no queues, which gives
 * the empty case. The two paths take their arguments in different shapes. Legacy helpers take the
 * port as a String and the server name after the password. JMX helpers take an int port and the
 * server name before the user.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInExecuteThread;
import standin.WebLogicStandIn;
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The execute queue jobs (ZenreroTest, ZenreroThread) over both paths. AdminServer has two
 * queues; MS1 has none. Memory figures are the test JVM's own, so only their shape is checked.
 */
class ExecuteQueueJobsTest extends StandInTestBase {

    @BeforeAll
    static void executeQueues() throws Exception {
        // Each figure differs from the others, so every output field traces back to one setup
        // value. kernel has 3 pending, 120 serviced and 1 idle out of 5 threads. HTTP has 2
        // pending, 4 serviced and 3 idle out of 4 threads.
        ObjectName kernel = server.add("com.bea:Name=weblogic.kernel.Default,ServerRuntime=AdminServer,Type=ExecuteQueueRuntime",
                ExecuteQueueRuntimeMBean.class, "PendingRequestCurrentCount", 3, "ServicedRequestTotalCount", 120,
                "ExecuteThreadCurrentIdleCount", 1, "ExecuteThreads", StandInExecuteThread.threads("t0", "t1", "t2", "t3", "t4"));
        ObjectName http = server.add("com.bea:Name=weblogic.admin.HTTP,ServerRuntime=AdminServer,Type=ExecuteQueueRuntime",
                ExecuteQueueRuntimeMBean.class, "PendingRequestCurrentCount", 2, "ServicedRequestTotalCount", 4,
                "ExecuteThreadCurrentIdleCount", 3, "ExecuteThreads", StandInExecuteThread.threads("h0", "h1", "h2", "h3"));
        // The jobs find the queues only through this array, and the JMX path reports them in its
        // order, kernel first.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class,
                "ExecuteQueueRuntimes", new ObjectName[] { kernel, http });
        // MS1 gets no ExecuteQueueRuntimes attribute, and the jobs report that as having no
        // execute queue runtime.
        server.add("com.bea:Name=MS1,Location=MS1,Type=ServerRuntime", ServerRuntimeMBean.class);
    }

    @Test
    void zenreroTestStats() {
        // After the leading count, each queue appears as name#serviced count. The two trailing
        // memory figures are matched only as runs of digits.
        List m = measures(new ZenreroTestJSPHelper().getZenreroTestStats(HOST, "" + port, USER, PASSWORD, "AdminServer",
                "t3", true, 10));
        assertEquals(1, m.size(), "" + m);
        String line = (String) m.get(0);
        // the legacy set is in ObjectName order
        assertTrue(line.matches("zenreRoNEWPERF:5,\\|weblogic\\.admin\\.HTTP#4\\|weblogic\\.kernel\\.Default#120,\\d+,\\d+"), line);
    }

    @Test
    void zenreroTestUsingJMX() {
        List m = measures(new ZenreroTestUsingJMXJSPHelper().getZenreroTestUsingJMX(HOST, port, "AdminServer", USER,
                PASSWORD, "t3", true, 10));
        assertEquals(1, m.size(), "" + m);
        String line = (String) m.get(0);
        // The fields match the legacy line, but the queues follow the ExecuteQueueRuntimes array,
        // so kernel comes before HTTP.
        assertTrue(line.matches("zenreRoNEWPERF:5,\\|weblogic\\.kernel\\.Default#120\\|weblogic\\.admin\\.HTTP#4,\\d+,\\d+"), line);
    }

    @Test
    void weblogicThreadStats() {
        // The fields are name, idle count, busy percentage, pending and serviced. HTTP has 4
        // threads with 3 idle, so 1 of 4 is busy, giving 25.0. kernel has 5 threads with 1 idle,
        // so 4 of 5 are busy, giving 80.0.
        assertEquals(List.of("zenreRoWLTHREAD:weblogic.admin.HTTP,3,25.0,2,4", "zenreRoWLTHREAD:weblogic.kernel.Default,1,80.0,3,120"),
                measures(new ZenreroThreadJSPHelper().getWeblogicThreadStats(HOST, "" + port, USER, PASSWORD,
                        "AdminServer", "t3", true, 10)));
    }

    @Test
    void zenreroThreadUsingJMX() {
        // The JMX path gives the same lines, in array order rather than name order.
        assertEquals(List.of("zenreRoWLTHREAD:weblogic.kernel.Default,1,80.0,3,120", "zenreRoWLTHREAD:weblogic.admin.HTTP,3,25.0,2,4"),
                measures(new ZenreroThreadUsingJMXJSPHelper().getZenreroThreadUsingJMX(HOST, port, "AdminServer", USER,
                        PASSWORD, "t3", true, 10)));
    }

    @Test
    void serverWithoutExecuteQueuesGivesTwoEntries() {
        // Both legacy jobs must return no lines and still name the cause in their debug part.
        ArrayList r = new ZenreroThreadJSPHelper().getWeblogicThreadStats(HOST, "" + port, USER, PASSWORD, "MS1", "t3",
                true, 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("No Execute Queue Runtime"), debug(r));
        r = new ZenreroTestJSPHelper().getZenreroTestStats(HOST, "" + port, USER, PASSWORD, "MS1", "t3", true, 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("No Execute Queue Runtime"), debug(r));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new ZenreroTestUsingJMXJSPHelper().getZenreroTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
        new ZenreroThreadUsingJMXJSPHelper().getZenreroThreadUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A refused connect puts its cause into the debug output, not the failure on the missing connector after it. */
    @Test
    void jmxJobsReportTheConnectFailure() throws Exception {
        // A port that was free when picked has no listener, so the connect is refused.
        int closed = WebLogicStandIn.freePort();
        ArrayList r = new ZenreroTestUsingJMXJSPHelper().getZenreroTestUsingJMX(HOST, closed, "AdminServer", USER,
                PASSWORD, "t3", true, 10);
        assertFailure("Connection refused", r);
        r = new ZenreroThreadUsingJMXJSPHelper().getZenreroThreadUsingJMX(HOST, closed, "AdminServer", USER, PASSWORD,
                "t3", true, 10);
        assertFailure("Connection refused", r);
    }

    /** A wrong password gives [[], debug] at once, not after the timeout. */
    @Test
    void legacyJobsReturnAtOnceOnAWrongPassword() {
        // The cause is matched by exception class name, so the job's failure text must carry that
        // name.
        assertFailure("AuthenticationException", atOnce(() -> new ZenreroThreadJSPHelper().getWeblogicThreadStats(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
        assertFailure("AuthenticationException", atOnce(() -> new ZenreroTestJSPHelper().getZenreroTestStats(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
    }
}
