/*
 * Queries a remote server's JMX runtime MBeans for per-EJB transaction and pool counters, running
 * the query on this object's own thread under a watchdog. getZenreroEjp7UsingJMX copies its
 * arguments into fields, starts the thread and then polls in checkForTimeout until the worker sets
 * done or the time budget runs out. The worker in run() opens a connector through
 * connectWithTimeoutForWebLogic12, walks applications, components and EJBs, and publishes a
 * two-element list of measure records and debug lines. The fields are the shared state between
 * caller and worker, and because a Thread starts only once, each instance serves one call.
 */
package com.eg;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ZenreroEjp7UsingJMXJSPHelper extends Thread {

	/**
	 * Class name used as a prefix on debug messages built in run().
	 */
	private String entity = this.getClass().getName();
	/**
	 * Set by the worker to a two-element list, measure records first and debug lines second, which
	 * the caller reads once done is true.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Volatile and written last in every worker path, so a caller that sees true also sees the
	 * output lists written before it.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Time budget in seconds; checkForTimeout and run() each convert it to milliseconds on their
	 * own.
	 */
	long timeout;

	/**
	 * Swallows close failures and clears the field so later null checks skip it; both the worker
	 * and the watchdog thread call it.
	 */
	protected void closeConnector() {
		if (connector != null)
			try {
				connector.close();
			} catch (Exception e) {
			}
		connector = null;
	}

	/**
	 * Demo entry point that runs one query with debug on and a 120-second budget and prints the
	 * returned list.
	 */
	public static void main(String[] args) {
		ZenreroEjp7UsingJMXJSPHelper obj = new ZenreroEjp7UsingJMXJSPHelper();
		System.out.println(obj.getZenreroEjp7UsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120));

	}

	/**
	 * Blocks the caller until the worker finishes or the budget expires, then returns [measures,
	 * debug lines]; a second call on the same instance fails because start() throws
	 * IllegalThreadStateException.
	 */
	public ArrayList getZenreroEjp7UsingJMX(String host, int port, String serverName, String s_user, String s_password, String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// Fields are assigned before start(), so the worker thread sees them.
		start();
		ArrayList outputList = new ArrayList();
		int code = 0;
		// The returned list holds a Double flag, 1 when the worker finished and 0 on timeout,
		// followed by a list.
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1) {
				outputList = outputArrayList;
			} else {
				// On timeout, al holds the watchdog's own debug lines; they are appended to the
				// worker's debug list only when the worker had already published both lists and
				// debug is on, otherwise a new [empty, al] pair is built.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = this.outputArrayList;
				if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
					if (outputList.size() == 2) {
						if (debug) {
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);
						}
					}
				} else {
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;
	}

	public void run() {
		try {
			// For serverName "S1" this gives "com.bea:Name=S1,Type=ServerRuntime"; a name with a
			// comma or equals sign makes it malformed and lands in the first catch.
			service = new ObjectName("com.bea:Name=" + serverName + "," + "Type=ServerRuntime");
			if (debug)
				debugArrayList.add("<BR> Connected after authentication");

		} catch (MalformedObjectNameException e) {
			if (debug) {
				logMessage = "<BR>" + "zenreRo Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Each early failure publishes [empty, debug] and sets done, so the watchdog returns
			// on its next poll instead of waiting out the full budget.
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = "<BR>" + "zenreRo Exception: " + " User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}

		try {
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// Builds a service URL whose path is "/jndi/weblogic.management.mbeanservers.runtime",
			// using the caller's protocol, host and port.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			// Since timeout is given in seconds, so convert into millisecond
			int jmxconnect_timeout = ((int) (timeout * 1000)) / 4;
			if (jmxconnect_timeout < 30 * 1000)
				jmxconnect_timeout = 30 * 1000;
			if (jmxconnect_timeout > 0) {
				Long timeOutInLong = new Long(jmxconnect_timeout);
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
			}

			try {
				// The connect runs on a separate daemon thread, so a hung network attempt is
				// bounded by jmxconnect_timeout.
				connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
				debugArrayList.add("JMXConnect " + connector);
			} catch (IOException e) {
				logMessage = "Error in JMXConnectorFactor";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (IOException e1) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
				throw e;
			}
			try {
				// JMXConnectorFactory.connect already returns a connected connector, and on a
				// connected connector this call has no effect; a failure here is logged and the
				// method carries on.
				connector.connect();
			} catch (Exception e) {
				logMessage = "Error in JMXConnector ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (IOException e1) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}
			try {
				connection = connector.getMBeanServerConnection();
			} catch (IOException e) {
				logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connection instanceof JMXConnector) {
					try {
						((JMXConnector) connection).close();
					} catch (IOException e1) {
						logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(logMessage, e1);
						logMessage = "";
					}
				}
			}
			// Any exception from the attribute reads below jumps to the outer catch, and records
			// already added to al_measures are still published.
			ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service, "ApplicationRuntimes");

			int appLength = appRT.length;
			for (int x = 0; x < appLength; x++) {
				ObjectName[] compRT = (ObjectName[]) connection.getAttribute(appRT[x], "ComponentRuntimes");

				int compLength = compRT.length;
				for (int y = 0; y < compLength; y++) {
					String componentType = (String) connection.getAttribute(compRT[y], "Type");

					// Only EJB components are descended into; other component types add nothing.
					if (componentType.toString().equals("EJBComponentRuntime")) {
						ObjectName[] ejbRTs = (ObjectName[]) connection.getAttribute(compRT[y], "EJBRuntimes");

						int ejbLength = ejbRTs.length;
						for (int z = 0; z < ejbLength; z++) {

							String appName = (String) connection.getAttribute(appRT[x], "Name");

							String ejbName = (String) connection.getAttribute(ejbRTs[z], "Name");

							String ejbType = (String) connection.getAttribute(ejbRTs[z], "Type");

							ObjectName myTxRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "TransactionRuntime");

							// Concatenating with "" turns each attribute value into text, so a
							// null attribute appears as "null" in the record.
							String l_TransactionsCommitted = (connection.getAttribute(myTxRuntime, "TransactionsCommittedTotalCount")) + "";

							String l_TransactionsRolledBack = (connection.getAttribute(myTxRuntime, "TransactionsRolledBackTotalCount")) + "";

							String l_TransactionsTimedOut = (connection.getAttribute(myTxRuntime, "TransactionsTimedOutTotalCount")) + "";

							// Each record is "zenreRoWLEJB:" followed by app/ejb, kind, committed,
							// rolled back, timed out, cached, waiters, timeouts, idle and in use,
							// joined by commas. An example is "zenreRoWLEJB:shop/Cart,Stateless
							// Session,5,0,0,0,1,0,3,2". A comma inside a name shifts every later
							// field.
							if ("StatelessEJBRuntime".equals(ejbType)) {
								// Stateless beans have no cache counter, so the cached field is
								// filled with "0" to keep the field count the same as other kinds.
								String measureName = appName + "/" + ejbName + "," + "Stateless Session";
								ObjectName myPoolRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "PoolRuntime");

								String l_CachedBeansCurrent = "0";

								String l_Waiter = (connection.getAttribute(myPoolRuntime, "WaiterTotalCount")) + "";

								String l_Timeout = (connection.getAttribute(myPoolRuntime, "TimeoutTotalCount")) + "";

								String l_IdleBeans = (connection.getAttribute(myPoolRuntime, "IdleBeansCount")) + "";

								String l_BeansInUse = (connection.getAttribute(myPoolRuntime, "BeansInUseCount")) + "";
								String measureLine = null;

								measureLine = "zenreRoWLEJB:" + measureName + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent
										+ "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;

								al_measures.add(measureLine);
							}

							// Stateful beans take waiter and timeout counts from the locking
							// runtime instead of a pool, and report idle and in-use as "0".
							if ("StatefulEJBRuntime".equals(ejbType)) {
								String measureName = appName + "/" + ejbName + "," + "Stateful Session";
								ObjectName myCacheRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "CacheRuntime");

								ObjectName myLockingRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "LockingRuntime");

								String l_CachedBeansCurrent = (connection.getAttribute(myCacheRuntime, "CachedBeansCurrentCount")) + "";

								String l_Waiter = (connection.getAttribute(myLockingRuntime, "WaiterTotalCount")) + "";

								String l_Timeout = (connection.getAttribute(myLockingRuntime, "TimeoutTotalCount")) + "";

								String l_IdleBeans = "0";

								String l_BeansInUse = "0";
								String measureLine = null;

								measureLine = "zenreRoWLEJB:" + measureName + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent
										+ "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;

								al_measures.add(measureLine);
							}

							// Message-driven beans read the same pool counters as stateless ones;
							// EJB types not matched by these three checks produce no record.
							if ("MessageDrivenEJBRuntime".equals(ejbType)) {
								String measureName = appName + "/" + ejbName + "," + "Message";
								ObjectName myPoolRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "PoolRuntime");

								String l_CachedBeansCurrent = "0";

								String l_Waiter = (connection.getAttribute(myPoolRuntime, "WaiterTotalCount")) + "";

								String l_Timeout = (connection.getAttribute(myPoolRuntime, "TimeoutTotalCount")) + "";

								String l_IdleBeans = (connection.getAttribute(myPoolRuntime, "IdleBeansCount")) + "";

								String l_BeansInUse = (connection.getAttribute(myPoolRuntime, "BeansInUseCount")) + "";
								String measureLine = null;

								measureLine = "zenreRoWLEJB:" + measureName + "," + l_TransactionsCommitted + "," + l_TransactionsRolledBack + "," + l_TransactionsTimedOut + "," + l_CachedBeansCurrent
										+ "," + l_Waiter + "," + l_Timeout + "," + l_IdleBeans + "," + l_BeansInUse;

								al_measures.add(measureLine);
							}

						}
					}

				}
			}

			// Closing here clears the connector field, so the close block further down normally
			// finds it null.
			closeConnector();
		} catch (Exception e) {
			if (debug) {
				logMessage = "Zenrero exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}
		// The fresh list replaces anything published earlier; the measures-then-debug order is
		// what the caller relies on when it reads index 1.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		if (connection != null) {
			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			logMessage = "";
			// Only a connection that is itself a JMXConnector is closed here; otherwise only the
			// message is logged.
			if(connection instanceof JMXConnector){
				try {
					((JMXConnector)connection).close();
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				} catch (IOException e1) {
					logMessage = "Error in while close MBeanServerConnection ";
					logMessage = printOutStackTrace(logMessage, e1);
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}
		} else {
			logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}
		if (connector != null) {
			logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try {
				connector.close();
			} catch (IOException e1) {
				logMessage = "Exception occur while close the JMX connector ";
				logMessage = printOutStackTrace(logMessage, e1);
				logMessage = "";
			}
			logMessage = "After call close JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
		} else {
			logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}
		// Set last so the watchdog never sees done before both result lists are in place.
		done = true;
	}

	/**
	 * Sleeps in 250 ms steps, returning [1, output] as soon as the worker sets done, or
	 * interrupting, closing and stopping it once total sleep reaches the budget; a 1-second budget
	 * allows four polls before the timeout branch runs.
	 */
	private ArrayList checkForTimeout(ZenreroEjp7UsingJMXJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long measurePeriod; // Next sleep period in milliseconds
		long sleepTime = 250; // Initial delay
		long totalSleepTime = 0;
		// This converts the timeout from seconds to milliseconds in a local, so the worker still
		// reads the field in seconds.
		long timeout = this.timeout * 1000; // convert seconds to milliseconds
		do {

			suspendForPeriod(sleepTime);

			// done is read only after each sleep, so a finished worker can wait up to 250 ms
			// before the caller sees it.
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

				ct.interrupt();
				Thread.yield();

				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Closing the worker's connector from this thread can release a worker blocked in
				// a remote call before the thread is stopped.
				ct.closeConnector();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}

			measurePeriod = sleepTime;
			if (timeout - totalSleepTime < measurePeriod) {
				measurePeriod = timeout - totalSleepTime;
			}
			sleepTime = measurePeriod;

		} while (sleepTime > 0);

		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();
		Thread.yield();
		ct.closeConnector();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * @param sleepPeriod
	 *            in milli second
	 */
	private void suspendForPeriod(long sleepPeriod) {
		// Keeps sleeping until the absolute deadline is reached, so an interrupted or early
		// wake-up sleeps again for the remaining time instead of returning early.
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
	 * To print exception information
	 *
	 * @param userMessage
	 * @param ex
	 * @return
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// Captures the full printed stack trace through a StringWriter and returns that text,
		// falling back to ex.toString() if the capture throws.
		String stackTraceMsg = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try {
			java.io.StringWriter sw = new java.io.StringWriter();
			PrintWriter pw = new java.io.PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage = ex.toString();

		}
		return execptionMessage;
	}
	
	/**
	 * Daemon threads keep a connect attempt that outlives its timeout from holding the JVM open.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}
	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();
	
	
	/**
	 * The one-slot mailbox decides whether the connect task or the waiting caller acts first: if
	 * the wait times out, the caller offers "" to fill the slot, the task's later offer then fails
	 * and it closes the connector it produced; if the caller's offer fails, the task already
	 * posted its result and take() collects it.
	 */
	private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment) throws IOException {

		String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
		final BlockingQueue mailbox = new ArrayBlockingQueue(1);
		ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
		executor.submit(new Runnable() {
			public void run() {
				try {
					// The task also writes the connector field directly, so the field can hold a
					// connector even when the caller has given up.
					connector = JMXConnectorFactory.connect(url, environment);
					if (!mailbox.offer(connector))
						connector.close();
				} catch (Throwable t) {
					mailbox.offer(t);
				}
			}
		});
		Object result = null;
		try {
			result = mailbox.poll(timeout, unit);
			if (result == null) {
				if (!mailbox.offer(""))
					result = mailbox.take();
			}
		} catch (InterruptedException e) {
		} finally {
			executor.shutdown();
			try {
				// Waits up to the same timeout again for the task, so with a 30000 ms timeout this
				// method can take about 60 seconds in the worst case.
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		}
		if (result == null) {
			debugArrayList.add("JMX Connection timed out: " + url);
		}
		if (result instanceof JMXConnector) {
			return (JMXConnector) result;
		}
		// Rethrowing the stored Throwable keeps IOException, runtime exceptions and errors as they
		// are; anything else is wrapped in an IOException.
		try {
			throw (Throwable) result;
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// In principle this can't happen but we wrap it anyway.
			throw new IOException(e.toString());
		}
	}

}
