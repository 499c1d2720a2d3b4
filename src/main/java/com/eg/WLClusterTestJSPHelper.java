/*
 * Reads cluster statistics for one named server through a JNDI connection on a worker thread,
 * while the calling thread waits under a time limit. getWLClusterTest stores the connection
 * settings in fields, starts this object as a thread and then polls through checkForTimeout until
 * run sets the volatile done flag or the limit passes. run looks up the management home for the
 * server and walks its ServerRuntime MBeans. For each one whose name matches, it builds a
 * comma-separated measure line from the cluster runtime. Results come back in outputArrayList as
 * two entries, measure strings then debug messages, and a timeout merges the poller's messages
 * into that same shape.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NoPermissionException;

import weblogic.management.MBeanHome;
import weblogic.management.runtime.ClusterRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

public class WLClusterTestJSPHelper extends Thread {

	/**
	 * Shared by both threads: run opens it, and closeContext may be called from the polling thread
	 * on timeout.
	 */
	public javax.naming.Context ctx = null;
	private String entity = this.getClass().getName();	
	Set runtimes = null;	
	/**
	 * Once run ends, this holds exactly two lists: measures at index 0 and debug messages at index
	 * 1.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * Volatile so the polling thread sees run's final write; run sets it only after both entries
	 * are in outputArrayList.
	 */
	public volatile boolean done = false;	
	String host = null;
	String port =  null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Given in seconds; checkForTimeout multiplies this field by 1000 in place.
	 */
	long timeout;	
	
	/**
	 * Builds the JNDI environment from the provider URL and the principal and credentials, and
	 * returns the context it opens, which is the one run then uses for lookup.
	 */
	protected javax.naming.Context getInitialContext(String url, String s_user, String s_pass) 
	throws javax.naming.NamingException {
		weblogic.jndi.Environment env = new weblogic.jndi.Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}
	
    /**
     * Returns "" when there is no context or closing succeeds, or an error text otherwise; callers
     * add this result to the debug list, so a clean close leaves an empty string entry. ctx is
     * cleared only when close succeeds.
     */
    protected String closeContext() {
    	if (ctx != null) {
        	try {
        		ctx.close();
        	}
        	catch (Exception r) {
        		 return entity +":closeContext: Error in Context close";
        	}
        	ctx=null;
    	}   
    	return "";
    }
    
    public static void main(String[] args) {
    	
    	WLClusterTestJSPHelper obj = new WLClusterTestJSPHelper();
    	// Runs one check with debug on and a 120-second limit, and prints the returned two-entry
    	// list.
    	System.out.println(obj.getWLClusterTest("192.168.8.243", "8001", "weblogic", "<password>", "MServer1", "t3",true,120));
    }
    
	
	public ArrayList getWLClusterTest(String host, String s_port, String s_user, String s_password, String s_server, String s_protocol,boolean debug, long timeout) {
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// Starts this object's own thread; a Thread can be started only once, so each instance
		// serves a single call and a second call throws IllegalThreadStateException.
		start();
		ArrayList outputList = new ArrayList();
		int code  = 0;
		// outList[0] is a Double, 1 when run finished and 0.0 on timeout; outList[1] is run's
		// output list or the timeout messages.
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
		double d = ((Double)outList.get(0)).doubleValue();	
			// An exact comparison works because checkForTimeout only ever stores 1 or 0.0.
			if (d == 1) {
				outputList = this.outputArrayList;
			} else {
				ArrayList al = (ArrayList)outList.get(1);
				outputList = this.outputArrayList;
				// Timed out before run wrote anything: the result becomes an empty measure list
				// plus the poller's timeout messages.
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);		
				} else {				
					// run had already written both entries, so the timeout messages are appended
					// to its debug list, but only in debug mode.
					if (outputList.size() == 2) {
						if (debug) {
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);				
						}				
					}
				}
			}
			}
		return outputList;

		}
	
	public void run() {
		MBeanHome home = null;						
	
   	// A null or empty server name becomes "localhome", which is used both in the lookup name and
   	// in the name match below.
   	if(s_server == null || s_server.equals("")) {
		s_server = "localhome";		
	}
	try {   		
		ctx = getInitialContext(s_protocol + "://" + host + ":" + port , s_user, s_password);
		home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
		runtimes = home.getMBeansByType("ServerRuntime");
		// No ServerRuntime MBeans ends the run with no measures, and done tells the caller at
		// once.
		if (runtimes == null || runtimes.size() == 0) {
			if (debug) {
				debugArrayList.add(this.entity + ":getWLClusterTest: <BR>" + " No ServerRuntime " + "<BR>");
			}
			debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			done = true;
			return;
		}
		if (debug) {
			debugArrayList.add(this.entity + ":getWLClusterTest: context lookup created");
		}
	} catch (NoPermissionException npe) {
		if (debug) {
	  	    logMessage = this.entity + ":getWLClusterTest Exception: User may not have sufficient permission ";      
	  	    logMessage = printOutStackTrace(logMessage, npe);
	  	    debugArrayList.add(logMessage);
	  	    logMessage = null;
		}
		debugArrayList.add(this.closeContext());
		this.outputArrayList.add(new ArrayList());
		this.outputArrayList.add(this.debugArrayList);
		done = true;
		return;
	} catch (NameNotFoundException nnf) {
		if (debug) {
			logMessage = this.entity + ":getWLClusterTest: Please check the URL. Server name <b>" + s_server + 
				"</b> is not found :";
			logMessage = printOutStackTrace(logMessage, nnf);
        	debugArrayList.add(logMessage);
        	logMessage = null;
		}
		debugArrayList.add(this.closeContext());
		this.outputArrayList.add(new ArrayList());
		this.outputArrayList.add(this.debugArrayList);
		done = true;
		return;
	} catch (CommunicationException ce) {
		if (debug) {
    		logMessage = this.entity + ":getWLClusterTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
    		logMessage = printOutStackTrace(logMessage, ce);
    		debugArrayList.add(logMessage);
    		logMessage = null;
		}
		debugArrayList.add(this.closeContext());
		this.outputArrayList.add(new ArrayList());
		this.outputArrayList.add(this.debugArrayList);
		done = true;
		return;
	} catch (Exception e) {
		if (debug) {
			logMessage = this.entity + ":getWLClusterTest: Exception thrown while creating the Weblogic Context ";
        	logMessage = printOutStackTrace(logMessage, e);
        	debugArrayList.add(logMessage);
        	logMessage = null;
		}
		debugArrayList.add(this.closeContext());
		this.outputArrayList.add(new ArrayList());
		this.outputArrayList.add(this.debugArrayList);
		done = true;
		return;
	}
	try {
		ServerRuntimeMBean srt;
		// Every runtime is checked; only those whose name equals s_server add a measure, so a
		// match that occurs nowhere leaves the measure list empty.
		Iterator i = runtimes.iterator();
		while(i.hasNext()) {
			srt = (ServerRuntimeMBean) i.next();
	           //check for the name of the server as well.
            if(srt.getName().equals(this.s_server)){	
				// A matching server outside any cluster adds no measure and the loop moves on.
				if(srt.getClusterRuntime() == null) {
					if(debug){
					debugArrayList.add("WLClusterTest.jsp : Server not part of any clusters");
					}
				    continue;
				}
				ClusterRuntimeMBean crt = srt.getClusterRuntime();	
                if (debug){
				debugArrayList.add( "<br>server Name is            : " + s_server);
                debugArrayList.add( "<br>Alive Server Count        : " + crt.getAliveServerCount());
                debugArrayList.add( "<br>Fragments Sent            : " + crt.getFragmentsSentCount());
                debugArrayList.add( "<br>fragments Received        : " + crt.getFragmentsReceivedCount());
                debugArrayList.add( "<br>Foreign Fragments Dropped : " + crt.getForeignFragmentsDroppedCount());
                debugArrayList.add( "<br>Multicast Messages Lost   : " + crt.getMulticastMessagesLostCount());
                debugArrayList.add( "<br>Resend Requests           : " + crt.getResendRequestsCount());
                debugArrayList.add( "<br>Primary Count             : " + crt.getPrimaryCount());
			}
            // Seven counts in a fixed order: alive servers, fragments sent, fragments received,
            // foreign fragments dropped, multicast messages lost, resend requests, primary count;
            // for example "WLClusterTest:2,40,38,0,0,1,5".
            String output = "WLClusterTest:" + crt.getAliveServerCount() + "," + crt.getFragmentsSentCount() + "," + crt.getFragmentsReceivedCount()
					+ "," + crt.getForeignFragmentsDroppedCount() + "," + crt.getMulticastMessagesLostCount() + "," + crt.getResendRequestsCount()
					+ "," + crt.getPrimaryCount();
			al_measures.add(output);
		}
		} 
		home = null;
		// On success the close result is recorded too, so a clean close adds "" to the debug list.
		debugArrayList.add(this.closeContext());
	} catch (Exception e) {
		if (debug) {
			logMessage = this.entity + ": Exception thrown while processing MBeans<br>";
			logMessage = printOutStackTrace(logMessage, e);
			debugArrayList.add(logMessage);
			logMessage = null;
		}
		debugArrayList.add(this.closeContext());
		this.outputArrayList.add(new ArrayList());
		this.outputArrayList.add(this.debugArrayList);
		done = true;
		return;
	}						
	this.outputArrayList.add(al_measures);
	this.outputArrayList.add(this.debugArrayList);
	// Set last so that the poller never reads a half-built output list.
	this.done = true;
}

	/**
	 * Checks regularly whether the thread was completed within the time limit given.
	 * It also collects results, and adds that data to output to be returned.
	 */
	private ArrayList checkForTimeout(WLClusterTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		
		String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250; // every 0.25 seconds we check
        
        // For example a timeout of 120 becomes 120000 ms, which allows up to 480 polls of 250 ms.
        timeout = timeout * 1000;
        
        do {
        	// The first check comes only after a full sleep, so even an instant result is returned
        	// no sooner than 250 ms.
        	suspendForPeriod(sleepTime);
            if (ct.done) {
            	mainList.add(new Double(1));
            	// Returns the worker's own list object, which getWLClusterTest then hands back to
            	// its caller.
            	mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            
            // ensure we will not exceed the limit -- in case timeout does not precisely match a multiple of sleepTime.
            if (totalSleepTime >= timeout) { 
            	logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
            	debugList.add(logMessage);
            	logMessage = "";
                // interrupt() alone won't end the worker thread; stop() is what ends it.
            	ct.interrupt();
		Thread.yield();
                logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage ="";
                // Closes the worker's context from this thread, because the stopped worker will
                // not reach its own close.
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0.0));
                mainList.add(debugList);
                return mainList;
            }
            // Shortens the last sleep so the total lands exactly on the limit; with 1100 ms, four
            // polls reach 1000, the next sleep is 100, and the total of 1100 triggers the timeout
            // branch.
            long nextSleepTime = sleepTime;
            if ((timeout - totalSleepTime) < nextSleepTime) {
            	nextSleepTime = timeout - totalSleepTime;  // ensures that we don't pass the timeout.
            }
            sleepTime = nextSleepTime;
        } while (sleepTime > 0);
				logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        // interrupt() alone won't end the worker thread; stop() is what ends it.
    	ct.interrupt();                
	Thread.yield();
        
        ct.closeContext();
        ct.stop();
        mainList.add(new Double(0.0));
        mainList.add(debugList);
        return mainList;
    }
    
    // simple function to do sleep
	private void suspendForPeriod(long sleepPeriod) {
        // Sleeps against a fixed deadline: after each wake-up, including an early wake-up from an
        // interrupt, the remaining time is recomputed and the loop sleeps again until the deadline
        // passes.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        
        while (sleepPeriod > 0) {
            try { 
                Thread.sleep(sleepPeriod); 
            } 
            catch (Exception e) { 
            	// An interrupted sleep is only printed to standard output; the loop then keeps
            	// waiting for the rest of the period.
            	System.out.println(e); 
            }
            long currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
	}
	
	/**
	 * Prints ex's stack trace into a PrintWriter over a StringWriter and returns that text; if
	 * printing throws, ex.toString() is returned instead.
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
		}
		catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		
		return execptionMessage;
    }
  }
