/*
 * Collects connection pool statistics from a WebLogic server over JNDI on a separate thread, with
 * a time limit. getWLJDBCTest stores the connection settings in fields, starts the thread and
 * polls it through checkForTimeout. Meanwhile run looks up the server's MBeanHome and turns each
 * JDBCConnectionPoolRuntime MBean into one comma-separated line. It then publishes a pair of
 * lists, the measure lines and the debug messages, and sets the volatile done flag last. On
 * timeout the poller interrupts and stops the thread, and its own messages are merged into the
 * result returned to the caller.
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

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

public class WLJDBCTestJSPHelper extends Thread {
	/**
	 * Prefix for every debug and error message, set to the runtime class name.
	 */
	private String entity = this.getClass().getName();

	Set runtimes = null;

	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	/**
	 * Volatile so the polling thread sees the write made at the end of run.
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
	 * Given in seconds; checkForTimeout multiplies the field by 1000 in place, so it holds
	 * milliseconds from then on.
	 */
	long timeout;

	public Context ctx = null;

	/**
	 * The caller stores the returned context in ctx so that closeContext can release it later.
	 */
	protected Context getInitialContext(String url, String s_user,
			String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);

		return env.getInitialContext();
	}

	/**
	 * Returns an empty string on success or when there is no context, and an error message if
	 * close throws; in that case ctx stays set.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception r) {
				return entity + ":closeContext: Error in Context close";
			}
			ctx = null;

		}
		return "";
	}

	public static void main(String[] args) {
		WLJDBCTestJSPHelper obj = new WLJDBCTestJSPHelper();
		System.out.println(obj.getWLJDBCTest("203.0.113.10", "7001",
				"weblogic", "<password>", "AdminServer", "t3", true, 120));
	}

	/**
	 * The fields must be assigned before start() because run reads them on the new thread; the
	 * calling thread then blocks until run finishes or the timeout expires.
	 */
	public ArrayList getWLJDBCTest(String host, String s_port, String s_user,
			String s_password, String s_server, String s_protocol,
			boolean debug, long timeout) {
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
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {

			// Element 0 is 1.0 when run finished and 0.0 after a timeout; element 1 holds the
			// poller's timeout messages in the latter case.
			double d = (Double) outList.get(0);
			if (d == 1) {

				outputList = outputArrayList;
			} else {

				ArrayList al = (ArrayList) outList.get(1);

				outputList = outputArrayList;
				// After a timeout, if run had already published its pair and debug is on, the
				// timeout messages join its debug list; if nothing was published, an empty
				// measures list and the timeout messages are added instead.
				if (outputList != null && !outputList.isEmpty()
						&& outputList.size() > 0) {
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
		return outputList;
	}

	@Override
	public void run() {
		MBeanHome home = null;
		// A null or empty server name falls back to "localhome" in the MBeanHome lookup name.
		if (s_server == null || s_server.equals("")) {
			s_server = "localhome";
		}
		try {
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);

			home = (MBeanHome) ctx
					.lookup("weblogic.management.home." + s_server);
			if (debug) {
				debugArrayList
						.add(entity + ":getWLJDBCTest: context lookup created");
			}

		} catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity + ":getWLJDBCTest: Please check the URL. "
						+ "Server name <b>" + s_server + "</b> is not found";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// After any lookup failure home stays null, so the next block fails inside its try and
			// still publishes the lists.
			closeContext();

		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity
						+ ":getWLJDBCTest: There is no server running at :"
						+ s_protocol + "//" + host + ":" + port;
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;

			}
			closeContext();

		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getWLJDBCTest: Exception thrown while creating the Weblogic Context";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;

			}
			closeContext();
		}

		try {
			Set jdbcRuntimes = home
					.getMBeansByType("JDBCConnectionPoolRuntime");
			// When the set is empty, only a debug message is added; the loop below then runs zero
			// times.
			if (jdbcRuntimes.size() == 0 || jdbcRuntimes == null) {
				if (debug) {
					debugArrayList.add(entity
							+ ":getWLJDBCTest: There is  no JDBC pools ");
				}
			}
			Iterator i = jdbcRuntimes.iterator();
			while (i.hasNext()) {
				JDBCConnectionPoolRuntimeMBean jcp = (JDBCConnectionPoolRuntimeMBean) i
						.next();
				// Fields in order: name, waiting count, max capacity, active count, state,
				// reconnect failures, total connections, delay time, leaked count, active high,
				// waiting high and wait-seconds high.
				String output = "WLJDBCTest:" + jcp.getName() + ","
						+ jcp.getWaitingForConnectionCurrentCount() + ","
						+ jcp.getMaxCapacity() + ","
						+ jcp.getActiveConnectionsCurrentCount() + ","
						+ jcp.getPoolState() + ","
						+ jcp.getFailuresToReconnectCount() + ","
						+ jcp.getConnectionsTotalCount() + ","
						+ jcp.getConnectionDelayTime() + ","
						+ jcp.getLeakedConnectionCount() + ","
						+ jcp.getActiveConnectionsHighCount() + ","
						+ jcp.getWaitingForConnectionHighCount() + ","
						+ jcp.getWaitSecondsHighCount();
				al_measures.add(output);

			}
			home = null;
			// closeContext returns "" on success, so an empty entry is added even when debug is
			// off.
			debugArrayList.add(closeContext());

		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getWLJDBCTest: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
		}
		// done is set only after both lists are in place, so the poller never sees a half-built
		// pair.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}

	// Polls the worker thread until it finishes or the timeout (given in seconds) runs out.
	private ArrayList checkForTimeout(WLJDBCTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		// Example: a timeout of 1 s becomes 1000 ms, giving four 250 ms sleeps before the
		// totalSleepTime >= timeout check fires.
		long sleepTime = 250L;
		timeout *= 1000;

		while (true) {
			suspendForPeriod(sleepTime);
			if (ct.done) {
				mainList.add(new Double(1));

				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupt first, then close the worker's context and stop the thread; the result
				// flag is 0.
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
			// Shortens the last sleep to the remaining time; for example, with 600 ms the sleeps
			// are 250, 250 and then 100 ms.
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
			if (sleepTime <= 0L) {
				break;
			}
		}

		// Same cleanup as the timeout branch, reached when the clamped sleep time is zero or less.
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
	 * Sleeps until a fixed deadline, sleeping again for the remainder if woken early; exceptions
	 * from sleep are printed and ignored.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0L) {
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
	 * Returns "[StackTrace] :" plus the message and the full stack trace, or ex.toString() if
	 * writing the trace fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String logStringMessage = "";
		logStringMessage = logStringMessage + "[StackTrace] :" + userMessage + " :";

		String execptionMessage = null;

		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		logStringMessage = logStringMessage + execptionMessage;

		return logStringMessage;
	}

}
