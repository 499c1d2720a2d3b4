/*
 * Checks the JDBC jobs. They are the pool listing and its zenrero form, the JMX data-source
 * listing, the statement-profile dump of one pool, and the job that clears profiles. pools()
 * registers everything once. pool() and dataSource() take their counts in the order of the output
 * line, so each expected line can be read straight off a setup call. Pools are registered on
 * server.runtime, where profileCount reads them back, and data sources on the domain side through
 * addDomain. Each reset test uses its own Managed server, so the shared profiles they clear cannot
 * affect another test, whatever order the tests run in.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.JDBCPoolStandIn;
import standin.StatementProfile;
import standin.WebLogicStandIn;
import weblogic.management.runtime.JDBCStatementProfile;
import weblogic.management.runtime.JTARuntimeMBean;

/**
 * The JDBC pool jobs. AdminServer holds the pools Accounts and Billing; Managed1 and Managed2
 * (with a JTA runtime) and Managed3 (without one) hold the pools whose profiles are reset.
 */
class JdbcJobsTest extends StandInTestBase {
    static final String BILLING = "com.bea:Name=Billing,Type=JDBCConnectionPoolRuntime";

    @BeforeAll
    static void pools() throws Exception {
        // Accounts holds thirteen profiles, so the top list has to drop some. With a cut-off of
        // 100, eleven times lie above it, and only ten are reported.
        pool("com.bea:Name=Accounts,Type=JDBCConnectionPoolRuntime", new StatementProfile[] {
                new StatementProfile("q0", 100), new StatementProfile("q1", 150), new StatementProfile("q2", 90),
                new StatementProfile("q3", 900, "42"), new StatementProfile("q4", 120),
                new StatementProfile("q5", 300, "a", "b"), new StatementProfile("q6", 101),
                new StatementProfile("q7", 450), new StatementProfile("q8", 600), new StatementProfile("q9", 200),
                new StatementProfile("q10", 800), new StatementProfile("q11", 700), new StatementProfile("q12", 250) },
                1, 20, 3, true, 4, 55, 130, 5, 9, 2, 6);
        // Billing mixes a statement with no parameters and statements with one or two, which gives
        // the "none" and comma-joined parameter forms in the dump.
        pool(BILLING, new StatementProfile[] { new StatementProfile("delete from t where id=?", 500, "9"),
                new StatementProfile("select 1", 40), new StatementProfile("update t set a=?, b=?", 250, "7", "x") },
                11, 30, 13, false, 14, 65, 140, 15, 19, 12, 16);
        // Every Managed server gets the same three pools with two profiles each, so a cleared pool
        // reads 0 and an untouched one reads 2.
        for (String s : new String[] { "Managed1", "Managed2", "Managed3" }) {
            for (String p : new String[] { "Cart", "Ledger", "Stock" }) {
                pool("com.bea:Location=" + s + ",Name=" + p + ",Type=JDBCConnectionPoolRuntime",
                        new StatementProfile[] { new StatementProfile("select 2", 10), new StatementProfile("select 3", 20) },
                        0, 5, 0, true, 0, 0, 0, 0, 0, 0, 0);
            }
        }
        // Only Managed1 and Managed2 get a JTA runtime. Managed3's pools are left alone, and the
        // job reports that no JTARuntime is configured.
        server.add("com.bea:Location=Managed1,Name=Managed1,Type=JTARuntime", JTARuntimeMBean.class);
        server.add("com.bea:Location=Managed2,Name=Managed2,Type=JTARuntime", JTARuntimeMBean.class);

        // AdminServer's JDBCServiceRuntime lists the two data sources that the JMX job reports.
        server.addDomain("com.bea:Name=AdminServer,ServerRuntime=AdminServer,Location=AdminServer,Type=JDBCServiceRuntime",
                "JDBCDataSourceRuntimeMBeans", new ObjectName[] { dataSource("ds1", "Running", 1, 21, 3, 4, 56, 131, 5, 9, 2, 6),
                        dataSource("ds2", "Suspended", 11, 31, 13, 14, 66, 141, 15, 19, 12, 16) });
        // A null array here makes the JMX job emit its error line instead of data-source lines.
        server.addDomain("com.bea:Name=Managed1,ServerRuntime=Managed1,Location=Managed1,Type=JDBCServiceRuntime",
                "JDBCDataSourceRuntimeMBeans", null);
    }

    /** A pool whose numbers are given in the order of the WLJDBCTest line. */
    static void pool(String name, JDBCStatementProfile[] profiles, int waiting, int max, int active, boolean state,
            int failures, int total, int delay, int leaked, int activeHigh, int waitingHigh, int waitSecondsHigh)
            throws Exception {
        // The pool is registered on server.runtime, the same server that profileCount queries, so
        // the clearing job's effect can be read back afterwards.
        server.register(server.runtime, new JDBCPoolStandIn(name, profiles, "WaitingForConnectionCurrentCount", waiting,
                "MaxCapacity", max, "ActiveConnectionsCurrentCount", active, "PoolState", state,
                "FailuresToReconnectCount", failures, "ConnectionsTotalCount", total, "ConnectionDelayTime", delay,
                "LeakedConnectionCount", leaked, "ActiveConnectionsHighCount", activeHigh,
                "WaitingForConnectionHighCount", waitingHigh, "WaitSecondsHighCount", waitSecondsHigh));
    }

    /** A data source of AdminServer, with its numbers in the order of the WLJDBCTest line. */
    static ObjectName dataSource(String name, String state, int waiting, int max, int active, int failures, int total,
            int delay, int leaked, int activeHigh, int waitingHigh, int waitSecondsHigh) throws Exception {
        // MaxCapacity comes from configuration, not from the runtime bean. The path runs from
        // JDBCSystemResource through JDBCResource and JDBCConnectionPoolParams to the value set
        // below.
        server.addDomain("com.bea:Name=" + name + ",Type=JDBCSystemResource", "JDBCResource",
                new ObjectName("com.bea:Name=" + name + ",Type=JDBCDataSourceBean"));
        server.addDomain("com.bea:Name=" + name + ",Type=JDBCDataSourceBean", "JDBCConnectionPoolParams",
                new ObjectName("com.bea:Name=" + name + ",Type=JDBCConnectionPoolParamsBean"));
        server.addDomain("com.bea:Name=" + name + ",Type=JDBCConnectionPoolParamsBean", "MaxCapacity", max);
        // State is a string here where a pool has a boolean, so the JMX line shows Running or
        // Suspended in the fourth field.
        return server.addDomain("com.bea:Name=" + name + ",ServerRuntime=AdminServer,Location=AdminServer,Type=JDBCDataSourceRuntime",
                "State", state, "WaitingForConnectionCurrentCount", waiting, "ActiveConnectionsCurrentCount", active,
                "FailuresToReconnectCount", failures, "ConnectionsTotalCount", total, "ConnectionDelayTime", delay,
                "LeakedConnectionCount", leaked, "ActiveConnectionsHighCount", activeHigh,
                "WaitingForConnectionHighCount", waitingHigh, "WaitSecondsHighCount", waitSecondsHigh);
    }

    /**
     * Dumps the profiles of AdminServer's pool poolName. The listing starts at index
     * lastProfileCount, and the top list is filtered by cutOffTime.
     */
    static List dd(String poolName, int lastProfileCount, int cutOffTime) {
        return measures(new WLJDBCTest_DDJSPHelper().getWLJDBCTest_DD(HOST, "" + port, USER, PASSWORD, "AdminServer",
                "t3", true, poolName, lastProfileCount, cutOffTime, 10));
    }

    /**
     * poolNames goes to the clearing job as a raw string. The tests show that only names followed
     * by a comma are acted on.
     */
    static ArrayList reset(String serverName, String poolNames, long timeout) {
        return new DisableJDBCProfilingForDDJSPHelper().getDisableJDBCProfilingForDD(HOST, "" + port, USER, PASSWORD,
                serverName, "t3", true, poolNames, timeout);
    }

    /** The number of statement profiles that a pool of serverName holds now. */
    static Object profileCount(String serverName, String pool) throws Exception {
        // The count is read straight from the bean, so the reset tests check the effect and not
        // just the job's output.
        return server.runtime.getAttribute(
                new ObjectName("com.bea:Location=" + serverName + ",Name=" + pool + ",Type=JDBCConnectionPoolRuntime"),
                "StatementProfileCount");
    }

    @Test
    void jdbcPools() {
        // The fields follow pool()'s parameter order, so each line is its setup numbers in
        // sequence, with the boolean state in fourth place.
        assertEquals(List.of("WLJDBCTest:Accounts,1,20,3,true,4,55,130,5,9,2,6",
                "WLJDBCTest:Billing,11,30,13,false,14,65,140,15,19,12,16"),
                measures(new WLJDBCTestJSPHelper().getWLJDBCTest(HOST, "" + port, USER, PASSWORD, "AdminServer", "t3",
                        true, 10)));
    }

    @Test
    void zenreroJdbcPools() {
        // The zenrero line is the WLJDBCTest line without its last field, WaitSecondsHighCount,
        // which is 6 and 16 here.
        assertEquals(List.of("zenreRoWLJDBC:Accounts,1,20,3,true,4,55,130,5,9,2",
                "zenreRoWLJDBC:Billing,11,30,13,false,14,65,140,15,19,12"),
                measures(new ZenreroJdbcTestJSPHelper().getZenreroJdbcTest(HOST, "" + port, USER, PASSWORD,
                        "AdminServer", "t3", true, 10)));
    }

    @Test
    void jdbcDataSourcesOverJmx() {
        // The data sources differ from the pools in max, total and delay (21, 56, 131 against 20,
        // 55, 130), so a line built from the pools would fail here.
        assertEquals(List.of("WLJDBCTest:ds1,1,21,3,Running,4,56,131,5,9,2,6",
                "WLJDBCTest:ds2,11,31,13,Suspended,14,66,141,15,19,12,16"),
                measures(new WLJDBCTestUsingJMXJSPHelper().getWLJDBCTestUsingJMX(HOST, port, "AdminServer", USER,
                        PASSWORD, "t3", true, 10)));
    }

    @Test
    void jmxServerWithoutDataSourcesGivesTheErrorLine() {
        assertEquals(List.of("ERROR : WLJDBCTest.jsp JDBC DataSource Array jdbcRT[] is null"),
                measures(new WLJDBCTestUsingJMXJSPHelper().getWLJDBCTestUsingJMX(HOST, port, "Managed1", USER,
                        PASSWORD, "t3", true, 10)));
    }

    @Test
    void statementProfilesOfOnePool() {
        // Pool names are printed up to and including the requested pool, so Billing lists both
        // names. WLJDBCTest_DD:3 is the pool's full profile count. Then come the profiles as "sql
        // : time", and last the top list, sorted by time in descending order with parameters
        // joined by commas or shown as "none".
        assertEquals(List.of("Total pools 2", "PoolName : Accounts<br>", "PoolName : Billing<br>", "WLJDBCTest_DD:3",
                "Profiles length is : 3", "delete from t where id=? : 500<br>", "select 1 : 40<br>",
                "update t set a=?, b=? : 250<br>", "WLJDBCTest_DD:500:$:delete from t where id=?:$:9",
                "WLJDBCTest_DD:250:$:update t set a=?, b=?:$:7,x", "WLJDBCTest_DD:40:$:select 1:$:none"),
                dd("Billing", 0, 30));
    }

    @Test
    void topListIsTheTenSlowestAboveTheCutOffFromLastProfileCountOn() {
        // Asking for Accounts stops the name listing at Accounts, so the header is four lines and
        // the thirteen profile lines follow it.
        List m = dd("Accounts", 0, 100);
        assertEquals(List.of("Total pools 2", "PoolName : Accounts<br>", "WLJDBCTest_DD:13", "Profiles length is : 13"),
                m.subList(0, 4));
        // Of the eleven times above 100, q6 at 101 is the eleventh and falls off the list. q0 at
        // 100 and q2 at 90 are not listed.
        assertEquals(List.of("WLJDBCTest_DD:900:$:q3:$:42", "WLJDBCTest_DD:800:$:q10:$:none",
                "WLJDBCTest_DD:700:$:q11:$:none", "WLJDBCTest_DD:600:$:q8:$:none", "WLJDBCTest_DD:450:$:q7:$:none",
                "WLJDBCTest_DD:300:$:q5:$:a,b", "WLJDBCTest_DD:250:$:q12:$:none", "WLJDBCTest_DD:200:$:q9:$:none",
                "WLJDBCTest_DD:150:$:q1:$:none", "WLJDBCTest_DD:120:$:q4:$:none"), m.subList(4 + 13, m.size()));
        // With lastProfileCount 1 the count still reads 3, but listing starts at index 1. The
        // delete statement at index 0 is therefore missing from both the listing and the top list.
        assertEquals(List.of("Total pools 2", "PoolName : Accounts<br>", "PoolName : Billing<br>", "WLJDBCTest_DD:3",
                "Profiles length is : 2", "select 1 : 40<br>", "update t set a=?, b=? : 250<br>",
                "WLJDBCTest_DD:250:$:update t set a=?, b=?:$:7,x", "WLJDBCTest_DD:40:$:select 1:$:none"),
                dd("Billing", 1, 30));
    }

    @Test
    void resetClearsTheNamedPools() throws Exception {
        // Cart and Stock are each followed by a comma, so both are cleared. Ledger is not named
        // and keeps its two profiles.
        assertEquals(List.of(), measures(reset("Managed1", "Cart,Stock,", 10)));
        assertEquals(List.of(0, 2, 0), List.of(profileCount("Managed1", "Cart"), profileCount("Managed1", "Ledger"),
                profileCount("Managed1", "Stock")));
    }

    @Test
    void resetTakesOnlyNamesEndingWithACommaAndNeedsAJtaRuntime() throws Exception {
        // No comma follows Stock, so on Managed2 only Ledger is cleared.
        assertEquals(List.of(), measures(reset("Managed2", "Ledger,Stock", 10)));
        assertEquals(List.of(2, 0, 2), List.of(profileCount("Managed2", "Cart"), profileCount("Managed2", "Ledger"),
                profileCount("Managed2", "Stock")));
        // Even a list where every name ends with a comma clears nothing on Managed3, and the job
        // still gives no lines.
        assertEquals(List.of(), measures(reset("Managed3", "Cart,Ledger,Stock,", 1)));
        assertEquals(List.of(2, 2, 2), List.of(profileCount("Managed3", "Cart"), profileCount("Managed3", "Ledger"),
                profileCount("Managed3", "Stock")));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLJDBCTestUsingJMXJSPHelper().getWLJDBCTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD, "t3record",
                false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    @Test
    void legacyErrorsReturnAtOnce() throws Exception {
        // A refused login and an unknown server name give [[], debug] well before the 10 s timeout.
        for (String[] c : new String[][] { { "nobody", "AdminServer", "AuthenticationException" },
                { USER, "NoSuchServer", "NameNotFoundException" } }) {
            // The listing job and the clearing job are both checked for a refused login and for an
            // unknown server, each matched by exception name.
            assertFailure(c[2], atOnce(() -> new ZenreroJdbcTestJSPHelper().getZenreroJdbcTest(HOST, "" + port, c[0],
                    PASSWORD, c[1], "t3", true, 10)));
            assertFailure(c[2], atOnce(() -> new DisableJDBCProfilingForDDJSPHelper().getDisableJDBCProfilingForDD(HOST,
                    "" + port, c[0], PASSWORD, c[1], "t3", true, "Cart,", 10)));
        }
        // Managed3 has no JTA runtime: its pools are left as they are.
        assertFailure("no JTARuntime configured", atOnce(() -> reset("Managed3", "Cart,", 10)));
        // The failed run must leave Managed3's Cart with its two profiles.
        assertEquals(2, profileCount("Managed3", "Cart"));
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        ArrayList r = new WLJDBCTestUsingJMXJSPHelper().getWLJDBCTestUsingJMX(HOST, WebLogicStandIn.freePort(), "AdminServer",
                USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }
}
