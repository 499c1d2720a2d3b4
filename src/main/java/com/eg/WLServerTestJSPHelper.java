/*
 * Reads every server runtime of a WebLogic server through the MBeanHome looked up over JNDI, and
 * returns one measure line per runtime plus debug text, bounded by a timeout in seconds.
 * getWLServerTest stores its arguments in fields, starts this object as a thread whose run does
 * the lookup and the reads, then polls the volatile done flag from the calling thread every 250
 * ms. The worker fills outputArrayList with the measures list and the debug list and then sets
 * done; on timeout the caller interrupts and stops the worker and returns its own timeout messages
 * instead. Each instance can run only one check, as a Thread can be started only once.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.ServerRuntimeMBean;

/********************************************************************************************
 *                     Measurement thread for the WebLogic server test
 * ******************************************************************************************
 * DESCRIPTION
 * Collects the server runtime measurements of a WebLogic server through MBeanHome,
 * bounded by a timeout.
 ********************************************************************************************/
public class WLServerTestJSPHelper extends Thread
{
 private String  entity = this.getClass().getName();

 /**
  * Result handed back to the caller: once run ends it holds two entries, the measures list then
  * the debug list.
  */
 ArrayList outputArrayList                               = new ArrayList();
 ArrayList debugArrayList                                = new ArrayList();
 /**
  * One "WLServerTest:" line per server runtime found.
  */
 ArrayList al_measures                                   = new ArrayList();
 /**
  * Written by the worker thread and polled by the caller in checkForTimeout; volatile so the
  * caller sees the write, which run makes only after the output lists are filled.
  */
 public volatile boolean  done                                    = false;

	String host                                              = null;
	String port                                              = null;
	String s_server                                          = null;
	String s_user                                            = null;
	String s_password                                        = null;
	String s_protocol                                        = null;
	boolean debug                                            = false;
	String logMessage                                        = null;
    /**
     * Seconds as passed in; checkForTimeout rewrites this field in place to milliseconds.
     */
    long timeout;
    /**
     * Opened by run and closed through closeContext, which either thread may call: the caller
     * closes it on timeout.
     */
    public Context ctx                                       = null;

protected
    Context getInitialContext( String url, String s_user, String s_pass )
    throws NamingException {
        // Builds a JNDI context from the provider URL and the credentials; any failure here is
        // thrown to run, which catches every Exception.
        Environment env = new Environment();
        env.setProviderUrl( url );
        env.setSecurityPrincipal( s_user );
        env.setSecurityCredentials( s_pass );
        return env.getInitialContext();
    }

protected
    String
    closeContext()
    {
   	  // Returns "" when there was nothing to close or the close worked, and an error text
   	  // otherwise; on a failed close ctx keeps its value, because the return comes before it is
   	  // cleared.
   	  if (ctx != null) {
          try {
              ctx.close();
          } catch ( Exception e ) {
            return(this.entity + ":closeContext: Error in Context close");
          }
          ctx = null;
    }
   return "";
   }

/**
 * Runs one check with fixed sample arguments and a 120 s timeout and prints the returned list.
 */
public static void main(String[] args) {
	WLServerTestJSPHelper obj = new WLServerTestJSPHelper();
	System.out.println(obj.getWLServerTest("192.168.8.243", "7001", "weblogic", "PASSWORD_PLACEHOLDER","AdminServer", "t3", true,120));
}

 public ArrayList getWLServerTest(String host,String s_port, String s_user,String s_password, String s_server,String s_protocol, boolean debug, long timeout)
  {
	this.host                                            = host;
	this.port                                            = s_port;
	this.s_server                                        = s_server;
	this.s_user                                          = s_user;
	this.s_password                                      = s_password;
	this.s_protocol                                      = s_protocol;
	this.debug                                           = debug;
	this.timeout                                         = timeout;

    // run reads the fields set above, so they must be stored before the thread starts.
    start();
	ArrayList outputList = new ArrayList();
	int code = 0;
	// Blocks this thread until the worker sets done or the timeout passes; element 0 is 1.0 when
	// done and 0.0 when timed out.
	ArrayList outList = checkForTimeout(this);
	if (outList != null && !outList.isEmpty() && outList.size() > 0) {
		double d = ((Double) outList.get(0)).doubleValue();
		if ( d == 1.0 ) {
			outputList = this.outputArrayList;
		} else {
			// Thread timed out
			 ArrayList al = (ArrayList) outList.get(1);
			 outputList = this.outputArrayList;
	 		// On timeout, if the worker already filled its lists, the timeout messages join its
	 		// debug list only when debug is set and there are exactly two entries; if it filled
	 		// nothing, the result becomes an empty measures list plus the timeout messages.
	 		if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
			if (outputList.size() == 2 && debug) {
				 ArrayList alLst = (ArrayList) outputList.get(1);
	       			 alLst.addAll(al);
			}
		   } else {
		         outputList.add(new ArrayList());
                         outputList.add(al);
			}
		}
		}
	return  outputList;
 }

public void run() {
    MBeanHome home = null;
    // A null or empty server name falls back to "localhome", giving the lookup name
    // "weblogic.management.home.localhome".
    if (this.s_server == null || this.s_server.equals("")) {
		this.s_server = "localhome";
	}
	try {
             ctx = getInitialContext( this.s_protocol + "://" + this.host + ":" + this.port , this.s_user,this.s_password );
	     home = (MBeanHome)ctx.lookup("weblogic.management.home." + this.s_server);
        if (debug) {
    			debugArrayList.add(this.entity + ":getWLServerTest: context lookup created");
               }
	   } catch (Exception ex) {
           if(debug) {
				logMessage  = this.entity + ":getWLServerTest Exception: User may not have sufficient permission ";
			    logMessage = printOutStackTrace(logMessage,ex);
			    debugArrayList.add(logMessage);
			    logMessage=null;
			}
	    // This runs whether or not debug is set. done is set on this path too, so the caller
	    // returns these lists at once.
	    debugArrayList.add(closeContext());
		outputArrayList.add(new ArrayList());
		outputArrayList.add(debugArrayList);
		done = true;
		return;
	   }
	 try
     {
        // Each ServerRuntime MBean gives "WLServerTest:<state>,<open sockets now>,<sockets opened
        // in total>", for example "WLServerTest:<state>,3,120"; an empty set leaves the measures
        // list empty.
        Set              serverRuntimes = home.getMBeansByType("ServerRuntime");
        if (serverRuntimes.size() == 0 && debug) {
			debugArrayList.add(this.entity + ":getWLServerTest: There is no server runtimes ");
   	   }
	  Iterator i = serverRuntimes.iterator();
          while ( i.hasNext() ) {
            ServerRuntimeMBean serverRuntime = (ServerRuntimeMBean) i.next();
            String s_measures = "WLServerTest:";
            s_measures = s_measures + serverRuntime.getState();
            s_measures = s_measures + "," + serverRuntime.getOpenSocketsCurrentCount();
            s_measures = s_measures + "," + serverRuntime.getSocketsOpenedTotalCount();
            al_measures.add(s_measures);
          }
	  home                                                = null;
	  debugArrayList.add(closeContext());    
           } catch ( Exception e ) {
				if (debug) {
				    logMessage  = this.entity + ":getWLServerTest: Exception thrown while processing MBeans<br>";
					logMessage = printOutStackTrace(logMessage,e);
				    debugArrayList.add(logMessage);
				    logMessage=null;
            	  }
 	 			// Lines read before the failure stay in al_measures and are still returned below.
 	 			debugArrayList.add(closeContext());

           }
 	  // Both lists are added whether or not the reads failed, so this path always ends with two
 	  // entries.
 	  outputArrayList.add(al_measures);
	  outputArrayList.add(debugArrayList);

     // Set last, so the caller never sees done before both lists are in place.
     done = true;
 	}

private ArrayList checkForTimeout(WLServerTestJSPHelper ct) {
	ArrayList debugList = new ArrayList();
	ArrayList mainList = new ArrayList();
	String logMessage = null;

	long totalSleepTime = 0;
        long sleepTime = 250;
        // For example 120 becomes 120000; the field itself now holds milliseconds.
        timeout = (timeout * 1000);
	// wait for timeout peroid
	do {
		// Each pass sleeps one slice, checks done, then counts the slice; the last slice is cut to
		// the remainder, so a 1.1 s timeout gives four 250 ms slices and one of 100 ms.
		suspendForPeriod(sleepTime);

		if (ct.done) {

			mainList.add(new Double(1.0));
            mainList.add(ct.outputArrayList);

			return mainList;
		}

		totalSleepTime += sleepTime;
		if (totalSleepTime >= timeout) {


			logMessage = "Timed out and hence going to kill the thread :" +
					System.currentTimeMillis();
                     		debugList.add(logMessage);
				logMessage="";
                    // interrupt wakes a worker blocked in an interruptible wait; after the context
                    // is closed, stop ends the worker by throwing ThreadDeath in it, whatever it
                    // is doing.
                    ct.interrupt();
			Thread.yield();

			logMessage = " Timed out and killed the thread :" +
					System.currentTimeMillis();
	                debugList.add(logMessage);
			logMessage="";
			//make sure that all pb are closed
			ct.closeContext();

                	ct.stop();
			// Timed-out result: 0.0 and this thread's messages; whatever the worker wrote stays in
			// outputArrayList, where getWLServerTest picks it up.
			mainList.add(new Double(0.0));
            		mainList.add(debugList);
			return mainList;

		}

		long nextSleepTime = sleepTime;
		if (timeout - totalSleepTime < nextSleepTime) {

			nextSleepTime = timeout - totalSleepTime;

		}

		sleepTime = nextSleepTime;

	} while( sleepTime > 0);

	// Same cleanup and result as the timeout branch.
	logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();
        debugList.add(logMessage);
	logMessage="";

	//make sure that all pb are closed
	ct.interrupt();
	Thread.yield();
	ct.closeContext();
        ct.stop();
	mainList.add(new Double(0.0));
        mainList.add(debugList);
	return mainList;



	}


	private void suspendForPeriod(long sleepPeriod) {
		// Sleeps until an absolute deadline: an early wake or an interrupt makes it sleep again
		// for the remainder, and the exception is only printed.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;

	while (sleepPeriod > 0) {
	    try {
			Thread.sleep(sleepPeriod);
		} catch (Exception e) {
			System.out.println(e);
		}

		currentTime = System.currentTimeMillis();
		sleepPeriod = nextMeasureTime - currentTime;

	}

}

/**
 * Returns the exception's printed stack trace as text, falling back to its toString if printing
 * fails; callers store this as the debug message.
 */
public String printOutStackTrace( String userMessage, Exception ex ) {
        String message = "[StackTrace] :" + userMessage +" :";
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
