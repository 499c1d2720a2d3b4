/*
 * Sets up AdminServer's work managers, its thread pool and the RuntimeService MBean that links to
 * them, then checks the four work manager and thread pool jobs over JMX. Three of the jobs take no
 * server name, and all of them must report only AdminServer's work managers, never the one
 * registered for MS1.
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

/**
 * The work manager and thread pool jobs over JMX. AdminServer has one server-wide work manager
 * and two under applications; MS1 has one under an application. Memory figures are the test
 * JVM's own, so only their shape is checked.
 */
class WorkManagerJobsTest extends StandInTestBase {

    @BeforeAll
    static void workManagersAndThreadPool() throws Exception {
        // ApplicationName is null, which marks the server-wide work manager: the thread jobs list
        // it, but the work manager job leaves it out.
        ObjectName kernel = server.add("com.bea:Name=weblogic.kernel.Default,ServerRuntime=AdminServer,Type=WorkManagerRuntime",
                null, "ApplicationName", null, "PendingRequests", 2, "CompletedRequests", 99L, "StuckThreadCount", 5);
        ObjectName shop = server.add("com.bea:ApplicationRuntime=shop,Name=default,ServerRuntime=AdminServer,Type=WorkManagerRuntime",
                null, "ApplicationName", "shop", "PendingRequests", 3, "CompletedRequests", 10L, "StuckThreadCount", 1);
        ObjectName bank = server.add("com.bea:ApplicationRuntime=bank,Name=batchWM,ServerRuntime=AdminServer,Type=WorkManagerRuntime",
                null, "ApplicationName", "bank", "PendingRequests", 4, "CompletedRequests", 20L, "StuckThreadCount", 0);
        // Registered under ServerRuntime=MS1 and placed in no WorkManagerRuntimes array, so its 6,
        // 30 and 7 must never show in an AdminServer result.
        server.add("com.bea:ApplicationRuntime=shop,Location=MS1,Name=default,ServerRuntime=MS1,Type=WorkManagerRuntime",
                null, "ApplicationName", "shop", "PendingRequests", 6, "CompletedRequests", 30L, "StuckThreadCount", 7);
        // Eight threads, four of them named [ACTIVE]; the other pool counts are set directly and
        // appear unchanged in the pool lines.
        ObjectName pool = server.add("com.bea:Name=ThreadPoolRuntime,ServerRuntime=AdminServer,Type=ThreadPoolRuntime", null,
                "ExecuteThreads", StandInExecuteThread.threads("[ACTIVE] ExecuteThread: '0'", "[STANDBY] ExecuteThread: '1'",
                        "[ACTIVE] ExecuteThread: '2'", "[STUCK] ExecuteThread: '3'", "[ACTIVE] ExecuteThread: '4'",
                        "[STUCK] ExecuteThread: '5'", "[ACTIVE] ExecuteThread: '6'", "[STUCK] ExecuteThread: '7'"),
                "ExecuteThreadTotalCount", 8, "ExecuteThreadIdleCount", 2, "HoggingThreadCount", 3, "StandbyThreadCount", 1,
                "QueueLength", 6, "Throughput", 12.5, "PendingUserRequestCount", 7, "CompletedRequestCount", 4321L);
        ObjectName serverRuntime = server.add("com.bea:Name=AdminServer,Type=ServerRuntime", null,
                "WorkManagerRuntimes", new ObjectName[] { kernel, shop, bank }, "ThreadPoolRuntime", pool);
        // Links RuntimeService to AdminServer's runtime, which holds the work managers and the
        // thread pool.
        server.add("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean", null,
                "ServerRuntime", serverRuntime);
    }

    @Test
    void zenrero9XTest() {
        List m = measures(new Zenrero9XTestJSPHelper().getZenreroThread9XTest(HOST, port, USER, PASSWORD, "t3", true, 10));
        assertEquals(1, m.size(), "" + m);
        String line = (String) m.get(0);
        // After the leading 9, which equals the three pending counts 2+3+4 added together, comes
        // one name#completed entry per AdminServer work manager in array order, then two memory
        // figures that are matched only as digits.
        assertTrue(line.matches("zenreRoNEWPERF:9,\\|weblogic\\.kernel\\.Default#99\\|default#10\\|batchWM#20,\\d+,\\d+"), line);
    }

    @Test
    void zenreroThread9XTest() {
        // Work manager lines carry -5 and -5.0 before pending and completed. The ThreadPool line
        // carries idle 2, then 62.5, which is five eighths of the 8 threads as a percent, then
        // pending user requests 7 and completed 4321.
        assertEquals(List.of("zenreRoWLTHREAD:weblogic.kernel.Default,-5,-5.0,2,99", "zenreRoWLTHREAD:default,-5,-5.0,3,10",
                "zenreRoWLTHREAD:batchWM,-5,-5.0,4,20", "zenreRoWLTHREAD:ThreadPool,2,62.5,7,4321"),
                measures(new ZenreroThread9XTestJSPHelper().getZenreroThread9XTest(HOST, port, USER, PASSWORD, "t3", true, 10)));
    }

    /** Only the names that start with [ACTIVE] count as active threads. */
    @Test
    void zenreroThreadPoolTest() {
        // The line is active 4 (counted from the names), total 8, idle 2, hogging 3, standby 1,
        // queue 6 and throughput 12.5; the two trailing spaces are part of the expected line.
        assertEquals(List.of("zenreRoThreadPool:4,8,2,3,1,6,12.5  "),
                measures(new ZenreroThreadPoolTestJSPHelper().getZenreroThreadPoolTest(HOST, port, USER, PASSWORD, "t3", true, 10)));
    }

    /** Only the named server's work managers under an application runtime; the query's order is the MBean server's. */
    @Test
    void zenreroWorkManagerTest() {
        List m = new ArrayList(measures(new ZenreroWorkManagerTestJSPHelper().getZenreroWorkManagerTest(HOST, port,
                "AdminServer", USER, PASSWORD, "t3", true, 10)));
        // Sorting removes the query order, which the MBean server does not fix.
        m.sort(null);
        // Each line is application, work manager, completed, pending and stuck, so bank's batchWM
        // gives 20,4,0.
        assertEquals(List.of("zenreRoWorkManager:bank,batchWM,20,4,0", "zenreRoWorkManager:shop,default,10,3,1"), m);
    }
}
