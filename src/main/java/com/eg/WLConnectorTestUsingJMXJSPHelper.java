/*
 * Probes a WebLogic server's runtime MBean server over JMX and collects statistics for each
 * connector connection pool, all under an overall time limit. The public wrapper copies the
 * connection settings into fields, starts this object as its own thread, and then polls the
 * volatile done flag from the calling thread. run() does the JMX work and fills outputArrayList
 * with two lists: the measure strings and the debug messages. If done is not set before the limit,
 * the poller interrupts and stops the worker, closes the shared connector, and returns its own
 * messages, which the wrapper merges into the result. Opening the connector is bounded separately
 * through a daemon executor and a one-slot mailbox.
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

public class WLConnectorTestUsingJMXJSPHelper extends Thread {
	/**
	 * Runtime class name, joined with each message passed to printOutStackTrace.
	 */
	private String entity = this.getClass().getName();

	/**
	 * Result handed back to the caller. Each finishing path of run() adds two entries, the
	 * measures and then debugArrayList, so messages added to debugArrayList later still reach the
	 * caller through this list.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One comma-separated string per connector pool, built in run().
	 */
	ArrayList al_measures = new ArrayList();
	
	ObjectName service;
	MBeanServerConnection connection;
	/**
	 * Shared by three threads: run() and the executor's connect task write it, and the polling
	 * thread clears it through closeConnector() on timeout.
	 */
	JMXConnector connector =null;

	/**
	 * Written by the worker as its last step on each path and read by checkForTimeout on the
	 * calling thread; volatile makes that write visible to the poller.
	 */
	public volatile boolean done = false;

	String host = null;
	int port = 0;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage=null;
	/**
	 * Overall limit in seconds; both the polling deadline and the JMX connect wait are derived
	 * from it.
	 */
	long timeout;
	

    /**
     * Closes and clears the shared connector and ignores any close failure; when the connector is
     * already null it only assigns null again.
     */
    protected void closeConnector() {
        if (connector != null)
            try {
                connector.close();
            } catch (Exception e) {}
        connector = null;
    }
	public static void main(String args[]){
		WLConnectorTestUsingJMXJSPHelper obj = new WLConnectorTestUsingJMXJSPHelper();
		// Runs a single probe over the t3 protocol with debug on and a 120-second limit, then
		// prints the two-element result list.
		System.out.println(obj.getWLConnectorTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true,120));
	}

	/**
	 * Wrapper for getting the measures of the WebLogic Connector Test.
	 */
	public ArrayList getWLConnectorTestUsingJMX(String host, int port,String s_server, String s_user, String s_password,String s_protocol, boolean debug,long timeout)
	 {
	  this.host = host;
	  this.port = port;
	  this.s_server = s_server;
	  this.s_user = s_user;
	  this.s_password = s_password;
	  this.s_protocol = s_protocol;
	  this.debug = debug;
	  this.timeout = timeout;
	  // Runs run() on this object's own thread, which a Thread object allows only once, so each
	  // instance serves one probe; the calling thread then waits in checkForTimeout.
	  start();
	  ArrayList outputList = new ArrayList();
	  int code = 0;
	  ArrayList outList = checkForTimeout(this);
	  // outList holds a Double flag at index 0, 1.0 when the worker finished and 0.0 on timeout,
	  // and a list at index 1.
	  if ((outList != null) && (!outList.isEmpty()) && (outList.size() > 0)) {
	   double d = ((Double)outList.get(0)).doubleValue();
	   if (d == 1.0D) {
	    outputList = outputArrayList;
	   } else {
	    // On timeout, index 1 holds the poller's own messages. If the stopped worker had not
	    // filled the result yet, an empty measures list plus these messages becomes the result; if
	    // it had, the messages are appended to its debug list, but only when debug is on.
	    ArrayList al = (ArrayList)outList.get(1);
	    outputList = outputArrayList;
	    if ((outputList == null) || (outputList.isEmpty()) || (outputList.size() <= 0)) {
	     outputList.add(new ArrayList());
	     outputList.add(al);
	    } else if ((outputList.size() == 2) && (debug)) {
	     ArrayList alLst = (ArrayList)outputList.get(1);
	     alLst.addAll(al);
	    }
	   }
	  }
	  return outputList;
	 }

	public void run() {
		try {
			// Builds the name of the server's ServerRuntime MBean without contacting the server; a
			// malformed name ends the run at once with empty measures.
			service = new ObjectName("com.bea:Name=" + s_server+ ",Type=ServerRuntime");
			if(debug){
				debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException e) {
			if(debug){
				logMessage = "<BR>zenreRo Exception: ";
				logMessage =printOutStackTrace(entity+ ":" + logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
            // These early returns set done too, so the caller returns this outcome at once.
            closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
				logMessage =printOutStackTrace(entity+ ":" + logMessage, e);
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
			// Points the connector at the JNDI path /jndi/weblogic.management.mbeanservers.runtime
			// on the given host and port, using s_protocol as the JMX protocol.
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Credentials travel under the JNDI security keys, and the provider package tells
			// JMXConnectorFactory where to look up the client for the protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
			// A quarter of the overall limit in milliseconds, with a floor of 30000: 120 s gives
			// 120000 / 4 = 30000, 60 s gives 15000, which is raised to 30000, and 200 s gives
			// 50000.
			int jmxconnect_timeout = (int)(timeout * 1000)/4;
            if(jmxconnect_timeout < 30000){
                jmxconnect_timeout = 30000;
            }
            if (jmxconnect_timeout > 0) {
                Long timeOutInLong  = new Long(jmxconnect_timeout);
                h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
            }
            try{
            	// Waits at most jmxconnect_timeout ms. An IOException passes through the handler
            	// below and is rethrown. Any other exception, including the one raised after a
            	// timed-out connect, goes straight to the outer catch.
            	connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
            	// Logged whether or not debug is on.
            	debugArrayList.add("JMXConnect "+connector);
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
			try{
				// A failure here is logged and the connector is closed, but nothing is rethrown,
				// so control moves on to getMBeanServerConnection and any resulting failure is
				// handled there.
				connector.connect();
			}catch(Exception e){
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
			try{
				connection = connector.getMBeanServerConnection();
			}catch(IOException e){
				logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if(connection instanceof JMXConnector){
					try{
						((JMXConnector)connection).close();
					}catch(IOException e1){
						logMessage = "Error in while close MBeanServerConnection  ";
						printOutStackTrace(logMessage, e1);
						logMessage = "";
					}
				}
			}
			// Get the ConnectorServiceRuntime
			try {
				// If getMBeanServerConnection failed, connection is null here, and the
				// NullPointerException is caught below and recorded.
				ObjectName connServiceRT = (ObjectName) connection.getAttribute(service, "ConnectorServiceRuntime");
				debugArrayList.add("Application name: "+ (String) connection.getAttribute(connServiceRT, "Name"));
				// One ObjectName per connector pool; an empty array skips the loop and leaves
				// al_measures empty.
				ObjectName[] conPoolsRT = (ObjectName[]) connection.getAttribute(connServiceRT, "ConnectionPools");
				int connPoolLength = conPoolsRT.length;
				if (debug){
					debugArrayList.add("ConnectionPools  length :"+connPoolLength);
				}
				for (int x = 0; x < connPoolLength; x++) {
					// Each attribute is turned into text by concatenation, so a null attribute
					// value becomes the text null.
					String PoolName= ""+ connection.getAttribute(conPoolsRT[x], "Name");
					String ActiveConnectionsCurrentCount=""+ connection.getAttribute(conPoolsRT[x],"ActiveConnectionsCurrentCount");
					String ActiveConnectionsHighCount =""+ connection.getAttribute(conPoolsRT[x],"ActiveConnectionsHighCount");
					String ConnectionsCreatedTotalCount=""+ connection.getAttribute(conPoolsRT[x],"ConnectionsCreatedTotalCount");
					String ConnectionsDestroyedTotalCount=""+ connection.getAttribute(conPoolsRT[x],"ConnectionsDestroyedTotalCount");
					String ConnectionsMatchedTotalCount=""+ connection.getAttribute(conPoolsRT[x],"ConnectionsMatchedTotalCount");
					String ConnectionsRejectedTotalCount=""+ connection.getAttribute(conPoolsRT[x],"ConnectionsRejectedTotalCount");
					String FreeConnectionsCurrentCount=""+ connection.getAttribute(conPoolsRT[x],"FreeConnectionsCurrentCount");
					String FreeConnectionsHighCount=""+ connection.getAttribute(conPoolsRT[x],"FreeConnectionsHighCount");
					String TransactionSupport=""+ connection.getAttribute(conPoolsRT[x], "TransactionSupport");
					String RecycledTotal=""+ connection.getAttribute(conPoolsRT[x], "RecycledTotal");
					String MaxCapacity=""+ connection.getAttribute(conPoolsRT[x], "MaxCapacity");

					if (debug) {
						debugArrayList.add("<br><b>Measures for "+ PoolName+ "</b>");
						debugArrayList.add("<br>Active connections current count     : "+ ActiveConnectionsCurrentCount);
						debugArrayList.add("<br>Active connections high count        : "+ ActiveConnectionsHighCount);
						debugArrayList.add("<br>Connections created total count      : "+ ConnectionsCreatedTotalCount);
						debugArrayList.add("<br>Connections destroyed total count    : "+ ConnectionsDestroyedTotalCount);
						debugArrayList.add("<br>Connections matched total count      : "+ ConnectionsMatchedTotalCount);
						debugArrayList.add("<br>Connections rejected total count     : "+ ConnectionsRejectedTotalCount);
						debugArrayList.add("<br>Free connections current             : "+ FreeConnectionsCurrentCount);
						debugArrayList.add("<br>Free connections high count          : "+ FreeConnectionsHighCount);
						debugArrayList.add("<br>Supports transaction                 : "+ TransactionSupport);
						debugArrayList.add("<br>Recycled connections total count     : "+ RecycledTotal);
					}
					// Format: WLConnectorTest: then the pool name and ten values separated by
					// commas, in this order: active current, active high, created, destroyed,
					// matched, rejected, free current, free high, recycled, max capacity. For
					// example: WLConnectorTest:poolA,1,3,10,7,2,0,4,6,0,10. TransactionSupport
					// appears only in the debug output.
					al_measures.add("WLConnectorTest:"+ PoolName+","+ActiveConnectionsCurrentCount+","+ ActiveConnectionsHighCount+ ","+ ConnectionsCreatedTotalCount+ ","+ ConnectionsDestroyedTotalCount+ ","
							+ ConnectionsMatchedTotalCount+ ","+ ConnectionsRejectedTotalCount + ","+ FreeConnectionsCurrentCount + ","+ FreeConnectionsHighCount + ","
							+ RecycledTotal + ","+ MaxCapacity);
				}
	            // Once this close succeeds, the connector field is null, so the close block at the
	            // end of run() only logs that nothing needed closing.
	            closeConnector();
			} catch (Exception ex) {
				if (debug) {
					logMessage =" <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
					logMessage =printOutStackTrace(entity+ ":" + logMessage, ex);
					debugArrayList.add(logMessage);
					logMessage = null;
				}
				closeConnector();
			}
		} catch (Exception e) {
			if (debug) {
				logMessage = "Zenrero exception  :";
				logMessage = printOutStackTrace(entity+ ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeConnector();
		}
		// Reached after both success and caught failure, so a finished run leaves measures
		// (possibly empty) at index 0 and debug messages at index 1.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		
		
		// The messages logged from here on still reach the caller, because debugArrayList is
		// already inside outputArrayList.
		if(connection != null){
			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
	        logMessage = "";
	           if(connection instanceof JMXConnector){
	           		try{
	           			((JMXConnector)connection).close();
	           			logMessage = "MBeanServerConnection is closed ";
						debugArrayList.add(logMessage);
	           		}catch(IOException e){
	           			logMessage = "Error in while close MBeanServerConnection ";
	           			logMessage =printOutStackTrace(logMessage, e);
						debugArrayList.add(logMessage);
	           			logMessage = "";
	           			}
	           }
		   }else{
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
            } catch (IOException e) {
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
		// Set only after the result lists are complete, so when the poller sees done it returns a
		// fully built result.
		done = true;
	}

	/**
	 * Polls the worker's done flag in steps of at most 250 ms until the limit has passed. It
	 * returns either [1.0, worker output] or [0.0, its own messages]. Elapsed time is summed from
	 * the planned sleeps rather than read from the clock; suspendForPeriod sleeps at least each
	 * planned step. Example: a limit of 1 gives 1000 ms; after four 250 ms sleeps the total
	 * reaches 1000 and the worker is stopped.
	 */
	private ArrayList checkForTimeout(WLConnectorTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;
		long totalSleepTime = 0L;
		long sleepTime = 250L;

		// Converts seconds to milliseconds in a local; the worker still reads the field in seconds.
		long timeout = (this.timeout * 1000L);
		while (true) {
			suspendForPeriod(sleepTime);
			if (ct.done) {
				// worker finished within timeout
				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;
			// With a limit of 0 the first 250 ms sleep already meets this test, so the worker gets
			// a single poll interval.
			if (totalSleepTime >= timeout) {
				logMessage =  "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
		        logMessage = "";
				ct.interrupt();

				Thread.yield();
				logMessage =  " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
		        logMessage = "";
	            // Closing the shared connector from this thread releases a connection the stopped
	            // worker may still hold open.
	            closeConnector();
				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}

			long nextSleepTime = sleepTime;
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
			// When no time is left, the loop ends and the same interrupt, close and stop sequence
			// runs below, with a different message.
			if (sleepTime <= 0L)
				break;
		}

		logMessage =  " sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
		debugList.add(logMessage);
        logMessage = "";
		ct.interrupt();
		Thread.yield();
        closeConnector();
		ct.stop();

		mainList.add(new Double(0.0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until a deadline fixed at entry. If Thread.sleep returns early or throws, the
	 * exception is printed and the remainder is slept, so an interrupt does not shorten the wait.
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
	 * When printing succeeds, the result is the stack trace alone, because the prefix holding
	 * userMessage is overwritten; if printing fails, ex.toString() is returned instead.
	 */
	public String printOutStackTrace(String userMessage,Exception ex) {
		String execptionMessage = "[StackTrace] :" + userMessage + " :";
		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		}catch(Exception e2){
			execptionMessage = ex.toString();
		}
		return execptionMessage;
	}
	
	
	/**
	 * Makes the connect executor's thread a daemon, so a connect task that never returns does not
	 * keep the JVM alive.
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
	   * Opens a JMX connector on a daemon thread and waits at most timeout in unit for it. The
	   * task and the waiter race to fill a one-slot mailbox: the task offers its connector or its
	   * Throwable, and after a timed-out poll the waiter offers an empty string. Whichever offer
	   * fails shows that the other side got there first. A JMXConnector is returned, and a
	   * Throwable is rethrown as is or wrapped in an IOException.
	   */
	  private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit,
	            final Map environment) throws IOException {
	        @SuppressWarnings("unused") final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
	        
	        final BlockingQueue mailbox = new ArrayBlockingQueue(1);
	        ExecutorService executor =
	            Executors.newSingleThreadExecutor(daemonThreadFactory);
	        executor.submit(new Runnable() {
	                public void run() {
	                    try {
		    	            // Also stores the connector in the shared field from the executor
		    	            // thread, so the field can hold it before this method returns.
		    	            connector = JMXConnectorFactory.connect(url, environment);
		
		                    if (!mailbox.offer(connector)) {
		                        connector.close();
		                    }
	                    } catch (Throwable t) {
	                        mailbox.offer(t);
	                    }
	                }
	            });
	        
	        Object result = null;
	        try {
	            result = mailbox.poll(timeout, unit);
	            if (result == null) {
	                // Example: the poll times out with the slot empty; the empty string takes the
	                // slot, and a connector that arrives later fails its offer and is closed by
	                // the task. If the task filled the slot just after the poll, this offer fails
	                // and take() returns that result at once.
	                if (!mailbox.offer("")) {
	                    result = mailbox.take();
	                }
	            }
	        } catch (InterruptedException e) {
	            // interrupted while waiting; result stays null
	        } finally {
	            executor.shutdown();
	            try {
	                // Waits up to timeout again, read as milliseconds whatever unit is. The task
	                // may still be running afterwards; its thread is a daemon.
	                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	            } catch (InterruptedException e) {
	            }
	        }
	        
	        // result is null both after a timeout, where the empty string went into the slot
	        // rather than into result, and after an interrupted wait.
	        if (result == null) {
	            this.debugArrayList.add("JMX Connection timed out: "+url);
	        }
	        if (result instanceof JMXConnector) {
	            return (JMXConnector) result;
	        }
	        try {
	            // A null result makes this throw raise NullPointerException, which leaves through
	            // the RuntimeException branch.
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
