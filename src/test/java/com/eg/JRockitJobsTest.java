/*
 * Checks the JRockit heap job on the legacy and JMX paths against two servers. AdminServer's
 * JVMRuntime points to a JRockitRuntime bean. HotSpotServer's points to a bean with the same
 * attribute names, registered with no interface and Type=JVMRuntime. The first server must give
 * one line of seven figures, and the second must give none. The failure cases are an unknown
 * server name and a port with no listener.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.management.runtime.JRockitRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/** The JRockit heap test over both paths. */
class JRockitJobsTest extends StandInTestBase {

    @BeforeAll
    static void jvmRuntimes() throws Exception {
        String jrockit = "com.bea:Location=AdminServer,Name=AdminServer,ServerRuntime=AdminServer,Type=JRockitRuntime";
        // The figures map one to one, in this order, onto the WLJrockitTest line. They are total,
        // used and free heap, nursery size, collection count, collection time and processor load.
        server.add(jrockit, JRockitRuntimeMBean.class, "TotalHeap", 1000L, "UsedHeap", 600L, "FreeHeap", 400L,
                "TotalNurserySize", 50L, "TotalGarbageCollectionCount", 7L, "TotalGarbageCollectionTime", 70L,
                "JvmProcessorLoad", 0.25);
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class, "JVMRuntime",
                new ObjectName(jrockit));
        String hotSpot = "com.bea:Location=HotSpotServer,Name=HotSpotServer,ServerRuntime=HotSpotServer,Type=JVMRuntime";
        // This bean holds heap figures like the JRockit one, so the jobs must leave it out because
        // of its type, not because figures are missing.
        server.add(hotSpot, null, "TotalHeap", 2000L, "UsedHeap", 900L, "FreeHeap", 1100L, "TotalNurserySize", 60L,
                "TotalGarbageCollectionCount", 8L, "TotalGarbageCollectionTime", 80L, "JvmProcessorLoad", 0.5);
        server.add("com.bea:Name=HotSpotServer,Type=ServerRuntime", ServerRuntimeMBean.class, "JVMRuntime",
                new ObjectName(hotSpot));
    }

    @Test
    void legacyJRockitHeap() {
        assertEquals(List.of("WLJrockitTest:1000,600,400,50,7,70,0.25"), measures(new WLJVMRockitTestJSPHelper()
                .getWLJrockitTestStats(HOST, "" + port, USER, PASSWORD, "AdminServer", "t3", true, 10)));
    }

    @Test
    void jmxJRockitHeap() {
        assertEquals(List.of("WLJrockitTest:1000,600,400,50,7,70,0.25"), measures(new WLJVMRockitTestUsingJMXJSPHelper()
                .getWLJVMRockitTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void jvmThatIsNotJRockitGivesNoLine() {
        assertEquals(List.of(), measures(new WLJVMRockitTestUsingJMXJSPHelper()
                .getWLJVMRockitTestUsingJMX(HOST, port, "HotSpotServer", USER, PASSWORD, "t3", true, 10)));
        // The legacy path must also give no line for a JVM that is not JRockit, just as the JMX
        // path does above.
        assertEquals(List.of(), measures(new WLJVMRockitTestJSPHelper()
                .getWLJrockitTestStats(HOST, "" + port, USER, PASSWORD, "HotSpotServer", "t3", true, 1)));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLJVMRockitTestUsingJMXJSPHelper().getWLJVMRockitTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A failed lookup gives its result at once, not after the timeout. */
    @Test
    void legacyUnknownServerReturnsBeforeTheTimeout() {
        // No ServerRuntime named NoSuchServer is registered, so the lookup by name fails with
        // NameNotFoundException.
        assertFailure("NameNotFoundException", atOnce(() -> new WLJVMRockitTestJSPHelper().getWLJrockitTestStats(HOST,
                "" + port, USER, PASSWORD, "NoSuchServer", "t3", true, 10)));
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        // On the JMX path the refused connect shows up as java.rmi.ConnectException, and that name
        // is what gets matched.
        ArrayList r = new WLJVMRockitTestUsingJMXJSPHelper().getWLJVMRockitTestUsingJMX(HOST, WebLogicStandIn.freePort(),
                "AdminServer", USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
