/*
 * Collects EJB pool statistics from a WebLogic server on a worker thread, with a time limit.
 * getWLEJBPoolTest stores the connection settings in fields, starts the thread, and then polls
 * with checkForTimeout. The thread runs run(), which fills outputArrayList with two lists and then
 * sets done: first the measure strings, then the debug messages. If done is not set before the
 * time limit, the poller stops the thread and returns its own timeout messages instead. Because
 * Thread.start may only be called once, each instance serves a single query.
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
import weblogic.management.runtime.EJBPoolRuntimeMBean;

public class WLEJBPoolTestJSPHelper extends Thread {

    /**
     * Runtime class name, used as the prefix of every debug message.
     */
    private String entity = this.getClass().getName();
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    /**
     * Volatile so the polling thread sees the worker's write. Every exit path of run() sets it
     * only after outputArrayList is filled.
     */
    public volatile boolean done = false;
    String host=null, port=null, s_server=null,s_user=null,s_password=null,s_protocol=null;
    boolean debug = false;
    String logMessage=null;
    long timeout;
    /**
     * Shared by both threads: run() opens it, and either run() or the timeout path closes it
     * through closeContext.
     */
    public Context ctx = null;
    
    /**
     * Builds a WebLogic JNDI context for the given provider URL, authenticating with the user and
     * password as principal and credentials.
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
     * Returns "" when there is no context or it closes normally, and an error text when close
     * throws. Callers append the result to the debug list either way. ctx is cleared only after a
     * successful close.
     */
    protected String closeContext() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception e) {
                return entity + ":" + "closeContext: Error in Context close"; 
            }
            ctx = null;
        }
        return "";
    }

    public static void main(String[] args){
        WLEJBPoolTestJSPHelper obj = new WLEJBPoolTestJSPHelper();
        System.out.println(obj.getWLEJBPoolTest("192.168.8.243", "7001", "weblogic", "<password>", "AdminServer", "t3", true, 120));
    }
    /**
     * timeout is in seconds. The return value is the two-element list built by run(): measures,
     * then debug messages. On any failure the first element is an empty list.
     */
    public ArrayList getWLEJBPoolTest(String host, String s_port, String s_user, String s_password, String s_server,
            String s_protocol, boolean debug,long timeout ) {
        this.host = host;
        this.port = s_port;
        this.s_server = s_server;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
        start();
        ArrayList outputList = new ArrayList();
        int code = 0;
        ArrayList outList = new ArrayList();
        // checkForTimeout blocks until the worker sets done or the limit passes. It always returns
        // a non-null list whose first element is 1.0 on completion or 0.0 on timeout.
        outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            double d = ((Double) outList.get(0)).doubleValue();
            if (d == 1) {
                // Reads the field directly, because run() may have replaced outputArrayList with a
                // new list before setting done.
                outputList = outputArrayList;
            } else {
                // Timeout case: al holds the poller's own timeout messages.
                ArrayList al = (ArrayList) outList.get(1);
                outputList = outputArrayList;
                if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
                    // If the worker already wrote a full result, the timeout messages are appended
                    // to its debug list, but only in debug mode.
                    if (outputList.size() == 2 && debug) {
                        ArrayList alLst = (ArrayList) outputList.get(1);
                        alLst.addAll(al);
                    }
                } else {
                    // Nothing was written yet, so the result is shaped as an empty measures list
                    // plus the timeout messages.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }
        return outputList;
    }

    public void run() {

        MBeanHome home = null;
        Set ejbPoolRuntimes = null;
     
            // An empty or missing server name falls back to "localhome", giving the lookup name
            // "weblogic.management.home.localhome".
            if (s_server == null || s_server.equals("")) {
                s_server = "localhome";
            }
            try {
                ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
                        s_user, s_password);
                home = (MBeanHome) ctx
                        .lookup("weblogic.management.home." + s_server);
                ejbPoolRuntimes = home.getMBeansByType("EJBPoolRuntime");
                // With no pool runtimes there is nothing to measure, so an empty result is
                // published and done is set early.
                if ((ejbPoolRuntimes == null)|| ejbPoolRuntimes.size()==0) {
                    if (debug){   	
                        debugArrayList.add(entity+":"+"getWLEJBPoolTest: <BR>"+" no EJBs deployed "+"<BR>");   
                    }
                    debugArrayList.add(closeContext());
                    outputArrayList.add(new ArrayList());
                    outputArrayList.add(debugArrayList);
                    done = true;
                    return;
                } else{
                    if (debug) {
                        debugArrayList.add(entity
                        + ":"
                        + "getWLEJBPoolTest: context lookup created");
                        }
                }
                
            } catch (NoPermissionException npe) {
            if (debug) {
                    logMessage = entity
                    + ":"
                    + "getWLEJBPoolTest Exception: User may not have sufficient permission ";
                logMessage = printOutStackTrace(logMessage, npe);
                debugArrayList.add(logMessage);
                logMessage = null;
                }
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
            }catch (NameNotFoundException nnf) {
            if (debug) {
                    logMessage = entity
                    + ":"
                    + "getWLEJBPoolTest: Please check the URL. Server name <b>"
                    + s_server + "</b> is not found :";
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
                    logMessage = entity + ":"
                    + "getWLEJBPoolTest: There is no server running at :"
                    + s_protocol + "//" + host + ":" + port + " : ";
                logMessage = printOutStackTrace(logMessage,ce);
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
                    + ":"
                    + "getWLEJBPoolTest: Exception thrown while creating the Weblogic Context ";
                logMessage = printOutStackTrace(logMessage,e);
                debugArrayList.add(logMessage);
                logMessage = null;
                }
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
            }
         
            try {
                // The ServerRuntime set is fetched only to check that it is non-null before the
                // pools are read.
                Set serverRuntimes = home.getMBeansByType("ServerRuntime");
                if (serverRuntimes == null) {
                    debugArrayList.add(closeContext());
                    outputArrayList.add(new ArrayList());
                    outputArrayList.add(debugArrayList);
                    done = true;
                    return;
                }

                Iterator i = ejbPoolRuntimes.iterator();
                while(i.hasNext()) 
                    {
                    EJBPoolRuntimeMBean elr =(EJBPoolRuntimeMBean)i.next();
                    // Each pool yields one comma-separated record: name, beans in use, idle beans,
                    // total timeouts, total waiters.
                    al_measures.add("WLEJBPoolTest:"+ elr.getName() + "," + elr.getBeansInUseCount() + "," + elr.getIdleBeansCount() + "," + elr.getTimeoutTotalCount() + "," + elr.getWaiterTotalCount());
                    }
                home = null;
                debugArrayList.add(closeContext());
            } catch (Exception e) {
                if (debug) {
                    logMessage = entity
                            + ": getWLEJBPoolTest Exception thrown while processing MBeans<br>"; 
                    logMessage = printOutStackTrace(logMessage,e);
                    debugArrayList.add(logMessage);
                    logMessage = null;
                }
                debugArrayList.add(closeContext());
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            }
            // A fresh list guarantees that the published result holds exactly the measures and the
            // debug messages, in that order.
            outputArrayList = new ArrayList();
            outputArrayList.add(al_measures);
            outputArrayList.add(debugArrayList);
            // Every early return sets done too, so the caller stops polling as soon as a result is
            // written.
            done = true;
        }


    /**
     * Converts timeout to milliseconds in place, then polls done every 250 ms. For example, 120
     * seconds becomes 120000 ms, which allows 480 polls before the thread is interrupted and
     * stopped. A timeout of 0 expires after the first 250 ms poll.
     */
    private ArrayList checkForTimeout(WLEJBPoolTestJSPHelper ct) {
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250;
        timeout  = timeout * 1000; 
        while(true) {
          suspendForPeriod(sleepTime );

          if( ct.done ) {
            // Completion is marked with 1.0 and timeout with 0.0, which getWLEJBPoolTest compares
            // as a double.
            mainList.add(new Double(1));
            mainList.add(ct.outputArrayList);
            return mainList;
          }
          else {
            totalSleepTime += sleepTime;

            if( totalSleepTime >= timeout ) {
                
                logMessage="Timed out and hence going to kill the thread :"+System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage="";
                // Interrupts the worker, closes its context from this thread, then stops it. The
                // result is built from this method's own debugList, not from the worker's lists.
                ct.interrupt();
                Thread.yield();
                logMessage=" Timed out and killed the thread :"+System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage="";
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            else {
              long nextSleepTime = sleepTime;

              // Shortens the last sleep to the time remaining. For example, if 100 ms remain, the
              // next sleep is 100 ms instead of 250.
              if( (timeout - totalSleepTime) < nextSleepTime ) 
                nextSleepTime = timeout - totalSleepTime;

              sleepTime = nextSleepTime;

              if( sleepTime <= 0 ) {
                
                logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage="";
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
        }
    }


    /**
     * Sleeps until a fixed wall-clock deadline rather than for a fixed duration. If woken early,
     * it sleeps again for the remainder. For example, a 250 ms request interrupted after 100 ms
     * sleeps 150 ms more. Exceptions, including interrupts, are printed and do not end the wait.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;

        while(sleepPeriod > 0) {
          try {
              Thread.sleep(sleepPeriod);
            }
          catch(Exception e) {
            System.out.println(e);
          }

          currentTime = System.currentTimeMillis();
          sleepPeriod = nextMeasureTime - currentTime;
        }
    }
    
    /**
     * Returns the stack trace of ex as printStackTrace writes it. If capturing the trace fails, it
     * falls back to ex.toString().
     */
    public String printOutStackTrace(String userMessage, Exception ex)
    {

        String messageToPrint = "[StackTrace] :" + userMessage + " :";
        String execptionMessage = null;
        try{
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        execptionMessage = sw.toString();
        pw.close();
        }
        catch ( Exception e ){
              execptionMessage = ex.toString();
            }
        return execptionMessage;
    }

}
