/*
 * Registers nested runtime MBeans: application, then EJB component, then EJB runtime, then
 * transaction, pool, cache and locking runtimes. It also registers three flat EJB home runtimes,
 * and checks the measure lines each EJB job prints from all of these. Every counter is its EJB's
 * base plus a fixed offset, so a value such as 613 reads as Vault (base 600),
 * CachedBeansCurrentCount (offset 13). That pins both the source and the position of each field.
 * The legacy and JMX paths differ in how they name EJBs (EJBName or app/EJBName), in output order
 * and in which EJB kinds they include, and the tests fix each of these. Later tests cover a server
 * with no EJBs, a transaction runtime without counters, a wrong password, an unknown server, a
 * refused port and the JMX connect timeout.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.management.runtime.EJBTransactionRuntimeMBean;
import weblogic.management.runtime.EntityEJBRuntimeMBean;
import weblogic.management.runtime.MessageDrivenEJBRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.StatefulEJBRuntimeMBean;
import weblogic.management.runtime.StatelessEJBRuntimeMBean;

/**
 * The EJB jobs over both paths. AdminServer runs the application shop (a web module, then the
 * stateless Catalog, stateful Cart, entity Account and message-driven Orders) and the application
 * bank (stateless Teller, stateful Vault), plus three EJB homes of the WebLogic 6 kind. Each EJB's
 * counters are numbered from its base (see ejb). The server Empty runs no EJBs; the server Broken
 * holds a transaction runtime without counters.
 */
class EjbJobsTest extends StandInTestBase {

    /**
     * Children are registered before the MBeans that refer to them, since each add call takes the
     * children's ObjectNames as attribute values. So the order is EJBs, then components, then
     * applications, then the ServerRuntime.
     */
    @BeforeAll
    static void ejbs() throws Exception {
        // The web module has neither interface nor attributes. It comes first in shop's
        // ComponentRuntimes, so the jobs meet a component that is not an EJB component before the
        // EJB one. No expected measure lists it.
        ObjectName web = server.add("com.bea:ApplicationRuntime=shop,Name=shop_web,ServerRuntime=AdminServer,"
                + "Type=WebAppComponentRuntime", null);
        // Catalog has only a pool, Cart a cache and locking, Account a pool and a cache, and
        // Orders only a pool. These choices decide which EJBs appear in the cache, lock and pool
        // measures below.
        ObjectName shop = application("shop", web, component("shop",
                ejb("shop", "Catalog", 100, StatelessEJBRuntimeMBean.class, "Pool"),
                ejb("shop", "Cart", 200, StatefulEJBRuntimeMBean.class, "Cache", "Locking"),
                ejb("shop", "Account", 300, EntityEJBRuntimeMBean.class, "Pool", "Cache"),
                ejb("shop", "Orders", 400, MessageDrivenEJBRuntimeMBean.class, "Pool")));
        ObjectName bank = application("bank", component("bank",
                ejb("bank", "Teller", 500, StatelessEJBRuntimeMBean.class, "Pool"),
                ejb("bank", "Vault", 600, StatefulEJBRuntimeMBean.class, "Cache", "Locking")));
        // ApplicationRuntimes lists shop before bank, and the JMX jobs print their EJBs in that
        // order.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class,
                "ApplicationRuntimes", new ObjectName[] {shop, bank});

        // These homes carry their counters directly, with no ServerRuntime key and no interface.
        // The committed and rolled-back counts are Long, while the in-flight and cached counts are
        // Integer.
        server.add("com.bea:Name=Ledger,Type=EJBEntityHomeRuntime", null, "TransactionsCommittedTotalCount", 701L,
                "TransactionsRolledBackTotalCount", 702L, "TransactionsInFlightTotalCount", 703,
                "CachedBeansCurrentCount", 704);
        server.add("com.bea:Name=Acct,Type=EJBStatefulHomeRuntime", null, "TransactionsCommittedTotalCount", 711L,
                "TransactionsRolledBackTotalCount", 712L, "TransactionsInFlightTotalCount", 713,
                "CachedBeansCurrentCount", 714);
        // Only Pay has the four further counters, so the Ejp jobs print 0 for them on Acct and
        // Ledger.
        server.add("com.bea:Name=Pay,Type=EJBStatelessHomeRuntime", null, "TransactionsCommittedTotalCount", 721L,
                "TransactionsRolledBackTotalCount", 722L, "TransactionsInFlightTotalCount", 723,
                "CachedBeansCurrentCount", 724, "WaiterTotalCount", 725L, "TimeoutTotalCount", 726L,
                "CachedBeansIdleCurrentCount", 727, "CachedBeansInUseCurrentCount", 728);

        // Empty is registered twice: once with an empty ApplicationRuntimes array, and once with a
        // Location key and no attributes. That way both name forms find a server that runs no
        // EJBs.
        server.add("com.bea:Name=Empty,Type=ServerRuntime", ServerRuntimeMBean.class,
                "ApplicationRuntimes", new ObjectName[0]);
        server.add("com.bea:Name=Empty,Location=Empty,Type=ServerRuntime", ServerRuntimeMBean.class);
        // Broken has no ServerRuntime, only a transaction runtime with no counter values, which
        // transactionReadFailureIsReported reads.
        server.add("com.bea:Name=Lost,Location=Broken,Type=EJBTransactionRuntime", EJBTransactionRuntimeMBean.class);
    }

    /**
     * The ComponentRuntimes attribute keeps the given components in argument order, so shop lists
     * its web module before its EJB component.
     */
    static ObjectName application(String app, ObjectName... components) throws Exception {
        return server.add("com.bea:Name=" + app + ",ServerRuntime=AdminServer,Type=ApplicationRuntime", null,
                "ComponentRuntimes", components);
    }

    /**
     * The component's Name is <app>.jar, which matches the EJBComponentRuntime key that ejb puts
     * into each EJB's name.
     */
    static ObjectName component(String app, ObjectName... ejbs) throws Exception {
        return server.add("com.bea:ApplicationRuntime=" + app + ",Name=" + app + ".jar,ServerRuntime=AdminServer,"
                + "Type=EJBComponentRuntime", null, "EJBRuntimes", ejbs);
    }

    /**
     * An EJB runtime with a transaction runtime (counters base+1..3) and the named sub-runtimes:
     * Pool (base+4..10), Cache (base+11..15), Locking (base+16..19).
     */
    static ObjectName ejb(String app, String ejb, int base, Class<?> kind, String... subs) throws Exception {
        // keys ends in Type=, so all runtimes of one EJB differ only in their type. For example,
        // Cart's cache becomes ...,Name=Cart,ServerRuntime=AdminServer,Type=EJBCacheRuntime.
        String keys = "com.bea:ApplicationRuntime=" + app + ",EJBComponentRuntime=" + app + ".jar,Name=" + ejb
                + ",ServerRuntime=AdminServer,Type=";
        // StatefulEJBRuntimeMBean becomes StatefulEJBRuntime, the Type of the EJB runtime itself.
        String type = kind.getSimpleName().replace("MBean", "");
        // The ObjectName attribute equals the name under which the EJB is registered on the last
        // line. The transaction runtime is registered while the list is built, so it exists before
        // the EJB does. The list is a mutable copy because sub-runtime pairs are appended to it.
        List<Object> attributes = new ArrayList<Object>(List.of("EJBName", ejb, "ObjectName", new ObjectName(keys + type),
                "TransactionRuntime", server.add(keys + "EJBTransactionRuntime", EJBTransactionRuntimeMBean.class,
                        "TransactionsCommittedTotalCount", base + 1L, "TransactionsRolledBackTotalCount", base + 2L,
                        "TransactionsTimedOutTotalCount", base + 3L)));
        for (String sub : subs) {
            // Any sub other than Pool or Cache gets the Locking counters. The boxing follows the
            // literals: base + 4 is an Integer and base + 6L a Long, matching the expected types
            // of the attributes.
            Object[] counters = sub.equals("Pool")
                    ? new Object[] {"BeansInUseCount", base + 4, "IdleBeansCount", base + 5, "TimeoutTotalCount", base + 6L,
                        "WaiterTotalCount", base + 7L, "AccessTotalCount", base + 8L, "MissTotalCount", base + 9L,
                        "DestroyedTotalCount", base + 10L}
                    : sub.equals("Cache")
                    ? new Object[] {"ActivationCount", base + 11L, "PassivationCount", base + 12L,
                        "CachedBeansCurrentCount", base + 13, "CacheHitCount", base + 14L, "CacheAccessCount", base + 15L}
                    : new Object[] {"LockEntriesCurrentCount", base + 16, "LockManagerAccessCount", base + 17L,
                        "TimeoutTotalCount", base + 18L, "WaiterTotalCount", base + 19L};
            // Cache becomes the attribute CacheRuntime, which points at an MBean of Type
            // EJBCacheRuntime registered with the interface EJBCacheRuntimeMBean loaded by name.
            attributes.add(sub + "Runtime");
            attributes.add(server.add(keys + "EJB" + sub + "Runtime",
                    Class.forName("weblogic.management.runtime.EJB" + sub + "RuntimeMBean"), counters));
        }
        // attributes.toArray() spreads the name/value pairs into the varargs of add.
        return server.add(keys + type, kind, attributes.toArray());
    }

    @Test
    void cacheTest() {
        // The cache measure lists offsets 11 to 15 for the three EJBs with a cache:
        // ActivationCount, PassivationCount, CachedBeansCurrentCount, CacheHitCount and
        // CacheAccessCount. The legacy job names them by EJBName and lists them Vault, Account,
        // Cart.
        assertEquals(List.of("WLEJBCacheTest:Vault,611,612,613,614,615", "WLEJBCacheTest:Account,311,312,313,314,315",
                "WLEJBCacheTest:Cart,211,212,213,214,215"),
                measures(new WLEJBCacheTestJSPHelper().getWLEJBLockTest(HOST, "" + port, USER, PASSWORD, "AdminServer",
                        "t3", true, 10)));
    }

    @Test
    void cacheTestUsingJMX() {
        // The JMX job prefixes each name with its application and follows application order, shop
        // before bank.
        assertEquals(List.of("WLEJBCacheTest:shop/Cart,211,212,213,214,215",
                "WLEJBCacheTest:shop/Account,311,312,313,314,315", "WLEJBCacheTest:bank/Vault,611,612,613,614,615"),
                measures(new WLEJBCacheTestUsingJMXJSPHelper().getWLEJBCacheTestUsingJMX(HOST, port, "AdminServer",
                        USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void lockTest() {
        // Only the stateful Cart and Vault have locking runtimes, and their measures carry offsets
        // 16 to 19.
        assertEquals(List.of("WLEJBLockTest:Vault,616,617,618,619", "WLEJBLockTest:Cart,216,217,218,219"),
                measures(new WLEJBLockTestJSPHelper().getWLEJBLockTest(HOST, "" + port, USER, PASSWORD, "AdminServer",
                        "t3", true, 10)));
    }

    @Test
    void lockTestUsingJMX() {
        // The values are the same as in lockTest, but in application order, Cart before Vault.
        assertEquals(List.of("WLEJBLockTest:Cart,216,217,218,219", "WLEJBLockTest:Vault,616,617,618,619"),
                measures(new WLEJBLockTestUsingJMXJSPHelper().getWLEJBLockTestUsingJMX(HOST, port, "AdminServer",
                        USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void poolTest() {
        // The legacy pool measure takes the first four pool counters, offsets 4 to 7, for every
        // EJB with a pool. That includes the entity Account and the message-driven Orders.
        assertEquals(List.of("WLEJBPoolTest:Teller,504,505,506,507", "WLEJBPoolTest:Account,304,305,306,307",
                "WLEJBPoolTest:Catalog,104,105,106,107", "WLEJBPoolTest:Orders,404,405,406,407"),
                measures(new WLEJBPoolTestJSPHelper().getWLEJBPoolTest(HOST, "" + port, USER, PASSWORD, "AdminServer",
                        "t3", true, 10)));
    }

    @Test
    void poolTestUsingJMX() {
        // The JMX pool job lists only the stateless Catalog and Teller, although Account and
        // Orders also have pools.
        assertEquals(List.of("WLEJBPoolTest:Catalog,104,105,106,107", "WLEJBPoolTest:Teller,504,505,506,507"),
                measures(new WLEJBPoolTestUsingJMXJSPHelper().getWLEJBPoolTestUsingJMX(HOST, port, "AdminServer",
                        USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void poolsTest() {
        // These are the same EJBs and order as poolTest, but with all seven pool counters, offsets
        // 4 to 10.
        assertEquals(List.of("WLEJBPoolsTest:Teller,504,505,506,507,508,509,510",
                "WLEJBPoolsTest:Account,304,305,306,307,308,309,310", "WLEJBPoolsTest:Catalog,104,105,106,107,108,109,110",
                "WLEJBPoolsTest:Orders,404,405,406,407,408,409,410"),
                measures(new WLEJBPoolsTestJSPHelper().getWLEJBPoolsTest(HOST, "" + port, USER, PASSWORD, "AdminServer",
                        "t3", true, 10)));
    }

    @Test
    void poolsTestUsingJMX() {
        assertEquals(List.of("WLEJBPoolsTest:Catalog,104,105,106,107,108,109,110",
                "WLEJBPoolsTest:Teller,504,505,506,507,508,509,510"),
                measures(new WLEJBPoolsTestUsingJMXJSPHelper().getWLEJBPoolsTestUsingJMX(HOST, port, "AdminServer",
                        USER, PASSWORD, "t3", true, 10)));
    }

    @Test
    void transactionTest() {
        // Every EJB has a transaction runtime, so all six appear, each with offsets 1 to 3.
        assertEquals(List.of("WLEJBTransactionTest:Teller,501,502,503", "WLEJBTransactionTest:Vault,601,602,603",
                "WLEJBTransactionTest:Account,301,302,303", "WLEJBTransactionTest:Cart,201,202,203",
                "WLEJBTransactionTest:Catalog,101,102,103", "WLEJBTransactionTest:Orders,401,402,403"),
                measures(new WLEJBTransactionTestJSPHelper().getWLEJBTransTest(HOST, "" + port, USER, PASSWORD,
                        "AdminServer", "t3", true, 10)));
    }

    @Test
    void transactionTestUsingJMX() {
        // The JMX path again uses application order: shop's four EJBs, then bank's two.
        assertEquals(List.of("WLEJBTransactionTest:Catalog,101,102,103", "WLEJBTransactionTest:Cart,201,202,203",
                "WLEJBTransactionTest:Account,301,302,303", "WLEJBTransactionTest:Orders,401,402,403",
                "WLEJBTransactionTest:Teller,501,502,503", "WLEJBTransactionTest:Vault,601,602,603"),
                measures(new WLEJBTransactionTestUsingJMXJSPHelper().getWLEJBTransactionTestUsingJMX(HOST, port,
                        "AdminServer", USER, PASSWORD, "t3", true, 10)));
    }

    /**
     * monitoredEjbs names the EJBs to keep when onlySelectEjbs is true; an empty list with false
     * asks for every EJB on AdminServer.
     */
    ArrayList ejp(ArrayList monitoredEjbs, boolean onlySelectEjbs) {
        return new ZenreroEjpJSPHelper().getZenreroEjpTest(HOST, "" + port, USER, PASSWORD, "AdminServer", "t3", true,
                monitoredEjbs, onlySelectEjbs, 10);
    }

    /**
     * Unlike ejp, the server name and timeout are parameters, so the Empty server can be asked as
     * well.
     */
    ArrayList ejp6(String serverName, ArrayList monitoredEjbs, boolean onlySelectEjbs, long timeout) {
        return new ZenreroEjp6JSPHelper().getZenreroEjp6Test(HOST, "" + port, USER, PASSWORD, serverName, "t3", true,
                monitoredEjbs, onlySelectEjbs, timeout);
    }

    /**
     * This asks for every EJB with the right password, which is what zenreroEjp7Test and
     * serverWithoutEjbsGivesNoMeasures need.
     */
    ArrayList ejp7(String serverName) {
        return ejp7(serverName, PASSWORD, new ArrayList(), false);
    }

    ArrayList ejp7(String serverName, String password, ArrayList monitoredEjbs, boolean onlySelectEjbs) {
        return new ZenreroEjp7JSPHelper().getZenreroEjp7Test(HOST, "" + port, USER, password, serverName, "t3", true,
                monitoredEjbs, onlySelectEjbs, 10);
    }

    /** The results of jobs asked with a timeout of 10 s, each of which must answer well before that. */
    static List<ArrayList> atOnce(List<Supplier<ArrayList>> jobs) {
        // Each job runs in turn through the single-job atOnce, so the time limit applies to each
        // job on its own, and the results keep the order of the jobs.
        List<ArrayList> results = new ArrayList<ArrayList>();
        for (Supplier<ArrayList> job : jobs) {
            results.add(atOnce(job));
        }
        return results;
    }

    @Test
    void zenreroEjpTest() {
        // The three homes come out as Acct, Ledger, Pay, not in the order they were registered.
        // Acct and Ledger lack the last four counters, so those print 0.
        assertEquals(List.of("zenreRoWLEJB:Acct,Stateful Session,711,712,713,714,0,0,0,0",
                "zenreRoWLEJB:Ledger, Entity,701,702,703,704,0,0,0,0",
                "zenreRoWLEJB:Pay,Stateless Session,721,722,723,724,725,726,727,728"),
                measures(ejp(new ArrayList(), false)));
    }

    @Test
    void zenreroEjp6Test() {
        // For the same homes, Ejp6 gives exactly the lines that Ejp gives.
        assertEquals(List.of("zenreRoWLEJB:Acct,Stateful Session,711,712,713,714,0,0,0,0",
                "zenreRoWLEJB:Ledger, Entity,701,702,703,704,0,0,0,0",
                "zenreRoWLEJB:Pay,Stateless Session,721,722,723,724,725,726,727,728"),
                measures(ejp6("AdminServer", new ArrayList(), false, 10)));
    }

    @Test
    void onlySelectedEjbsAreMonitored() {
        // Pay is asked for before Acct, yet Acct comes first in the result, so the output does not
        // follow the order of the selection list.
        ArrayList monitored = new ArrayList(List.of("Pay", "Acct"));
        List expected = List.of("zenreRoWLEJB:Acct,Stateful Session,711,712,713,714,0,0,0,0",
                "zenreRoWLEJB:Pay,Stateless Session,721,722,723,724,725,726,727,728");
        assertEquals(expected, measures(ejp(monitored, true)));
        assertEquals(expected, measures(ejp6("AdminServer", monitored, true, 10)));
        // Ejp7 names each EJB <app>/<EJBName>.
        assertEquals(List.of("zenreRoWLEJB:bank/Teller,Stateless Session,501,502,503,0,507,506,505,504",
                "zenreRoWLEJB:shop/Cart,Stateful Session,201,202,203,213,219,218,0,0"),
                measures(ejp7("AdminServer", PASSWORD, new ArrayList(List.of("shop/Cart", "bank/Teller")), true)));
    }

    @Test
    void zenreroEjp7Test() {
        // Ejp7 groups the EJBs by kind: stateless, stateful, entity, message. For Teller the eight
        // numbers are transaction offsets 1 to 3, then 0 for the missing cache, then pool offsets
        // 7, 6, 5, 4 in reverse. Cart instead takes CachedBeansCurrentCount 213 and locking
        // offsets 19 and 18, then 0, 0, since it has no pool.
        assertEquals(List.of("zenreRoWLEJB:bank/Teller,Stateless Session,501,502,503,0,507,506,505,504",
                "zenreRoWLEJB:shop/Catalog,Stateless Session,101,102,103,0,107,106,105,104",
                "zenreRoWLEJB:bank/Vault,Stateful Session,601,602,603,613,619,618,0,0",
                "zenreRoWLEJB:shop/Cart,Stateful Session,201,202,203,213,219,218,0,0",
                "zenreRoWLEJB:shop/Account,Entity,301,302,303,313,307,306,305,304",
                "zenreRoWLEJB:shop/Orders,Message,401,402,403,0,407,406,405,404"),
                measures(ejp7("AdminServer")));
    }

    @Test
    void zenreroEjp7UsingJMX() {
        // The JMX variant keeps application order and leaves out the entity Account.
        assertEquals(List.of("zenreRoWLEJB:shop/Catalog,Stateless Session,101,102,103,0,107,106,105,104",
                "zenreRoWLEJB:shop/Cart,Stateful Session,201,202,203,213,219,218,0,0",
                "zenreRoWLEJB:shop/Orders,Message,401,402,403,0,407,406,405,404",
                "zenreRoWLEJB:bank/Teller,Stateless Session,501,502,503,0,507,506,505,504",
                "zenreRoWLEJB:bank/Vault,Stateful Session,601,602,603,613,619,618,0,0"),
                measures(new ZenreroEjp7UsingJMXJSPHelper().getZenreroEjp7UsingJMX(HOST, port, "AdminServer", USER,
                        PASSWORD, "t3", true, 10)));
    }

    @Test
    void serverWithoutEjbsGivesNoMeasures() {
        String p = "" + port;
        // The jobs finish at once, so they answer well before the timeout.
        List<ArrayList> legacy = atOnce(List.<Supplier<ArrayList>>of(
                () -> new WLEJBCacheTestJSPHelper().getWLEJBLockTest(HOST, p, USER, PASSWORD, "Empty", "t3", true, 10),
                () -> new WLEJBLockTestJSPHelper().getWLEJBLockTest(HOST, p, USER, PASSWORD, "Empty", "t3", true, 10),
                () -> new WLEJBPoolTestJSPHelper().getWLEJBPoolTest(HOST, p, USER, PASSWORD, "Empty", "t3", true, 10),
                () -> new WLEJBPoolsTestJSPHelper().getWLEJBPoolsTest(HOST, p, USER, PASSWORD, "Empty", "t3", true, 10),
                () -> new WLEJBTransactionTestJSPHelper().getWLEJBTransTest(HOST, p, USER, PASSWORD, "Empty", "t3",
                        true, 10)));
        // Each legacy job says in its debug output that the server has no EJBs deployed.
        for (ArrayList r : legacy) {
            assertEquals(List.of(), measures(r));
            assertTrue(debug(r).contains("no EJBs deployed"), debug(r));
        }
        // These jobs return no measure and no exception text, so a server with no EJBs is not
        // reported as an error.
        List<ArrayList> others = List.of(ejp6("Empty", new ArrayList(), false, 10), ejp7("Empty"),
                new WLEJBCacheTestUsingJMXJSPHelper().getWLEJBCacheTestUsingJMX(HOST, port, "Empty", USER, PASSWORD,
                        "t3", true, 10),
                new WLEJBLockTestUsingJMXJSPHelper().getWLEJBLockTestUsingJMX(HOST, port, "Empty", USER, PASSWORD,
                        "t3", true, 10),
                new WLEJBPoolTestUsingJMXJSPHelper().getWLEJBPoolTestUsingJMX(HOST, port, "Empty", USER, PASSWORD,
                        "t3", true, 10),
                new WLEJBPoolsTestUsingJMXJSPHelper().getWLEJBPoolsTestUsingJMX(HOST, port, "Empty", USER, PASSWORD,
                        "t3", true, 10),
                new WLEJBTransactionTestUsingJMXJSPHelper().getWLEJBTransactionTestUsingJMX(HOST, port, "Empty", USER,
                        PASSWORD, "t3", true, 10),
                new ZenreroEjp7UsingJMXJSPHelper().getZenreroEjp7UsingJMX(HOST, port, "Empty", USER, PASSWORD, "t3",
                        true, 10));
        for (ArrayList r : others) {
            assertEquals(List.of(), measures(r));
            assertFalse(debug(r).contains("Exception"), debug(r));
        }
    }

    @Test
    void transactionReadFailureIsReported() {
        // Broken holds only the transaction runtime without counters, so the first counter read
        // fails and nothing is measured.
        ArrayList r = new WLEJBTransactionTestJSPHelper().getWLEJBTransTest(HOST, "" + port, USER, PASSWORD, "Broken",
                "t3", true, 1);
        assertEquals(List.of(), measures(r));
        assertTrue(debug(r).contains("AttributeNotFoundException"), debug(r));
    }

    @Test
    void wrongPasswordIsReportedAtOnce() {
        String p = "" + port;
        // All eight legacy and Zenrero jobs must stop on the login failure instead of waiting out
        // the 10 s timeout.
        List<ArrayList> results = atOnce(List.<Supplier<ArrayList>>of(
                () -> new WLEJBCacheTestJSPHelper().getWLEJBLockTest(HOST, p, USER, "wrong", "AdminServer",
                        "t3", true, 10),
                () -> new WLEJBLockTestJSPHelper().getWLEJBLockTest(HOST, p, USER, "wrong", "AdminServer", "t3",
                        true, 10),
                () -> new WLEJBPoolTestJSPHelper().getWLEJBPoolTest(HOST, p, USER, "wrong", "AdminServer", "t3",
                        true, 10),
                () -> new WLEJBPoolsTestJSPHelper().getWLEJBPoolsTest(HOST, p, USER, "wrong", "AdminServer",
                        "t3", true, 10),
                () -> new WLEJBTransactionTestJSPHelper().getWLEJBTransTest(HOST, p, USER, "wrong",
                        "AdminServer", "t3", true, 10),
                () -> new ZenreroEjpJSPHelper().getZenreroEjpTest(HOST, p, USER, "wrong", "AdminServer", "t3",
                        true, new ArrayList(), false, 10),
                () -> new ZenreroEjp6JSPHelper().getZenreroEjp6Test(HOST, p, USER, "wrong", "AdminServer", "t3",
                        true, new ArrayList(), false, 10),
                () -> ejp7("AdminServer", "wrong", new ArrayList(), false)));
        for (ArrayList r : results) {
            assertFailure("AuthenticationException", r);
        }
    }

    @Test
    void unknownServerIsReportedAtOnce() {
        // No server named Nowhere is registered, and that failure must also come back before the
        // timeout.
        assertFailure("NameNotFoundException", atOnce(() -> ejp7("Nowhere")));
    }

    @Test
    void unreachableServerIsReportedAsSuch() throws Exception {
        // One port with no listener serves all six JMX jobs.
        int closed = WebLogicStandIn.freePort();
        List<ArrayList> results = List.of(
                new WLEJBCacheTestUsingJMXJSPHelper().getWLEJBCacheTestUsingJMX(HOST, closed, "AdminServer", USER,
                        PASSWORD, "t3", true, 10),
                new WLEJBLockTestUsingJMXJSPHelper().getWLEJBLockTestUsingJMX(HOST, closed, "AdminServer", USER,
                        PASSWORD, "t3", true, 10),
                new WLEJBPoolTestUsingJMXJSPHelper().getWLEJBPoolTestUsingJMX(HOST, closed, "AdminServer", USER,
                        PASSWORD, "t3", true, 10),
                new WLEJBPoolsTestUsingJMXJSPHelper().getWLEJBPoolsTestUsingJMX(HOST, closed, "AdminServer", USER,
                        PASSWORD, "t3", true, 10),
                new WLEJBTransactionTestUsingJMXJSPHelper().getWLEJBTransactionTestUsingJMX(HOST, closed,
                        "AdminServer", USER, PASSWORD, "t3", true, 10),
                new ZenreroEjp7UsingJMXJSPHelper().getZenreroEjp7UsingJMX(HOST, closed, "AdminServer", USER,
                        PASSWORD, "t3", true, 10));
        // The connect failure itself is reported, not a NullPointerException from going on without a connector.
        for (ArrayList r : results) {
            assertFailure("ConnectException", r);
        }
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        List<Object> recorded = new ArrayList<Object>();
        new WLEJBLockTestUsingJMXJSPHelper().getWLEJBLockTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        // The recorded timeout is read right after each call, before the next run records its own.
        recorded.add(recordedRequestTimeout());
        new WLEJBPoolTestUsingJMXJSPHelper().getWLEJBPoolTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        recorded.add(recordedRequestTimeout());
        new WLEJBPoolsTestUsingJMXJSPHelper().getWLEJBPoolsTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        recorded.add(recordedRequestTimeout());
        new WLEJBTransactionTestUsingJMXJSPHelper().getWLEJBTransactionTestUsingJMX(HOST, port, "AdminServer", USER,
                PASSWORD, "t3record", false, 200);
        recorded.add(recordedRequestTimeout());
        new ZenreroEjp7UsingJMXJSPHelper().getZenreroEjp7UsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        recorded.add(recordedRequestTimeout());
        assertEquals(List.of(50000L, 50000L, 50000L, 50000L, 50000L), recorded);
    }
}
