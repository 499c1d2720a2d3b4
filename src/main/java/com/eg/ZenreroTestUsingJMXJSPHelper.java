/*
 * Collects one performance sample from a WebLogic server over JMX on a worker thread, bounded by a
 * caller-supplied time limit. getZenreroTestUsingJMX copies the connection settings into fields,
 * starts this object as a thread so run() executes, and then blocks in checkForTimeout, which
 * polls the volatile done flag. run() connects through connectWithTimeoutForWebLogic12, reads the
 * execute-queue counters, adds local JVM memory figures, and publishes a list holding the measures
 * and the debug lines before setting done. If the limit passes first, the watcher interrupts and
 * stops the thread, closes the shared connector, and its own messages are merged into the result.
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
 * Extends Thread and calls start() inside getZenreroTestUsingJMX, so each instance can serve only
 * one call; a second start() on the same Thread throws IllegalThreadStateException.
 */
public class ZenreroTestUsingJMXJSPHelper extends Thread {
	private String entity = this.getClass().getName();
	/**
	 * Result handed back to the caller: index 0 holds the measures list and index 1 holds the
	 * debug messages.
	 */
	ArrayList outputArrayList = new ArrayList();//used to store output in array list
	ArrayList debugArrayList = new ArrayList();
	/**
	 * Receives the single formatted measurement line when collection succeeds; it stays empty on
	 * any failure.
	 */
	ArrayList al_measures = new ArrayList();
	ObjectName service ;
	MBeanServerConnection connection;
	/**
	 * Shared by the collector thread, the connect worker thread and the watcher in
	 * checkForTimeout, which closes it from the caller's thread on timeout.
	 */
	JMXConnector connector = null;
	
	/**
	 * Volatile because the caller's thread polls it while run() sets it last. That write also
	 * makes the outputArrayList assigned before it visible to the reader.
	 */
	public volatile boolean done = false;
	
	String host = null;
	int port = 0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null ;
	boolean debug = false;
	String logMessage = null;	
	/**
	 * Limit in seconds for the whole collection; the connect wait and the watcher loop each derive
	 * their milliseconds from it.
	 */
	long timeout ;
	
	/**
	 * Closes and clears the shared connector and ignores close failures. Because it nulls the
	 * field, repeated calls from run() and the watcher do nothing after the first one.
	 */
	protected void closeConnector() {
		if (connector != null) {
			try {
				connector.close();
			}
			catch (Exception e) {
				//Unable to close connection.
			}
			connector = null;
		}
		
	}
	
	/*
	 * this is going to measure the Pending requests and serviced requests of the weblogic server
	 * --> pending request , servicerequest TotalCount for each execute Queue Runtime for 
     *     each server
     * --> Max Memory and Free Memory of the local JVM
	 */

	public static void main(String[] args){
		// Runs one collection with debug on and a 120-second limit, then prints the resulting
		// list.
		ZenreroTestUsingJMXJSPHelper obj = new ZenreroTestUsingJMXJSPHelper();
		System.out.println(obj.getZenreroTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic","changeme", "t3", true, 120));
	}

	public ArrayList getZenreroTestUsingJMX(String host , int port, String serverName, String s_user,String s_password, String s_protocol, boolean debug, long timeout ){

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
		ArrayList alLst;
		ArrayList al;
		// Blocks here until run() sets done or the time limit passes, so the method returns only
		// after one of those outcomes.
		ArrayList outList = checkForTimeout(this);
		if((outList != null) && !outList.isEmpty() && (outList.size()>0)){
			double d = ((Double)outList.get(0)).doubleValue();
			// A 1 marks that the collector finished; otherwise the watcher timed out, and index 1
			// holds its timeout messages.
			if( d == 1){
				outputList = outputArrayList ;			
			}else{
				al =(ArrayList)outList.get(1);					
				outputList = outputArrayList ;			
				if((outputList != null) && !outputList.isEmpty() && (outputList.size()>0)){
					// If the collector had already filled in its two-element result before being
					// stopped, the watcher's lines are appended to that debug list, but only in
					// debug mode.
					if(outputList.size() == 2){
						if(debug ){
							alLst= (ArrayList)outputList.get(1);
							alLst.addAll(al);
						}					    
					}
				}
				else{	
					// The collector stored nothing before the timeout, so the result is built here
					// as an empty measures list followed by the watcher's messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		}		
		return outputList;
	}
	public void run() {

		try {
			// A server name that breaks ObjectName key-value syntax, such as one containing '=',
			// ends up in the MalformedObjectNameException branch.
			service = new ObjectName("com.bea:Name=" +serverName+ ",Type=ServerRuntime");
			if(debug)
				debugArrayList.add("<BR> Connected after authentication");
		} catch (MalformedObjectNameException e) {
			// These early returns set done too, so checkForTimeout returns at once.
			if(debug){
				logMessage = "<BR>zenreRo Exception: ";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e); 
				debugArrayList.add(logMessage);
				logMessage = null;
			}	
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		}catch (Exception e) {
			if(debug){
				logMessage = "<BR>zenreRo Exception: . User name and password provided  in test configuration may not be correct.";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e); 
				debugArrayList.add(logMessage);
				logMessage = null;
			}	
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;		
		}
		
		
	
		try {
			// Releases any connector still held before a new one is opened.
			closeConnector();	
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password); 		
			// Tells JMXConnectorFactory which package to search for the provider of a non-standard
			// protocol such as t3.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote"); 
			// The cast applies before the division, giving a quarter of the limit in milliseconds
			// with a 30000 ms floor. A limit of 120 s gives 30000, 60 s gives 15000, which is
			// raised to 30000, and 400 s gives 100000.
			int jmxconnect_timeout = (int)(timeout * 1000)/4;
			if (jmxconnect_timeout < 30000 ){
				jmxconnect_timeout = 30000 ;
			}
			if (jmxconnect_timeout > 0){
				Long timeOutInLong = new Long(jmxconnect_timeout);
				h.put("jmx.remote.x.request.waiting.timeout",timeOutInLong);
			}

			try{
				// Waits at most jmxconnect_timeout ms for the connection; a failure surfaces as an
				// IOException or a runtime exception.
				connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
				debugArrayList.add("JMXConnect "+connector);

			}catch(IOException e1){
				logMessage = "Error in JMXConnectorFactor";
				logMessage = printOutStackTrace(logMessage, e1);											
				logMessage = "";

				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					}catch (IOException ex) {											
						logMessage = "Exception occur while close the JMX connector";
						logMessage = printOutStackTrace(logMessage, e1);	
						logMessage = "";										
					}		
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";

				}
				// Rethrowing skips the measurement and lands in the outer catch. The closing steps
				// below still build the result and set done.
				throw e1;
			}
			try{
				// JMXConnector.connect has no effect on a connector that is already connected. On
				// failure the connector is closed and execution continues to the next step.
				connector.connect();						
			}catch(Exception e1){
				logMessage = "Error in JMXConnector ";
				logMessage = printOutStackTrace(logMessage, e1);
				logMessage = "";
				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					}catch (IOException ex) {
						logMessage = "Exception occur while close the JMX connector";
						logMessage = printOutStackTrace(logMessage, e1);	
						logMessage = "";										
					}		
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}	
			try{
				connection = connector.getMBeanServerConnection();
			}catch(IOException e1){
				logMessage = "Error in MBeanServerConnection ";
				logMessage = printOutStackTrace(logMessage, e1);	
				logMessage = "";
				if (connection instanceof JMXConnector) {							
					try {
						((JMXConnector)connection).close();
					}catch (IOException ex) {
						logMessage = "Error in while close MBeanServerConnection";
						logMessage = printOutStackTrace(logMessage, ex);	
						logMessage = "";
					}				
				}	
			}
			
			try{
				// Each ObjectName in this array identifies one execute queue of the server named
				// in service.
				ObjectName[] executeQueueRuntimes =(ObjectName[]) connection.getAttribute(service,"ExecuteQueueRuntimes");						
				int exeQRTLength = executeQueueRuntimes.length ;
				long heapFree = -5;
				long heapTotal = -5 ;
				long maxMemory = -5;
				Integer totalPending = 0;
				String servicedString = "";
				for (int i = 0; i < exeQRTLength; i++) {
					String exe_queueName = (String) connection.getAttribute(executeQueueRuntimes[i], "Name");
					Integer pendingReq = (Integer) connection.getAttribute(executeQueueRuntimes[i], "PendingRequestCurrentCount");
					// Auto-unboxing sums the per-queue counts. A null attribute value would throw
					// here and be handled by the catch below.
					totalPending = totalPending + pendingReq;
					Integer servicedReq = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ServicedRequestTotalCount");
					servicedString = servicedString + '|' + exe_queueName + '#'    + servicedReq;
				}						
				//	for memory
				Runtime rt = Runtime.getRuntime();
				heapTotal = rt.totalMemory();
				heapFree = rt.freeMemory();
				maxMemory = rt.maxMemory();									
				
				if(debug){
					// 1048576 is 1024 × 1024 bytes, and integer division truncates, so 1572864
					// bytes prints as 1 MB.
					debugArrayList.add( " <BR> Total Memory (Bytes):" +heapTotal+" ,In MB :"+(heapTotal/1048576));
					debugArrayList.add( " <BR> Free Memory (Bytes) :" +heapFree +" ,In MB "+(heapFree/1048576));
					debugArrayList.add( " <BR> Max Memory (Bytes) :" +maxMemory +" ,In MB :"+(maxMemory/1048576));				
				}	
				// Format is "zenreRoNEWPERF:<pending>,|<queue>#<serviced>...,<max>,<free>". For
				// example, queues A (2 pending, 10 serviced) and B (3, 5) give
				// "zenreRoNEWPERF:5,|A#10|B#5,<max>,<free>". With no queues the second field is
				// empty.
				String output = "zenreRoNEWPERF:"+totalPending+","+servicedString+","+maxMemory+","+heapFree;
				al_measures.add(output);	
				closeConnector();
			}catch(Exception ex){

				if (debug){
					logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n"  ;
					logMessage = printOutStackTrace(entity + ":" + logMessage, ex); 
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				closeConnector();							
			}		
		}
		catch (Exception e) {
			if (debug){
				logMessage = "Zenrero exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e); 
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}			
		// Replaced with a fresh list rather than cleared. debugArrayList is the same object, so
		// messages added below still appear in the returned result.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);	
		if (connection != null) {
			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			logMessage = "";
			if (connection instanceof JMXConnector) {
				try {	
					(( JMXConnector )connection).close();
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				} catch (IOException e) {
					logMessage = "Error in while close MBeanServerConnection ";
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
		// The connector is usually already null here because closeConnector nulled it on the paths
		// above, so the null branch is the common one.
		if (connector != null) {
			logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try {

				connector.close();
			}catch (IOException e) {	
				logMessage = "Exception occur while close the JMX connector ";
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
		// Set last so that the watcher sees a complete outputArrayList once it observes done.
		done = true ;					
	}
	
	/**
	 * Returns a two-element list whose index 0 holds Double 1 with the collector's output, or
	 * Double 0 with the watcher's own messages after the collector has been stopped.
	 */
	private ArrayList checkForTimeout(ZenreroTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
	      // Counts the requested sleep chunks rather than measured wall time.
	      long totalSleepTime = 0;
	      long sleepTime = 250;
	  
	      //timeout specified in seconds.  Convert to miliseconds in a local; the collector reads the field in seconds
	      long timeout = this.timeout * 1000;
	  
	      while(true) {
	        // done is checked only after a sleep, so even an instant collection costs at least 250
	        // ms.
	        suspendForPeriod(sleepTime);
	  
	        if (ct.done) {
	          mainList.add(new Double(1));
	          mainList.add(ct.outputArrayList);
	          return mainList;           // done, no timeout
	        }
	  
	        totalSleepTime += sleepTime;
	  
	  
	        // A 120-second limit becomes 120000 ms, which is reached after 480 chunks of 250 ms.
	        if (totalSleepTime >= timeout) {    // timed out
		        logMessage = "Timed out and hence going to kill the thread :" +System.currentTimeMillis();
		        debugList.add(logMessage);
			logMessage = "";
	  		// An interrupt alone may not end a blocking JMX call, so the shared connector is also
	  		// closed and the thread is forcibly stopped.
	  		ct.interrupt();
	            	Thread.yield();
			logMessage = " Timed out and killed the thread :" +System.currentTimeMillis();
	            	debugList.add(logMessage);
			logMessage = "";
            		ct.closeConnector();
	            	ct.stop();
	            	mainList.add(new Double(0));
	            	mainList.add(debugList);
	          return mainList;           // timed out
	        }

	        // recompute the sleep time:
	        // we just progressively use up all the time left, in small chunks.
	        long nextSleepTime = sleepTime;

	        if ((timeout - totalSleepTime) < nextSleepTime)
	           nextSleepTime = (timeout - totalSleepTime);
	        sleepTime = nextSleepTime;
		if (sleepTime <=0){
			logMessage = " sleepTime less than zero in checkForTimeout :" +System.currentTimeMillis();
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
	/**
	 * Sleeps until an absolute deadline computed up front. If a sleep ends early, for example on
	 * an interrupt, the exception is printed and the remaining time is slept again, so interrupts
	 * never shorten the wait.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime, currentTime;
		nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			}
			catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();

			sleepPeriod = nextMeasureTime - currentTime;
		}
	}
	/**
	 * Writes the exception's full stack trace into a string through a StringWriter. If that fails,
	 * it falls back to ex.toString().
	 */
	public String printOutStackTrace(String userMessage , Exception ex){
		String methodName = "[StackTrace] :";
		String execptionMessage = null ;
		String errorMessage = methodName + userMessage + " :";
		try{
			StringWriter  sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();							
		}catch(Exception e2){
			execptionMessage = ex.toString();
		}	
		return execptionMessage ;					
	}
	/**
	 * Marks worker threads as daemons, so a connect call that never returns cannot keep the JVM
	 * from exiting.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true); 
            return t; 
        }

    }

    private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

    private JMXConnector connectWithTimeoutForWebLogic12(
        final JMXServiceURL url, long timeout, TimeUnit unit,
        final Map environment) throws IOException {
        final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
        // The connect runs on a daemon thread and hands its connector, or
        // whatever it threw, back through a one-slot mailbox. On timeout the
        // slot is filled so that a connector arriving late gets closed.

        final BlockingQueue mailbox = new ArrayBlockingQueue(1);
        ExecutorService executor =
            Executors.newSingleThreadExecutor(daemonThreadFactory);

        executor.submit(new Runnable() {
                @Override
                public void run() {
                        try {
				// The worker also assigns the shared connector field directly, besides handing the
				// connector through the mailbox.
				connector = JMXConnectorFactory.connect(url,environment);
                                // The offer fails only if the caller already filled the slot after
                                // timing out, in which case the late connector is closed rather
                                // than leaked.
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
                // Fills the slot with a marker so that a late result gets closed by the worker. If
                // the slot was filled in the meantime, the worker answered just in time, and that
                // answer is taken instead.
                if (!mailbox.offer("")) {
                    result = mailbox.take();
                }
            }
            // Lets the executor's thread end once its task finishes, waiting up to the same
            // timeout.
            executor.shutdown();
            try {
                    executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                    // Ignore.
            }
        } catch (InterruptedException e) {
            executor.shutdown();
            try {
                    executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) { }
        } catch (Throwable t) {
            executor.shutdown();
            try {
                    executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { }
            throw t;
        }
        if (result == null) {
            debugArrayList.add("JMX Connection timed out: " + url);
        }
        if (result instanceof JMXConnector) {
            return (JMXConnector) result;
        }
        try {
            // Rethrows what the worker caught, keeping its IOException, RuntimeException or Error
            // type and wrapping any other checked throwable in an IOException.
            throw (Throwable) result;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            // any other checked throwable is wrapped
            throw new IOException(e.toString());
        }
    }
}
