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
import weblogic.management.runtime.EJBTransactionRuntimeMBean;

/**
 * This class gets the vital stats for the transactions for each EJB in the
 * server
 */
public class WLEJBTransactionTestJSPHelper extends Thread {

	/**
	 * Prefix for every debug message.
	 */
	private String entity = this.getClass().getName();

	Set runtimes = null;

	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	public volatile boolean done = false;

	String host = null;

	String port = null;

	String s_server = null;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	long timeout;

	// ----------------------------------------------------------------------

	/** Create context to get the attributes of this Server's bean */
	protected Context getInitialContext(String url, String s_user,
			String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/** close the Context ignoring the exceptions during close */
	protected String closeContext() {
		// ctx is cleared only after a successful close. On failure it keeps the old context and an
		// error string is returned.
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				return entity + ":closeContext: Error in Context close";
			}
			ctx = null;
		}
		return "";
	}

	public static void main(String[] args) {
		WLEJBTransactionTestJSPHelper obj = new WLEJBTransactionTestJSPHelper();
		System.out.println(obj.getWLEJBTransTest("192.168.8.243", "7001",
				"weblogic", "PASSWORD_PLACEHOLDER", "AdminServer", "t3", true, 120));
	}

	/**
	 * Connects with the given URL parts and credentials, waits up to timeout seconds and returns
	 * [measures, debug messages].
	 */
	public ArrayList getWLEJBTransTest(String host, String s_port,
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

		// Runs run() on a new thread while this caller polls it. A Thread can start only once, so
		// a second call on the same object throws IllegalThreadStateException.
		start();

		ArrayList outputList = new ArrayList();
		int code = 0;
		ArrayList outList = checkForTimeout(this);
		// [status (1.0 = finished, 0.0 = killed), ArrayList]
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			// if thread was not killed. anything but 1 is for killed thread
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {
				// Index 1 holds the watcher's timeout messages. They are added to the worker's
				// debug list only when the worker already wrote its pair and debug is on.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				// if the outputList from the thread is null
				if (outputList == null || outputList.isEmpty()
						|| outputList.size() <= 0) {
					// The worker wrote nothing yet, so return an empty measure list with the
					// timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				} else /* the outputList should have two arrayLists */{
					if (outputList.size() == 2 && debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						// addAll always at the end.
						alLst.addAll(al);
					}
				}
			}
		}
		return outputList;
	}

	public void run() {
		MBeanHome home = null;
		Set ejbTransactionRuntimes = null;

		// if the server name is null, means admin server of current domain.
		if (s_server == null || s_server.equals("")) {
			// An empty name gives the lookup name weblogic.management.home.localhome.
			s_server = "localhome";
		}

		try {
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);
			home = (MBeanHome) ctx.lookup("weblogic.management.home."
					+ s_server);
			ejbTransactionRuntimes = home
					.getMBeansByType("EJBTransactionRuntime");

			if ((ejbTransactionRuntimes == null)
					|| (ejbTransactionRuntimes.size() == 0)) {
				if (debug)
					debugArrayList.add(entity
							+ ":getWLEJBTransTest: <BR>" + " no EJBs deployed "
							+ "<BR>");
				// closeContext returns "" on success, so the debug list gets an entry even with
				// debug off.
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			} else {
				if (debug)
					{debugArrayList.add(entity
							+ ":getWLEJBTransTest: context lookup created");}
			}
		} catch (NoPermissionException npe) {
			if (debug) { // user does not have permissions to get the MBean
							// values
				logMessage = entity
						+ ":getWLEJBTransTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			// Every failure path leaves [empty list, debug list] so callers always find two
			// entries.
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (NameNotFoundException nnf) { // if the url is wrong
			if (debug) {
				logMessage = entity
						+ ":getWLEJBTransTest: Please check the URL. Server name <b>"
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
			// if there is no running weblogic server
			if (debug) {
				logMessage = entity
						+ ":getWLEJBTransTest: There is no server running at :"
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
		} catch (Exception e) { // other exception other than those described
								// above
			if (debug) {
				logMessage = entity
						+ ":getWLEJBTransTest: Exception thrown while creating the Weblogic Context ";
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

		try {
			Set serverRuntimes = home.getMBeansByType("ServerRuntime");
			// No server runtimes, so return no measures, only the debug list.
			if (serverRuntimes == null) {
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			Iterator i = ejbTransactionRuntimes.iterator();
			while (i.hasNext()) {
				EJBTransactionRuntimeMBean etr = (EJBTransactionRuntimeMBean) i
						.next();
				// Each entry is "WLEJBTransactionTest:<name>,committed,rolledBack,timedOut".
				al_measures.add("WLEJBTransactionTest:" + etr.getName() + ","
						+ etr.getTransactionsCommittedTotalCount() + ","
						+ etr.getTransactionsRolledBackTotalCount() + ","
						+ etr.getTransactionsTimedOutTotalCount());
			}
			home = null;
			debugArrayList.add(closeContext());
		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getWLEJBTransTest Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}

		// The result pair is replaced before done is set, so the poller sees the finished pair.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
		return;
	}

	/**
	 * Returns [1.0, worker output] if the worker set done in time, else [0.0, timeout messages]
	 * after stopping it.
	 */
	private ArrayList checkForTimeout(WLEJBTransactionTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250; // initial sleep time should be small since the
								// server might be done in less than a second
		timeout = timeout * 1000; // converting set time out to milliseconds
		do {
			suspendForPeriod(sleepTime);
			if (ct.done == true) {
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;

			// With a timeout of 0 the thread is killed after the first 250 ms unless it has
			// already finished.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"
						+ (System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";

				// Kill thread and the socket. This operation is very extreme
				// and hence should never occur
				ct.interrupt();
				Thread.yield();

				logMessage = " Timed out and killed the thread :"
						+ (System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";

				closeContext();
				// Thread.stop throws ThreadDeath in the worker, ending it even if it ignores the
				// interrupt.
				ct.stop();

				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			} else {
				// The last sleep is cut to what remains, e.g. a 1100 ms timeout sleeps 250 four
				// times, then 100, then stops.
				long nextSleepTime = sleepTime;

				if (timeout - totalSleepTime < nextSleepTime)
					nextSleepTime = timeout - totalSleepTime;
				sleepTime = nextSleepTime;
			}
		} while (sleepTime > 0);

		// may never occur as the sleep time would have to be less than zero to
		// get here
		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ (System.currentTimeMillis());
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();
		Thread.yield();

		closeContext();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	// Suspends checking for at least sleepPeriod millis.
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		// while loop below ensures that the thread sleeps for at least
		// duration
		// "sleepPeriod" ( in case the thread is interrupted )
		while (true) {
			// A zero or negative period returns at once.
			if (sleepPeriod <= 0)
				break;
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			// Sleep again for whatever remains until the deadline, so an interrupt does not
			// shorten the wait.
			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	// -----------------------------------------------------------------------
	// UTILS and COMMONLY USED METHODS
	// -----------------------------------------------------------------------

	// function converts the Stack Trace into String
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
			// If writing the trace fails, fall back to the exception's toString.
			execptionMessage = ex.toString();
		}

		return execptionMessage;
	}

	// -----------------------------------------------------------------------

	public Context ctx = null;

}
