/*
 * Reads execute queue statistics from a WebLogic server over JNDI on a worker thread and returns
 * them within a deadline. getWeblogicThreadStats stores the connection settings in fields, starts
 * this object as a thread and blocks in checkForTimeout, which polls the volatile done flag every
 * 250 ms. run looks up the server's MBeanHome, formats one line per ExecuteQueueRuntime MBean and
 * fills outputArrayList with two lists, measures then debug text, before setting done. On timeout
 * the caller interrupts and stops the worker, closes the shared context and merges its own timeout
 * messages into the result.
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
import weblogic.management.runtime.ExecuteThread;

// zenreRo Weblogic Thread Stats Test JSP Helper

public class ZenreroThreadJSPHelper extends Thread {

	/**
	 * Shared between threads: run opens it, and both run and checkForTimeout close it through
	 * closeContext, which resets it to null after a successful close.
	 */
	public Context ctx = null;

	private String entity = this.getClass().getName(); // Used in logging statements

	/**
	 * Result handed back to the caller; each path through run adds exactly two elements to it, the
	 * measures list first and debugArrayList second.
	 */
	ArrayList outputArrayList = new ArrayList();

	/**
	 * Holds debug text and also the return value of every closeContext call made by run, so it can
	 * contain empty strings even when debug is off.
	 */
	ArrayList debugArrayList = new ArrayList();

	/**
	 * One formatted string per execute queue that was read without an exception.
	 */
	ArrayList al_measures = new ArrayList();

	/**
	 * Set by run once both result lists are in outputArrayList, on every path. The calling thread
	 * polls it in checkForTimeout.
	 */
	public volatile boolean done = false;

	String host = null;

	String port = null;

	String s_server = null;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	/**
	 * Seconds as passed in; checkForTimeout multiplies it by 1000 in place, so it holds
	 * milliseconds from then on.
	 */
	long timeout;

	// simple method to get initial context
	protected Context getInitialContext(String url, String s_user, String s_pass)
			throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * Closes ctx if it is set and clears it; returns an empty string on success or when there is
	 * no context, and an error message when close throws, in which case ctx stays set.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {

				return (entity + ":closeContext: Error in Context close");
			}
			ctx = null;
		}
		return "";
	} // closeContext

	/**
	 * Runs one collection against a fixed server with debug on and a 120 second timeout, then
	 * prints the two-element result list.
	 */
	public static void main(String[] args) {
		ZenreroThreadJSPHelper obj = new ZenreroThreadJSPHelper();
		System.out
				.println(obj.getWeblogicThreadStats("192.168.9.165", "7001",
						"weblogic", "<password>", "AdminServer", "t3", true,
						120));
	}

	/**
	 * Blocks the calling thread until run finishes or the timeout in seconds passes, and returns a
	 * list of two lists, measures then debug text. Because it calls start, an instance serves a
	 * single call; a second call makes Thread.start throw IllegalThreadStateException.
	 */
	public ArrayList getWeblogicThreadStats(String host, String s_port,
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

		// The fields are assigned before start, so run sees these settings.
		start();
		ArrayList outputList = new ArrayList();
		int code = 0;

		ArrayList outList = checkForTimeout(this);

		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();

			// 1 means run set done in time, and outputArrayList already holds both lists.
			if (d == 1) {

				outputList = this.outputArrayList;
			}

			else {
				// Timeout path: the second element holds the messages written by checkForTimeout.
				ArrayList al = (ArrayList) outList.get(1);

				outputList = outputArrayList;
				// If run had already published its lists before being stopped, they are kept, and
				// the timeout messages are appended to the debug list only when debug is on.
				if (outputList != null && !outputList.isEmpty()
						&& outputList.size() > 0) {
					// The second element is the debug list, so append the
					// timeout messages to it
					if (outputList.size() == 2 && debug == true) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}

				}

				else {
					// Nothing was published, so an empty measures list and the timeout messages
					// form the result, whatever the debug setting.
					outputList.add(new ArrayList());
					outputList.add(al);
				}

			}

		}
		return outputList;
	}

	public void run() { // Important code starts here

		MBeanHome home = null; // weblogic MBean server
		Set allMBeans = null; // set containing all MBeans

		// A null or empty server name falls back to localhome in the MBeanHome lookup name below.
		if (s_server == null || s_server.equals("")) {
			s_server = "localhome";
		}

		try {
			// create a context with MBean server
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);
			// create a context based on the server object of the remote machine
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);

			// Get a collection of all ExecuteQueueRuntime mbeans
			allMBeans = home.getMBeansByType("ExecuteQueueRuntime");
			// No queues to report: publish an empty measures list with the debug list and finish
			// early.
			if (allMBeans == null || allMBeans.size() == 0) {
				if (debug == true) {
					debugArrayList.add(entity + ":getWeblogicThreadStats: <BR>"
							+ " No Execute Queue Runtime " + "<BR>");
				}
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			} // if mbeans ==null

			if (debug == true) {
				debugArrayList.add(entity
						+ ":getWeblogicThreadStats: context lookup created");
			}

		} catch (NoPermissionException npe) {
			if (debug == true) {
				logMessage = entity
						+ ":getWeblogicThreadStats Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Each catch below ends the same way, keeping the two-element result shape with an
			// empty measures list first.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;

		} catch (NameNotFoundException nnf) {
			if (debug == true) {
				logMessage = entity
						+ ":getWeblogicThreadStats: Please check the URL. Server name <b>"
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
			if (debug == true) {
				logMessage = entity
						+ ":getWeblogicThreadStats: There is no server running at :"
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
			if (debug == true) {
				logMessage = entity
						+ ":getWeblogicThreadStats: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;

			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} // try -catch

		try {
			int getExecuteThreadCurrentIdleCount = 0;
			int getPendingRequestCurrentCount = 0;
			long getPendingRequestOldestTime = 0;
			int getServicedRequestTotalCount = 0;
			int getExecuteThreadCount = 0;
			double percentageutilization = 0;
			double value = 0;

			// Each iteration has its own try, so a failure reading one queue drops only that
			// queue's line and the loop goes on to the next.
			Iterator it = allMBeans.iterator();

			while (it.hasNext()) {
				ExecuteQueueRuntimeMBean exe_queue = (ExecuteQueueRuntimeMBean) it
						.next();

				try {
					/* String getName() */
					String name = exe_queue.getName();

					/* int getExecuteThreadCurrentIdleCount() */

					getExecuteThreadCurrentIdleCount = exe_queue
							.getExecuteThreadCurrentIdleCount();

					/* int getPendingRequestCurrentCount() */
					getPendingRequestCurrentCount = exe_queue
							.getPendingRequestCurrentCount();

					/* int getServicedRequestTotalCount() */
					getServicedRequestTotalCount = exe_queue
							.getServicedRequestTotalCount();

					// Execute thread array
					ExecuteThread[] threads = exe_queue.getExecuteThreads();
					// get total execute thread count
					getExecuteThreadCount = threads.length;
					// Utilization is the share of non-idle threads, e.g. 10 threads with 2 idle
					// gives (10 - 2) * 100.0 / 10 = 80.0; a queue with no threads reports 0
					// instead of dividing by zero.
					if (getExecuteThreadCount == 0)
						percentageutilization = 0;
					else
						percentageutilization = ((getExecuteThreadCount - getExecuteThreadCurrentIdleCount)
								* 100.0 / getExecuteThreadCount);

					if (debug == true) {

						debugArrayList
								.add("<BR>~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
						debugArrayList
								.add("<BR>IdleThreads : "
										+ getExecuteThreadCurrentIdleCount);
						debugArrayList.add("<BR>% thread utilization : "
								+ percentageutilization);
						debugArrayList
								.add("<BR>getPendingRequestCurrentCount : "
										+ getPendingRequestCurrentCount);
						debugArrayList.add("<BR> Request rate : " + value);
						debugArrayList
								.add("<BR>getPendingRequestOldestTime : "
										+ getPendingRequestOldestTime);
						debugArrayList
								.add("<BR>getServicedRequestTotalCount : "
										+ getServicedRequestTotalCount);
						debugArrayList.add("<BR>getExecuteThreadCount : "
								+ getExecuteThreadCount);
						debugArrayList
								.add("<BR>******************************************************************");

					} // Debug

					// One line per queue: name, idle threads, % utilization, pending requests and
					// serviced total, e.g. zenreRoWLTHREAD:default,3,80.0,0,1200.
					String output = "zenreRoWLTHREAD:" + name + ","
							+ getExecuteThreadCurrentIdleCount + ","
							+ percentageutilization + ","
							+ getPendingRequestCurrentCount + ","
							+ getServicedRequestTotalCount;
					al_measures.add(output);
				}

				catch (Exception e) {
					if (debug == true) {
						logMessage = entity
								+ ":getWeblogicThreadStats: Exception while iterating ExecuteQueueRuntimeMBean  ";
						logMessage = printOutStackTrace(logMessage, e);
						debugArrayList.add(logMessage);
						logMessage = null;

					}

				}

			}

			home = null;
			// The context is closed only after the loop has read every queue; the close result
			// goes into the debug list.
			debugArrayList.add(closeContext());

		} // try

		catch (Exception e) {

			if (debug == true) {
				logMessage = entity
						+ ":getWeblogicThreadStats: Exception thrown while processing MBeans<br>";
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

		// Success path: measures first and debug second, matching the failure paths.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		// The early returns above set done as well, so checkForTimeout returns the lists they
		// filled at once.
		done = true;

	} // run

	/**
	 * Polls in 250 ms steps until done is set or the timeout passes, returning Double 1 with
	 * outputArrayList, or Double 0 with its own messages after interrupting and stopping the
	 * worker. E.g. a timeout of 120 becomes 120000 ms and the worker is stopped after 480
	 * unfinished polls; a timeout of 0 still allows one 250 ms poll.
	 */
	private ArrayList checkForTimeout(
			ZenreroThreadJSPHelper egurkhaweblogicthreadstats) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;

		// Converts seconds to milliseconds in the shared field.
		timeout = timeout * 1000;

		do {
			suspendForPeriod(sleepTime);
			if (egurkhaweblogicthreadstats.done == true) {
				mainList.add(new Double(1));
				mainList.add(egurkhaweblogicthreadstats.outputArrayList);
				return (mainList);
			}
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The worker is interrupted first, then closeContext releases the connection
				// before stop ends the thread.
				egurkhaweblogicthreadstats.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				egurkhaweblogicthreadstats.closeContext();
				egurkhaweblogicthreadstats.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return (mainList);
			} // if
			long nextSleepTime = sleepTime;
			// Trims the next step to the time left before the deadline.
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			} // end-if
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);
		// Reached only when the next step falls to zero or below; the worker is ended the same way
		// as on a timeout.
		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		egurkhaweblogicthreadstats.interrupt();
		Thread.yield();
		egurkhaweblogicthreadstats.closeContext();
		egurkhaweblogicthreadstats.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return (mainList);

	}

	/**
	 * Sleeps until a deadline fixed on entry; if sleep returns early, e.g. interrupted after 100
	 * of 250 ms, it sleeps the remaining 150 ms, so an interrupt does not shorten the wait.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			} // end-try:catch
			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		} // end-while
	} // end suspend

	/**
	 * Returns the stack trace of ex printed into a StringWriter; if printing throws, ex.toString()
	 * is returned instead.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String stackTrace = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} // try
		catch (Exception e2) {
			execptionMessage = ex.toString();
		} // catch
		return execptionMessage;
	}
}
