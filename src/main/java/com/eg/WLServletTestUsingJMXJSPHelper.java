/*
 * Collects per-servlet runtime statistics from a remote server's runtime MBean server over JMX,
 * doing the remote work on this object's own thread while the calling thread waits up to a
 * timeout. getWLServletTestUsingJMX copies its arguments into fields, starts the thread and blocks
 * in checkForTimeout, which polls the volatile done flag. run() connects through
 * connectWithTimeoutForWebLogic12, walks application, component and servlet runtime MBeans, and
 * publishes a two-element list: measure strings first, HTML-tagged debug text second. Because
 * start() is called on this instance, each object supports one call only; a second start() throws
 * IllegalThreadStateException.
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

public class WLServletTestUsingJMXJSPHelper extends Thread{
	/**
	 * Prefix for debug stack-trace entries, taken from the runtime class rather than hard-coded.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Read by the caller after done is set. The early-exit paths in run() append to the original
	 * list, while the normal path replaces it with a fresh [al_measures, debugArrayList].
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One string per accepted servlet, in the form built in run(): prefix, context plus name, then
	 * five comma-separated attribute values.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written by the worker thread and read by the polling thread. Every exit path of run() sets
	 * it only after outputArrayList is published, so the volatile write makes that list visible to
	 * the poller.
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
	 * In seconds. run() derives the connect timeout from it, and checkForTimeout multiplies it by
	 * 1000 for its polling limit.
	 */
	long timeout;

	/**
	 * Called from both the worker thread and the polling thread. Close failures are ignored, and
	 * nulling the field makes repeated calls harmless.
	 */
	protected void closeConnector() 
	{
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception e) {
			}
			connector = null;
		}
	}

	/**
	 * Runs one collection with fixed connection arguments and a 120-second timeout, then prints
	 * the returned list.
	 */
	public static void main(String[] args) {
		WLServletTestUsingJMXJSPHelper obj  = new WLServletTestUsingJMXJSPHelper();
		System.out.println(obj.getWLServletTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120));
	}

	/**
	 * Returns [measures, debug], or an empty list if the poller returns nothing. With timeout 120
	 * the calling thread blocks for at most about 120000 ms plus one polling step.
	 */
	public ArrayList getWLServletTestUsingJMX(String host, int port, String serverName, String s_user, String s_password, String s_protocol, boolean debug, long timeout) {
		
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		start();
		ArrayList outputList = new ArrayList();
		int code = 0;
		ArrayList outList = checkForTimeout(this);
		if ((outList != null) && (!outList.isEmpty())&& (outList.size() > 0)){
			double d =((Double) outList.get(0)).doubleValue();
			// 1.0 means run() finished, so the list it published is returned unchanged.
			if (d == 1.0D) {
				outputList = this.outputArrayList;
			} else {
				// Messages written by the poller when it gave up on the worker.
				ArrayList al = (ArrayList) outList.get(1);
				// This is the same object as the worker's field, so the adds below also change
				// outputArrayList.
				outputList = outputArrayList;
				if ((outputList != null) && (!outputList.isEmpty())&& (outputList.size() > 0)) {
					// Poller messages are merged only when debug is on and the worker had already
					// published its two lists. Otherwise they are dropped.
					if (outputList.size() == 2) {
						if (debug) {
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);
						}
					}
				} else {
					// Nothing was published before the worker was stopped, so the result is built
					// as [empty measures, poller messages].
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
		return outputList;
	}
	/**
	 * Entry point of the worker thread. Each failure is caught here, so the thread always ends by
	 * publishing a result and setting done, unless the poller stops it first.
	 */
	public void run() {
		try {
			// For example, serverName AdminServer yields
			// com.bea:Name=AdminServer,Type=ServerRuntime, the root of the MBean walk below.
			this.service = new ObjectName("com.bea:Name=" + this.serverName + ",Type=ServerRuntime");
		} catch(MalformedObjectNameException e) {
			if (this.debug){
				// These early returns set done too, so the caller returns this outcome at once.
				this.logMessage = "<BR>zenreRo Exception: ";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}
			closeConnector();
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			done = true;
			return;
		}
		catch(Exception e){
			if (this.debug) {
				this.logMessage = "<BR>zenreRo Exception:  User name and password provided in test configuration may not be correct.";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}
			closeConnector();
			this.outputArrayList.add(new ArrayList());
			this.outputArrayList.add(this.debugArrayList);
			done = true;
			return;
		}

		try
		{
			// Drops any connector left over before a new one is created.
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			// Produces a service URL for the given protocol, host and port with the path
			// /jndi/weblogic.management.mbeanservers.runtime.
			JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host, this.port, jndiroot + mserver);
			
			// Carries the credentials and the provider package to JMXConnectorFactory.connect.
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, this.s_user);
			h.put(Context.SECURITY_CREDENTIALS, this.s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
			
			// a quarter of the test timeout, but at least 30 seconds
			int jmxconnect_timeout = (int) (this.timeout * 1000L) / 4;
			// Worked values: timeout 60 gives 15000 ms, raised to 30000; 120 gives exactly 30000;
			// 200 gives 50000.
			if (jmxconnect_timeout < 30000){
		        jmxconnect_timeout = 30000;
			}
			
			if(jmxconnect_timeout>0){
				Long timeOutInLong= new Long(jmxconnect_timeout);
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
			}
			
			try {
				// Blocks for at most about twice jmxconnect_timeout. A timeout surfaces as a
				// NullPointerException, which skips the IOException handler and reaches the outer
				// catch.
				this.connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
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
					} catch (IOException e1) {
				        this.logMessage = "Exception occur while close the JMX connector";
				        printOutStackTrace(this.logMessage, e);
				        this.logMessage = "";
					}
					this.logMessage = "After call close JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
				// Rethrowing sends control to the outer handler, which logs when debug is on and
				// closes the connector. The debug list then gets the published result.
				throw e;
			}
			
			try
			{
				// A failure here is logged and the connector closed, but execution continues. The
				// following steps then fail and are caught further down.
				this.connector.connect();
			}
			catch (Exception e)
			{
				this.logMessage = "Error in JMXConnector ";
				printOutStackTrace(this.logMessage, e);
				this.logMessage = "";
				if (this.connector != null)
				{
					this.logMessage = "Going to close the JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
					try {
						this.connector.close();
					} catch (IOException e1) {
				        this.logMessage = "Exception occur while close the JMX connector";
				        printOutStackTrace(this.logMessage, e);
				        this.logMessage = "";
					}
					this.logMessage = "After call close JMX connector ";
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
			}
			
			try {
				this.connection = this.connector.getMBeanServerConnection();
			} catch (IOException e) {
				this.logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(this.logMessage, e);
				this.logMessage = "";
				
				if(this.connection instanceof JMXConnector){
			        try {
						((JMXConnector)this.connection).close();
					} catch (IOException e1) {
						this.logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(this.logMessage, e1);
						this.logMessage = "";
					}
			    }
			}
			
			try {
				// Walks three levels: ApplicationRuntimes, then ComponentRuntimes, then Servlets
				// for web-app components. Every getAttribute is a remote call, so cost grows with
				// the number of servlets.
				ObjectName[] appRT = (ObjectName[])this.connection.getAttribute(this.service, "ApplicationRuntimes");
		        int appLength = appRT.length;
		        for (int x = 0; x < appLength; x++)
		        {
	                ObjectName[] compRT = (ObjectName[])this.connection.getAttribute(appRT[x], "ComponentRuntimes");
	                int compLength = compRT.length;
	                
	                for (int y = 0; y < compLength; y++)
	                {
	                	String componentName = (String)this.connection.getAttribute(compRT[y], "Name");
	                	// Only components whose Name begins with the configured server name are
	                	// examined.
	                	if (componentName.startsWith(this.serverName))
	                	{
	                		String componentType = (String)this.connection.getAttribute(compRT[y], "Type");
	                		if (componentType.equals("WebAppComponentRuntime"))
	                		{
	                			ObjectName[] servletRTs = (ObjectName[])this.connection.getAttribute(compRT[y], "Servlets");
	                			int servletLength = servletRTs.length;
	                			for (int z = 0; z < servletLength; z++)
	                			{
			                		String name = (String)this.connection.getAttribute(servletRTs[z], "Name");
			                		String context = (String)this.connection.getAttribute(servletRTs[z], "ContextPath");
			                		
			                		Object ExecutionTimeAverage = this.connection.getAttribute(servletRTs[z], "InvocationTotalCount");
			                		Object ExecutionTimeHigh = this.connection.getAttribute(servletRTs[z], "ExecutionTimeHigh");
			                		Object ExecutionTimeLow = this.connection.getAttribute(servletRTs[z], "ExecutionTimeLow");
			                		Object ExecutionTimeTotal = this.connection.getAttribute(servletRTs[z], "ExecutionTimeTotal");
			                		Object InvocationTotalCount = this.connection.getAttribute(servletRTs[z], "InvocationTotalCount");
			                		Object ReloadTotalCount = this.connection.getAttribute(servletRTs[z], "ReloadTotalCount");
			                		if (this.debug){
		                               this.debugArrayList.add("Servlet Name: " + name + "->" + context + "<br>");
			                    	}
			                		
			                		// skip wildcard mappings and the admin console servlets
			                		if( (!name.startsWith("*")) && (!name.endsWith("*")) && (!name.startsWith("weblogic.management.console.webapp"))){
			                			if(this.debug){
			                				this.debugArrayList.add("<br>ServletName            : " + name);
					                    	this.debugArrayList.add("<br>ExecutionTimeAverage   : " + ExecutionTimeAverage);
					                    	this.debugArrayList.add("<br>ExecutionTimeHigh      : " + ExecutionTimeHigh);
					                    	this.debugArrayList.add("<br>ExecutionTimeLow   \t   : " + ExecutionTimeLow);
					                    	this.debugArrayList.add("<br>ExecutionTimeTotal     : " + ExecutionTimeTotal);
					                    	this.debugArrayList.add("<br>InvocationTotalCount   : " + InvocationTotalCount);
					                    	this.debugArrayList.add("<br>ReloadTotalCount       : " + ReloadTotalCount);
			                			}
			                			// Joins context and name with exactly one slash. For
			                			// example, /app with login gives /app/login, and /app with
			                			// /x stays /app/x.
			                			if ((context != null) && (!context.endsWith("/")) && (!name.startsWith("/"))){
				                			context = context + "/";
				                		}
				                        String output = "WLServletTest:" + context + name + "," + ExecutionTimeHigh + "," + ExecutionTimeLow + "," + ExecutionTimeTotal + ","
				                        + InvocationTotalCount + "," + ReloadTotalCount;
				                        this.al_measures.add(output);
			                		}
		                		}
	                		}
	                	}
	                }
		        }
		        // On success the connector is closed here, so the cleanup below finds it null and
		        // logs that instead.
		        closeConnector();
			} catch(Exception ex) {
				if (this.debug){
                    this.logMessage = " <BR>************* Could't able to get the measures from Servlets RunTime ****************** \n\n\n";
                    this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, ex);
                    this.debugArrayList.add(this.logMessage);
                    this.logMessage = null;
                }
				closeConnector();
			}
		}
		catch (Exception e) {
			if (this.debug) {
				this.logMessage = "Zenrero exception  :";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}
			closeConnector();  
		}
		
		// Publishing happens before the close steps, so their log lines still reach the caller
		// through the shared debugArrayList.
		this.outputArrayList = new ArrayList();
		this.outputArrayList.add(this.al_measures);
		this.outputArrayList.add(this.debugArrayList);
		
		if(this.connection != null) {
			this.logMessage = "Going to close the MBeanServerConnection ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
			// The connection is closed here only when the object also implements JMXConnector.
			if(this.connection instanceof JMXConnector){
		        try {
					((JMXConnector)this.connection).close();
					this.logMessage = "MBeanServerConnection is closed ";
					this.debugArrayList.add(this.logMessage);
				} catch (IOException e) {
					this.logMessage = "Error in while close MBeanServerConnection ";
					this.logMessage = printOutStackTrace(this.logMessage, e);
					this.debugArrayList.add(this.logMessage);
					this.logMessage = "";
				}
		    }
		}else{
	        this.logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = "";
	    }
		
		if (this.connector != null)	{
			this.logMessage = "Going to close the JMX connector ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
			try {
				this.connector.close();
			} catch (IOException e) {
				this.logMessage = "Exception occur while close the JMX connector ";
				this.logMessage = printOutStackTrace(this.logMessage, e);
				this.logMessage = "";
			}
			this.logMessage = "After call close JMX connector ";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
		}else{
			this.logMessage = "JMX connector null,so no need to close the jmx connection";
			this.debugArrayList.add(this.logMessage);
			this.logMessage = "";
		}
		
		// Set last so the poller never sees done before the result and the close messages are in
		// place.
		this.done = true;
	}

	
	// Polls the worker thread until it is done or the timeout (in seconds) expires; first entry is 1.0 when done, 0.0 on timeout
	private ArrayList checkForTimeout(WLServletTestUsingJMXJSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long sleepTime = 250L;
		// Converts seconds to milliseconds in a local: the worker still reads the field in seconds.
		// For example, 120 becomes 120000.
		long timeout = this.timeout * 1000L;
		// Sleeps in 250 ms steps and checks done after each one. With timeout 120 the limit of
		// 120000 ms is reached after 480 steps.
		do
		{
			suspendForPeriod(sleepTime);
			// Returns the worker's own list, so the caller gets exactly what run() published.
			if (ct.done) {
				mainList.add(new Double(1.0D));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout)
			{
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// Interrupts the worker, closes its connector from this thread, then forcibly
				// terminates it with stop().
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

			// Caps the next sleep at the time remaining before the limit.
			long nextSleepTime = sleepTime;
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout -totalSleepTime;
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
	 * Sleeps until an absolute deadline, even if a sleep ends early. For example, with a 250 ms
	 * period and a wake after 100 ms, it sleeps the remaining 150 ms; exceptions are printed and
	 * the loop continues.
	 */
	private void suspendForPeriod(long sleepPeriod){
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		while (sleepPeriod > 0L){
			try{
				Thread.sleep(sleepPeriod);
			}catch (Exception e){
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the exception's full printed stack trace, falling back to toString() if writing it
	 * fails. The userMessage argument does not appear in the returned text.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		userMessage = "[StackTrace] :" + userMessage + " :";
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
	 * Daemon threads keep an abandoned, still-hanging connect attempt from holding the JVM open.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
      public Thread newThread(Runnable r)   {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
      }
   }
   private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();
   
   // Connects on a daemon thread so that a hanging connect cannot block longer than the given timeout
   private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment) throws IOException  {
		 String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
		 // The one-slot queue acts as a handoff. The task offers its connector or its failure; on
		 // timeout the waiter offers an empty string to claim the slot. Whoever loses the offer
		 // learns the other side went first: a late task closes its connector, and the waiter
		 // takes the result that arrived.
		 final BlockingQueue mailbox = new ArrayBlockingQueue(1);
		 
		 ExecutorService executor =  Executors.newSingleThreadExecutor(daemonThreadFactory);
		 executor.submit(new Runnable() 
		 {
			 public void run()
			 {
				 try { 
					 // This also sets the enclosing connector field, from the executor thread.
					 connector = JMXConnectorFactory.connect(url, environment);
					 if (!mailbox.offer(connector)){
						 connector.close();
				  }
				} catch (Throwable t){ mailbox.offer(t); } }
		 });
		  Object result = null;
		  try{
			  // A null result means no connector or failure arrived within the timeout.
			  result = mailbox.poll(timeout, unit);
			  if (result == null){
				  if (!mailbox.offer("")){
				      result = mailbox.take();
				  }
			  }
		  }
		  catch (InterruptedException e){
		  }
		  finally{
		     executor.shutdown();
		     try{
			  // This waits in milliseconds whatever unit was given; the call site passes
			  // milliseconds. A 30000 ms connect timeout can therefore block up to about 60000 ms
			  // in total.
			  executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
		     }
		     catch (InterruptedException e){
		     }
		  }
		  // A null result here means a timeout or an interrupted wait.
		  if (result == null){
			  this.debugArrayList.add("JMX Connection timed out: " + url);
		  }
		  if ((result instanceof JMXConnector)){
		     return (JMXConnector)result;
		  }
		  // Rethrows the task's failure: IOException, RuntimeException and Error unchanged, any
		  // other Throwable wrapped in an IOException. A null result makes the throw raise
		  // NullPointerException, which leaves as a RuntimeException.
		  try{
		     throw ((Throwable)result);
		  }
		  catch (IOException e){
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
