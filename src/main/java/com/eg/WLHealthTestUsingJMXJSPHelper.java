/*
 * Checks the health of each server listed in a WebLogic domain's configuration over JMX, within a
 * time limit. getWLHealthTestUsingJMX copies its arguments into fields and starts this object as a
 * thread. run connects to the domain runtime MBean server, reads each server's ServerRuntime
 * HealthState and builds one measure string. Meanwhile the calling thread polls the volatile done
 * flag in checkForTimeout, and it interrupts and stops the worker if the limit passes. Both
 * threads meet in outputArrayList, a two-entry list holding the measures list and the debug list,
 * which the caller returns.
 */
package com.eg;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.health.HealthState;

/**
 * Extends Thread and calls start on itself inside getWLHealthTestUsingJMX, so an instance serves
 * only one check; a second call on the same object fails with IllegalThreadStateException.
 */
public class WLHealthTestUsingJMXJSPHelper extends Thread {
    /**
     * Runtime class name, used as the prefix of the stack-trace messages that run logs.
     */
    private String entity = getClass().getName();

    /**
     * Result handed back to the caller: each path through run adds two entries, the measures list
     * and the debug list. The lists themselves are added, so later additions to either still reach
     * the caller.
     */
    ArrayList outputArrayList = new ArrayList();

    /**
     * Debug lines, mostly starting with "<BR>". suspendForPeriod runs on the calling thread, so
     * both threads can append here while run is active.
     */
    ArrayList debugArrayList = new ArrayList();

    /**
     * Receives the single measure string when the server loop finishes; stays empty if run fails
     * before that.
     */
    ArrayList al_measures = new ArrayList();

    ObjectName service;

    MBeanServerConnection connection;

    JMXConnector connector = null;

    /**
     * Volatile so the polling thread in checkForTimeout sees the change, together with the lists
     * filled before it.
     */
    public volatile boolean done = false;

    String host = null;

    int port = 0;

    String s_server = null;

    String s_user = null;

    String s_password = null;

    String s_protocol = null;

    boolean debug = false;

    String logMessage = null;

    /**
     * Time limit in seconds; checkForTimeout and run each convert it to milliseconds in their own
     * locals.
     */
    long timeout;

    /**
     * Closes quietly and clears the field, so a second call, from run or from the timed-out
     * caller, finds null and does nothing.
     */
    protected void closeConnector() {
        if (this.connector != null) {
            try {
                this.connector.close();
            } catch (Exception e) {
            }
            this.connector = null;
        }
    }

    /**
     * Runs one check against a fixed host on port 7001 over t3, with debug on and a 120-second
     * limit, and prints the two-entry result.
     */
    public static void main(String[] args) {
        WLHealthTestUsingJMXJSPHelper obj = new WLHealthTestUsingJMXJSPHelper();
        System.out.println(obj.getWLHealthTestUsingJMX("203.0.113.10", 7001, "weblogic", "<password>", "t3", true, 120L));

    }

    /**
     * Returns a list whose first entry is the measures list and second the debug list. It blocks
     * until run sets done or timeout seconds pass, checking every 250 ms.
     */
    public ArrayList getWLHealthTestUsingJMX(String host, int port, String s_user, String s_password, String s_protocol, boolean debug, long timeout) {
        this.host = host;
        this.port = port;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
        // The fields must be set before start, because run reads them on the new thread;
        // Thread.start makes these writes visible to it.
        start();

        ArrayList outputList = new ArrayList();

        int code = 0;
        // outList holds 1.0 and the output when run finished, or 0.0 and the caller's own timeout
        // notes when the worker was stopped.
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            double d = ((Double) outList.get(0)).doubleValue();
            if (d == 1) {
                // outList.get(1) is this same outputArrayList here, since checkForTimeout was
                // passed this.
                outputList = outputArrayList;
            } else {
                // Timed out: al holds the notes checkForTimeout wrote about interrupting and
                // stopping the worker.
                ArrayList al = (ArrayList) outList.get(1);
                outputList = outputArrayList;

                if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
                    // When run had already added both entries, the timeout notes join its debug
                    // list only in debug mode. Any other size, such as a single entry left by a
                    // stop between the two adds, is returned unchanged.
                    if (outputList.size() == 2) {
                        if (debug) {
                            ArrayList alLst = (ArrayList) outputList.get(1);
                            alLst.addAll(al);
                        }
                    }
                } else {
                    // Nothing came from the worker, so an empty measures list and the timeout
                    // notes keep the two-entry shape, whether or not debug is on.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }
        return outputList;

    }

    public void run() {
        try {
            // Domain runtime service MBean; its DomainConfiguration attribute leads to the list of
            // configured servers.
            this.service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
            if (this.debug)
                debugArrayList.add("<BR> Connected after authentication");
        } catch (MalformedObjectNameException e) {
            if (this.debug) {
                this.logMessage = "zenreRo Exception: ";
                this.logMessage = "<BR> " + printOutStackTrace(this.entity + ":" + this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = null;
            }
            closeConnector();
            this.outputArrayList.add(new ArrayList());
            this.outputArrayList.add(this.debugArrayList);
            return;
        } catch (Exception e) {
            if (this.debug) {
                this.logMessage = "zenreRo Exception: . User name and password provided in test configuration may not be correct.";

                this.logMessage = "<BR>" + printOutStackTrace(this.entity + ":" + this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = null;
            }
            closeConnector();
            this.outputArrayList.add(new ArrayList());
            this.outputArrayList.add(this.debugArrayList);
            return;
        }

        try {
            closeConnector();

            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.domainruntime";
            JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host, this.port, jndiroot + mserver);

            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, this.s_user);
            h.put(Context.SECURITY_CREDENTIALS, this.s_password);
            // JMXConnectorFactory looks up the client provider for the protocol under this
            // package.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

            // A quarter of the overall limit in milliseconds, never below 30000. Timeout 120 gives
            // 120000 / 4 = 30000; 60 gives 15000, which is raised to 30000; 200 gives 50000. The
            // same value bounds the connect wait and goes into the environment as the request
            // waiting timeout.
            int jmxconnect_timeout = (int) (this.timeout * 1000) / 4;
            if (jmxconnect_timeout < 30000) {
                jmxconnect_timeout = 30000;
            }
            if (jmxconnect_timeout > 0) {
                Long timeOutInLong = new Long(jmxconnect_timeout);
                h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
            }

            try {
                // Waits at most jmxconnect_timeout ms. A failure arrives here as an IOException,
                // RuntimeException or Error, as sorted by connectWithTimeoutForWebLogic12.
                this.connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
                // Added even when debug is off.
                debugArrayList.add("<BR> JMXConnect " + this.connector);
            } catch (IOException e) {
                this.logMessage = "Error in JMXConnectorFactor";

                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                this.logMessage = "";
                debugArrayList.add(this.logMessage);
                // The helper's background thread writes the connector field directly, so a
                // connector may exist despite the failure; it is closed before the rethrow.
                if (this.connector != null) {
                    this.logMessage = "<BR> Going to close the JMX connector ";
                    debugArrayList.add(this.logMessage);
                    this.logMessage = "";

                    try {
                        this.connector.close();
                    } catch (IOException e1) {
                        this.logMessage = "Exception occur while close the JMX connector";
                        this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                        debugArrayList.add(this.logMessage);
                        this.logMessage = "";
                    }

                    this.logMessage = "<BR> After call close JMX connector ";
                    debugArrayList.add(this.logMessage);
                    this.logMessage = "";
                }
                // No connection: the failure ends the run through the catch below.
                throw e;
            }
            try {
                // JMXConnectorFactory.connect already returns a connected connector, and under the
                // JMXConnector contract a repeated connect has no effect. If this fails, the
                // connector is closed and the run goes on.
                this.connector.connect();
            } catch (Exception e) {
                this.logMessage = "Error in JMXConnector ";
                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                this.logMessage = "";
                if (this.connector != null) {
                    this.logMessage = "<BR> Going to close the JMX connector ";
                    debugArrayList.add(this.logMessage);
                    this.logMessage = "";

                    try {
                        this.connector.close();
                    } catch (IOException e1) {
                        this.logMessage = "Exception occur while close the JMX connector";
                        this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                        debugArrayList.add(this.logMessage);
                        this.logMessage = "";
                    }

                    this.logMessage = "<BR> After call close JMX connector ";
                    debugArrayList.add(this.logMessage);
                    this.logMessage = "";
                }
            }

            try {
                // On failure connection stays null. The DomainConfiguration read then fails into
                // its own catch, and the Servers read fails and ends the run.
                this.connection = this.connector.getMBeanServerConnection();
            } catch (IOException e) {
                this.logMessage = "Error in MBeanServerConnection ";
                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                this.logMessage = "";

                if (this.connection instanceof JMXConnector) {
                    try {
                        ((JMXConnector) this.connection).close();
                    } catch (IOException e1) {
                        this.logMessage = "Error in while close MBeanServerConnection";
                        this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e1);
                        debugArrayList.add(this.logMessage);

                        this.logMessage = "";
                    }
                }
            }

            if (this.debug) {
                debugArrayList.add("<BR> This is after establishing the connection " + this.connection);
            }

            ObjectName domain = null;
            try {
                // On failure domain stays null and is passed as null to the Servers read below.
                domain = (ObjectName) this.connection.getAttribute(this.service, "DomainConfiguration");
            } catch (Exception e) {
                this.logMessage = "Error in DomainConfiguration ";
                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = "";

                if (this.connection instanceof JMXConnector) {
                    try {
                        ((JMXConnector) this.connection).close();
                    } catch (IOException e1) {
                        this.logMessage = "Error in while close DomainConfiguration";
                        this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e1);
                        debugArrayList.add(this.logMessage);

                        this.logMessage = "";
                    }
                }
            }

            if (this.debug && domain != null) {
                debugArrayList.add("<BR> Domain: " + domain.toString());
            }

            ObjectName[] servers = null;
            try {
                // One configuration MBean name per server in the domain.
                servers = (ObjectName[]) this.connection.getAttribute(domain, "Servers");
            } catch (Exception e) {
                this.logMessage = "Error in Servers ";
                printOutStackTrace(this.logMessage, e);
                this.logMessage = "";

                if (this.connection instanceof JMXConnector) {
                    try {
                        ((JMXConnector) this.connection).close();
                    } catch (IOException e1) {
                        this.logMessage = "Error in while close Servers";
                        this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e1);
                        debugArrayList.add(this.logMessage);

                        this.logMessage = "";
                    }
                }
                // Without the server list there is no measure: the failure ends the run through
                // the catch below.
                throw e;
            }

            String strHealthState = "";
            String serverState = "";

            int healthOk = 0;
            int healthWarn = 0;
            int healthCritical = 0;
            int healthFailed = 0;
            int healthOverloaded = 0;

            ArrayList healthOkArrayList = new ArrayList();
            ArrayList healthWarnArrayList = new ArrayList();
            ArrayList healthCriticalArrayList = new ArrayList();
            ArrayList healthFailedArrayList = new ArrayList();
            ArrayList healthOverloadedArrayList = new ArrayList();

            ArrayList unknownArrayList = new ArrayList();
            int unknown = 0;

            int noOfServers = 0;
            // A null result gives zero iterations and a measure string with "-" in every group.
            if (servers != null) {
                noOfServers = servers.length;
            }
            for (int i = 0; i < noOfServers; i++) {
                // Read outside the inner try, so a failure here skips the remaining servers and
                // goes to the outer catch, and no measure is added.
                String serverName = (String) this.connection.getAttribute(servers[i], "Name");
                try {
                    // Runtime MBean name built from the server name. For example, ms1 gives
                    // com.bea:Name=ms1,Location=ms1,Type=ServerRuntime, looked up on the domain
                    // runtime connection.
                    ObjectName ser = new ObjectName("com.bea:Name=" + serverName + ",Location=" + serverName + ",Type=ServerRuntime");

                    serverState = (String) this.connection.getAttribute(ser, "State");
                    HealthState serverHealthState = (HealthState) this.connection.getAttribute(ser, "HealthState");
                    // Codes 0 to 4 map to OK, WARN, CRITICAL, FAILED and OVERLOADED. At most one
                    // if matches, and a code outside 0 to 4 puts the server in no list.
                    int hState = serverHealthState.getState();
                    if (hState == 0) {
                        strHealthState = "HEALTH_OK";

                        healthOkArrayList.add(serverName);

                        healthOk++;
                    }
                    if (hState == 1) {
                        strHealthState = "HEALTH_WARN";

                        healthWarnArrayList.add(serverName);

                        healthWarn++;
                    }

                    if (hState == 2) {
                        strHealthState = "HEALTH_CRITICAL";

                        healthCriticalArrayList.add(serverName);

                        healthCritical++;
                    }

                    if (hState == 3) {
                        strHealthState = "HEALTH_FAILED";

                        healthFailedArrayList.add(serverName);

                        healthFailed++;
                    }

                    if (hState == 4) {
                        strHealthState = "HEALTH_OVERLOADED";

                        healthOverloadedArrayList.add(serverName);

                        healthOverloaded++;
                    }

                } catch (InstanceNotFoundException e) {
                    // No runtime MBean exists under that name. The server is counted and named as
                    // unknown, which shows only in the debug list and not in the measure.
                    unknown++;
                    strHealthState = "UNKNOWN";
                    serverState = "SHUTDOWN (or Not Reachable)";

                    unknownArrayList.add(serverName);
                } catch (Exception e) {
                    // Any other failure skips just this server, which lands in no list.
                    if (this.debug) {
                        this.logMessage = "Zenrero exception while check the instance :";
                        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
                        debugArrayList.add(this.logMessage);
                        this.logMessage = null;
                    }
                }
                if (this.debug) {
                    debugArrayList.add("<BR> Server: " + serverName + ",\t State: " + serverState + ",\tHealth state :" + strHealthState);
                }
            }
            String healthOkServers = arrayListToStringConvert(healthOkArrayList);
            String healthWarnServers = arrayListToStringConvert(healthWarnArrayList);
            String healthCriticalServers = arrayListToStringConvert(healthCriticalArrayList);
            String healthFailedServers = arrayListToStringConvert(healthFailedArrayList);
            String healthOverloadedServers = arrayListToStringConvert(healthOverloadedArrayList);
            if (this.debug) {
                debugArrayList.add("<BR> health Ok Server  names list : " + healthOkServers);
                debugArrayList.add("<BR> health Warn Server  names list : " + healthWarnServers);
                debugArrayList.add("<BR> health Critical Server  names list : " + healthCriticalServers);
                debugArrayList.add("<BR> health Failed Server  names list : " + healthFailedServers);
                debugArrayList.add("<BR> health Overloaded Server  names list : " + healthOverloadedServers);
            }
            // Example: AdminServer and ms1 at OK and ms2 at WARN give
            // "WLHealthTest:HEALTH_OK#AdminServer$ms1,HEALTH_WARN#ms2,HEALTH_CRITICAL#-,HEALTH_FAILED#-,HEALTH_OVERLOADED#-".
            String s_measures = "WLHealthTest:HEALTH_OK#" + healthOkServers + ",HEALTH_WARN#" + healthWarnServers + ",HEALTH_CRITICAL#" + healthCriticalServers + ",HEALTH_FAILED#" + healthFailedServers + ",HEALTH_OVERLOADED#" + healthOverloadedServers;

            this.al_measures.add(s_measures);
            if (this.debug)
                debugArrayList.add("<BR> Unknown server count :" + unknown + " Unknown server list  :" + arrayListToStringConvert(unknownArrayList));
            // Closes and clears connector, so the closing block after the try normally takes its
            // null branch.
            closeConnector();
        } catch (Exception e) {
            // Any failure in the connect or query steps lands here. al_measures stays empty, so
            // the caller gets an empty measures list.
            if (this.debug) {
                this.logMessage = "Zenrero exception  :";
                this.logMessage = "<BR> " + printOutStackTrace(this.entity + ":" + this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = null;
            }
            closeConnector();
        }
        // Added before the closing steps, so the messages those steps append still reach the
        // caller through the same debug list.
        this.outputArrayList.add(this.al_measures);
        this.outputArrayList.add(this.debugArrayList);
        if (this.connection != null) {
            this.logMessage = "Going to close the MBeanServerConnection ";
            debugArrayList.add(this.logMessage);
            this.logMessage = "";

            if (this.connection instanceof JMXConnector)
                try {
                    ((JMXConnector) this.connection).close();
                    this.logMessage = "<BR> MBeanServerConnection is closed ";
                    debugArrayList.add(this.logMessage);
                } catch (IOException e1) {
                    this.logMessage = "Error in while close MBeanServerConnection ";
                    this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e1);
                    debugArrayList.add(this.logMessage);

                    this.logMessage = "";
                }
        } else {
            this.logMessage = "<BR> JMBeanServerConnection null,so no need to close the MBeanServerConnection";
            debugArrayList.add(this.logMessage);

            this.logMessage = "";
        }
        if (this.connector != null) {
            this.logMessage = "<BR> Going to close the JMX connector ";
            debugArrayList.add(this.logMessage);
            this.logMessage = "";
            try {
                this.connector.close();
            } catch (IOException e) {
                this.logMessage = "Exception occur while close the JMX connector ";
                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = "";
            }
            this.logMessage = "<BR> After call close JMX connector ";
            debugArrayList.add(this.logMessage);
            this.logMessage = "";
        } else {
            this.logMessage = "<BR> JMX connector null,so no need to close the jmx connection";
            debugArrayList.add(this.logMessage);
            this.logMessage = "";
        }
        // Set after the closing messages, so the polling caller returns only once the debug list
        // is final.
        done = true;
    }

    /**
     * Polls ct.done on the calling thread. It returns a list holding 1.0 and ct.outputArrayList
     * when the worker finished, or 0.0 and its own notes when the limit passed. The sleep shrinks
     * to the time left, so the last poll lands on the limit.
     */
    private ArrayList checkForTimeout(WLHealthTestUsingJMXJSPHelper ct) {
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();

        String logMessage = null;

        long totalSleepTime = 0L;
        long sleepTime = 250L;
        // The timeout in milliseconds, in a local: the worker still reads the field in seconds.
        // With 120 the limit is 120000 ms, checked every 250 ms, i.e. up to 480 polls.
        long timeout = this.timeout * 1000L;
        do {
            suspendForPeriod(sleepTime);
            // done is checked after each sleep, so even a fast run returns only after at least 250
            // ms.
            if (ct.done) {
                mainList.add(new Double(1.0D));
                mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout) {
                logMessage = "<BR> Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // The interrupt wakes the worker if it is waiting in the connect mailbox poll.
                // closeConnector then clears the shared field from this thread, and stop ends the
                // worker wherever it is.
                ct.interrupt();
                Thread.yield();

                logMessage = "<BR>  Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";

                ct.closeConnector();
                ct.stop();
                mainList.add(new Double(0.0D));
                mainList.add(debugList);

                return mainList;
            }
            long nextSleepTime = sleepTime;
            if (timeout - totalSleepTime < nextSleepTime) {
                nextSleepTime = timeout - totalSleepTime;
            }
            sleepTime = nextSleepTime;
        } while (sleepTime > 0L);

        logMessage = "<BR>  sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.interrupt();
        Thread.yield();

        ct.closeConnector();
        ct.stop();

        mainList.add(new Double(0.0D));
        mainList.add(debugList);
        return mainList;
    }

    /**
     * Sleeps until a deadline fixed at entry. An interrupt or other early wake is logged and the
     * loop sleeps again for the time left, so the period passes in full. For example, a 250 ms
     * call woken after 100 ms sleeps about 150 ms more. The caught InterruptedException clears the
     * thread's interrupt flag.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        for (long currentTime; sleepPeriod > 0L; sleepPeriod = nextMeasureTime - currentTime) {
            try {
                Thread.sleep(sleepPeriod);
            } catch (Exception e) {
                this.logMessage = "Exception occur while suspendForPeriod ";
                this.logMessage = "<BR> " + printOutStackTrace(this.logMessage, e);
                debugArrayList.add(this.logMessage);
                this.logMessage = "";
            }

            currentTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns the full stack trace text of ex, or ex.toString() if writing the trace fails;
     * userMessage does not appear in the returned text.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        String execptionMessage = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        } catch (Exception e2) {
            execptionMessage = ex.toString();
        }
        return execptionMessage;
    }

    /**
     * Marks each executor thread as a daemon, so a connect still blocked after the caller gives up
     * does not keep the JVM from exiting.
     */
    private class DaemonThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }

    }

    /**
     * One factory per instance, used by the single-thread executor in
     * connectWithTimeoutForWebLogic12.
     */
    private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

    // Connects on a daemon thread so a hanging connect can be abandoned after the timeout.
    private JMXConnector connectWithTimeoutForWebLogic12(JMXServiceURL url, long timeout, TimeUnit unit, Map environment) throws IOException {
        String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
        // One-slot mailbox shared by the two threads, where the first offer wins. The connect
        // thread offers its connector or error; the waiting side, after a timeout, offers "" to
        // claim the slot.
        final BlockingQueue mailbox = new ArrayBlockingQueue(1);

        ExecutorService executor = Executors.newSingleThreadExecutor(this.daemonThreadFactory);

        executor.submit(new Runnable() {
            public void run() {
                try {
                    // Also written straight into the connector field, so run can see and close it
                    // even when the result is lost.
                    connector = JMXConnectorFactory.connect(url, environment);
                    // The offer fails only after the waiting side has claimed the slot, so a late
                    // connector is closed here.
                    if (!mailbox.offer(connector))
                        connector.close();
                } catch (Throwable t) {
                    mailbox.offer(t);
                }
            }
        });
        Object result = null;
        try {
            result = mailbox.poll(timeout, unit);
            // If "" cannot be placed, the connect thread filled the slot just after the poll
            // ended, and take returns that result. If "" is placed, result stays null.
            if ((result == null) && (!mailbox.offer("")))
                result = mailbox.take();
            executor.shutdown();
            try {
                // shutdown does not interrupt the connect, so this can wait up to another timeout
                // ms while a slow connect runs. MILLISECONDS matches the unit that run passes.
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        } catch (InterruptedException e) {
            executor.shutdown();
            try {
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
            }
        } catch (Throwable e) {
            executor.shutdown();
            try {
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
            }
            throw e;
        }

        // A null result means the wait ran out or was interrupted. Throwing null below then raises
        // a NullPointerException, which leaves through the RuntimeException clause.
        if (result == null) {
            debugArrayList.add("JMX Connection timed out: " + url);
        }
        if (result instanceof JMXConnector) {
            return (JMXConnector) result;
        }
        try {
            // Rethrows the connect thread's failure with its own type where the throws clause
            // allows it, and wraps any other checked Throwable in an IOException.
            throw (Throwable) result;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Joins entries with "$", or returns "-" for a null or empty list. For example, ["ms1"] gives
     * "ms1" and ["ms1", "ms2", "ms3"] gives "ms1$ms2$ms3".
     */
    private String arrayListToStringConvert(ArrayList ar) {
        String tmpString = "-";
        if (ar != null && !ar.isEmpty() && ar.size() > 0) {
            if (ar.size() == 1) {
                tmpString = String.valueOf(ar.get(0));
                return tmpString;
            }

            int k = ar.size();
            for (int j = 0; j < k; j++) {
                String s1 = String.valueOf(ar.get(j));
                if (j == 0)
                    tmpString = s1;
                else {
                    tmpString = tmpString + "$" + s1;
                }
            }
            return tmpString;
        }

        return tmpString;
    }
}
