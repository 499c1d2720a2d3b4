/*
 * Measures WebLogic Jolt connection pools over JNDI on a worker thread while the calling thread
 * waits with a deadline. getWLJoltConnPoolTest copies the connection settings into fields, starts
 * this object as a thread and polls the volatile done flag through checkForTimeout. run connects,
 * reads each pool's runtime MBean and leaves a two-element list of measure strings and debug
 * strings in outputArrayList before setting done. If the deadline passes first, the caller closes
 * the shared context, stops the worker and merges timeout messages into the result. Because a
 * Thread can be started only once, each instance serves one call.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JoltConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JoltConnectionRuntimeMBean;

/**
 * Each instance is both the worker thread and the holder of its result; the fields below are
 * written by the caller before start and read by run.
 */
public class WLJoltConnPoolTestJSPHelper extends Thread {
    private String entity = getClass().getName();
    Set runtimes = null;
    /**
     * Result handed back to the caller: element 0 is the list of measure strings, element 1 the
     * debug list; run replaces it wholesale on success.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    /**
     * One line per Jolt pool, in the form WLJoltConnPoolTest:name,state,max,active,free.
     */
    ArrayList al_measures = new ArrayList();
    /**
     * Set by run as its last step on every path; volatile so the polling caller sees it, and with
     * it the outputArrayList written before it.
     */
    public volatile boolean done = false;
    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    /**
     * Given in seconds, then turned into milliseconds in place by checkForTimeout.
     */
    long timeout;
    String logMessage = null;
    MBeanHome home = null;
    /**
     * Shared with the timing thread, which may close it through closeContext when the worker
     * overruns.
     */
    public Context ctx = null;

    /**
     * Builds a WebLogic JNDI context for url, authenticating as s_user with s_pass; naming
     * failures propagate to the catch blocks in run.
     */
    protected Context getInitialContext(String url, String s_user, String s_pass)
            throws NamingException {
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Returns an empty string when there is nothing to close or the close succeeds, and an error
     * message otherwise; callers add the result to the debug list, so that list gains an empty
     * entry on success. If close throws, ctx stays set.
     */
    protected String closeContext() {
        if (this.ctx != null) {
            try {
                this.ctx.close();
            } catch (Exception r) {
                return entity + ":closeContext: Error in Context close";
            }
            ctx = null;
        }
        return "";
    }
    /**
     * Runs one measurement with debug on and a 120 second timeout, and prints the returned list.
     */
    public static void main(String args[])
    {
    	WLJoltConnPoolTestJSPHelper obj = new WLJoltConnPoolTestJSPHelper();
    	System.out.println("JOLT connection pool :"+obj.getWLJoltConnPoolTest("192.168.8.243",
                "7001", "weblogic", "<password>", "AdminServer", "t3", true,120));
    }
    /**
     * Returns [measures, debug]. When checkForTimeout reports completion (code 1), the worker's
     * list is returned as is; on timeout (code 0), the worker's partial list is reused, and the
     * timeout messages are added to its debug list or become that list, as the branches below
     * decide.
     */
    public ArrayList getWLJoltConnPoolTest(String host, String s_port,
            String s_user, String s_password, String s_server,
            String s_protocol, boolean debug, long timeout) {
        this.host = host;
        this.port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
        // Runs run on the new thread; a second call on the same object would throw
        // IllegalThreadStateException.
        this.start();
        ArrayList outputList = new ArrayList();
        int code = 0;
        // Blocks this thread until run sets done or the timeout expires.
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            Double d = (Double) outList.get(0);
            // The Double is auto-unboxed, so the completion code 1.0 compares equal to 1.
            if (d == 1) {
                outputList = this.outputArrayList;
            } else {
                ArrayList al = (ArrayList) outList.get(1);
                outputList = this.outputArrayList;
                if (outputList != null && !outputList.isEmpty()
                        && outputList.size() > 0) {
                    // When debug is off, the timeout messages are dropped here and the partial
                    // result is returned unchanged.
                    if (outputList.size() == 2 && debug) {
                        ArrayList alLst = (ArrayList) outputList.get(1);
                        alLst.addAll(al);
                    }
                } else {
                    // Nothing was stored before the stop, so an empty measure list is paired with
                    // the timeout messages.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }

        return (outputList);
    }

    /**
     * Every failure path below closes the context, stores an empty measure list plus the debug
     * list, sets done and returns, so the caller returns that result at once.
     */
    public void run() {
        // Falls back to the name localhome when no server name is given; the name becomes the
        // suffix of the MBeanHome lookup.
        if (this.s_server == null || this.s_server.equals("")) {
            this.s_server = "localhome";
        }
        try {
            ctx = this.getInitialContext(this.s_protocol + "://" + this.host
                    + ":" + port, this.s_user, this.s_password);
            // MBeanHome is bound under weblogic.management.home. followed by the server name; an
            // unknown name raises NameNotFoundException.
            this.home = (MBeanHome) ctx.lookup("weblogic.management.home."
                    + this.s_server);
            if (this.debug) {
                debugArrayList.add(entity
                        + ":getWLJoltConnPoolTest: context lookup created");
            }

        }  // permission exception, NameNotFound, communication exception, other
        catch (NoPermissionException npe) {

            // Stack traces are captured only in debug mode; the context is closed and the empty
            // result stored either way.
            if (debug) {
                logMessage = entity
                        + ":getWLJoltConnPoolTest Exception: User may not have sufficient permission ";
                logMessage = printOutStackTrace(logMessage, npe);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (NameNotFoundException nnf) {
            if (debug) {
                logMessage = entity + ":getWLJoltConnPoolTest: "
                        + "Please check the URL. Server name " + "<b>"
                        + s_server + "</b>" + " is not found :";
                logMessage = printOutStackTrace(logMessage, nnf);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (CommunicationException ce) {
            if (debug) {
                logMessage = entity
                        + ":getWLJoltConnPoolTest: There is no server running at :"
                        + s_protocol + "//" + host + ":" + port + " : ";
                logMessage = printOutStackTrace(logMessage, ce);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (Exception e) {

            if (debug) {
                logMessage = entity
                        + ":getWLJoltConnPoolTest: Exception thrown while creating the Weblogic Context ";
                logMessage = printOutStackTrace(logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // Also prints this failure to standard error, whether or not debug is on.
            e.printStackTrace();
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
        /* get the Weblogic MBeans */
        try 
        {
            // Queries every Jolt pool runtime MBean on the server by type name; an empty set only
            // adds a debug note and yields no measures.
            Set joltRunTimes = home
                    .getMBeansByType("JoltConnectionPoolRuntime");
            if (joltRunTimes.size() == 0 && debug) {
                debugArrayList.add(entity
                        + ":getWLJoltConnPoolTest : WLJOLTCONNECTIONPOOL "
                        + this.s_server + " has no JOLTCONNECTION pools");
            }
            Iterator i = joltRunTimes.iterator();
            while (i.hasNext()) {
                // Reset for each pool so that the count covers only that pool's connections.
                double activeConn = 0;
                JoltConnectionPoolRuntimeMBean jcp = (JoltConnectionPoolRuntimeMBean) i
                        .next();
                JoltConnectionRuntimeMBean[] jcm = jcp.getConnections();
                for (int j = 0; j < jcm.length; j++) {
                    JoltConnectionRuntimeMBean jcrm = jcm[j];
                    // Only connections reporting isAlive count as active.
                    if (jcrm.isAlive())
                        activeConn++;
                }
                double maxConn = jcp.getMaxCapacity();
                // Free is capacity minus live connections; for example, capacity 10 with 3 alive
                // gives a line ending 10.0,3.0,7.0, since doubles print with a decimal point.
                double freeConn = maxConn - activeConn;
                String output = "WLJoltConnPoolTest:" + jcp.getPoolName()
                        + "," + jcp.getPoolState() + "," + maxConn + ","
                        + activeConn + "," + freeConn;
                al_measures.add(output);
            }
            home = null;
            debugArrayList.add(closeContext());
        }  catch (Exception e) {
            if (debug) {
                logMessage = entity
                        + ":getWLJoltConnPoolTest: Exception thrown while processing MBeans<br>";
                logMessage = printOutStackTrace(logMessage, e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // Unlike the connect failures, this path does not return, so lines already gathered in
            // al_measures still reach the result built below.
            debugArrayList.add(closeContext());
        }

        // A fresh list is filled before done is set, so the caller never reads a half-built
        // success result.
        this.outputArrayList = new ArrayList();
        this.outputArrayList.add(al_measures);
        this.outputArrayList.add(debugArrayList);
        this.done = true;
    }

    // checkForTimeOut
    private ArrayList checkForTimeout(WLJoltConnPoolTestJSPHelper ct) {
        // Returns [1.0, worker's outputArrayList] once done is seen, or [0.0, timeout messages]
        // after stopping the worker. It polls every 250 ms; for example, a timeout of 120 becomes
        // 120000 ms, so the worker is stopped after 480 polls without done.
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250; // 250 milli seconds
        // Converts seconds to milliseconds by overwriting the field, so this may run only once per
        // object.
        timeout = timeout * 1000;
        while (true) {
            this.suspendForPeriod(sleepTime);
            // Checked before the deadline test, so a worker that finishes during the last poll
            // still counts as done.
            if (ct.done) {
                mainList.add(new Double(1));
                mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout) {
                logMessage = "Timed out and hence going to kill the thread :"
                        + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // interrupt wakes a worker blocked in an interruptible call; closeContext then
                // releases the shared context, and stop ends the thread by throwing ThreadDeath in
                // it.
                ct.interrupt();
                Thread.yield();
                logMessage = " Timed out and killed the thread :"
                        + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            // Caps the next poll at the time still left before the deadline.
            long nextSleepTime = sleepTime;
            if ((timeout - totalSleepTime) < nextSleepTime) {
                nextSleepTime = timeout - totalSleepTime;
            }
            sleepTime = nextSleepTime;

            if (sleepTime <= 0) {
                logMessage = " sleepTime less than zero in checkForTimeout :"
                        + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.interrupt();
                Thread.yield();
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
        }
    }

    /**
     * Sleeps until a fixed wall-clock instant and sleeps again for the remainder if sleep ends
     * early; for example, asked for 250 ms and woken after 100, it sleeps 150 more. Exceptions
     * from sleep are printed and do not shorten the wait.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0L) {
            try {
                Thread.sleep(sleepPeriod);
            } catch (Exception e) {
                System.out.println(e);
            }
            long currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
    }

    /**
     * Returns the user message and then the full stack trace of ex as text, or ex.toString() if
     * capturing the trace throws.
     */
    public String printOutStackTrace(String userMessage, Exception ex) {
        // Prefixes the message with [StackTrace] : and ends it with : before the trace text.
        String logMessage = "[StackTrace] :" + userMessage + " :";
        String execptionMessage = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        } // ignore if get wrong in getting stack trace
        catch (Exception e2) {
            execptionMessage = ex.toString();
        }
        return logMessage + execptionMessage;
    }
}
