/*
 * Gathers connector connection-pool counters from a WebLogic server on a worker thread and hands
 * them back within a time limit. getWLConnectorTest stores the settings, starts this object as a
 * thread and polls it through checkForTimeout. run looks up the server's MBeanHome over JNDI,
 * reads the pools of each ConnectorServiceRuntime, and fills outputArrayList with two elements,
 * the measure strings (or an empty list on failure) and the debug messages, before it sets the
 * volatile done flag. On timeout the poller interrupts and stops the worker and closes its context
 * itself.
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
import weblogic.management.runtime.ConnectorConnectionPoolRuntimeMBean;
import weblogic.management.runtime.ConnectorServiceRuntimeMBean;

public class WLConnectorTestJSPHelper extends Thread{

  /**
   * JNDI context opened by run; the polling thread also closes it on timeout.
   */
  public Context ctx = null;
  private String entity = this.getClass().getName();
  Set runtimes = null;

  /* Output array list */
  ArrayList outputArrayList = new ArrayList();

  /**
   * Debug messages; run also appends closeContext's result here, an empty string on success or an
   * error note.
   */
  ArrayList debugArrayList = new ArrayList();
  /**
   * One comma-separated measure string per connection pool.
   */
  ArrayList al_measures = new ArrayList();
  /**
   * Set only after outputArrayList is filled, and volatile so the polling thread sees that order.
   */
  public volatile boolean done = false;
  String host = null, port = null, s_server = null,
      s_user = null, s_password = null, s_protocol = null;
  boolean debug = false;

  String logMessage = null;
  /**
   * Given in seconds, then turned into milliseconds in place by checkForTimeout.
   */
  long timeout;

    /**
   * This function establishes the Weblogic server connection
   * @param url provider URL of the server
   * @param s_user user name
   * @param s_pass password
   */

  protected Context getInitialContext(String url, String s_user,
      String s_pass) throws NamingException {

    // Opens a WebLogic JNDI context for the provider URL and credentials; naming errors go to run,
    // which sorts them into its catch blocks.
    Environment env = new Environment();
    env.setProviderUrl(url);
    env.setSecurityPrincipal(s_user);
    env.setSecurityCredentials(s_pass);

    return (env.getInitialContext());
  }


  /**
   * Closes the context
   */
  protected String closeContext() {
    // Returns an empty string when there was nothing to close or closing worked, else an error
    // message; ctx stays set when close fails.
    if (ctx != null) {

      try {
        ctx.close();
      } catch (Exception e) {
        return (entity + ":closeContext: Error in Context close");
      }
      ctx = null;
    }
    return "";
  }

  
  /**
   * Runs one test with fixed arguments and a 120 second limit and prints the returned list.
   */
  public static void main(String args[]){

  	WLConnectorTestJSPHelper obj= new WLConnectorTestJSPHelper();
  	System.out.println(obj.getWLConnectorTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true, 120));
  }     
  /**
   * This function is called to get the connector details.
   * @param host is the IP address of the host
   * @param s_port is the port number of the host
   * @param s_user is the user name of the weblogic
   * @param s_password is the password of the weblogic authentication
   * @param s_server is the server name
   * @param s_protocol is the protocol used to connect
   * @param debug is used for debugging purpose
   * @param timeout timeout in seconds to kill the thread
   * @return ArrayList obtained from weblogic connector MBean
   */
  public ArrayList getWLConnectorTest(String host, String s_port,
      String s_user, String s_password, String s_server, String s_protocol,
      boolean debug, long timeout) {
    // Settings go into fields because run takes no arguments; since a thread can be started only
    // once, each instance serves a single call.
    this.host = host;
    this.port = s_port;
    this.s_server = s_server;
    this.s_user = s_user;
    this.s_password = s_password;
    this.s_protocol = s_protocol;
    this.debug = debug;
    this.timeout = timeout;

    /* Start the thread */
    this.start();

    /* Invoking the test to be timed here */
    ArrayList outputList = new ArrayList();
    ArrayList outList = null, timeoutMessages;
    int code = 0;
    // Blocks the caller until the worker sets done or the time limit passes.
    outList = checkForTimeout(this);

    if (outList != null && !outList.isEmpty() && outList.size() > 0)  {
      double status = ((Double) outList.get(0)).doubleValue();

      // 1.0 means the worker finished, so its own two-element output is returned as it is.
      if (status == 1.0) {
           outputList = outputArrayList;
      } else {
        // Timed-out case: an empty worker output is filled with an empty measure list plus the
        // timeout messages, while a complete two-element output gets the timeout messages added to
        // its debug list, in debug mode only.
        timeoutMessages = (ArrayList) outList.get(1);
        outputList = outputArrayList;
        if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
          outputList.add(new ArrayList());
          outputList.add(timeoutMessages);
        }else if( outputList.size() == 2 && debug ){
          ArrayList debugOut = (ArrayList)outputList.get(1);
          debugOut.addAll(timeoutMessages);
        }
      }
    }
    return outputList;
  }

  /**
   * Every exit adds exactly two elements to outputArrayList and then sets done, so the poller can
   * return as soon as it sees the flag.
   */
  public void run() {

      MBeanHome home             = null;
      ConnectorServiceRuntimeMBean csr = null;
      ConnectorConnectionPoolRuntimeMBean []  ccps =null;
      ConnectorConnectionPoolRuntimeMBean ccp =null;
      Set serviceRuntimes =null;

      if (s_server == null || s_server.equals("")) {
        // With no server name the lookup uses the localhome binding.
        s_server = "localhome"; /* Default to local home */
      }

      try {

        ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
                                s_user, s_password);

        // For server AdminServer this looks up weblogic.management.home.AdminServer.
        home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
        serviceRuntimes =  home.getMBeansByType("ConnectorServiceRuntime");

        // With no connector services there is nothing to measure, so an empty measure list is
        // reported.
        if(serviceRuntimes  == null ||  serviceRuntimes.size()==0 ){
          if(debug){
            debugArrayList.add(entity + ":getWLConnectorTest: <BR>"+
                               " no Service Runtimes " + "<BR>");
          }
          /* Close the context if it is not closed */
          debugArrayList.add(closeContext());
          outputArrayList.add(new ArrayList());
          outputArrayList.add(debugArrayList);
          done = true;
          return ;
        }

        if(debug){
          debugArrayList.add(entity + ":getWLConnectorTest: context lookup created");
        }


      } catch (NoPermissionException npe) {

        // Each failure path below has the same shape: an optional debug trace, closing the
        // context, then an empty measure list, the debug list and done.
        if (debug)  {
          logMessage = entity +
             ":getWLConnectorTest Exception: User may not have sufficient permission ";
          logMessage = printOutStackTrace(logMessage, npe);
          debugArrayList.add(logMessage);
          logMessage = null;
        } /* End of if debug block */

        /* Close the context if it is not closed */
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return ;
      } catch (NameNotFoundException nnf) {

        if (debug)  {
          logMessage = entity +
                       ":getWLConnectorTest: Please check the URL." +
                       " Server name <b>" + s_server +
                       "</b> is not found :";
          logMessage = printOutStackTrace(logMessage, nnf);
          debugArrayList.add(logMessage);
          logMessage = null;
        } /* End of if debug block */

        /* Close the context if it is not closed */
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return ;

      } catch (CommunicationException ce) {

        if (debug)  {
          logMessage = entity +
                       ":getWLConnectorTest: There is no server running at :"
                       + s_protocol + "//" + host + ":" +
                       port + " : ";
          logMessage = printOutStackTrace(logMessage, ce);
          debugArrayList.add(logMessage);
          logMessage = null;
        } /* End of if debug block */

        /* Close the context if it is not closed */
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return ;
      }  catch (Exception e) {

        if (debug)  {
          logMessage = entity +
                 ":getWLConnectorTest: Exception thrown while creating " +
                 "the Weblogic Context ";
          logMessage = printOutStackTrace(logMessage, e);
          debugArrayList.add(logMessage);
          logMessage = null;
        } /* End of if debug block */

        /* Close the context if it is not closed */
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return ;
      }

      try {

        Iterator iterator = serviceRuntimes.iterator();
        while (iterator.hasNext()) {

          csr =  (ConnectorServiceRuntimeMBean)iterator.next();
          ccps = csr.getConnectionPools();
          if(debug) debugArrayList.add("ConnectionPools  length :"+ccps.length);

          for(int j=0;j<ccps.length;j++){

            ccp = ccps[j];

            if(debug) debugArrayList.add("<br><b>Measures for " +ccp.getPoolName()+"</b>");

            if(debug)
            {
              // Measures
              debugArrayList.add("<br>Active connections current count     : " + ccp.getActiveConnectionsCurrentCount());
              debugArrayList.add("<br>Active connections high count        : " + ccp.getActiveConnectionsHighCount());
              debugArrayList.add("<br>Connections created total count      : " + ccp.getConnectionsCreatedTotalCount());
              debugArrayList.add("<br>Connections destroyed total count    : " + ccp.getConnectionsDestroyedTotalCount());
              debugArrayList.add("<br>Connections matched total count      : " + ccp.getConnectionsMatchedTotalCount());
              debugArrayList.add("<br>Connections rejected total count     : " + ccp.getConnectionsRejectedTotalCount());
              debugArrayList.add("<br>Free connections current             : " + ccp.getFreeConnectionsCurrentCount());
              debugArrayList.add("<br>Free connections high count          : " + ccp.getFreeConnectionsHighCount());
              debugArrayList.add("<br>Supports transaction                 : " + ccp.getTransactionSupport());
              debugArrayList.add("<br>Recycled connections total count     : " + ccp.getRecycledTotal());
              debugArrayList.add("<br>Max capacity\t\t\t\t\t     : " + ccp.getMaxCapacity());
            }

            // Fields follow pool name in this order: active current, active high, created,
            // destroyed, matched, rejected, free current, free high, recycled, max capacity;
            // transaction support appears only in the debug output.
            al_measures.add("WLConnectorTest:"+ccp.getPoolName()+","+ccp.getActiveConnectionsCurrentCount() +","+ccp.getActiveConnectionsHighCount() + ","  + ccp.getConnectionsCreatedTotalCount() + "," +
		ccp.getConnectionsDestroyedTotalCount() + "," + ccp.getConnectionsMatchedTotalCount() + "," +
		ccp.getConnectionsRejectedTotalCount() + "," + ccp.getFreeConnectionsCurrentCount() + "," +
		ccp.getFreeConnectionsHighCount() + "," + ccp.getRecycledTotal() + "," + ccp.getMaxCapacity());
          }
        }
	/* Release remaining objects */
        home = null;
        /* Close the context */
        debugArrayList.add(closeContext());

      } catch (Exception e) {

        // A failure on any pool discards the measures already gathered, since only an empty list
        // is reported.
        if (debug) {
          logMessage = entity + ": getWLConnectorTest Exception thrown " +
           "while processing MBeans<br>";
          logMessage = printOutStackTrace(logMessage, e);
          debugArrayList.add(logMessage);
          logMessage = null;
        }

        /* Close the context if it is not closed */
        debugArrayList.add(closeContext());
        outputArrayList.add(new ArrayList());
        outputArrayList.add(debugArrayList);
        done = true;
        return ;
      }


      outputArrayList.add(al_measures);
      outputArrayList.add(debugArrayList);
      done = true;
    }

  /**
   * Polls the worker every 250 ms and adds each period slept to a running total. Returns [1.0,
   * worker output] once done is seen, or [0.0, timeout messages] after interrupting the worker,
   * closing its context and stopping it. Example: timeout 120 becomes 120000 ms, about 480 polls;
   * timeout 0 still waits one 250 ms period before giving up.
   */
  private ArrayList checkForTimeout(WLConnectorTestJSPHelper ct) {

    ArrayList debugList = new ArrayList();
    ArrayList mainList = new ArrayList();
    String logMessage = null;
    long totalSleepTime = 0L;
    long sleepTime = 250L; // milliseconds

    // Changes the field itself, so a second call on the same object would scale it again.
    timeout *= 1000; // Seconds converted to milliseconds

    while (true) {

      suspendForPeriod(sleepTime);

      // done is checked before the time check, so work that finishes during the last period still
      // counts.
      if (ct.done) {
        mainList.add(new Double(1.0));
        mainList.add(ct.outputArrayList);
        return mainList;
      }

      totalSleepTime += sleepTime;

      if (totalSleepTime >= timeout) {
        // Timed out
        logMessage = "Timed out and hence going to kill the thread :"
                     + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.interrupt();
        Thread.yield();
        logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.closeContext();
        ct.stop();
        mainList.add(new Double(0.0));
        mainList.add(debugList);
        return mainList;
      }

      long nextSleepTime = sleepTime;

      // Shortens the last sleep so the total does not pass the limit.
      if (timeout - totalSleepTime < nextSleepTime) {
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
        mainList.add(new Double(0.0));
        mainList.add(debugList);
        return mainList;
      }
    }
  }



  /*
     * Suspend processing until "sleepPeriod" milliseconds have elapsed. Note
     * that this method simply loops around Thread.sleep() until the full time
     * has elapsed. This is done to avoid premature termination caused by
     * any InterruptedExceptions.
     */
  private void suspendForPeriod(long sleepPeriod) {
    // Sleeps until a fixed deadline; after an interruption the time left is recomputed from the
    // clock, so the full period passes.
    long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
    long currentTime;

    while (sleepPeriod > 0) {

      try {

        Thread.sleep(sleepPeriod);

      } catch (Exception exception) {

        System.out.println(exception);
        // we were interrupted ...
      }

      currentTime = System.currentTimeMillis();
      sleepPeriod = nextMeasureTime - currentTime;
    }
  }


  /**
   * Prints the exception's stack trace into a StringWriter and returns that text; if this fails it
   * falls back to the exception's toString.
   */
  public String printOutStackTrace(String userMessage, Exception ex) {

    String logMessage = "[StackTrace] :" + userMessage + " :";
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

    return execptionMessage;
  }
}
