/*
 * Collects JDBC data source pool statistics from a WebLogic server over JMX, with the whole
 * collection bounded by a timeout. The caller's thread stores the connection settings in fields,
 * starts this object as a worker thread, and then polls its volatile done flag between short
 * sleeps. run() connects through a daemon executor that has its own connect timeout, reads each
 * data source's runtime counters and its configured maximum capacity, and builds one
 * comma-separated line per pool. The worker publishes a two-element list of measures and debug
 * messages before it sets done. If the deadline passes first, the poller closes the connector,
 * stops the worker and merges its own timeout messages into the result.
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

/**
 * start() is called inside getWLJDBCTestUsingJMX, and a Thread can be started only once, so each
 * instance supports a single call of that method.
 */
public class WLJDBCTestUsingJMXJSPHelper extends Thread {
	/**
	 * Runtime class name, used as a prefix on debug stack traces.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Result handed back to the caller: element 0 is the list of measure lines (an empty list
	 * after an early failure) and element 1 is the debug message list.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One comma-separated line per data source, or a single error line when the runtime bean array
	 * is null.
	 */
	ArrayList al_measures = new ArrayList();

	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written only by the worker at the end of run() and read by the polling caller; volatile lets
	 * the caller see that write without other synchronization.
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
	 * Overall limit in seconds; checkForTimeout and the connect timeout both derive milliseconds
	 * from it.
	 */
	long timeout;

	/**
	 * Called from both the worker and the timing-out caller; close failures are ignored, and the
	 * field is nulled so later null checks skip the connector.
	 */
	protected void closeConnector() {
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception e) {
			}
			connector = null;
		}
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		// Runs one check with debug on and a 120-second limit, then prints the returned list.
		WLJDBCTestUsingJMXJSPHelper obj = new WLJDBCTestUsingJMXJSPHelper();
		System.out.println(obj.getWLJDBCTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>",
				"t3", true, 120));

	}

	/**
	 * Blocks the calling thread until the worker finishes or the timeout expires, and returns
	 * [measures, debug messages].
	 */
	public ArrayList getWLJDBCTestUsingJMX(String host, int port, String serverName, String s_user, String s_password,
			String s_protocol, boolean debug, long timeout) {

		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// The fields above must be set before start(), because run() reads them on the new thread.
		start();

		ArrayList outputList = new ArrayList();
		int code = 0;
		// Returns [1.0, worker output] when the worker finished in time, otherwise [0.0, timeout
		// messages].
		ArrayList outList = checkForTimeout(this);

		if ((outList != null) && (!outList.isEmpty()) && outList.size() > 0) {
			double d = ((Double) outList.get(0)).doubleValue();
			if (d == 1.0D) {
				outputList = this.outputArrayList;
			} else {
				// Timed out, so al holds the poller's timeout messages. If the worker had already
				// stored [empty, debug] and debug is on, the messages are appended to that debug
				// list. If the worker stored nothing, a new [empty, timeout messages] pair is
				// built; in any other case they are not added.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = this.outputArrayList;
				if ((outputList != null) && (!outputList.isEmpty()) && outputList.size() > 0) {
					if ((outputList.size() == 2) && (debug)) {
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

	public void run() {
		try {
			// Constructing the name only checks its syntax; the server is not contacted until the
			// connect below.
			this.service = new ObjectName(
					"com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");

			if (this.debug) {
				this.debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException ex) {
			if (this.debug) {
				this.logMessage = ("<BR>zenreRo Exception: ");

				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, ex);

				this.debugArrayList.add(this.logMessage);

				this.logMessage = null;
			}

			// Early-failure result: an empty measure list plus the debug messages, in the same
			// [measures, debug] shape the caller expects.
			closeConnector();

			this.outputArrayList.add(new ArrayList());

			this.outputArrayList.add(this.debugArrayList);
			return;
		} catch (Exception e) {
			if (this.debug) {
				this.logMessage = ("<BR>zenreRo Exception: Could not create initial context. User name and password provided in test configuration may not be correct.");

				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);

				this.debugArrayList.add(this.logMessage);

				this.logMessage = null;
			}

			closeConnector();

			this.outputArrayList.add(new ArrayList());

			this.outputArrayList.add(this.debugArrayList);
			return;
		}

		try {
			// Ensures the field holds no connector before the connect attempt below assigns a new
			// one.
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.domainruntime";

			JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host, this.port, jndiroot + mserver);

			Hashtable h = new Hashtable();

			h.put(Context.SECURITY_PRINCIPAL, this.s_user);

			h.put(Context.SECURITY_CREDENTIALS, this.s_password);

			// Tells the JMX factory which package supplies the client provider for the chosen
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

			// The connect timeout in milliseconds is a quarter of the overall limit, with a floor
			// of 30000. For example, 120 s gives 120000/4 = 30000, 40 s gives 10000 which is
			// raised to 30000, and 200 s gives 50000.
			int jmxconnect_timeout = (int) (this.timeout * 1000L) / 4;

			if (jmxconnect_timeout < 30000) {
				jmxconnect_timeout = 30000;
			}

			if (jmxconnect_timeout > 0) {
				Long timeOutInLong = new Long(jmxconnect_timeout);
				// The same value is also passed to the provider as its request waiting timeout.
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);

			}

			try {
				// Runs the factory connect on a daemon thread and waits at most jmxconnect_timeout
				// ms; a timeout or interrupt surfaces as an exception, which the outer catch
				// handles.
				this.connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout,
						TimeUnit.MILLISECONDS, h);
				this.debugArrayList.add("JMXConnect " + this.connector);
			} catch (IOException e) {
				this.logMessage = "Error in JMXConnectorFactor";
				printOutStackTrace(this.logMessage, e);
				this.logMessage = "";
				if (this.connector != null) {
					this.logMessage = "Going to close the JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
					try {
						this.connector.close();
					} catch (IOException ex1) {
						this.logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(this.logMessage, e);
						this.logMessage = "";
					}
					this.logMessage = "After call close JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
				// No connection: the failure ends the run through the outer catch.
				throw e;
			}
			try {
				// A failure here is logged and closes the connector, but it does not end the run
				// by itself.
				this.connector.connect();
			} catch (Exception ioex) {
				this.logMessage = "Error in JMXConnector ";
				printOutStackTrace(this.logMessage, ioex);
				this.logMessage = "";
				
				if (this.connector != null) {
					this.logMessage = "Going to close the JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
					try {
						this.connector.close();
					} catch (IOException ex) {
						this.logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(this.logMessage, ioex);
						this.logMessage = "";
					}
					this.logMessage = "After call close JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
			}

			try {
				this.connection = this.connector.getMBeanServerConnection();
			} catch (IOException ioex) {
				this.logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(this.logMessage, ioex);
				this.logMessage = "";
				if ((this.connection instanceof JMXConnector)) {
					try {
						((JMXConnector) this.connection).close();
					} catch (IOException ex) {
						this.logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(this.logMessage, ex);
						this.logMessage = "";
					}
				}

			}

			// Runtime bean for the server's JDBC service; the server name fills the Name,
			// ServerRuntime and Location keys.
			ObjectName JDBCService = new ObjectName(
					"com.bea:Name=" + this.serverName + ",ServerRuntime=" + this.serverName + ",Location="
							+ this.serverName + ",Type=JDBCServiceRuntime");

			// Each element names the runtime MBean of one deployed data source.
			ObjectName[] jdbcRT = (ObjectName[]) this.connection.getAttribute(JDBCService, "JDBCDataSourceRuntimeMBeans");

			if (jdbcRT != null) {
				if ((this.debug) && (jdbcRT.length == 0)) {
					this.debugArrayList.add("There is  no JDBC pools");
				}
				// For each pool, runtime counters come from its runtime bean. MaxCapacity comes
				// from configuration, reached through JDBCSystemResource (looked up by pool name),
				// then JDBCResource, then JDBCConnectionPoolParams.
				for (int x = 0; x < jdbcRT.length; x++) {
					Integer activeConnectionsCurrentCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"ActiveConnectionsCurrentCount");
					Integer connectionsTotalCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"ConnectionsTotalCount");
					String state = (String) this.connection.getAttribute(jdbcRT[x], "State");
					Integer failuresToReconnectCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"FailuresToReconnectCount");
					Integer connectionDelayTime = (Integer) this.connection.getAttribute(jdbcRT[x],
							"ConnectionDelayTime");
					Integer activeConnectionsHighCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"ActiveConnectionsHighCount");
					Integer leakedConnectionCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"LeakedConnectionCount");
					Integer WaitingForConnectionCurrentCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"WaitingForConnectionCurrentCount");
					Integer waitingForConnectionHighCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"WaitingForConnectionHighCount");
					Integer waitSecondsHighCount = (Integer) this.connection.getAttribute(jdbcRT[x],
							"WaitSecondsHighCount");
					String poolName = (String) this.connection.getAttribute(jdbcRT[x], "Name");
					ObjectName jdbcSystemResource = new ObjectName("com.bea:Name=" + poolName + ",Type=JDBCSystemResource");

					ObjectName jdbcDataSourceBean = (ObjectName) this.connection.getAttribute(jdbcSystemResource, "JDBCResource");

					ObjectName jdbcConnectionPoolParams = (ObjectName) this.connection.getAttribute(jdbcDataSourceBean, "JDBCConnectionPoolParams");

					Integer MaxCapacity = (Integer) this.connection.getAttribute(jdbcConnectionPoolParams, "MaxCapacity");

					// Field order differs from the order read above: name, waiting current,
					// MaxCapacity, active current, state, failures to reconnect, total
					// connections, delay time, leaked, active high, waiting high, wait seconds
					// high. Changing this order changes the line format returned to the caller.
					this.al_measures.add("WLJDBCTest:" + poolName + "," + WaitingForConnectionCurrentCount + ","
							+ MaxCapacity + "," + activeConnectionsCurrentCount + "," + state + ","
							+ failuresToReconnectCount + "," + connectionsTotalCount + "," + connectionDelayTime + ","
							+ leakedConnectionCount + "," + activeConnectionsHighCount + ","
							+ waitingForConnectionHighCount + "," + waitSecondsHighCount);
				}

			} else {
				this.al_measures.add("ERROR : WLJDBCTest.jsp JDBC DataSource Array jdbcRT[] is null");
			}
		} catch (Exception ex) {
			if (this.debug) {
				this.logMessage = "Zenrero exception  :";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, ex);
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}
			// Lines already added for earlier pools stay in al_measures and are still returned.
			closeConnector();
		}

		// A fresh list so the caller gets exactly [measures, debug]. It is filled before done is
		// set, so the poller never reads it half built.
		this.outputArrayList = new ArrayList();
		this.outputArrayList.add(this.al_measures);
		this.outputArrayList.add(this.debugArrayList);

		if (this.connection != null) {
			this.logMessage = "Going to close the MBeanServerConnection ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
			// The connection is closed here only when the object also implements JMXConnector;
			// otherwise only the log line is added.
			if ((this.connection instanceof JMXConnector)) {
				try {
					((JMXConnector) this.connection).close();
					this.logMessage = "MBeanServerConnection is closed ";
					this.debugArrayList.add(this.logMessage);
				} catch (IOException e) {
					this.logMessage = "Error in while close MBeanServerConnection ";
					this.logMessage = printOutStackTrace(this.logMessage, e);
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
			}
		} else {
			this.logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
		}

		// These close-status messages are added whether or not debug is on.
		if (this.connector != null) {
			this.logMessage = "Going to close the JMX connector ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
			try {
				this.connector.close();
			} catch (IOException ioex) {
				this.logMessage = "Exception occur while close the JMX connector ";
				this.logMessage = printOutStackTrace(this.logMessage, ioex);
				this.logMessage = "";
			}
			this.logMessage = "After call close JMX connector ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";

		} else {
			this.logMessage = "JMX connector null,so no need to close the jmx connection";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
		}

		// This must stay the last step, because the poller returns outputArrayList as soon as it
		// sees the flag.
		this.done = true;
	}

	/**
	 * Runs on the caller's thread, sleeping in steps of at most 250 ms and checking ct.done after
	 * each step. A finished worker is therefore noticed up to 250 ms late, and the earliest return
	 * comes after 250 ms.
	 */
	private ArrayList checkForTimeout(WLJDBCTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0L;
		long sleepTime = 250L;
		// The timeout in milliseconds, in a local: the worker still reads the field in seconds.
		long timeout = this.timeout * 1000L;
		do {
			suspendForPeriod(sleepTime);
			if (ct.done) {
				mainList.add(new Double(1.0D));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// For example, with a 120 s limit, totalSleepTime reaches 120000 after 480 sleeps and
			// the worker is stopped.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupts the worker, closes its connector from this thread, then calls stop();
				// the returned list carries only the poller's messages, not the worker's.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeConnector();
				ct.stop();
				mainList.add(new Double(0.0D));
				mainList.add(debugList);
				return mainList;
			}
			// The last step is shortened to land on the deadline: with a 1100 ms limit, four 250
			// ms sleeps leave 100, so the fifth sleep is 100 ms.
			long nextSleepTime = sleepTime;
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		} while (sleepTime > 0L);
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		ct.closeConnector();
		ct.stop();
		mainList.add(new Double(0.0D));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until a wall-clock deadline. If a sleep ends early (the interrupt is printed and
	 * ignored), it sleeps again for the time left; asked for 250 ms and woken at 100 ms, it sleeps
	 * about 150 more.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		for (; sleepPeriod > 0L; sleepPeriod = nextMeasureTime - currentTime) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns the full printed stack trace of ex as text, or ex.toString() if writing the trace
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String methodName = "[StackTrace] :" + userMessage + " :";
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

		return execptionMessage;
	}

	/**
	 * Makes daemon threads, so a connect attempt still blocked after the wait does not keep the
	 * JVM from exiting.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
		private DaemonThreadFactory() {
		}

		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}

	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

	/**
	 * Runs JMXConnectorFactory.connect on a single daemon thread and passes its outcome back
	 * through a one-slot queue. Whichever side fills the slot first decides the outcome.
	 */
	private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout,
			TimeUnit unit, final Map environment) throws IOException {
		final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";

		// Holds exactly one outcome: the connector, the Throwable from connect, or the
		// empty-string marker placed by a caller that gave up.
		final BlockingQueue mailbox = new ArrayBlockingQueue(1);
		ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
		executor.submit(new Runnable() {
			public void run() {
				try {
					WLJDBCTestUsingJMXJSPHelper.this.connector = JMXConnectorFactory.connect(url, environment);
					// If the slot is already taken, the caller has stopped waiting, so the late
					// connector is closed.
					if (!mailbox.offer(WLJDBCTestUsingJMXJSPHelper.this.connector))
						WLJDBCTestUsingJMXJSPHelper.this.connector.close();
				} catch (Throwable t) {
					mailbox.offer(t);
				}
			}
		});
		Object result = null;
		// an interrupted wait has already shut the executor down, so it skips the shutdown below
		waiting: {
			try {
				result = mailbox.poll(timeout, unit);
				if (result == null) {
					// After a timeout, the caller claims the slot with an empty string so that a
					// late connector gets closed by the worker. If the worker filled the slot
					// first, its outcome is taken instead. A successful claim leaves result null.
					if (!mailbox.offer(""))
						result = mailbox.take();
				}
			} catch (InterruptedException e) {
				executor.shutdown();
				try {
					executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
				}
				break waiting;
			} catch (Throwable t) {
				executor.shutdown();
				try {
					executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
				}
				throw t;
			}
			executor.shutdown();
			try {
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		}

		// Null means the wait timed out or was interrupted.
		if (result == null) {
			this.debugArrayList.add("JMX Connection timed out: " + url);
		}
		if ((result instanceof JMXConnector)) {
			return (JMXConnector) result;
		}
		// Rethrows the worker's failure: IOException, RuntimeException and Error pass through
		// unchanged, and any other checked Throwable is wrapped in an IOException carrying its
		// toString.
		try {
			throw ((Throwable) result);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e.toString());
		}
	}
}
