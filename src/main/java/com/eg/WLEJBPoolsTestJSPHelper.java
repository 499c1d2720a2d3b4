/*
 * Collects EJB pool statistics from a WebLogic server through its JNDI MBean home and returns them
 * along with debug messages. getWLEJBPoolsTest copies the connection settings into fields, starts
 * this object as a thread and then polls its volatile done flag through checkForTimeout. run
 * connects, turns each EJBPoolRuntime MBean into one comma-separated line and publishes a
 * two-element list of measures and debug messages in outputArrayList before setting done. If the
 * timeout passes first, the caller interrupts and stops the worker and returns its timeout
 * messages. Because start is called on this object, an instance can serve only one query.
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

public class WLEJBPoolsTestJSPHelper extends Thread {
	private String entity = this.getClass().getName();

	Set runtimes = null;

	/**
	 * Shared result between the worker and the caller: element 0 is the measures list and element
	 * 1 is the debug list.
	 */
	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	/**
	 * run sets this last on every path, so once the poller sees true, outputArrayList already
	 * holds both lists.
	 */
	public volatile boolean done = false;

	// attributes

	String host = null;

	String port = null;

	String s_server = null;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	/**
	 * Set in seconds by getWLEJBPoolsTest; checkForTimeout converts it to milliseconds in place.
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
	 * Returns an empty string when there is no context or the close works, and error text when it
	 * fails; ctx is cleared only after a successful close. Callers append the return value to the
	 * debug list, so that list gains an empty entry on a normal close.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception ex) {
				return (entity + ":closeContext: Error in Context close");
			}
			ctx = null;
		}

		return "";
	}

	public static void main(String[] args) {
		WLEJBPoolsTestJSPHelper obj = new WLEJBPoolsTestJSPHelper();

		System.out.println(obj.getWLEJBPoolsTest("192.168.8.243", "8001", "weblogic", "<password>", "MServer1", "t3",
				true, 120));
	}

	/**
	 * Blocks until the worker finishes or timeout seconds pass, then returns a list of the
	 * measures list followed by the debug list.
	 */
	public ArrayList getWLEJBPoolsTest(String host, String s_port, String s_user, String s_password, String s_server,
			String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// All fields must be assigned before start, because run reads them on the new thread.
		start();

		ArrayList outputList = new ArrayList();
		int code = 0;
		double d;
		ArrayList debugList;

		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			d = ((Double) outList.get(0)).doubleValue();
			// A flag of 1 means the worker set done, so outputArrayList is already complete.
			if (d == 1) {
				outputList = outputArrayList;
			} else {
				debugList = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				// Nothing was published before the worker was stopped, so an empty measures list
				// is paired with the timeout messages. If the worker did publish, the timeout
				// messages are merged in only when debug is on.
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(debugList);
				} else if (outputList.size() == 2 && (debug)) {
					ArrayList outputDebugList = (ArrayList) outputList.get(1);
					outputDebugList.addAll(debugList);
				}
			}
		}

		return outputList;
	}

	public void run() {
		MBeanHome home = null;
		Set ejbPoolRuntimes = null;

		// An empty server name makes the lookup name weblogic.management.home.localhome.
		if (s_server == null || s_server.equals(""))
			s_server = "localhome";

		// try to create a weblogic context and get an MBean Connection
		try {

			ctx = this.getInitialContext((s_protocol + "://" + host + ":" + port),s_user, s_password);
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
			ejbPoolRuntimes = home.getMBeansByType("EJBPoolRuntime");
			// No pools counts as a failure path and produces an empty measures list.
			if (ejbPoolRuntimes == null || ejbPoolRuntimes.size() == 0) {
				if (debug)
					debugArrayList
							.add(entity + ":getWLEJBPoolsTest: <BR>" + " no EJBs deployed " + "<BR>");

				debugArrayList.add(this.closeContext());

				// Every failure path publishes an empty measures list with the debug list and sets
				// done.
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;
			} else if (debug) {
				debugArrayList.add(entity + ":getWLEJBPoolsTest: context lookup created");

			}

		}

		catch (NoPermissionException npe) {

			if (this.debug) {

				logMessage = entity + ":getWLEJBPoolsTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);

				logMessage = null;

			}
			debugArrayList.add(this.closeContext());

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;

		}
		catch (NameNotFoundException nnf) {
			if (this.debug) {
				logMessage = entity + ":getWLEJBPoolsTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			debugArrayList.add(this.closeContext());

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;

		}
		catch (CommunicationException ce) {
			if (this.debug) {

				logMessage = entity + ":getWLEJBPoolsTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);

				logMessage = null;

			}
			debugArrayList.add(this.closeContext());

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;

		}

		catch (Exception e) {
			if (this.debug) {

				logMessage = entity + ":getWLEJBPoolsTest: " + "Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);

				logMessage = null;

			}
			debugArrayList.add(this.closeContext());

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;

		}

		try {
			Set serverRuntimes = home.getMBeansByType("ServerRuntime");

		
			// Only a null ServerRuntime set stops the run here; its contents are not read.
			if (serverRuntimes == null) {

				
				debugArrayList.add(this.closeContext());

				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);

				done = true;
				return;
			}
			Iterator i = ejbPoolRuntimes.iterator();

			while (i.hasNext()) {

				EJBPoolRuntimeMBean elr = (EJBPoolRuntimeMBean) i.next();
				// Each line looks like
				// WLEJBPoolsTest:name,inUse,idle,timeouts,waiters,accesses,misses,destroyed.
				al_measures.add("WLEJBPoolsTest:" + elr.getName() + "," + elr.getBeansInUseCount() + ","
						+ elr.getIdleBeansCount() + "," + elr.getTimeoutTotalCount() + ","
						+ elr.getWaiterTotalCount() + "," + elr.getAccessTotalCount() + ","
						+ elr.getMissTotalCount() + "," + elr.getDestroyedTotalCount()

				);

			}

			home = null;

			debugArrayList.add(this.closeContext());
		}
		

		catch (Exception e) {
			if (this.debug) {
				logMessage = entity + ":getWLEJBPoolsTest " + "Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);

				logMessage = null;

			}
			debugArrayList.add(this.closeContext());

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;

		}

		// A fresh list guarantees exactly two elements, measures then debug, and done is set only
		// after it is filled.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	/**
	 * Sleeps in steps of 250 ms until the worker sets done or the timeout passes. For example, a
	 * timeout of 120 becomes 120000 ms and is reached after 480 steps. Returns [1.0,
	 * outputArrayList] on completion and [0.0, timeout messages] otherwise.
	 */
	private ArrayList checkForTimeout(WLEJBPoolsTestJSPHelper ct) {
		long sleepTime;
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;

		sleepTime = 250;
		timeout = timeout * 1000;
		while (true) {
			suspendForPeriod(sleepTime);
			if (ct.done) {

				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			totalSleepTime = totalSleepTime + sleepTime;

			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				// The interrupt wakes a worker that is blocked in sleep or I/O, the context is
				// closed, and then the thread is stopped forcibly.
				ct.interrupt();
				Thread.yield();
				logMessage = (" Timed out and killed the thread :" + System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";
				ct.closeContext();
				ct.stop();

				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}

			// The last step is trimmed so the total lands exactly on the timeout. With 1100 ms,
			// after 1000 ms only 100 ms more is slept.
			long nextSleepTime = sleepTime;

			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
			if (sleepTime <= 0) {

				break;
			}

		} // while(true)
		// Handled like a timeout, but with its own message in the returned debug list.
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
	 * Sleeps until an absolute deadline, so a sleep cut short by an interrupt is resumed for the
	 * time left. Exceptions from sleep are printed and otherwise ignored.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		while (true) {
			if (sleepPeriod > 0) {
				try {
					Thread.sleep(sleepPeriod);
				} catch (Exception e) {
					System.out.println(e);
				}
			}

			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
			if (sleepPeriod <= 0)
				break;

		}

	}

	/**
	 * Returns "[StackTrace] :" plus the message, " :" and the full stack trace text. If capturing
	 * the trace fails, the exception's toString is used instead.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {

		String userStackTrace = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);

			execptionMessage = sw.toString();
			pw.close();
		}

		catch (Exception e) {
			execptionMessage = ex.toString();

		}
		return userStackTrace + execptionMessage;

	}
}
