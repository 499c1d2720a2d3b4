/*
 * Runs one cluster-health query against a remote JMX MBean server on a separate thread and bounds
 * it with a timeout. A caller uses `getWLClusterTestUsingJMX`, which copies its arguments into
 * fields, starts this thread and then polls in `checkForTimeout` until `run` sets `done` or the
 * time runs out. `run` connects through `connectWithTimeoutForWebLogic12`, reads counters from the
 * server's cluster runtime MBean, and fills `outputArrayList` with a measures list and a debug
 * list. The caller reads that list once `done` is seen. Because `Thread.start` may be called only
 * once, each instance serves a single check.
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

public class WLClusterTestUsingJMXJSPHelper extends Thread {

	/**
	 * Prefix put before the messages of logged stack traces, so they show which class raised them.
	 */
	private String entity = this.getClass().getName();

	/**
	 * Filled by the worker with exactly two entries, the measures list and then the debug list,
	 * and read by the caller thread after `done`.
	 */
	ArrayList outputArrayList  = new ArrayList();

	ArrayList debugArrayList   = new ArrayList();

	ArrayList al_measures  = new ArrayList();

	ObjectName service;

	MBeanServerConnection connection;

	JMXConnector connector=null;

	/**
	 * Volatile so the polling caller thread sees the worker's final write, which comes after both
	 * output lists are added.
	 */
	public volatile boolean done = false;
	
	String host = null;
	
	int port = 0;
	
	String s_server = null;
	
	String s_user = null;
	
	String s_password = null;
	
	String s_protocol = null;
	
	boolean debug = false;

	String logMessage =null;
	
	/**
	 * Held in seconds; the polling loop and the connect timeout each convert it to milliseconds.
	 */
	long timeout;

/**
 * Close failures are ignored, and nulling the field turns any later call into a no-op.
 */
protected void closeConnector(){
		if(connector != null){
		
			try{
				connector.close();
			}catch(Exception e){}
			connector =null;
		}
		
	}

 /**
  * Runs a single check with fixed arguments and prints the returned list.
  */
 public static void main(String[] args){
		WLClusterTestUsingJMXJSPHelper obj = new  WLClusterTestUsingJMXJSPHelper();
		System.out.println(obj.getWLClusterTestUsingJMX("192.168.8.243", 8001, "MServer1", "weblogic", "PASSWORD", "t3", true, 120));
 }
 /**
  * Returns a two-entry list, measures then debug messages, or the worker's list as it stood at a
  * timeout.
  */
 public ArrayList getWLClusterTestUsingJMX(String svr, int prt, String server_name,
			String uname, String pwd, String prcl, boolean dbg, long timeOutinSeconds){
 
	 host=svr;
	 port=prt;
	 s_server=server_name;
	 s_user=uname;
	 s_password=pwd;
	 s_protocol=prcl ;
	 debug=dbg;
	 timeout = timeOutinSeconds;
	 // Runs `run` on a new thread; the fields above must be set first because the worker reads
	 // them.
	 start();
	 ArrayList outputList = new ArrayList();
	 int code=0;
	 ArrayList outList = checkForTimeout(this);
	 // `checkForTimeout` always returns two entries, a 1.0 or 0.0 flag and then a list, so this
	 // branch is always taken.
	 if(outList!=null && !outList.isEmpty() && outList.size()>0)
		{
			double d = ((Double)outList.get(0)).doubleValue();
			if(d==1.0)
			{
				outputList=this.outputArrayList;
			}
			else
			{
				// On a timeout the second entry holds the poller's own messages, such as "Timed
				// out and hence going to kill the thread".
				ArrayList al = (ArrayList)outList.get(1);
				outputList=this.outputArrayList;
				if(outputList!=null && !outputList.isEmpty() && outputList.size()>0)
				{
					// The timeout messages join the worker's debug list only when debugging is on
					// and the worker had already stored both entries; otherwise they are dropped.
					if(outputList.size()==2 && dbg)
					{
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				}
				else
				{
					// The worker stored nothing, so the result is an empty measures list plus the
					// timeout messages, which keeps the two-entry shape.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}
	 return outputList;
	}
	
	/**
	 * Each exit path leads to `done = true`, so the caller stops polling before the timeout when
	 * `run` ends on its own.
	 */
	public void run(){
		try {
			service = new ObjectName("com.bea:Name="+s_server+",Type=ServerRuntime");
			if(debug){
				debugArrayList.add("<BR> Connected after authentication");
			}
		}catch (MalformedObjectNameException e)
		{
			if (debug)
			{
				logMessage = "<BR>zenreRo Exception: ";
				logMessage =printOutStackTrace(entity+":"+logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// An invalid server name ends the run at once with an empty measures list, because
			// there is nothing to query.
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug)
			{
				logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
				logMessage =printOutStackTrace(entity+":"+logMessage,e);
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
				
				// Clears any connector left from an earlier attempt before a new one is made.
				closeConnector();
				String jndiroot = "/jndi/";
				String mserver = "weblogic.management.mbeanservers.runtime";
				// The service address is the protocol, host and port plus the JNDI path of the
				// runtime MBean server.
				JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
		
				// store the required user credentials
				Hashtable h = new Hashtable();
				h.put(Context.SECURITY_PRINCIPAL, s_user);
				h.put(Context.SECURITY_CREDENTIALS, s_password);
				h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

				// Connection timeout is a quarter of the test timeout, but at least 30 seconds
                int jmxconnect_timeout = (int)(timeout * 1000)/4;
                // Example: a 120 s test gives 120000/4 = 30000 ms, which is kept; a 60 s test
                // gives 15000 ms, which is raised to 30000; a 400 s test gives 100000 ms.
                if (jmxconnect_timeout < 30000){
                        jmxconnect_timeout = 30000;
				}

				if(jmxconnect_timeout > 0) {
                        Long timeOutInLong = new Long(jmxconnect_timeout);
                        h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
				}

				//     Getting the JMX connector
				try{
					// Raises `IOException` on failure, which is logged, rethrown and ends up in
					// the outer catch.
					connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
					debugArrayList.add("JMXConnect "+connector);
				}  catch (IOException exc) {
					logMessage ="Error in JMXConnectorFactor";
					printOutStackTrace(logMessage,exc);
					logMessage = "";	
			        if(connector !=null){
						logMessage += "Going to close the JMX connector ";
					    debugArrayList.add(logMessage);
						logMessage = "";
						try{
							connector.close();
					    }catch (IOException exce) {
					    logMessage += "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage,exc);
						logMessage ="";
						}
					    logMessage += "After call close JMX connector ";
					    debugArrayList.add(logMessage);
					    logMessage = "";
					}
					// No connection: the failure ends the run through the outer catch.
					throw exc;
				}
				try{
					// A failure here is logged and the connector is closed, but execution goes on
					// to the next step.
					connector.connect();
				}catch(Exception ie){
					logMessage = "Error in JMXConnector ";
					printOutStackTrace(logMessage,ie);
					logMessage = "";
					if(connector !=null){
						logMessage = "Going to close the JMX connector ";
						debugArrayList.add(logMessage);
						logMessage = "";
						try{
							connector.close();
						}catch (IOException exc) {
							logMessage = "Exception occur while close the JMX connector";
							printOutStackTrace(logMessage,ie);
							logMessage ="";
							}

						logMessage = "After call close JMX connector ";
						debugArrayList.add(logMessage);
						logMessage = "";
					}
				}
				//     Getting the MBean server connection
				try{
					connection = connector.getMBeanServerConnection();
				}catch(IOException exc){
					logMessage = "Error in MBeanServerConnection ";
					printOutStackTrace(logMessage,exc);
					logMessage ="";
					if(connection instanceof JMXConnector){
						try{
							((JMXConnector)connection).close();
						}catch (IOException exce) {
						logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(logMessage,exce);
						logMessage = "";
						}
					}
				}
				
				try{
					// A null `ClusterRuntime` attribute means the server belongs to no cluster, so
					// no measures line is added.
					ObjectName clusterRuntime = (ObjectName) connection.getAttribute(service,"ClusterRuntime");
				
				    if(clusterRuntime == null){
					   if (debug)
						{
							debugArrayList.add("WLClusterTestUsingJMX.jsp"+" : Server not part of any clusters");
						}
				    }else{
				
						String name =  (String) connection.getAttribute(clusterRuntime,"Name");
						String AliveServerCount = String.valueOf(connection.getAttribute(clusterRuntime,"AliveServerCount"));
						String FragmentsSentCount = String.valueOf(connection.getAttribute(clusterRuntime,"FragmentsSentCount"));
						String FragmentsReceivedCount = String.valueOf(connection.getAttribute(clusterRuntime,"FragmentsReceivedCount"));
						String ForeignFragmentsDroppedCount = String.valueOf(connection.getAttribute(clusterRuntime,"ForeignFragmentsDroppedCount")); 
						String MulticastMessagesLostCount = String.valueOf(connection.getAttribute(clusterRuntime,"MulticastMessagesLostCount"));
						String ResendRequestsCount = String.valueOf(connection.getAttribute(clusterRuntime,"ResendRequestsCount"));
						String PrimaryCount = String.valueOf(connection.getAttribute(clusterRuntime,"PrimaryCount"));
						if (debug)
						{
							debugArrayList.add("<br>Cluster Name is           : "+name);
							debugArrayList.add("<br>Server Name is            : "+s_server);
							debugArrayList.add("<br>Alive Server Count        : "+AliveServerCount);
							debugArrayList.add("<br>Fragments Sent            : "+FragmentsSentCount);
							debugArrayList.add("<br>fragments Received        : "+FragmentsReceivedCount);
							debugArrayList.add("<br>Foreign Fragments Dropped : "+ForeignFragmentsDroppedCount);
							debugArrayList.add("<br>Multicast Messages Lost   : "+MulticastMessagesLostCount);
							debugArrayList.add("<br>Resend Requests           : "+ResendRequestsCount);
							debugArrayList.add("<br>Primary Count             : "+PrimaryCount);
						} 
						// Seven values in fixed order follow the prefix, for example
						// "WLClusterTest:2,10,12,0,0,0,5"; a null attribute appears as "null".
						String output ="WLClusterTest:"+AliveServerCount+","+FragmentsSentCount
						+","+FragmentsReceivedCount+","+ForeignFragmentsDroppedCount+","+MulticastMessagesLostCount
						+","+ResendRequestsCount+","+PrimaryCount ;
						al_measures.add(output);
					
				   }
				}catch(Exception ex){
					if (debug)
						{
							logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
							logMessage =printOutStackTrace(entity+":"+logMessage ,ex);
							debugArrayList.add(logMessage);
							logMessage = null;
						}
						// A failed attribute read still leaves the lists below to be stored, so
						// the result holds an empty measures list.
						closeConnector();
			     }
			    closeConnector();
	}catch(Exception e){
		 	if (debug)
			{
				logMessage = "Zenrero exception  :";
				logMessage =printOutStackTrace(entity+":"+logMessage ,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}
		    // Reached after success and after any failure in the block above, so the output always
		    // has measures at index 0 and debug messages at index 1, as the caller expects.
		    outputArrayList.add(al_measures);
			outputArrayList.add(debugArrayList);
	     	if(connection !=null){
				logMessage = "Going to close the MBeanServerConnection ";
				debugArrayList.add(logMessage);
				logMessage ="";
				if(connection instanceof JMXConnector){
				  try{
					((JMXConnector)connection).close();
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				    }catch (IOException e) {
							logMessage ="Error in while close MBeanServerConnection ";
			        		logMessage = printOutStackTrace(logMessage, e);
						    debugArrayList.add(logMessage);
							logMessage = "";
					}
				}
			}
			else{
			    logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			    debugArrayList.add(logMessage);
				logMessage = "";
			}
			
			if(connector !=null){
				logMessage = "Going to close the JMX connector ";
				debugArrayList.add(logMessage);
				logMessage = "";
				try{
					connector.close();
				}catch (IOException e) {
					logMessage ="Exception occur while close the JMX connector ";
					logMessage = printOutStackTrace(logMessage, e);
					logMessage = "";
                }
				logMessage = "After call close JMX connector ";
				debugArrayList.add(logMessage);
				logMessage = "";
			}
			else{
				logMessage = "JMX connector null,so no need to close the jmx connection";
			    debugArrayList.add(logMessage);
				logMessage = "";
			}

			// Set last, so the caller never sees `done` before both lists are in place.
			done = true;
	}
	
	  /**
	   * Polls `ct.done` in steps of at most 250 ms. It returns 1.0 with the worker's output if the
	   * worker finishes, or 0.0 with its own messages after interrupting, disconnecting and
	   * stopping the worker.
	   */
	  private ArrayList checkForTimeout(WLClusterTestUsingJMXJSPHelper ct){
			ArrayList debugList = new ArrayList();
			ArrayList mainList = new ArrayList();
			String logMessage = null;
			long totalSleepTime =0;
			long sleepTime = 250;
			// The timeout in milliseconds, in a local: the worker still reads the field in seconds.
			long timeout = this.timeout * 1000;
			do{
				// Example: with a 1 s timeout the checks happen after 250, 500, 750 and 1000 ms,
				// and the fourth reaches the limit.
				suspendForPeriod(sleepTime);
				if(ct.done){
					mainList.add(new Double(1));
					mainList.add(ct.outputArrayList);
					return mainList;
				}
				totalSleepTime+=sleepTime;
				// The worker is interrupted, its connector closed from this thread and the thread
				// stopped, so no further output is written after the timeout result is built.
				if(totalSleepTime>=timeout){
					logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";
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
				// The last step is shortened so the total never passes the limit; with a 600 ms
				// limit the steps are 250, 250 and 100.
				long nextSleepTime=sleepTime;
				if(timeout-totalSleepTime<nextSleepTime) 
					nextSleepTime=timeout-totalSleepTime;
				sleepTime=nextSleepTime;
			}while(sleepTime>0);
				// Returns the same failure shape as a timeout, after the same steps against the
				// worker.
				logMessage = " sleepTime less than zero in checkForTimeout"+" :"+System.currentTimeMillis()+"";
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
    	 * Sleeps until a fixed deadline and recomputes the time left after each wakeup. An
    	 * interrupt after 100 of 250 ms is printed and followed by 150 ms more, so the pause is
    	 * never cut short.
    	 */
    	private void suspendForPeriod(long sleepPeriod){
			long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
			while (sleepPeriod > 0){
				try{
					Thread.sleep(sleepPeriod);
				} catch (Exception e){
					System.out.println(e);
				}
				long currentTime = System.currentTimeMillis();
				sleepPeriod = nextMeasureTime - currentTime;
			}
		}
    public String printOutStackTrace(String userMessage, Exception ex) {

			String errorMessage = "[StackTrace] :" + userMessage + " :";
		// Returns the stack trace of the exception as a string;
		// the user message is not part of the result.
		       		String execptionMessage=null;
		      		try {
		        	// This block prints a stack trace to passed to a print
		        	// writer which in turn writes to a string writer.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					// The trace goes into an in-memory writer, so the whole trace comes back as
					// one string for the debug list.
					ex.printStackTrace(pw);
					execptionMessage = sw.toString();
					pw.close();
				} catch (Exception e2){
					// If capturing the trace fails, only the exception's `toString` text is
					// returned.
					execptionMessage = ex.toString();
				}
			return execptionMessage;
	}
	/**
	 * Daemon threads do not keep the JVM alive, so a connect attempt still blocked after the
	 * timeout cannot stop the process from exiting.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}

	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

	private JMXConnector connectWithTimeoutForWebLogic12(
			final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment)
			throws IOException {

		final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";

		// A single slot hands the result from the connect task to the waiting caller. Whoever
		// fills it first decides whether a late connector is kept or closed.
		final BlockingQueue<Object> mailbox = new ArrayBlockingQueue<Object>(1);

		ExecutorService executor =
				Executors.newSingleThreadExecutor(daemonThreadFactory);
		executor.submit(new Runnable() {
			public void run() {
				try {
					// Also writes the `connector` field directly, which is what `closeConnector`
					// later closes.
					connector =
							JMXConnectorFactory.connect(url, environment);
					// The offer fails only when the caller has already put its marker in the slot
					// after waiting too long, so the late connector is closed instead of being
					// left open.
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
				// Putting a marker in the slot makes any later connector get closed by the task;
				// if the slot is already full, the task finished in the meantime and its result is
				// taken.
				if (!mailbox.offer("")) {
					result = mailbox.take();
				}
			}
		} catch (InterruptedException e) {
			// continue with whatever result was obtained so far
		} finally {
			// The executor is shut down so its thread ends after the task; the wait is bounded by
			// the same timeout in milliseconds.
			executor.shutdown();
			try {
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
			}
		}
		if (result == null) {
			debugArrayList.add("JMX Connection timed out: " + url);
		}
		// Any other result is thrown again. `IOException`, `RuntimeException` and `Error` keep
		// their type; other throwables are wrapped in an `IOException`.
		if (result instanceof JMXConnector)
			return (JMXConnector) result;
		try {
			throw (Throwable) result;
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// In principle this can't happen but we wrap it anyway,
			// just to be sure.
			throw new IOException(e.toString());
		}
	}

}
