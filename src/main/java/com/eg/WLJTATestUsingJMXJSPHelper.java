/*
 * Reads WebLogic JTA transaction counters over JMX from a named server and returns them as a
 * measure string plus debug messages, with the whole read bounded by a timeout given in seconds.
 * getWLJTATestUsingJMX stores the connection settings in fields, starts this object as a thread,
 * and then polls the shared volatile done flag through checkForTimeout while run does the work.
 * run builds the ServerRuntime object name, opens the connector on a separate daemon thread
 * through connectWithTimeoutForWebLogic12, reads the JTARuntime attributes, and leaves
 * outputArrayList holding a measures list and a debug list before it sets done. If done is not set
 * in time, the polling thread interrupts and stops the worker and closes the shared connector, and
 * its own debug lines are attached to the result as getWLJTATestUsingJMX describes.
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
 * An instance can be started only once, as with any Thread, so each measurement needs a new
 * object.
 */
public class  WLJTATestUsingJMXJSPHelper extends  Thread{

	/**
	 * Class name, used as the prefix of debug stack-trace messages.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Result read by the caller: run replaces it with [measures list, debug list], and the early
	 * failure path fills it with [empty list, debug list].
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Holds the single WLJTATest measure string when every attribute read succeeds, and stays
	 * empty otherwise.
	 */
	ArrayList  al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	/**
	 * Shared by the worker thread, the connect helper's executor thread and the polling thread,
	 * which closes it on timeout through closeConnector.
	 */
	JMXConnector connector=null;
	//Whether the task has completed
	public volatile boolean done = false;
	//The values needed
	String host = null;
	int port =0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Timeout in seconds; checkForTimeout converts it to milliseconds, and run derives the JMX
	 * connect timeout from it.
	 */
	long timeout;

	/**
	 * Closes the connector if one is open, ignores any close failure, and nulls the field so that
	 * later calls do nothing.
	 */
	protected void closeConnector()
	{

		if (connector != null)
		{
			try
			{
				connector.close();
			}
			catch (Exception e)
			{

			}
			connector = null;
		}

	}




	/**
	 * Sample run against one server with a 120 second timeout, printing the returned list.
	 */
	public static void main(String args[])
	{

		WLJTATestUsingJMXJSPHelper obj = new WLJTATestUsingJMXJSPHelper();
		System.out.println(obj.getWLJTATestUsingJMX("203.0.113.10", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120));

	}

	/**
	 * Returns a two-element list: the measures list (one string or empty) and the debug list.
	 */
	public ArrayList getWLJTATestUsingJMX( String host,
			int port,String serverName,String s_user,String s_password,String s_protocol,
			boolean debug,long timeout)
	{
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// start must come after the fields are set, because run reads them on the new thread.
		start();
		ArrayList outList = null;
		ArrayList al = null;

		ArrayList outputList = new ArrayList();
		double code = 0;
		// Blocks until run sets done or the timeout expires; element 0 is 1.0 for completion and
		// 0.0 for timeout.
		outList = checkForTimeout(this);

		/*
		 * If the outList is empty then return an empty list
		 * Otherwise, set the appropriate outputList and debug arrayList
		 */
		if(outList != null && !outList.isEmpty() && outList.size() > 0)
		{
			code = (Double)outList.get(0);
			if(code == 1.0)
			{
				/*
				 * Successful
				 */
				outputList = outputArrayList;
			}
			else
			{
				/*
				 * Timeout (or) interrupted
				 */
				al = (ArrayList)outList.get(1);
				outputList = outputArrayList;
				// On timeout, if run has not yet published a result, the list becomes [empty list,
				// timeout debug lines]; for example, a worker stuck in connect leaves the list
				// empty, and the caller still gets two elements.
				if(outputList == null || outputList.isEmpty() || outputList.size() <= 0)
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}
				else
				{
					// If run has already published its two lists, the timeout lines are appended
					// to its debug list, but only when debug is on.
					if( outputList.size() == 2 && debug)
					{
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
		}
		return outputList;


	}

	public void run()
	{
		try
		{
			// Builds com.bea:Name=<serverName>,Type=ServerRuntime; a malformed server name throws
			// MalformedObjectNameException and ends the run here.
			service =
				new ObjectName("com.bea" + ":Name=" + serverName +
						",Type=ServerRuntime");
			if (debug)
			{
				debugArrayList.add("<BR> Connected after authentication");
			}

		}
		catch (MalformedObjectNameException e)
		{
			if (debug)
			{
				logMessage = "<BR>Acmeware Exception: ";
				logMessage =
					printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
			// The caller gets the usual two-element shape, with empty measures.
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch (Exception e)
		{
			if (debug)
			{
				logMessage ="<BR>Acmeware Exception:  User name and password provided in test configuration may not be correct.";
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


		try
		{
			// Drops any connector left from an earlier use before opening a new one.
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// Targets the runtime MBean server registered under
			// /jndi/weblogic.management.mbeanservers.runtime, using the given protocol such as t3.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			// The connect timeout is a quarter of the overall timeout in milliseconds, raised to
			// at least 30 seconds: 120 s gives 120000/4 = 30000 ms, 400 s gives 100000 ms, and 60
			// s gives 15000, which is raised to 30000. After this floor the value is at least
			// 30000, so the positive check below always passes.
			int jmxconnect_timeout = ((int)(timeout*1000))/4;
			if(jmxconnect_timeout < 30*1000)
			{
				jmxconnect_timeout  = 30*1000;
			}
			if(jmxconnect_timeout > 0)
			{
				Long timeOutInLong = new Long(jmxconnect_timeout);
				// The same value also goes to the connector as its request waiting timeout, boxed
				// as a Long.
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
			}


			try
			{
				// The helper returns only a real connector and throws otherwise, so reaching the
				// next line means a connector was obtained.
				connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout,TimeUnit.MILLISECONDS, h);
				debugArrayList.add("JMXConnect "+connector);

			}catch(IOException e){
				// Only an IOException lands here; a RuntimeException from the helper goes straight
				// to the outer catch.
				logMessage ="Error in JMXConnectorFactor";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if(connector != null)
				{
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try
					{
						connector.close();
					}catch(IOException e1){
						logMessage ="Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
				// No connection: the failure ends the run through the outer catch.
				throw e;
			}

			try
			{
				// JMXConnectorFactory.connect already returns a connected connector, and a second
				// connect on it has no effect; a failure here is logged, the connector is closed
				// and execution continues.
				connector.connect();
			}catch(Exception e){
				logMessage ="Error in JMXConnector ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if(connector != null)
				{
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try
					{
						connector.close();
					}catch(IOException e1){
						logMessage ="Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}



			try{
				// If this fails, connection keeps its old value (null on first use), and the
				// getAttribute calls below throw into the outer catch.
				connection = connector.getMBeanServerConnection();
			}catch(IOException e){
				logMessage ="Error in MBeanServerConnection ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if(connection instanceof JMXConnector)
				{
					try
					{
						((JMXConnector)connection).close();
					}catch(IOException e1){
						logMessage ="Error in while close MBeanServerConnection";
						printOutStackTrace(logMessage, e1);
						logMessage = "";
					}
				}
			}



			String name = (String)connection.getAttribute(service, "Name");
			// JTARuntime is an ObjectName attribute of ServerRuntime; the counters are read from
			// that MBean, and any failed read ends in the outer catch with no measure recorded.
			ObjectName jtaRT = (ObjectName)connection.getAttribute(service, "JTARuntime");

			Integer activeTransactionsTotalCount = (Integer)connection.getAttribute(jtaRT, "ActiveTransactionsTotalCount");
			Long secondsActiveTotalCount = (Long)connection.getAttribute(jtaRT, "SecondsActiveTotalCount");
			Long transactionAbandonedTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionAbandonedTotalCount");
			Long transactionRolledBackAppTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionRolledBackAppTotalCount");

			Long transactionRolledBackResourceTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionRolledBackResourceTotalCount");
			Long transactionRolledBackSystemTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionRolledBackSystemTotalCount");
			Long transactionRolledBackTimeoutTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionRolledBackTimeoutTotalCount");

			Long transactionCommittedTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionCommittedTotalCount");
			Long transactionHeuristicsTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionHeuristicsTotalCount");
			Long transactionRolledBackTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionRolledBackTotalCount");

			Long transactionTotalCount = (Long)connection.getAttribute(jtaRT, "TransactionTotalCount");
			// The result is "WLJTATest:" followed by ten counts in this fixed order, so consumers
			// parse them by position.
			String s_measures = "WLJTATest:"+activeTransactionsTotalCount+","+transactionAbandonedTotalCount+","+transactionRolledBackAppTotalCount+","+transactionRolledBackResourceTotalCount+","+
			transactionRolledBackSystemTotalCount+","+transactionRolledBackTimeoutTotalCount+","+transactionCommittedTotalCount+","+transactionHeuristicsTotalCount+","+
			transactionRolledBackTotalCount+","+transactionTotalCount;

			al_measures.add(s_measures);
			
			closeConnector();
			
			
		}catch(Exception e){
			if(debug)
			{
				logMessage = "Acmeware exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}
		// A fresh list replaces outputArrayList on both success and failure, so after done the
		// caller sees [al_measures, debugArrayList]; messages added below still show because the
		// same debug list object is shared.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		// The connection is closed only when it is itself a JMXConnector; otherwise this step just
		// logs.
		if(connection != null)
		{
			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			logMessage = "";
			if(connection instanceof JMXConnector){
				try
				{
					((JMXConnector)connection).close();
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				}catch(IOException e){
					logMessage ="Error in while close MBeanServerConnection ";
					logMessage = printOutStackTrace(logMessage, e);
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}
		}else{
			logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}

		// closeConnector above has already nulled the field on both paths, so this normally logs
		// the null message.
		if(connector != null){
			logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try
			{
				connector.close();
			}catch(IOException e){
				logMessage ="Exception occur while close the JMX connector ";
				logMessage = printOutStackTrace(logMessage, e);
				logMessage = "";
			}
			logMessage = "After call close JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
		}else{
			logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}
		// Set last, so the polling thread sees a complete result; because done is volatile, the
		// earlier writes become visible to that thread once it reads true.
		this.done = true;
	}




	/*
	 * Waits for the worker thread to finish; stops it once the
	 * timeout (given in seconds) has elapsed.
	 */
	private ArrayList checkForTimeout(WLJTATestUsingJMXJSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;
		// Elapsed time is counted by adding up the sleep periods rather than by reading the clock.
		long totalSleepTime = 0;
		long sleepTime = 250;

		/*
		 * Value of the timeout is
		 * in seconds. Make this value
		 * in milliseconds, in a local: the worker still reads the field in seconds
		 */
		long timeout = this.timeout * 1000;

		// Example: a timeout of 120 gives 120000 ms, so up to 480 polls of 250 ms before giving
		// up.
		while(true)
		{
			suspendForPeriod(sleepTime);
			// done is checked before the time test, so a worker that finishes during the last
			// sleep still counts as completed.
			if(ct.done)
			{
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			if( totalSleepTime >= timeout)
			{
				logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupts first, then closes the shared connector, then stop forces the thread
				// to end; the result is [0.0, debugList].
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeConnector();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			long nextSleepTime = sleepTime;
			// Keeps the last sleep from running past the deadline.
			if(timeout - totalSleepTime < nextSleepTime)
			{
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
			if(sleepTime <= 0)
			{
				logMessage = " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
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
		}
	}

	private void suspendForPeriod(long sleepPeriod)
	{
		long currentTime;
		// Sleeps to an absolute deadline: if sleep returns early, for example interrupted after
		// 100 of 250 ms, it sleeps again for the remaining 150 ms; interrupts are printed and
		// otherwise ignored.
		long nextMeasureTime  = System.currentTimeMillis() + sleepPeriod;
		while(sleepPeriod > 0)
		{
			try
			{
				Thread.sleep(sleepPeriod);
			}
			catch(Exception e)
			{
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}

	}//End of the suspendForPeriod method

	public String printOutStackTrace(String userMessage,Exception ex)
	{
		String logMessage = "[StackTrace] :"+userMessage+" :";
		String execptionMessage = null;
		try
		{
			// Returns the full printed stack trace of ex, or ex.toString() if writing it fails.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		}
		catch(Exception e2)
		{
			execptionMessage = ex.toString();
		}
		return execptionMessage;
	}

	 /**
	  * Daemon threads do not keep the JVM alive, so a connect attempt that never returns cannot
	  * block exit.
	  */
	 private class DaemonThreadFactory implements ThreadFactory {
	        public Thread newThread(Runnable r) {
	            Thread t = Executors.defaultThreadFactory().newThread(r);
	            t.setDaemon(true);
	            return t;
	        }
	    }

	    // can be a static final field
	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

	/**
	 * Opens the JMX connection on a daemon thread, waiting at most the given timeout.
	 */

	 private JMXConnector connectWithTimeoutForWebLogic12(
				final JMXServiceURL url, long timeout, TimeUnit unit,
				final Map environment) throws IOException {
			String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
			// The single-slot mailbox settles the race between the connect thread and the waiting
			// caller: whichever puts a value in first wins.
			final BlockingQueue mailbox = new ArrayBlockingQueue(1);
			ExecutorService executor =
				Executors.newSingleThreadExecutor(daemonThreadFactory);
			executor.submit(new Runnable() {
				public void run() {
					try {
						// Also writes the field; if the caller has already claimed the slot with
						// the empty-string marker, the offer fails and the late connector is
						// closed.
						connector = JMXConnectorFactory.connect(url, environment);
						if (!mailbox.offer(connector))
							connector.close();
					} catch (Throwable t) {
						// Any failure, including an Error, is handed back to the caller to
						// rethrow.
						mailbox.offer(t);
					}
				}
			});
			Object result = null;
			try {
				// Waits up to the connect timeout, for example 30000 ms.
				result = mailbox.poll(timeout, unit);
				if (result == null) {
					// Puts a marker to claim the slot; if that fails, the worker filled the slot
					// just after the poll, so its result is taken instead of lost.
					if (!mailbox.offer("")) {
						result = mailbox.take();
					}
				}
			} catch (InterruptedException e) {
			} finally {
				// shutdown lets the running task go on, and the wait gives it up to the timeout
				// again, so a timed-out call can block for up to twice the timeout, for example
				// 60000 ms for 30000.
				executor.shutdown();
				try {
					executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {} // pass.
			}
			// result is null after a timeout or an interrupt.
			if (result == null) {
				debugArrayList.add("JMX Connection timed out: " + url);
			}
			if (result instanceof JMXConnector)
				return (JMXConnector) result;
			try {
				// Rethrows the worker's failure with its own type; when result is null, throwing
				// null raises a NullPointerException, which leaves through the RuntimeException
				// branch.
				throw (Throwable) result;
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				// In principle this can't happen but we wrap it anyway
				throw new IOException(e.toString());
			}
		}


}
