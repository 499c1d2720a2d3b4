import java.util.ArrayList;

import com.eg.WLServerTestJSPHelper;
import com.eg.WLServerTestUsingJMXJSPHelper;

import standin.WebLogicStandIn;
import weblogic.health.HealthState;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * Does a JSP's part: starts the WebLogic stand-in on a loopback port with one server runtime
 * (made-up values), reads the server measures over both paths and prints the two results.
 */
public class ServerTestExample {
    public static void main(String[] args) throws Exception {
        int port = WebLogicStandIn.freePort();
        WebLogicStandIn server = new WebLogicStandIn(port, "AdminServer", "weblogic", "welcome1");
        try {
            server.add("com.bea:Name=AdminServer,Type=ServerRuntime", ServerRuntimeMBean.class,
                    "State", "RUNNING", "OpenSocketsCurrentCount", 4, "SocketsOpenedTotalCount", 87L,
                    "HealthState", new HealthState(0));
            ArrayList legacy = new WLServerTestJSPHelper().getWLServerTest("127.0.0.1", String.valueOf(port),
                    "weblogic", "welcome1", "AdminServer", "t3", false, 30);
            ArrayList jmx = new WLServerTestUsingJMXJSPHelper().getWLServerTestUsingJMX("127.0.0.1", port,
                    "AdminServer", "weblogic", "welcome1", "t3", false, 30);
            System.out.println("getWLServerTest:         " + legacy);
            System.out.println("getWLServerTestUsingJMX: " + jmx);
        } finally {
            server.stop();
        }
    }
}
