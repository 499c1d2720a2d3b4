/*
 * Shared setup for the job tests: one WebLogicStandIn per test class, started before the class and
 * stopped after it, with static helpers that unpack a job's [measures, debug] result. JUnit runs
 * this class's @BeforeAll before a subclass's, so a subclass can register MBeans on server in its
 * own @BeforeAll. A subclass method named startStandIn would hide this one.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.WebLogicStandIn;

/**
 * Starts the WebLogic stand-in on a free loopback port as the server AdminServer, for user
 * weblogic with password secret1; a test class gives it the MBeans it needs.
 */
abstract class StandInTestBase {
    static final String HOST = "127.0.0.1";
    static final String USER = "weblogic";
    static final String PASSWORD = "secret1";
    static WebLogicStandIn server;
    static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Both fields are static and set here, so each test class gets a new port and a new
        // server.
        port = WebLogicStandIn.freePort();
        server = new WebLogicStandIn(port, "AdminServer", USER, PASSWORD);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    /** The measure lines of a [measures, debug] result. */
    static List measures(ArrayList result) {
        // Every job result must be a two-element list; any other size fails here, with the whole
        // result in the message.
        assertEquals(2, result.size(), "[measures, debug]: " + result);
        return (List) result.get(0);
    }

    /**
     * The request timeout (jmx.remote.x.request.waiting.timeout) that the last connection over the
     * test protocol t3record was given.
     */
    static Object recordedRequestTimeout() {
        // A connection over t3record must already have been made in this JVM: before that,
        // lastEnvironment is null and this call throws NullPointerException. Each later connection
        // overwrites the value.
        return weblogic.management.remote.t3record.ClientProvider.lastEnvironment.get("jmx.remote.x.request.waiting.timeout");
    }

    /** The debug entries of a [measures, debug] result, as one text. */
    static String debug(ArrayList result) {
        assertEquals(2, result.size(), "[measures, debug]: " + result);
        return String.valueOf(result.get(1));
    }

    /** The result of a job asked with a timeout of 10 s, which must answer well before that: within 5 s. */
    static ArrayList atOnce(Supplier<ArrayList> job) {
        // Wall-clock milliseconds; the 5000 ms limit is half the 10 s timeout that callers pass.
        long start = System.currentTimeMillis();
        ArrayList result = job.get();
        long took = System.currentTimeMillis() - start;
        assertTrue(took < 5000, "took " + took + " ms: " + result);
        return result;
    }

    /**
     * Asserts a failed result: no measures, and debug names the cause, with no NullPointerException
     * after it and no timeout.
     */
    static void assertFailure(String cause, ArrayList result) {
        assertEquals(List.of(), measures(result));
        String debug = debug(result);
        // Requiring both NullPointerException and Timed out to be absent means a job passes only
        // if it stops at the cause, and fails if it goes on to fail again or waits out its
        // timeout.
        assertTrue(debug.contains(cause) && !debug.contains("NullPointerException") && !debug.contains("Timed out"),
                debug);
    }
}
