/*
 * Reads WebLogic thread pool figures over a JMX remote connection on a worker thread and returns
 * them within a deadline. getZenreroThreadPoolTest copies the settings into fields, starts the
 * thread and waits in checkForTimeout, which polls done every 250 ms and on timeout interrupts and
 * stops the worker and closes its connector. run walks from the RuntimeService MBean to
 * ServerRuntime and then ThreadPoolRuntime, reads counts and throughput, and puts a list of
 * measures and a list of debug text in outputArrayList. The caller gets those two lists, with
 * timeout messages merged in when the deadline passes.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.management.runtime.ExecuteThread;

/**
 * Collects thread pool measures for a WebLogic server instance
 * 
 */
public class ZenreroThreadPoolTestJSPHelper extends Thread {

	private String entity = this.getClass().getName(); // Used in logging statements

	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	ArrayList al_measures = new ArrayList();

	/**
	 * Name of the RuntimeService MBean, built at the start of run and used as the root of the
	 * attribute lookups.
	 */
	ObjectName service;
	MBeanServerConnection connection;

	/**
	 * Opened in run and closed either there or by checkForTimeout through closeConnector.
	 */
	JMXConnector connector = null;

	public volatile boolean done = false;

	String host = null;

	int port = 0;

	String s_user = null;

	String s_password = null;

	String s_protocol = null;

	boolean debug = false;

	String logMessage = null;

	long timeout;

	/**
	 * Closes and clears the connector if one is open, so a repeated call does nothing.
	 */
	protected void closeConnector() {
		if (connector != null) {
			try {
				connector.close();
			} // try
			catch (Exception e) {
				// close errors are ignored
			} // catch
			connector = null;
		} // if
	}

	public static void main(String[] args) {
		ZenreroThreadPoolTestJSPHelper obj = new ZenreroThreadPoolTestJSPHelper();
		System.out.println(obj.getZenreroThreadPoolTest("192.168.8.243", 7001,
				"weblogic", "<password>", "t3", true, 120));
	}

	/**
	 * Blocks until run finishes or timeout seconds pass and returns two lists, measures then debug
	 * text; because it calls start, an instance serves a single call.
	 */
	public ArrayList getZenreroThreadPoolTest(String host, int port,
			String s_user, String s_password, String s_protocol, boolean debug,
			long timeout) {

		this.host = host;
		this.port = port;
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
			double d = ((Double) outList.get(0)).doubleValue();

			// 1 means run finished in time and outputArrayList holds its lists.
			if (d == 1) {

				outputList = this.outputArrayList;
			}

			else {
				ArrayList al = (ArrayList) outList.get(1);

				outputList = outputArrayList;
				// A run that had already published keeps its lists; the timeout messages are added
				// to the debug list only when debug is on.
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
					// No lists were published, so the result is an empty measures list followed by
					// the timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				}

			}

		}
		return outputList;

	}

	public void run() { // Important code starts here

		try {
			// Builds the ObjectName of the RuntimeService MBean that serves as the root of the
			// attribute chain below.
			service = new ObjectName(
					"com.bea:Name=RuntimeService,"
							+ "Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			if (debug) {
				debugArrayList.add("<BR> Connected after authentication");
			}
		} // try

		catch (MalformedObjectNameException em) {
			if (debug == true) {
				logMessage = "<BR>zenreRo Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, em);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// A failure here publishes an empty measures list with the debug list and returns.
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			return;
		}

		catch (Exception e) {
			if (debug == true) {
				logMessage = "<BR>zenreRo Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			return;
		} // catch

		try {
			// Drops any connector left open before opening a new one.
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// The service URL combines protocol, host, port and the JNDI path of the runtime MBean
			// server, e.g. protocol t3 with path /jndi/weblogic.management.mbeanservers.runtime.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,
					port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells the JMX factory which package to search for the client provider of the URL's
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList
						.add("<BR> Hello ..This is after establishing the connection "
								+ connection);
			}

			// Obtain the ThreadPoolRuntime MBean
			ObjectName serverRT = (ObjectName) connection.getAttribute(service,
					"ServerRuntime");
			// ServerRuntime is an ObjectName attribute of the RuntimeService, and
			// ThreadPoolRuntime in turn is an ObjectName attribute of the server runtime.
			ObjectName ThreadRT = (ObjectName) connection.getAttribute(serverRT,
					"ThreadPoolRuntime");
			if (debug) {
				debugArrayList.add("<BR> ServerRT is  " + serverRT);
				debugArrayList.add("<BR> ThreadRT is  " + ThreadRT);
			}

			int threadIdle = 0;
			int executeThread = 0;
			int hoggingThreadCount = 0;
			int standByThreadCount = 0;
			double throughPut = 0;
			int queueLength = 0;

			threadIdle = ((Integer) connection.getAttribute(ThreadRT,
					"ExecuteThreadIdleCount")).intValue();
			executeThread = ((Integer) connection.getAttribute(ThreadRT,
					"ExecuteThreadTotalCount")).intValue();
			hoggingThreadCount = ((Integer) connection.getAttribute(ThreadRT,
					"HoggingThreadCount")).intValue();
			standByThreadCount = ((Integer) connection.getAttribute(ThreadRT,
					"StandbyThreadCount")).intValue();
			queueLength = ((Integer) connection.getAttribute(ThreadRT,
					"QueueLength")).intValue();
			throughPut = ((Double) connection.getAttribute(ThreadRT,
					"Throughput")).doubleValue();

			// Get ExecuteThreads
			ExecuteThread[] executeThreads = (ExecuteThread[]) connection.getAttribute(ThreadRT,
					"ExecuteThreads");
			int actCount = 0;
			// Counts the threads whose name starts with [ACTIVE]; e.g. 20 threads of which 5 carry
			// that prefix give an active count of 5.
			for (int i = 0; i < executeThreads.length; i++) {
				ExecuteThread execThread = executeThreads[i];
				String actName = execThread.getName();
				if (actName.startsWith("[ACTIVE]")) {
					actCount++;
				}
			}

			// The connector is closed before formatting, since every value has been read by now.
			closeConnector();

			// Fields are active, total, idle, hogging, standby, queue length and throughput,
			// followed by two spaces, e.g. zenreRoThreadPool:5,20,10,1,4,0,12.5.
			al_measures.add("zenreRoThreadPool:" + actCount
					+ "," + executeThread + "," + threadIdle
					+ "," + hoggingThreadCount + ","
					+ standByThreadCount + "," + queueLength + ","
					+ throughPut + "  ");
		} // try

		catch (Exception e) {
			// A failure before the measure line was added leaves al_measures empty, and run still
			// publishes below.
			if (debug == true) {
				logMessage = "Zenrero exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}

		// A new list replaces outputArrayList, so it holds exactly these two entries.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;

	} // run

	/**
	 * Polls every 250 ms, returning Double 1 with outputArrayList when done, or Double 0 with
	 * timeout messages after interrupting and stopping the worker; e.g. 120 seconds becomes 120000
	 * ms, reached after 480 polls.
	 */
	private ArrayList checkForTimeout(
			ZenreroThreadPoolTestJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;

		// Converts seconds to milliseconds in the shared field.
		timeout = timeout * 1000;

		do {
			suspendForPeriod(sleepTime);
			if (ct.done == true) {
				// 1 marks a completed run
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return (mainList);
			}
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// For closing the connector
				ct.closeConnector();
				ct.stop();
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
		// Reached only when the next step falls to zero or below; handled like a timeout.
		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();

		// For closing the connector
		ct.closeConnector();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return (mainList);

	}

	/**
	 * Sleeps until a deadline fixed on entry, going back to sleep for the remainder whenever it is
	 * woken early.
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
	 * Returns the stack trace of ex printed into a StringWriter, or ex.toString() if printing
	 * throws.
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
