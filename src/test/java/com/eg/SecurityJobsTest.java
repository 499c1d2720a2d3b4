/*
 * Checks the two security jobs, the legacy helper and the JMX helper, against one realm built in
 * the test server. The realm has a lockout manager with six counters and two users with lockout
 * entries, and three providers, two of which list users. Both jobs must print the counter line,
 * the header and one line per user, but they differ in which providers they ask. The realm is set
 * up once and shared by every test in the class, so a test that changes it must restore it before
 * it returns.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInAuthenticationProvider;
import standin.StandInSecurityConfiguration;
import standin.StandInUserLockoutManager;
import standin.StandInUserLockoutManager.Lockout;
import standin.WebLogicStandIn;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.security.RealmMBean;

/** The security test over both paths: the realm's lockout counters and its users' lockouts. */
class SecurityJobsTest extends StandInTestBase {
    /**
     * The six numbers follow the lockout manager's counters in the order they are set below:
     * invalid login attempts 11, invalid login users high 3, locked users 1, attempts while locked
     * 7, unlocked users 2 and lockouts 4.
     */
    static final String COUNTERS = "WLServerSecurity:11,3,1,7,2,4";
    /**
     * The trailing space is part of the expected line, so equality fails if a job trims it.
     */
    static final String HEADER = "LockoutInformation#User:IsLocked(True|false):LoginFailureCount(Number)"
            + ":LastLoginFailure(InMilliSeconds) ";
    static ObjectName realm;

    @BeforeAll
    static void realm() throws Exception {
        // Registered first because the realm and its runtime both refer to its name; bob is locked
        // after 5 failures, alice is unlocked after 2.
        ObjectName lockouts = server.register(server.runtime, new StandInUserLockoutManager(
                "Security:Name=myrealmUserLockoutManager",
                List.of(new Lockout("bob", true, 5, 1700000000000L), new Lockout("alice", false, 2, 1690000000000L)),
                "InvalidLoginAttemptsTotalCount", 11L, "InvalidLoginUsersHighCount", 3L, "LockedUsersCurrentCount", 1L,
                "LoginAttemptsWhileLockedTotalCount", 7L, "UnlockedUsersTotalCount", 2L, "UserLockoutTotalCount", 4L));
        // The middle entry is added with no interface and no user list, so it is a provider that
        // lists no users; the first and third both list bob.
        ObjectName[] providers = {
                server.register(server.runtime,
                        new StandInAuthenticationProvider("Security:Name=myrealmDefaultAuthenticator", "weblogic", "bob")),
                server.add("Security:Name=myrealmIdentityAsserter", null),
                server.register(server.runtime,
                        new StandInAuthenticationProvider("Security:Name=myrealmLDAPAuthenticator", "alice", "bob")) };
        // The realm's name is kept in a field so realmWithoutProviders can swap its provider list.
        realm = server.add("Security:Name=myrealm", RealmMBean.class, "AuthenticationProviders", providers,
                "UserLockoutManager", lockouts);
        // Two routes lead to the realm, one through the domain's security configuration and one
        // through AdminServer's runtime MBeans, and both end at the same lockout manager.
        ObjectName config = server.register(server.runtime, new StandInSecurityConfiguration(
                "com.bea:Location=AdminServer,Name=mydomain,Type=SecurityConfigurationConfig", "DefaultRealm", realm));
        server.add("com.bea:Name=mydomain,Type=Domain", DomainMBean.class, "SecurityConfiguration", config);
        ObjectName realmRuntime = server.add("com.bea:Location=AdminServer,Name=myrealm,ServerRuntime=AdminServer,"
                + "Type=RealmRuntime", null, "UserLockoutManagerRuntime", lockouts);
        ObjectName securityRuntime = server.add("com.bea:Location=AdminServer,Name=AdminServer,"
                + "ServerRuntime=AdminServer,Type=ServerSecurityRuntime", null, "DefaultRealmRuntime", realmRuntime);
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class, "ServerSecurityRuntime",
                securityRuntime);
    }

    /**
     * The port is passed as text, and the timeout is left to the caller so the failure test can
     * use 1.
     */
    ArrayList legacy(long timeout) {
        return new WLSecurityTestJSPHelper().getWLSecurityTest(HOST, "" + port, USER, PASSWORD, "AdminServer", "t3",
                true, timeout);
    }

    ArrayList jmx() {
        return new WLSecurityTestUsingJMXJSPHelper().getWLSecurityTestUsingJMX(HOST, port, "AdminServer", USER,
                PASSWORD, "t3", true, 10);
    }

    @Test
    void legacyUsersOfTheFirstProvider() {
        // Only the first provider's users appear: weblogic has no lockout entry and prints
        // false:0:0, and bob prints locked, failures and last failure.
        assertEquals(List.of(COUNTERS, HEADER, "weblogic:false:0:0", "bob:true:5:1700000000000"),
                measures(legacy(10)));
    }

    @Test
    void jmxUsersOfEveryProviderThatListsUsers() {
        // Every provider that lists users contributes, in provider order; bob appears twice
        // because both authenticators list him, and the middle provider adds nothing.
        assertEquals(List.of(COUNTERS, HEADER, "weblogic:false:0:0", "bob:true:5:1700000000000",
                "alice:false:2:1690000000000", "bob:true:5:1700000000000"), measures(jmx()));
    }

    @Test
    void realmWithoutProviders() throws Exception {
        // The shared realm's provider list is saved so the finally block can put it back for the
        // other tests, whatever order they run in.
        Object providers = server.runtime.getAttribute(realm, "AuthenticationProviders");
        server.runtime.setAttribute(realm, new Attribute("AuthenticationProviders", new ObjectName[0]));
        try {
            // With no providers the JMX job still prints the counters and header with no user
            // lines, while the legacy job gives no measures and an ArrayIndexOutOfBoundsException
            // in its debug.
            assertEquals(List.of(COUNTERS, HEADER), measures(jmx()));
            ArrayList r = legacy(1);
            assertEquals(List.of(), measures(r));
            assertTrue(debug(r).contains("ArrayIndexOutOfBoundsException"), debug(r));
        } finally {
            server.runtime.setAttribute(realm, new Attribute("AuthenticationProviders", providers));
        }
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLSecurityTestUsingJMXJSPHelper().getWLSecurityTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        // The value is the one the t3record provider recorded when the helper connected.
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A refused connect is reported as such, and the run stops there. */
    @Test
    void jmxWithNoServerAtThePortGivesTheConnectFailure() throws Exception {
        // freePort is relied on to give a port with nothing listening, so the connect is refused
        // before any login.
        ArrayList r = new WLSecurityTestUsingJMXJSPHelper().getWLSecurityTestUsingJMX(HOST, WebLogicStandIn.freePort(),
                "AdminServer", USER, PASSWORD, "t3", true, 10);
        assertFailure("java.rmi.ConnectException", r);
    }

    /** A failed login gives its result at once, not after the timeout. */
    @Test
    void legacyWrongPasswordReturnsBeforeTheTimeout() {
        // atOnce fails the test if the job takes 5 s or more of its 10 s timeout.
        assertFailure("AuthenticationException", atOnce(() -> new WLSecurityTestJSPHelper().getWLSecurityTest(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
    }
}
