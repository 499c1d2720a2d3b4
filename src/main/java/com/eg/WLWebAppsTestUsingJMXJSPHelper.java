/*
 * Reads per-web-application session counters from a WebLogic server over JMX and returns them with
 * debug messages, bounding the whole read with a watchdog. The caller's thread sets the connection
 * fields, starts this object as a worker thread, then polls the volatile done flag in
 * checkForTimeout until the worker finishes or the timeout runs out. The worker connects through a
 * single-thread daemon executor, walks ServerRuntime → ApplicationRuntimes → ComponentRuntimes,
 * and writes one CSV line per web app component. The shared result is outputArrayList, laid out as
 * [measure lines, debug messages].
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
 * Because the helper is itself a Thread, one instance can serve only one getWLWebAppsTestUsingJMX
 * call, since a second start() throws IllegalThreadStateException.
 */
public class WLWebAppsTestUsingJMXJSPHelper extends Thread{ 

	//defining the initial values varibles
	private String entity = this.getClass().getName();
	/**
	 * Holds two entries once filled: index 0 is the measure list and index 1 is the debug list;
	 * run fills it and the caller reads it.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection; 
	JMXConnector connector = null;
	/**
	 * Set by run as its final step and polled by checkForTimeout; volatile so the watcher sees it,
	 * and the lists written before it, without locking.
	 */
	public volatile boolean done = false;
	String host=null;
	int port =0;
	String serverName=null;
	String s_user=null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Timeout in seconds; converted to milliseconds where it is used.
	 */
	long timeout;


	/**
	 * Setting the field to null afterwards makes later null checks in run skip a second close.
	 */
	protected void closeConnector() {
		if (connector != null) { 
			try {
				connector.close();
			} catch (Exception ex) {
             // just ignore this, we are not concerned of this exception                                                                                                                          
			}
			connector = null;
		}
	}
	public static void main(String[] args) {
		WLWebAppsTestUsingJMXJSPHelper obj = new WLWebAppsTestUsingJMXJSPHelper();		

			
			// Sample call with a 30-second timeout and debug messages enabled.
			System.out.println(obj.getWLWebAppsTestUsingJMX
					("192.168.8.243", 8002, "MServer1", "weblogic", "<password>", "t3", true, 30));

	}


	/**
	 * To get Application Runtimes details
	 */

	public ArrayList getWLWebAppsTestUsingJMX(String host, int port,String serverName,String s_user,String s_password,String s_protocol, boolean debug, long timeout) {
		// These fields must be set before start(), because run reads them on the worker thread.
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		this.start();
		ArrayList outputList = new ArrayList();
		int code = 0;
		// Blocks the calling thread until the worker sets done or the timeout expires.
		ArrayList outList = checkForTimeout(this);		
		// An empty result leaves outputList as the fresh empty list created above.
		if(outList == null || outList.isEmpty() || outList.size()<=0)
		{

		}
		else
		{
			double d = ((Double)outList.get(0)).doubleValue();		
			// A first entry of 1 means the worker finished, so its [measures, debug] list is
			// returned unchanged.
			if(d==1)
			{
				outputList = outputArrayList;	
			}
			else
			{
				// The timed-out path: entry 1 holds the watcher's own timeout messages.
				ArrayList al = ((ArrayList)outList.get(1));		

				outputList = outputArrayList;
				// If the worker was stopped before filling its output, an empty measure list and
				// the watcher's messages form the result.
				if(outputList == null || outputList.isEmpty() || outputList.size()<=0)
				{
					outputList.add(new ArrayList());
					outputList.add(al);
				}
				else
				{
					// If the worker had already filled both entries and debug is on, the watcher's
					// messages are appended to the worker's debug list.
					if(outputList.size() == 2 && debug == true)
					{
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);
					}


				}

			}



		}

		return outputList;

	}
	/**
	 * Connect to the weblogic server using JMX connection collect the runtime details for the Application Runtimes.
	 */


	public void run() {

		// building the ServerRuntime object name
		try {
			// For serverName "MServer1" this gives "com.bea:Name=MServer1,Type=ServerRuntime"; a
			// name with characters such as ',' or '=' can raise MalformedObjectNameException
			// instead.
			service = new ObjectName(
					"com.bea:Name="+ this.serverName
					+ ",Type=ServerRuntime");
			if(debug == true)
			{
				debugArrayList.add("<BR> Connected after authentication");
			}
		}catch (MalformedObjectNameException  err) {
			if(debug == true)
			{
				logMessage = "<BR>zenreRo Exception: ";
				logMessage = printOutStackTrace(entity+":"+logMessage, err);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Any failure here ends the run early with an empty measure list, and done is still
			// set so the watcher stops waiting.
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception exp) {
			if(debug == true)
			{
				logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity+":"+logMessage, exp);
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
				/**
				 * Using JMX connection collecting the measure values Application Runtimes
				 */
				closeConnector();
				String jndiroot = "/jndi/";
				String mserver = "weblogic.management.mbeanservers.runtime";
				JMXServiceURL serviceURL = new JMXServiceURL(
						this.s_protocol, this.host, this.port, jndiroot
						+ mserver);

				Hashtable h = new Hashtable();
				h.put(Context.SECURITY_PRINCIPAL, this.s_user);
				h.put(Context.SECURITY_CREDENTIALS, this.s_password);
				// Tells JMXConnectorFactory which package holds the provider for the given
				// protocol, such as t3.
				h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
						"weblogic.management.remote");

				// A quarter of the overall timeout, at least 30 s: timeout 30 gives 7500 ms,
				// raised to 30000; timeout 200 gives 50000. The cast applies before the division.
				int jmxconnect_timeout = (int) (this.timeout * 1000) / 4;
				// do not allow a timeout less than 30 seconds
				if (jmxconnect_timeout < 30 * 1000) {
					jmxconnect_timeout = 30 * 1000;
				}

				if (jmxconnect_timeout > 0) {
					Long timeOutInLong = new Long(jmxconnect_timeout);
					// Asks the connector to wait at most this many milliseconds on each remote
					// request.
					h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
				}	
				try {
					// The connect attempt runs on a separate daemon thread, so a hung connect
					// costs at most jmxconnect_timeout here.
					connector = connectWithTimeoutForWebLogic12(serviceURL,
							jmxconnect_timeout, TimeUnit.MILLISECONDS, h);	
					debugArrayList.add("JMXConnect "+connector);
				}catch (IOException e){
					logMessage = "Error in JMXConnectorFactor";
					printOutStackTrace(logMessage, e);
					logMessage = "";

					if(connector != null){	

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
						logMessage= "After call close JMX connector ";

						debugArrayList.add(logMessage);
						logMessage = "";
					}
					// Rethrown to the outer catch, which logs it and closes the connector.
					throw e;
				}
				try{
					// A failure here is logged and the connector closed, but it is not rethrown,
					// so execution goes on to the next step.
					connector.connect();
				}catch(Exception e){
					logMessage = "Error in JMXConnector ";
					printOutStackTrace(logMessage, e);
					logMessage = "";

					if(connector != null){	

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
						logMessage= "After call close JMX connector ";

						debugArrayList.add(logMessage);
						logMessage = "";
					}	
				}

				try{							
					connection = connector
							.getMBeanServerConnection();
				}catch(IOException err){
					logMessage = "Error in MBeanServerConnection ";
					printOutStackTrace(logMessage, err);
					logMessage = "";
					if (connection instanceof JMXConnector) {
						try{
							((JMXConnector) connection).close();
						}catch(IOException error){
							logMessage = "Error in while close MBeanServerConnection";
							printOutStackTrace(logMessage, error);
							logMessage = "";
						}

					}
				}

				try {
					ObjectName[] appRT = (ObjectName[]) connection
							.getAttribute(this.service, "ApplicationRuntimes");

					int appLength = appRT.length;
					for (int x = 0; x < appLength; x++) {
						ObjectName[] compRT = (ObjectName[]) connection
								.getAttribute(appRT[x], "ComponentRuntimes");

						int compLength = compRT.length;
						for (int y = 0; y < compLength; y++) {
							//collect the Type
							String componentType = (String) connection.getAttribute(
									compRT[y], "Type");
							// Only web application components are measured; other component types
							// are skipped.
							if (componentType.equals(
									"WebAppComponentRuntime")) { 
								//collect the name
								String name = (String) connection.getAttribute(
										compRT[y], "Name");
								// A leading underscore is dropped from the name, so "_shop"
								// becomes "shop".
								if (name != null && name.startsWith("_")) {
									name = name.substring(1);
								}
								//collect the OpenSessionsCurrentCount
								Integer openSessionsCurrentCount = (Integer) connection.getAttribute(
										compRT[y], "OpenSessionsCurrentCount");

								//collect the OpenSessionsHighCount
								Integer openSessionsHighCount = (Integer) connection.getAttribute(
										compRT[y], "OpenSessionsHighCount");

								//collect the SessionsOpenedTotalCount
								Integer sessionsOpenedTotalCount = (Integer) connection.getAttribute(
										compRT[y], "SessionsOpenedTotalCount");	

								//collect the SessionInvalidationIntervalSecs
								Integer sessionInvalidationIntervalSecs = (Integer) connection.getAttribute(
										compRT[y], "SessionInvalidationIntervalSecs");	

								// For example, "WLWebAppsTest: shop,3,10,42,3600" for current,
								// high, total-opened and invalidation-interval values.
								String measureLine = "WLWebAppsTest: "+name+","+
										openSessionsCurrentCount+","+openSessionsHighCount+","+sessionsOpenedTotalCount+","+
										sessionInvalidationIntervalSecs;


								al_measures.add(measureLine);

							}


						}
					}


					closeConnector();
				} catch (Exception ex) {
					if(debug==true)
					{
						logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
						logMessage = printOutStackTrace(entity+":"+logMessage, ex);
						debugArrayList.add(logMessage);
						logMessage = null;
					}
					closeConnector();
				}
			} catch (Exception ce) {

				// cannot connect okay
				if(debug==true)
				{
					logMessage = "Zenrero exception  :";
					logMessage = printOutStackTrace(entity+":"+logMessage, ce);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				closeConnector();
			}

		// Replaces the list with a fresh one so the result is always [al_measures,
		// debugArrayList], even if an early path had already added entries.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		if(connection!=null){	

			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			logMessage = "";
			if (connection instanceof JMXConnector) {
				try{
					((JMXConnector) connection).close();
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				}catch(IOException e){
					logMessage = "Error in while close MBeanServerConnection ";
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

		if(connector!=null){	
			logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try {
				connector.close();
			} catch (IOException e) {
				logMessage = "Exception occur while close the JMX connector ";
				logMessage = printOutStackTrace(logMessage, e);
				logMessage = "";
			}
			logMessage= "After call close JMX connector ";

			debugArrayList.add(logMessage);
			logMessage = "";
		}else{
			logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}
		// Set only after all lists are filled, so the watcher never returns a half-built result on
		// the success path.
		done = true;
	}

	/**
	 * Returns [1.0, worker output] when the worker finishes in time, or [0.0, watcher messages]
	 * after interrupting, disconnecting and stopping it on timeout.
	 */
	private ArrayList checkForTimeout(WLWebAppsTestUsingJMXJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		// The caller passes the timeout in seconds; the milliseconds go in a local, as the worker
		// still reads the field in seconds.
		long timeout = this.timeout*1000;
		do {
			suspendForPeriod(sleepTime);
			if (ct.done) {
				mainList.add((double)1);
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			//for Timeout
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				// The worker is interrupted, its connector closed and then the thread forcibly
				// stopped, so blocked JMX calls are cut off too.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeConnector();
				ct.stop();  //deprecated, forcibly stops the worker thread


				mainList.add((double)0);
				mainList.add(debugList);
				return mainList;

			} else {
				long nextSleepTime = sleepTime;

				// Shortens the last sleep so the total lands exactly on the timeout: for 1100 ms,
				// after 1000 ms the next sleep is 100 ms.
				if ((timeout - totalSleepTime) < nextSleepTime) {
					nextSleepTime = timeout - totalSleepTime;
				}
				sleepTime = nextSleepTime;
			}
		} while (sleepTime > 0);
		logMessage = " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		ct.closeConnector();
		ct.stop();  //deprecated, forcibly stops the worker thread



		mainList.add((double)0);
		mainList.add(debugList);
		return mainList;
	}
	/**
	 * Sleeps until the absolute deadline, recomputing the remaining time after each sleep, so an
	 * early wake-up or interrupt does not cut the pause short; the exception is only printed.
	 */
	private void suspendForPeriod( long sleepPeriod){
		long nextMeasureTime=System.currentTimeMillis() + sleepPeriod;
		long currentTime;

		while( sleepPeriod>0 ){
			try{
				Thread.sleep( sleepPeriod );
			}catch ( Exception e){System.out.println( e );}
			currentTime=System.currentTimeMillis();
			sleepPeriod=nextMeasureTime-currentTime;
		}
	}

	/**
	 * Renders ex's stack trace into a string through a StringWriter and falls back to
	 * ex.toString() if printing fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex)
	{
		String methodName="[StackTrace] :";
		methodName += userMessage+" :";
		String execptionMessage=null;


		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		}catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		return execptionMessage;
	}





	/**
	 * Daemon threads keep a connect attempt that never returns from holding the JVM open.
	 */
	private class DaemonThreadFactory implements ThreadFactory {

		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}

	// Single daemon thread used to make inner connections.
	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

	/**
	 * Waits at most timeout for a connect that runs on a separate thread, returning the connector
	 * or rethrowing what that thread threw.
	 */
	private JMXConnector connectWithTimeoutForWebLogic12(
			final JMXServiceURL url, long timeout, TimeUnit unit,
			final Map environment) throws IOException {
		final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";

		// Create the object we will wait for the inner thread to put
		// its result in.
		final BlockingQueue mailbox = new ArrayBlockingQueue(1);

		// Make the inner thread.
		ExecutorService executor = Executors
				.newSingleThreadExecutor(daemonThreadFactory);

		// The inner thread assigns the shared connector field as well as posting to the mailbox.
		class JMXConnectorRunnable implements Runnable {
			public void run() {
				try {
					connector = JMXConnectorFactory.connect(url, environment);
					// If the waiter has already claimed the one-slot mailbox, nobody will take
					// this connector, so it is closed here.
					if (!mailbox.offer(connector))
						connector.close();
				} catch (Throwable t) {
					mailbox.offer(t);
				}
			}
		}

		executor.submit(new JMXConnectorRunnable());

		Object result = null;

		try {
			// Waits for either a JMXConnector or a Throwable from the inner thread.
			result = mailbox.poll(timeout, unit);
			if (result == null) {
				// After a timeout, offering a marker claims the slot; if the offer fails, the
				// inner thread filled the slot in the meantime and its result is taken.
				if (!mailbox.offer("")) {
					// Inner thread has provided the result
					result = mailbox.take();
				}
			}
		} catch (InterruptedException e) {
			// Nothing to do.
		} finally {
			executor.shutdown();
			try {
				// The wait uses milliseconds whatever unit is, which matches the caller passing
				// TimeUnit.MILLISECONDS.
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {
				// Nothing to do. End the thread.
			}
		}

		// A null result means a timeout or an interrupted wait.
		if (result == null) {
			debugArrayList.add("JMX Connection timed out: " + url);
		}

		if (result instanceof JMXConnector) {
			return (JMXConnector) result;
		}

		try {
			// Rethrows the inner failure with its own type; a null result makes this throw raise
			// NullPointerException, which the RuntimeException branch passes on.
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
