/*
 * Reads JRockit heap, nursery, garbage-collection and processor-load figures from a WebLogic
 * server over JNDI, running the lookup on a worker thread so that the caller can give up after a
 * timeout. getWLJrockitTestStats copies its arguments into fields, starts this object as a thread
 * and blocks in checkForTimeout, which polls the volatile done flag that run sets last. run builds
 * outputArrayList as a two-element list of measurement strings and debug messages, and the caller
 * hands that list back. On timeout the caller instead stops the worker and returns its own timeout
 * messages.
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
import weblogic.management.runtime.JRockitRuntimeMBean;

public class WLJVMRockitTestJSPHelper extends Thread {

  /**
   * Runtime class name, used as the prefix of every debug message.
   */
  private String entity = this.getClass().getName();
  Set runtimes = null;
  ArrayList outputArrayList = new ArrayList();
  ArrayList debugArrayList = new ArrayList();
  ArrayList al_measures = new ArrayList();
  /**
   * Written by the worker thread and read by the polling thread; being volatile, the writes run
   * made before setting it are visible once it reads true.
   */
  public volatile boolean done = false;
  String host = null;
  String port = null;
  String s_server = null;
  String s_user = null, s_password = null, s_protocol = null;
  boolean debug = false;
  String logMessage = null;
  /**
   * Given in seconds; checkForTimeout multiplies it by 1000 in place, so afterwards it holds
   * milliseconds.
   */
  long timeout;

  public Context ctx = null;

  protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {

    Environment env = new Environment();
    env.setProviderUrl(url);
    env.setSecurityPrincipal(s_user);
    env.setSecurityCredentials(s_pass);
    return env.getInitialContext();
  }

  /**
   * Returns "" when there is no context or the close succeeds, and an error text otherwise;
   * callers add the result to the debug list, so that list gains an entry even on success.
   */
  protected String closeContext() {

    if (ctx != null) {
      try {
        ctx.close();
      } catch (Exception e) {
        return entity + ":closeContext: Error in Context close";
      }

      // Cleared only after a successful close, so a failed close leaves ctx set.
      ctx = null;
    }
    return "";
  }

  public static void main(String[] args) {
    WLJVMRockitTestJSPHelper obj = new WLJVMRockitTestJSPHelper();
    System.out.println(obj.getWLJrockitTestStats("203.0.113.10", "7001", "weblogic", "<PASSWORD>", "AdminServer", "t3", true, 120));
    // a thread can only be started once, so each run needs its own helper
    obj = new WLJVMRockitTestJSPHelper();
    System.out.println(obj.getWLJrockitTestStats("203.0.113.11", "7001", "weblogic", "<PASSWORD>", "AdminServer", "t3", true, 120));
  }

  /**
   * The result is [measures, debugMessages] whether the worker finished or failed, or an empty
   * list when checkForTimeout returns nothing.
   */
  public ArrayList getWLJrockitTestStats(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol, boolean debug, long timeout) {

    this.host = host;
    this.port = s_port;
    this.s_server = s_server;
    this.s_user = s_user;
    this.s_password = s_password;
    this.s_protocol = s_protocol;
    this.debug = debug;
    this.timeout = timeout;

    // Runs run() on a new thread; a second call on the same object throws
    // IllegalThreadStateException.
    start();

    ArrayList outputList = new ArrayList();
    int code = 0;
    ArrayList outList = checkForTimeout(this);
    if ((null != outList) && !(outList.isEmpty()) && (outList.size() > 0)) {
      // 1.0 means the worker set done; 0.0 means it was stopped on timeout.
      double d = ((Double) outList.get(0)).doubleValue();
      if (d == 1) {
        outputList = outputArrayList;
      } else {
        // Timeout branch: element 1 now holds the poller's timeout messages, not the worker's
        // output.
        ArrayList al = (ArrayList) outList.get(1);
        outputList = outputArrayList;
        // If the worker had built nothing yet, the result becomes an empty measure list plus the
        // timeout messages.
        if ((null == outputList) || (outputList.isEmpty()) || !(outputList.size() > 0)) {
          outputList.add(new ArrayList());
          outputList.add(al);
        } else if ((outputList.size() == 2) && debug == true) {
          ArrayList alLst = (ArrayList) outputList.get(1);
          alLst.addAll(al);
        }

      }
    }
    return outputList;
  }

  public void run() {
    MBeanHome home = null;

    // An empty server name falls back to "localhome", so the lookup name becomes
    // "weblogic.management.home.localhome".
    if (s_server == null || s_server.equals(""))
      s_server = "localhome";

    try {
      ctx = getInitialContext(s_protocol + "://" + host + ":" + port, s_user, s_password);
      home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
      runtimes = home.getMBeansByType("JRockitRuntime");
      // With no JRockitRuntime MBeans the result is an empty measure list plus debug messages, and
      // nothing is measured.
      if (runtimes == null || runtimes.size() == 0) {
        if (debug) {
          debugArrayList.add(entity + ":getWLJrockitTestStats: <BR>" + " no JRockitRuntime " + "<BR>");
        }
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return;
      }
      if (debug)
        debugArrayList.add(entity + ":getWLJrockitTestStats: context lookup created");
    }

    catch (NoPermissionException npe) {
      if (debug) {
        logMessage = entity + ":getWLJrockitTestStats Exception: User may not have sufficient permission ";
        logMessage = printOutStackTrace(logMessage, npe);
        debugArrayList.add(logMessage);
        logMessage = null;
      }
      debugArrayList.add(closeContext());
      // Every failure branch sets done once its result is complete, so the caller returns it at
      // once.
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      done = true;
      return;
    }

    catch (NameNotFoundException nnf) {
      if (debug) {
        logMessage = entity + ":getWLJrockitTestStats: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
        logMessage = printOutStackTrace(logMessage, nnf);
        debugArrayList.add(logMessage);
        logMessage = null;
      }
      debugArrayList.add(closeContext());
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      done = true;
      return;
    }

    catch (CommunicationException ce) {
      if (debug) {
        logMessage = entity + ":getWLJrockitTestStats: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";

        logMessage = printOutStackTrace(logMessage, ce);
        debugArrayList.add(logMessage);
        logMessage = null;
      }
      debugArrayList.add(closeContext());
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      done = true;
      return;
    }

    catch (Exception e) {
      if (debug) {
        logMessage = entity + ":getWLJrockitTestStats: Exception thrown while creating the Weblogic Context ";
        logMessage = printOutStackTrace(logMessage, e);
        debugArrayList.add(logMessage);
        logMessage = null;
      }
      debugArrayList.add(closeContext());
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      done = true;
      return;
    }

    // The loop runs only after a successful lookup with at least one runtime.
    try {
      JRockitRuntimeMBean crt;
      Iterator i = runtimes.iterator();

      while (i.hasNext()) {
        crt = (JRockitRuntimeMBean) i.next();
        // Each entry is "WLJrockitTest:" followed by seven comma-separated values in the order
        // total heap, used heap, free heap, nursery size, GC count, GC time and processor load.
        al_measures.add("WLJrockitTest:" +
               crt.getTotalHeap() + "," +
               crt.getUsedHeap() + "," +
               crt.getFreeHeap() + "," +
               crt.getTotalNurserySize() + "," +
               crt.getTotalGarbageCollectionCount() + "," +
               crt.getTotalGarbageCollectionTime() + "," +
               crt.getJvmProcessorLoad());
      }
      home = null;
      debugArrayList.add(closeContext());
    } catch (Exception e) {
      if (debug) {
        logMessage = entity + ": getWLJrockitTestStats Exception thrown while processing MBeans<br>";
        logMessage = printOutStackTrace(logMessage, e);
        debugArrayList.add(logMessage);
        logMessage = null;
      }
      debugArrayList.add(closeContext());
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      done = true;
      return;
    }
    // A fresh list replaces any earlier content; the caller reads this field only after done is
    // true, which the volatile write makes safe to see.
    outputArrayList = new ArrayList();
    outputArrayList.add(al_measures);
    outputArrayList.add(debugArrayList);
    done = true;
  }

  // Polls until the worker thread is done or the timeout (in seconds) elapses;
  // element 0 of the result is 1.0 on completion and 0.0 when the thread was stopped.
  private ArrayList checkForTimeout(WLJVMRockitTestJSPHelper ct) {
    ArrayList debugList = new ArrayList();
    ArrayList mainList = new ArrayList();
    String logMessage = null;
    long totalSleepTime = 0;
    // Polls every 250 ms; with timeout 120 the limit is 120000 ms, reached after 480 polls.
    long sleepTime = 250;
    timeout = timeout * 1000;
    while (true) {

      suspendForPeriod(sleepTime);
      // Checked after each sleep, so completion is noticed at most one poll interval late.
      if (ct.done) {
        mainList.add(new Double(1));
        mainList.add(ct.outputArrayList);
        return mainList;
      }
      totalSleepTime += sleepTime;
      // A timeout of 0 ends the wait after the first 250 ms sleep.
      if (totalSleepTime >= timeout) {
        logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        // The poller closes the worker's context itself, then stop forces the worker to end; its
        // partial output is not returned here.
        ct.interrupt();
        Thread.yield();
        logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.closeContext();
        ct.stop();
        mainList.add(new Double(0));
        mainList.add(debugList);
        return mainList;

      }
      long nextSleepTime = sleepTime;
      // The last sleep is trimmed to the time left, so the total wait never passes the timeout.
      if ((timeout - totalSleepTime) < nextSleepTime) {
        nextSleepTime = (timeout - totalSleepTime);
      }
      sleepTime = nextSleepTime;
      if (sleepTime <= 0) {
        logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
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
   * Sleeps until a fixed deadline, recomputing the time left after each wake, so an interrupted
   * sleep is printed and resumed for the remainder.
   */
  private void suspendForPeriod(long sleepPeriod) {
    long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

    while (sleepPeriod > 0) {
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
   * Produces "[StackTrace] :" plus the message, " :" and the full stack trace, falling back to
   * ex.toString() if writing the trace fails.
   */
  public String printOutStackTrace(String userMessage, Exception ex) {
    StringBuilder sb = new StringBuilder();
    sb.append("[StackTrace] :");
    sb.append(userMessage);
    sb.append(" :");
    String execptionMessage = null;
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      execptionMessage = sw.toString();
      pw.close();
    } catch (Exception e) {
      execptionMessage = ex.toString();
    }
    return sb.toString() + execptionMessage;
  }
}
