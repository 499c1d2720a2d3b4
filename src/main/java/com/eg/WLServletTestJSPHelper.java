/*
 * Collects per-servlet runtime statistics from a WebLogic server on a worker thread and returns
 * them to the caller within a time limit. getWLServletTest stores the connection settings in
 * fields and starts this object's own thread. run() then opens a JNDI context, looks up the
 * MBeanHome for the named server and turns each ServletRuntime MBean into one comma-separated
 * line. Meanwhile checkForTimeout polls until run() sets done or the limit passes. The result is a
 * list holding measurement lines first and debug messages second, and the volatile done flag tells
 * the polling thread that outputArrayList is complete.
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
import weblogic.management.runtime.ServletRuntimeMBean;

/**
 * The instance is both the caller-facing helper and the worker thread; a Thread can be started
 * only once, so getWLServletTest works once per object.
 */
public class WLServletTestJSPHelper extends java.lang.Thread  {

	/**
	 * Class name prefixed to every debug message so the source of a message is visible.
	 */
	private String entity = getClass().getName();

	Set runtimes = null;
	/**
	 * Filled by run() as [measures, debug]; the caller reads it only after done is set or the
	 * worker is stopped.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One "WLServletTest:" line per reported servlet.
	 */
	ArrayList al_measures = new ArrayList();
	/**
	 * Written last on every exit path of run(), so a true value means outputArrayList already
	 * holds both halves.
	 */
	public volatile boolean done = false;

	String host=null, port=null;
	String s_server=null, s_user=null, s_password=null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Given in seconds; checkForTimeout converts this field to milliseconds in place.
	 */
	long timeout;

	public Context ctx = null;

	protected Context getInitialContext (String url, String s_user, String s_pass)
	throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * To close the Connection
	 */
	protected String closeContext () {
		// Returns an empty string when there is no context or the close works, otherwise an error
		// text; callers add the result to the debug list either way, so a successful close adds an
		// empty entry.
		String errMsg = "";
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				errMsg = entity + ":closeContext: Error in Context close";
				return errMsg;
			}
			ctx = null;
		}
		return "";
	}

	/**
	 * Runs one query with a 120 second limit and prints the returned list.
	 */
	public static void main(String[] args) {

		  WLServletTestJSPHelper obj = new WLServletTestJSPHelper();
		  System.out.println(obj.getWLServletTest("192.168.8.243", "7001", "weblogic", "<password>", "AdminServer","t3",true, 120));
	}

	/**
	 * Blocks the calling thread until the worker finishes or the timeout in seconds passes.
	 */
	public ArrayList getWLServletTest (String host, String s_port, String s_user,
			String s_password, String s_server,
			String s_protocol, boolean debug, long timeout)
	{

		this.host = host;
		this.port = s_port;
		this.s_server =s_server;
		this.s_user =s_user;
		this.s_password =s_password;
		this.s_protocol =s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// Fields must be set before start(), because run() reads them on the new thread.
		this.start();

		ArrayList outputList = new ArrayList();
		int code =0;

		// Returns [1.0, worker output] when the worker finished, or [0.0, timeout messages] when
		// it was stopped.
		ArrayList outList = checkForTimeout(this);
		if ( outList != null && !outList.isEmpty() && outList.size() > 0 ) {
			double d = ((Double)outList.get(0)).doubleValue();
			if ( d == 1.0 ) {
				outputList = outputArrayList;
			}else {
				ArrayList al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				// The worker was stopped before it produced anything, so the timeout messages
				// become the debug half.
				if ( outputList == null || outputList.isEmpty()  || outputList.size() <= 0 ) {
					outputList.add (new ArrayList());
					outputList.add (al);
				}else {
					// Only when the worker had already stored both halves; the timeout messages
					// are appended to the debug half, and only in debug mode.
					if ( outputList.size () == 2 ) {
						if ( debug ) {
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

		// An empty server name falls back to "localhome", giving the lookup name
		// "weblogic.management.home.localhome".
		if (s_server == null || s_server.equals("")) s_server = "localhome";
		try {
	        ctx = getInitialContext(s_protocol + "://" + host + ":" + port,s_user, s_password);
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);

			// Each element of this set is a ServletRuntimeMBean for one deployed servlet.
			runtimes = home.getMBeansByType("ServletRuntime");
			// Every failure path stores [empty list, debug list], sets done and returns, so the
			// caller sees these failures at once.
			if (runtimes == null || runtimes.size() ==0) {
				if (debug) debugArrayList.add(entity + ":getWLServletTest: <BR>" +" no ServletRuntime "+ "<BR>");
				debugArrayList.add(closeContext());
				outputArrayList.add (new ArrayList());
				outputArrayList.add (debugArrayList);
				done = true;
				return;
			} else {
				if (debug) debugArrayList.add(entity + ":getWLServletTest: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity + ":getWLServletTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add (new ArrayList());
			outputArrayList.add (debugArrayList);
			done = true;
			return;
		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity + ":getWLServletTest: " +
				"Please check the URL. Server name <b>"  +
				s_server + "</b> is not found :" ;
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add (new ArrayList());
			outputArrayList.add (debugArrayList);
			done = true;
			return;
		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity + ":getWLServletTest: There is no server running at :" + s_protocol + "//" + host +":" + port +" : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add (new ArrayList());
			outputArrayList.add (debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = entity + ":getWLServletTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add (new ArrayList());
			outputArrayList.add (debugArrayList);
			done = true;
			return;
		}


 		try {

	        for (Iterator i = runtimes.iterator(); i.hasNext(); ) {
				ServletRuntimeMBean srmb = (ServletRuntimeMBean)i.next();

				String name   = srmb.getServletName();
				if(debug) debugArrayList.add("Servlet Name: " + name + "->" + srmb.getContextPath() + "<br>");

				// Names that begin or end with "*" and servlets of the console web application are
				// left out of the measures but still logged above in debug mode.
				if ( name.startsWith("*") || name.endsWith("*") ) continue;
				if ( name.startsWith("weblogic.management.console.webapp") ) continue;

	            if(debug) {
							debugArrayList.add("<br>srmb.getServletName()            : " + srmb.getServletName());
							debugArrayList.add("<br>srmb.getExecutionTimeAverage() : " + srmb.getExecutionTimeAverage());
							debugArrayList.add("<br>srmb.getExecutionTimeHigh()    : " + srmb.getExecutionTimeHigh());
							debugArrayList.add("<br>getExecutionTimeLow()   : " + srmb.getExecutionTimeLow());
							debugArrayList.add("<br>srmb.getExecutionTimeTotal()     : " + srmb.getExecutionTimeTotal());
							debugArrayList.add("<br>srmb.getInvocationTotalCount()   : " + srmb.getInvocationTotalCount());
							debugArrayList.add("<br>srmb.getReloadTotalCount()       : " + srmb.getReloadTotalCount());
				}

				String context = srmb.getContextPath();
				// Joins the path and the name with exactly one slash: "/app" and "Hello" give
				// "/app/Hello", while a name already starting with "/" is appended unchanged.
				if ( context != null && !context.endsWith("/") && !name.startsWith("/") ) context = context + "/";

				// Line format: "WLServletTest:<path>,high,low,total,invocations,reloads".
				String output = "WLServletTest:" + context + name + "," + srmb.getExecutionTimeHigh() + "," +
						srmb.getExecutionTimeLow() + "," + srmb.getExecutionTimeTotal() + "," +
						srmb.getInvocationTotalCount() + "," +
						srmb.getReloadTotalCount() ;
				al_measures.add ( output );
	        }
			home = null;
			debugArrayList.add(closeContext());
		} catch (Exception e) {
			if (debug) {
				logMessage = entity + ":getWLServletTest Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			debugArrayList.add(closeContext());
			outputArrayList.add (new ArrayList());
			outputArrayList.add (debugArrayList);
			done = true;
			return;
		}
		// A fresh list replaces whatever was there, so the measures are first and the debug
		// messages second.
		outputArrayList = new ArrayList();
		outputArrayList.add (al_measures);
		outputArrayList.add (debugArrayList);

		done = true;
	}

	/**
	 * Sleeps in 250 ms steps, checking the worker's done flag after each step, until the
	 * accumulated sleep reaches the timeout.
	 */
	private ArrayList checkForTimeout(WLServletTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;

		// For example, 120 seconds becomes 120000 ms.
		timeout = timeout * 1000; //convert to milliseconds.
		do {
			suspendForPeriod(sleepTime);
			if(ct.done) {
				mainList.add (new Double(1.0));
				mainList.add (ct.outputArrayList);
				return mainList;
			}
			// Counts requested sleep time rather than wall-clock time, so time spent outside the
			// sleeps is not counted.
			totalSleepTime += sleepTime; //add the sleepTime
			//check for timeout
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" +
										System.currentTimeMillis();
				debugList.add(logMessage);                          
				logMessage = "";
				// The worker is interrupted, given a chance to run, and then has its context
				// closed and the thread stopped before the timeout result is returned.
				ct.interrupt();
			    Thread.yield();
				logMessage =  " Timed out and killed the thread :" +
										System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeContext();
				ct.stop();
				mainList.add (new Double(0.0));
				mainList.add (debugList);
				return mainList;
			} else {
				long nextSleepTime = sleepTime; //same duration as previous measure
				//adjust for the last measure in an interval, don't take the whole duration
				if (timeout - totalSleepTime < nextSleepTime) {
					nextSleepTime = timeout - totalSleepTime;  //only sleepy long enough to end at the timeout
				}
				sleepTime = nextSleepTime;
			}
		} while (sleepTime > 0);
		// Same stop-and-report handling as the timeout branch, used when the loop ends because the
		// next step is not positive.
		logMessage = " sleepTime less than zero in checkForTimeout :" +
										System.currentTimeMillis();
				debugList.add(logMessage);                          
				logMessage = "";
				ct.interrupt();
			    Thread.yield();
				ct.closeContext();
				ct.stop();
				mainList.add (new Double(0.0));
				mainList.add (debugList);
				return mainList;
	}

	/**
	 * Sleeps until a wall-clock target and sleeps again for the remainder if Thread.sleep returns
	 * early, for example after an interrupt; exceptions are printed to standard output and do not
	 * end the wait.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime; //unknown to start with
		for (; sleepPeriod > 0; sleepPeriod = nextMeasureTime - currentTime) {
			try {
				Thread.sleep(sleepPeriod);
			} catch(Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
		}
	}

	/**
	 * This method is used for printing the stack trace of an Exception
	 */

	public String printOutStackTrace (String userMessage, Exception ex) {
		// Result is "[StackTrace] :<message> :" followed by the full stack trace text, or by
		// ex.toString() if writing the trace fails.
		String message = "[StackTrace] :" + userMessage + " :";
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
		return message + execptionMessage;
	}

}
