/*
 * Builds two servers' web runtime MBeans and checks the servlet and web application jobs, legacy
 * and JMX, on each. AdminServer's applications shop and bank each hold one web application with
 * one servlet. MS1's application rules holds an EJB component and two web applications, whose
 * servlets cover wildcard patterns, a console servlet, slashes on either side of the join and a
 * web application not named after the server. The legacy jobs are expected to list in ObjectName
 * order, while the JMX jobs follow the order of ApplicationRuntimes and of the component and
 * servlet arrays.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebLogicStandIn;
import weblogic.management.runtime.ServletRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

/**
 * The servlet and web application jobs over both paths. AdminServer holds two plain web
 * applications; MS1 (its MBeans carry Location=MS1) holds the cases the jobs treat specially.
 */
class WebJobsTest extends StandInTestBase {

    @BeforeAll
    static void webApplications() throws Exception {
        // Servlet figures are execution time high, low and total, then invocations and reloads;
        // CartServlet prints as /shop/CartServlet,120,2,3400,57,1.
        ObjectName cart = servlet("com.bea:Name=CartServlet,ApplicationRuntime=shop,Type=ServletRuntime", "/shop", 120, 2, 3400, 57, 1);
        ObjectName login = servlet("com.bea:Name=LoginServlet,ApplicationRuntime=bank,Type=ServletRuntime", "/bank", 80, 4, 900, 13, 6);
        ObjectName shop = webApp("com.bea:Name=AdminServer_/shop,ApplicationRuntime=shop,Type=WebAppComponentRuntime", 3, 10, 250, 3600, cart);
        ObjectName bank = webApp("com.bea:Name=AdminServer_/bank,ApplicationRuntime=bank,Type=WebAppComponentRuntime", 5, 8, 41, 1800, login);
        // AdminServer's runtime lists shop before bank, and that is the order the JMX jobs keep.
        server.add("com.bea:Name=AdminServer,Type=ServerRuntime", null, "ApplicationRuntimes", new ObjectName[] {
                app("com.bea:Name=shop,Type=ApplicationRuntime", shop), app("com.bea:Name=bank,Type=ApplicationRuntime", bank)});

        // Shared tail of the MS1 servlet names; the Location=MS1 key makes each servlet count for
        // MS1, not for AdminServer.
        String ms1 = ",Location=MS1,ApplicationRuntime=rules,Type=ServletRuntime";
        ObjectName[] rules = {
                servlet("com.bea:Name=star.jsp" + ms1, "*.jsp", "/rules", 1, 1, 1, 1, 1),
                servlet("com.bea:Name=admin.star" + ms1, "/admin/*", "/rules", 1, 1, 1, 1, 1),
                servlet("com.bea:Name=console" + ms1, "weblogic.management.console.webapp.Home", "/console", 1, 1, 1, 1, 1),
                servlet("com.bea:Name=Report" + ms1, "Report", "/rules/", 31, 32, 33, 34, 35),
                servlet("com.bea:Name=Export" + ms1, "/Export", "/rules", 41, 42, 43, 44, 45)};
        // Its web application is named _old, which does not start with MS1, so only the legacy
        // servlet job lists OldServlet.
        ObjectName old = servlet("com.bea:Name=OldServlet,Location=MS1,ApplicationRuntime=old,Type=ServletRuntime", "/old", 51, 52, 53, 54, 55);
        // A component that is not a web application, which the JMX web application job must pass
        // over.
        ObjectName ejb = server.add("com.bea:Name=MS1_rules.jar,Location=MS1,Type=EJBComponentRuntime", null);
        server.add("com.bea:Name=MS1,Type=ServerRuntime", null, "ApplicationRuntimes", new ObjectName[] {app(
                "com.bea:Name=rules,Location=MS1,Type=ApplicationRuntime", ejb,
                webApp("com.bea:Name=MS1_/rules,Location=MS1,Type=WebAppComponentRuntime", 4, 9, 77, 600, rules),
                webApp("com.bea:Name=_old,Location=MS1,Type=WebAppComponentRuntime", 2, 6, 19, 300, old))});
    }

    static ObjectName servlet(String name, String context, int high, int low, int total, int invocations, int reloads)
            throws Exception {
        // Takes the servlet name from the Name key of the ObjectName, for example CartServlet.
        return servlet(name, new ObjectName(name).getKeyProperty("Name"), context, high, low, total, invocations, reloads);
    }

    static ObjectName servlet(String name, String servletName, String context, int high, int low, int total,
            int invocations, int reloads) throws Exception {
        // ExecutionTimeAverage is always 99 and never appears in the expected lines, which carry
        // only the other five figures.
        return server.add(name, ServletRuntimeMBean.class, "Name", servletName, "ServletName", servletName,
                "ContextPath", context, "ExecutionTimeAverage", 99, "ExecutionTimeHigh", high, "ExecutionTimeLow", low,
                "ExecutionTimeTotal", total, "InvocationTotalCount", invocations, "ReloadTotalCount", reloads);
    }

    /**
     * Session figures are current, high, opened total and the invalidation interval in seconds,
     * printed in that order.
     */
    static ObjectName webApp(String name, int current, int high, int total, int interval, ObjectName... servlets)
            throws Exception {
        return server.add(name, WebAppComponentRuntimeMBean.class, "OpenSessionsCurrentCount", current,
                "OpenSessionsHighCount", high, "SessionsOpenedTotalCount", total, "SessionInvalidationIntervalSecs",
                interval, "Servlets", servlets);
    }

    static ObjectName app(String name, ObjectName... components) throws Exception {
        // The component list may mix web applications with other components, as MS1's rules
        // application does.
        return server.add(name, null, "ComponentRuntimes", components);
    }

    List servlets(String serverName) {
        return measures(new WLServletTestJSPHelper().getWLServletTest(HOST, "" + port, USER, PASSWORD, serverName, "t3", true, 10));
    }

    List servletsUsingJMX(String serverName) {
        return measures(new WLServletTestUsingJMXJSPHelper().getWLServletTestUsingJMX(HOST, port, serverName, USER,
                PASSWORD, "t3", true, 10));
    }

    List webApps(String serverName) {
        return measures(new WLWebAppsTestJSPHelper().getWLWebAppsTest(HOST, "" + port, USER, PASSWORD, serverName, "t3", true, 10));
    }

    List webApps7(String serverName) {
        return measures(new WLWebAppsTest7JSPHelper().getWLWebAppsTest7(HOST, "" + port, USER, PASSWORD, serverName, "t3", true, 10));
    }

    List webAppsUsingJMX(String serverName) {
        return measures(new WLWebAppsTestUsingJMXJSPHelper().getWLWebAppsTestUsingJMX(HOST, port, serverName, USER,
                PASSWORD, "t3", true, 10));
    }

    @Test
    void servletTest() {
        // Legacy order: bank's ObjectName sorts before shop's.
        assertEquals(List.of("WLServletTest:/bank/LoginServlet,80,4,900,13,6", "WLServletTest:/shop/CartServlet,120,2,3400,57,1"),
                servlets("AdminServer"));
    }

    @Test
    void servletTestUsingJMX() {
        // JMX order follows ApplicationRuntimes: shop, then bank.
        assertEquals(List.of("WLServletTest:/shop/CartServlet,120,2,3400,57,1", "WLServletTest:/bank/LoginServlet,80,4,900,13,6"),
                servletsUsingJMX("AdminServer"));
    }

    @Test
    void webAppsTest() {
        assertEquals(List.of("WLWebAppsTest: AdminServer_/bank,5,8,41,1800", "WLWebAppsTest: AdminServer_/shop,3,10,250,3600"),
                webApps("AdminServer"));
    }

    @Test
    void webAppsTest7() {
        // The 7 variant prints -5 where the other jobs print the invalidation interval, here 1800
        // and 3600.
        assertEquals(List.of("WLWebAppsTest: AdminServer_/bank,5,8,41,-5", "WLWebAppsTest: AdminServer_/shop,3,10,250,-5"),
                webApps7("AdminServer"));
    }

    @Test
    void webAppsTestUsingJMX() {
        assertEquals(List.of("WLWebAppsTest: AdminServer_/shop,3,10,250,3600", "WLWebAppsTest: AdminServer_/bank,5,8,41,1800"),
                webAppsUsingJMX("AdminServer"));
    }

    /**
     * Wildcard and console servlets are skipped, a slash joins context and name only when neither
     * has one, and over JMX only web components named after the server count.
     */
    @Test
    void servletsSkippedAndPathsJoined() {
        // Legacy lists every MS1 servlet that is not skipped, OldServlet included, in ObjectName
        // order; /rules/ plus Report and /rules plus /Export each join with no extra slash.
        assertEquals(List.of("WLServletTest:/old/OldServlet,51,52,53,54,55", "WLServletTest:/rules/Export,41,42,43,44,45",
                "WLServletTest:/rules/Report,31,32,33,34,35"), servlets("MS1"));
        // Over JMX, OldServlet is dropped because its web application _old is not named after MS1,
        // and Report comes before Export as in the servlet array.
        assertEquals(List.of("WLServletTest:/rules/Report,31,32,33,34,35", "WLServletTest:/rules/Export,41,42,43,44,45"),
                servletsUsingJMX("MS1"));
    }

    /** One leading underscore leaves the name, and over JMX components that are no web applications are passed by. */
    @Test
    void webAppNamesAndOtherComponents() {
        // _old prints as old, while MS1_/rules is kept whole because it has no leading underscore.
        assertEquals(List.of("WLWebAppsTest: MS1_/rules,4,9,77,600", "WLWebAppsTest: old,2,6,19,300"), webApps("MS1"));
        assertEquals(List.of("WLWebAppsTest: MS1_/rules,4,9,77,-5", "WLWebAppsTest: old,2,6,19,-5"), webApps7("MS1"));
        // The EJB component listed first under rules produces no line.
        assertEquals(List.of("WLWebAppsTest: MS1_/rules,4,9,77,600", "WLWebAppsTest: old,2,6,19,300"), webAppsUsingJMX("MS1"));
    }

    @Test
    void jmxConnectTimeoutIsAQuarterOfTheTimeoutInSeconds() {
        // 200 s: a quarter is 50000 ms, above the 30000 ms floor.
        new WLServletTestUsingJMXJSPHelper().getWLServletTestUsingJMX(HOST, port, "AdminServer", USER, PASSWORD,
                "t3record", false, 200);
        assertEquals(50000L, recordedRequestTimeout());
    }

    /** A refused connect puts its cause into the debug output, not the failure on the missing connector after it. */
    @Test
    void jmxJobsReportTheConnectFailure() throws Exception {
        // Both JMX jobs are run against the same closed port.
        int closed = WebLogicStandIn.freePort();
        ArrayList r = new WLServletTestUsingJMXJSPHelper().getWLServletTestUsingJMX(HOST, closed, "AdminServer", USER,
                PASSWORD, "t3", true, 10);
        // The expected cause is the socket's Connection refused text.
        assertFailure("Connection refused", r);
        r = new WLWebAppsTestUsingJMXJSPHelper().getWLWebAppsTestUsingJMX(HOST, closed, "AdminServer", USER, PASSWORD,
                "t3", true, 10);
        assertFailure("Connection refused", r);
    }

    /** A wrong password gives [[], debug] at once, not after the timeout. */
    @Test
    void legacyJobsReturnAtOnceOnAWrongPassword() {
        // All three legacy web jobs must fail with AuthenticationException in under 5 s of their
        // 10 s timeout.
        assertFailure("AuthenticationException", atOnce(() -> new WLServletTestJSPHelper().getWLServletTest(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
        assertFailure("AuthenticationException", atOnce(() -> new WLWebAppsTestJSPHelper().getWLWebAppsTest(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
        assertFailure("AuthenticationException", atOnce(() -> new WLWebAppsTest7JSPHelper().getWLWebAppsTest7(HOST,
                "" + port, USER, "wrong", "AdminServer", "t3", true, 10)));
    }
}
