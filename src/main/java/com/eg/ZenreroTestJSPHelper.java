/*
 * Polls a WebLogic server over JNDI for execute queue statistics and heap figures, with a timeout
 * enforced by the calling thread. getZenreroTestStats stores the connection settings in fields and
 * starts this instance as a thread. run connects, reads every ExecuteQueueRuntime MBean and builds
 * one summary string, while the caller polls the shared done flag through checkForTimeout. Each
 * return path of run fills outputArrayList with a measures list and the debug list. If the timeout
 * in seconds elapses first, the caller interrupts and stops the thread.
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
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;

/**
 * Each instance runs one poll on its own thread; getZenreroTestStats starts this thread, so a
 * second call on the same instance makes Thread.start throw IllegalThreadStateException.
 */
public class ZenreroTestJSPHelper extends Thread {

	/**
	 * Runtime class name, used as the prefix of every debug message.
	 */
	private String entity = this.getClass().getName();
	
	/**
	 * Shared result: run adds exactly two entries, the measures list (empty on failure) and then
	 * debugArrayList, so callers read indexes 0 and 1.
	 */
	ArrayList outputArrayList = new ArrayList();
	/**
	 * closeContext's return value is added on every path, even with debug off, so this list can
	 * hold empty strings.
	 */
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Holds the single summary string on success.
	 */
	ArrayList al_measures = new ArrayList();

	/**
	 * Set at the end of run, on success and on every failure path, so the caller returns as soon
	 * as the run ends.
	 */
	public volatile boolean done = false;

	String host = null;
	String port = "";
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Seconds as passed in; checkForTimeout overwrites it with milliseconds.
	 */
	long timeout;
	
	/**
	 * A field rather than a local so the timing-out caller can close it from its own thread.
	 */
	public Context ctx = null;

	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);

		return env.getInitialContext();
	}

	/**
	 * Returns an empty string when there is no context or it closed; if close throws, ctx stays
	 * set and a message is returned instead.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception r) {
				return entity+":closeContext: Error in Context close";
			}
			ctx = null;
		}
		return "";
	}

	/**
	 * Runs one poll with fixed settings and prints the two-entry result list.
	 */
	public static void main(String[] args) {

		ZenreroTestJSPHelper obj = new ZenreroTestJSPHelper();
		ArrayList test = obj
				.getZenreroTestStats("192.168.11.212", "7008", "weblogic", "<password>", "AdminServer", "t3",  true, 120);
		
		System.out.println(test);
	}

	/**
	 * Blocks until run finishes or the timeout passes, then returns the list with measures at
	 * index 0 and debug messages at index 1.
	 */
	public ArrayList getZenreroTestStats(String host, String s_port, String s_user, String s_password, String s_server,
			String s_protocol,  boolean debug, long timeout) {
		
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout=timeout;
		
		// All fields must be assigned before this, since run reads them on the new thread.
		start();
		
		ArrayList outputList = new ArrayList();

		int code = 0;
		ArrayList outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			// 1 means the worker finished; 0 means checkForTimeout gave up.
			double d = ((Double) outList.get(0)).doubleValue();

			if (d == 1) {
				outputList = this.outputArrayList;

			} else {
				// The timeout messages gathered by checkForTimeout.
				ArrayList al = (ArrayList) outList.get(1);

				outputList = this.outputArrayList;

				// A stopped worker may have added nothing, so the same two-entry shape is built
				// here.
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
										
					outputList.add(new ArrayList());
					outputList.add(al);
				} else if (outputList.size() == 2) {
					// Timeout messages reach the worker's own debug list only in debug mode.
					if (debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
		}

		return outputList;
	}

	public void run() {

		MBeanHome home = null;
		Set allMBeans = null;

		// With no name, the lookup becomes weblogic.management.home.localhome.
		if (this.s_server == null || this.s_server.equals("")) {
			this.s_server = "localhome";
		}

		try {

			// weblogic context instantiate
			ctx = getInitialContext(this.s_protocol + "://" + this.host + ":" + this.port, this.s_user,
					this.s_password);

			// Use the server name to get localhome or adminhome

			home = (MBeanHome) ctx.lookup("weblogic.management.home." + this.s_server);

			allMBeans = home.getMBeansByType("ExecuteQueueRuntime");

			// No queues yields the failure shape: an empty measures list plus debug messages.
			if (allMBeans == null || allMBeans.size() == 0) {
				if (debug) {
					this.debugArrayList.add(entity+":getZenreroTestStats: <BR>" + " No Execute Queue Runtime "
							+ "<BR>");
				}
				this.debugArrayList.add(this.closeContext());
				this.outputArrayList.add(new ArrayList());
				this.outputArrayList.add(this.debugArrayList);
				this.done = true;
				return;
			}

			if (debug) {
				this.debugArrayList.add(entity+":getZenreroTestStats: context lookup created");
			}

		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity+":getZenreroTestStats Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				this.debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			this.done = true;
			return;
		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity+":getZenreroTestStats: Please check the URL. Server name <b>" + this.s_server
						+ "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				this.debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			this.done = true;
			return;
		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity+":getZenreroTestStats: There is no server running at :" + this.s_protocol + "//"
						+ this.host + ":" + this.port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				this.debugArrayList.add(logMessage);
				logMessage = null;
			}

			this.debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			this.done = true;
			return;

		} catch (Exception e) {
			if (debug) {
				logMessage = entity+":getZenreroTestStats: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				this.debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			this.done = true;
			return;
		}

		try {
					
			// Placeholders, replaced by the Runtime readings below.
			long heapFree=-5;
			long heapTotal=-5;
			long maxMemory=-5;
			
			long pendingReq =0;
			long servicedReq =0;
			long totalPending=0;
			String servicedString = "";
						
			// Pending counts are summed across queues, e.g. 3 and 2 give 5, while serviced totals
			// stay per queue as "|name#count".
			Iterator it = allMBeans.iterator();
			while (it.hasNext()) {
				ExecuteQueueRuntimeMBean exe_queue = (ExecuteQueueRuntimeMBean) it.next();
				pendingReq=exe_queue.getPendingRequestCurrentCount();
				
				totalPending = totalPending + pendingReq;
				
				servicedReq=exe_queue.getServicedRequestTotalCount();
				servicedString = servicedString+"|"+exe_queue.getName()+"#"+servicedReq;
			}
			
		    // Runtime readings describe the JVM running this code.
		    Runtime rt = Runtime.getRuntime();

		    heapTotal = rt.totalMemory();
		    heapFree = rt.freeMemory();
		    maxMemory = rt.maxMemory();
		    
		    if (debug) {
		    	// Integer division by 1048576 bytes truncates, e.g. 1572864 bytes shows as 1 MB.
		    	this.debugArrayList.add(" <BR> Total Memory (Bytes):"+heapTotal+" ,In MB :"+(heapTotal/1048576));
		    	this.debugArrayList.add(" <BR> Free Memory (Bytes) :"+heapFree+" ,In MB :"+(heapFree/1048576));
		    	this.debugArrayList.add(" <BR> Max Memory (Bytes) :"+maxMemory+" ,In MB :"+(maxMemory/1048576));
		    }
		    // Example: "zenreRoNEWPERF:5,|q1#120|q2#4,<max>,<free>"; the serviced part begins with
		    // '|'.
		    String output = 
		    		"zenreRoNEWPERF:"+totalPending+","+servicedString+","+maxMemory+","+heapFree;
													
			al_measures.add(output);
		
			home = null;
			this.debugArrayList.add(this.closeContext());

		} catch (Exception e) {
			if (debug) {
				logMessage = entity+":getZenreroTestStats: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				this.debugArrayList.add(logMessage);
				logMessage = null;
			}
			this.debugArrayList.add(this.closeContext());
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			this.done = true;
			return;
		}

		// Success shape: the one-string measures list, then the debug list.
		this.outputArrayList.add(this.al_measures);
		this.outputArrayList.add(this.debugArrayList);
		this.done = true;

	}

	/**
	 * Returns [Double(1), the worker's outputArrayList] when done is seen, or [Double(0), timeout
	 * messages] after the worker is interrupted, its context closed and the thread stopped.
	 */
	private ArrayList checkForTimeout(ZenreroTestJSPHelper ct) {
		/**
		 * Calling thread wakes up periodically and checks whether the worker
		 * thread is done; on timeout it interrupts and stops the worker thread
		 */
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250L;

		// Converts seconds to milliseconds in place, e.g. 120 becomes 120000, allowing up to 480
		// sleeps of 250 ms.
		timeout = timeout * 1000;

		while (true) {

			// done is checked only after a sleep, so even a fast run costs at least 250 ms.
			suspendForPeriod(sleepTime);

			if (ct.done == true) {
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;

			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupt first, then close the shared context, then force the thread to stop.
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
			} else {
				// Caps the next sleep at the time left before the deadline.
				long nextSleepTime = sleepTime;
				if ((timeout - totalSleepTime) < nextSleepTime)
					nextSleepTime = timeout - totalSleepTime;
				sleepTime = nextSleepTime;
			}

			if (sleepTime <= 0) {
				break;
			}

		}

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

	/**
	 * Sleeps until an absolute deadline; if sleep ends early, for example on interrupt, the loop
	 * sleeps the remainder. Exceptions are printed, not thrown.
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
	 * Result is "[StackTrace] :" + message + " :" followed by the full printed stack trace.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		StringWriter sw = null;
		PrintWriter pw = null;
		String execptionMessage = null;

		userMessage = "[StackTrace] :" + userMessage + " :";

		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e2) {
			// Falls back to the exception's own string if printing the trace fails.
			execptionMessage = ex.toString();
		}
		return userMessage + execptionMessage;
	}

}
