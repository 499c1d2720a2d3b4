/*
 * Reads the state, socket counts and health of one named WebLogic server runtime over a remote JMX
 * connection, and returns the measure line plus debug text, bounded by a timeout in seconds.
 * getWLServerTestUsingJMX stores its arguments in fields, starts this object as a thread and polls
 * the volatile done flag every 250 ms from the calling thread. run builds the MBean name, opens
 * the connector through connectWithTimeoutForWebLogic12, which connects on a separate daemon
 * thread so the wait is bounded, reads the attributes, closes everything and sets done after
 * filling outputArrayList. On timeout the caller interrupts and stops the worker, closes the
 * shared connector itself and returns its own messages.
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

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.health.HealthState;

/********************************************************************************************
 *                     Measurement thread for the WebLogic server test
 * ******************************************************************************************
 * DESCRIPTION
 * Collects the server runtime measurements of a WebLogic server over JMX,
 * bounded by a timeout.
 ********************************************************************************************/
public class WLServerTestUsingJMXJSPHelper extends Thread
{
 private String  entity = this.getClass().getName();

 /**
  * Once run ends it holds the measures list then the debug list; cleanup messages added to the
  * debug list afterwards still reach the caller, as the same list object is held here.
  */
 ArrayList outputArrayList                               = new ArrayList();
 ArrayList debugArrayList                                = new ArrayList();
 ArrayList al_measures                          = new ArrayList();
 /**
  * MBean name of the server runtime, built first in run.
  */
 ObjectName service;
 MBeanServerConnection connection;
 /**
  * Written by the connect thread in connectWithTimeoutForWebLogic12 and used by run; on timeout
  * the calling thread closes it through closeConnector.
  */
 JMXConnector connector                                  = null;
 /**
  * Set by the worker once outputArrayList is filled; volatile so the polling caller sees it.
  */
 public volatile boolean  done                                    = false;

	String host                                              = null;
	int port                                                 = 0;
	String s_server                                          = null;
	String s_user                                            = null;
	String s_password                                        = null;
	String s_protocol                                        = null;
	boolean debug                                            = false;
	String logMessage                                        = null;
    /**
     * Seconds; run derives the connect timeout from it, and checkForTimeout works in milliseconds
     * from a local copy.
     */
    long timeout;
    protected
    void closeConnector() {
    // Close errors are ignored and the field is cleared either way, so a second call does nothing.
    if (connector != null) {
	try {
	   connector.close();
	} catch ( Exception ex ) {}
	connector = null;
    }
}

/**
 * Runs one check with fixed sample arguments and a 120 s timeout and prints the returned list.
 */
public static void main(String[] args) {
	WLServerTestUsingJMXJSPHelper obj = new WLServerTestUsingJMXJSPHelper();
	System.out.println("Finally got output :" + obj.getWLServerTestUsingJMX("192.168.8.243", 7001,"AdminServer","weblogic", "PASSWORD_PLACEHOLDER",  "t3", true,120));
}

 public ArrayList getWLServerTestUsingJMX(String host, int port,String s_server, String s_user,String s_password, String s_protocol, boolean debug, long timeout)
  {
	this.host                                            = host;
	this.port                                            = port;
	this.s_server                                        = s_server;
	this.s_user                                          = s_user;
	this.s_password                                      = s_password;
	this.s_protocol                                      = s_protocol;
	this.debug                                           = debug;
	this.timeout                                         = timeout;

    // run reads the fields above, so they are set before the thread starts; a second call on the
    // same instance fails, as a Thread can be started only once.
    start();
	ArrayList outputList = new ArrayList();
	int code = 0;
	// Element 0 is 1.0 when the worker finished and 0.0 on timeout; element 1 is the output list
	// or the timeout messages.
	ArrayList outList = checkForTimeout(this);
	if (outList != null && !outList.isEmpty() && outList.size() > 0) {
		double d = ((Double) outList.get(0)).doubleValue();
		if ( d == 1.0 ) {
			outputList = this.outputArrayList;
		} else {
			// Thread timed out
			 ArrayList al = (ArrayList) outList.get(1);
			 outputList = this.outputArrayList;
	 		// On timeout with both lists already filled, the timeout messages join the worker's
	 		// debug list only when debug is set; with nothing filled, the result is an empty
	 		// measures list plus the timeout messages.
	 		if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) {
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
	return  outputList;
 }

public void run() {
    try {
           // For example, "AdminServer" gives "com.bea:Name=AdminServer,Type=ServerRuntime". A
           // name holding a comma or an equals sign fails here, before any connection is made.
           // These early returns set done, so the caller returns their result at once.
           service = new ObjectName( "com.bea:Name=" +this.s_server + ",Type=ServerRuntime" );
               } catch ( MalformedObjectNameException e ) {
			       if (debug) {
				      logMessage  = "<BR>Acme Exception: ";
				      logMessage = printOutStackTrace(this.entity + ":" + logMessage, e);
				      debugArrayList.add(logMessage);
				      logMessage = null;
				   }
				   closeConnector();	
			       // Same two-entry shape as a normal run, with an empty measures list.
			       outputArrayList.add(new ArrayList());
			       outputArrayList.add(debugArrayList);
			       done = true;
			       return;
	      } catch ( Exception e ) {
				     // Any other failure while building the name takes the same early return.
				     if (debug) {
					   logMessage  = "<BR>Acme Exception: . User name and password provided in test configuration may not be correct.";
					   logMessage = printOutStackTrace(this.entity + ":" + logMessage, e);
					   debugArrayList.add(logMessage);
					   logMessage = null;
				     }
				     closeConnector();	  
				     outputArrayList.add(new ArrayList());
				     outputArrayList.add(debugArrayList);
				     done = true;
				     return;
	                   }
	 try{
			// Clears any connector still held in the field before a new one is made.
			closeConnector();
	   		String jndiroot = "/jndi/";
	        String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host, this.port, jndiroot + mserver);
		
			Hashtable h = new Hashtable();		
			
			h.put(Context.SECURITY_PRINCIPAL, this.s_user);
			h.put(Context.SECURITY_CREDENTIALS, this.s_password);
			// Package prefix under which JMXConnectorFactory looks for the provider of the given
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
            
             // A quarter of the overall timeout in milliseconds, floored at 30000: 120 s gives
             // 30000 ms and 200 s gives 50000 ms. The product is cast to int before dividing.
             int jmxconnect_timeout = (int) (timeout * 1000) / 4;
              if (( jmxconnect_timeout)  < 30000)  {
                    jmxconnect_timeout = 30000;   
			}

    
          if(jmxconnect_timeout>0){
      
	  Long timeOutInLong = new Long(jmxconnect_timeout); 
	  // Connector environment entry carrying the same millisecond value as a Long.
	  h.put("jmx.remote.x.request.waiting.timeout",timeOutInLong);
      }


	try{
		// Waits at most jmxconnect_timeout ms; any failure here, including the timeout case,
		// leaves through the outer catch with no measure line.
		connector = connectWithTimeoutForWebLogic12(serviceURL,jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
  		debugArrayList.add("JMXConnect " + connector);
		}catch(IOException e){
			logMessage="Error in JMXConnectorFactor";
			printOutStackTrace(logMessage, e);
			logMessage="";
			if(connector != null){
				  logMessage="Going to close the JMX connector ";
				  debugArrayList.add(logMessage);
		          logMessage="";
			try{
				 connector.close();
				}catch(IOException ex){
					logMessage="Exception occur while close the JMX connector";
					printOutStackTrace(logMessage, e);
					logMessage="";
				}
			 logMessage="After call close JMX connector ";
			 debugArrayList.add(logMessage);
		     logMessage="";
			}
			// No connection: the failure ends the run through the outer catch.
			throw e;
		}
		try{
			// A failure here closes the connector but does not leave run; the next steps go on
			// with the same connector.
			connector.connect();
		}catch(Exception e){
			logMessage="Error in JMXConnector ";
                        printOutStackTrace(logMessage, e);
			logMessage="";
			if(connector != null){
                          logMessage="Going to close the JMX connector ";
                          debugArrayList.add(logMessage);
			  logMessage="";
                        try{
                                 connector.close();
                        }catch(IOException ex){
                                logMessage="Exception occur while close the JMX connector";
                                printOutStackTrace(logMessage, e);
                                logMessage="";
                        }
                         logMessage="After call close JMX connector ";
                         debugArrayList.add(logMessage);
			logMessage="";
                        }
		}
		try{
			// If this fails, connection keeps its earlier value, null unless set before, and the
			// attribute reads below then throw into their catch.
			connection = connector.getMBeanServerConnection();
		}catch(IOException ex){
			logMessage="Error in MBeanServerConnection ";
			printOutStackTrace(logMessage, ex);
			logMessage="";
			if ( connection instanceof JMXConnector ) {
            try {
                ((JMXConnector)connection).close();
            } catch ( IOException e ) {
				logMessage="Error in while close MBeanServerConnection";
				printOutStackTrace(logMessage, e);
				logMessage="";
			}
            }
		}
		// server provide Name,State,OpenSocketsCurrentCount,SocketsOpenedTotalCount,HealthState
			try {

            // Each attribute is cast to the type shown; a different type or a missing attribute
            // throws and is caught below, and no measure line is added.
            String name						 	  = (String)connection.getAttribute( service, "Name" );
			String state                          = (String)connection.getAttribute( service, "State" );
            Integer openSocketsCurrentCount       = (Integer)connection.getAttribute( service, "OpenSocketsCurrentCount" );
			Long socketsOpenedTotalCount          = (Long)(connection.getAttribute( service, "SocketsOpenedTotalCount" ));
			
			String strHealthState				  = null;			
        try {
			// Codes 0 to 4 map to the five names below, for example 1 gives "HEALTH_WARN"; any
			// other code leaves strHealthState null, which prints as "null" in the measure line.
			HealthState serverHealthState         = (HealthState)connection.getAttribute( service, "HealthState" );
        
            int hState                            = serverHealthState.getState();
            if (hState == 0)
             {
                strHealthState = "HEALTH_OK";
             }
            if (hState == 1)
             {
                strHealthState = "HEALTH_WARN";
             }
            if (hState == 2)
             {
                strHealthState = "HEALTH_CRITICAL";
             }
            if (hState == 3)
             {
                strHealthState = "HEALTH_FAILED";
             }
            if (hState == 4)
             {
                strHealthState = "HEALTH_OVERLOADED";
             }
			
		} catch(InstanceNotFoundException ex) {
			// Only a missing MBean gives "UNKNOWN"; other errors reading HealthState go to the
			// catch below and drop the whole measure line.
			strHealthState = "UNKNOWN";
		}			
			
            // Builds "WLServerTest:<state>,<open sockets now>,<sockets opened in total>,<health>",
            // for example "WLServerTest:<state>,3,120,HEALTH_OK".
            String s_measures = "WLServerTest:";
            s_measures = s_measures + state;
            s_measures = s_measures + "," + openSocketsCurrentCount;
            s_measures = s_measures + "," + socketsOpenedTotalCount;
			s_measures = s_measures + "," + strHealthState;
            al_measures.add(s_measures);
            if (debug) {
				  logMessage = "Server name: " + name + ".   Server state: " + state ;
				  debugArrayList.add(logMessage);
            }			
			
			// Clears the field, so the cleanup below finds the connector null.
			closeConnector();	
			   
			   } catch ( Exception ex ) {
				 if (debug) {
				      logMessage  = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
				      logMessage = printOutStackTrace(this.entity + ":" + logMessage, ex);
				      debugArrayList.add(logMessage);
				      logMessage = null;
				   }
				   closeConnector();				   				    
			   }
	        }catch(Exception e){
	      		if(debug){
				logMessage="Acme exception  :";
			        logMessage = printOutStackTrace(this.entity + ":" + logMessage, e);
			        debugArrayList.add(logMessage);
			        logMessage = null;
				}
	    		closeConnector();	
            }	
			 // Both lists are added on every path past the early returns and before the cleanup
			 // below; its messages are added whether or not debug is set and reach the caller
			 // through the shared debug list.
			 outputArrayList.add(al_measures);
			 outputArrayList.add(debugArrayList);
			 if( connection != null) {
				 logMessage="Going to close the MBeanServerConnection ";
				 debugArrayList.add(logMessage);
				 logMessage="";
                               // The connection is closed only if the object is also a
                               // JMXConnector; otherwise only the message above is logged.
                               if ( connection instanceof JMXConnector ) {
                	         try {
                        		((JMXConnector)connection).close();
				        logMessage="MBeanServerConnection is closed ";
				        debugArrayList.add(logMessage);
                		   } catch ( IOException e2 ) {
				        logMessage="Error in while close MBeanServerConnection ";
                			logMessage = printOutStackTrace( logMessage, e2 );
					debugArrayList.add(logMessage);
				        logMessage="";
		                	}
		         	}
			}else{
				logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection"; 
				debugArrayList.add(logMessage);
				logMessage = "";
			}	
				
			if ( connector != null) {
				  logMessage="Going to close the JMX connector ";
				  debugArrayList.add(logMessage);
		                  logMessage="";
			        try{
                		connector.close();
		          }catch(IOException e){
		      		logMessage="Exception occur while close the JMX connector ";
		      		logMessage = printOutStackTrace(logMessage, e);
				logMessage="";
				}
			 logMessage="After call close JMX connector ";
			 debugArrayList.add(logMessage);
		         logMessage="";	
			} else{
				logMessage = "JMX connector null,so no need to close the jmx connection";
				debugArrayList.add(logMessage);
				logMessage = "";
			}
     // Set last, after both lists are filled.
     done = true;
 	}

/**
 * Polls in 250 ms slices until the worker sets done or the summed slices reach the timeout; the
 * last slice is cut to the remainder, so 1.1 s gives four slices of 250 ms and one of 100 ms.
 */
private ArrayList checkForTimeout(WLServerTestUsingJMXJSPHelper ct) {
	ArrayList debugList = new ArrayList();
	ArrayList mainList = new ArrayList();
	String logMessage = null;

	long totalSleepTime = 0;
        long sleepTime = 250;
        // The timeout in milliseconds, in a local: the worker still reads the field in seconds.
        // 120 becomes 120000.
        long timeout = (this.timeout * 1000);
	// wait for timeout peroid
	do {
		suspendForPeriod(sleepTime);

		if (ct.done) {

			mainList.add(new Double(1.0));
            mainList.add(ct.outputArrayList);

			return mainList;
		}

		totalSleepTime += sleepTime;
		if (totalSleepTime >= timeout) {


			logMessage = "Timed out and hence going to kill the thread :" +
					System.currentTimeMillis();
                     		debugList.add(logMessage);
				logMessage="";
                    // interrupt wakes a worker blocked in an interruptible wait, closeConnector
                    // releases the shared connector from this thread, and stop then ends the
                    // worker by throwing ThreadDeath in it.
                    ct.interrupt();
			Thread.yield();

			logMessage = " Timed out and killed the thread :" +
					System.currentTimeMillis();
	                debugList.add(logMessage);
			logMessage="";
			//make sure that all connection is closed
			ct.closeConnector();

                	ct.stop();
			// Timed-out result: 0.0 and this thread's messages; whatever the worker wrote stays in
			// outputArrayList for getWLServerTestUsingJMX.
			mainList.add(new Double(0.0));
            mainList.add(debugList);
			return mainList;

		}

		long nextSleepTime = sleepTime;
		if (timeout - totalSleepTime < nextSleepTime) {

			nextSleepTime = timeout - totalSleepTime;

		}

		sleepTime = nextSleepTime;

	} while( sleepTime > 0);

	// Same cleanup and result as the timeout branch.
	logMessage = " sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis();
        debugList.add(logMessage);
	logMessage="";

	//make sure that all connections are closed
	ct.interrupt();
	Thread.yield();
	ct.closeConnector();
    ct.stop();
	mainList.add(new Double(0.0));
    mainList.add(debugList);
	return mainList;



	}


	private void suspendForPeriod(long sleepPeriod) {
		// Sleeps until an absolute deadline; an early wake or an interrupt sleeps again for the
		// remainder, and the exception is only printed.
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
 * Returns the exception's printed stack trace as text, falling back to its toString if printing
 * fails.
 */
public String printOutStackTrace( String userMessage, Exception ex ) {
        String message = "[StackTrace] :" + userMessage +" :";
        String execptionMessage = null;
        try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                execptionMessage = sw.toString();
            pw.close();
        } catch (Exception e) {
            execptionMessage = ex.toString();
        }
	return execptionMessage;
    }
	
	
	/**
	 * Marks the connect thread as a daemon, so a connect that never returns cannot keep the JVM
	 * from exiting.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}

	private final ThreadFactory daemonThreadFactory = 	new DaemonThreadFactory();
	/**
	 * The connect thread and this thread race for the single slot of mailbox: the thread offers
	 * the connector or its failure, and on timeout this thread offers "" to claim the slot. If
	 * that offer fails, the result arrived just in time and is taken; if the connect finishes
	 * later, its own offer fails and it closes the connector it made. A Throwable result is
	 * rethrown as is when it is an IOException, RuntimeException or Error, and otherwise wrapped
	 * in an IOException.
	 */
	private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment)
	  throws IOException {
	String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
	// Single-slot queue that receives either the connector or the connect failure
	final BlockingQueue mailbox = new ArrayBlockingQueue(1);
	// Single thread from the daemon factory; it is shut down on each of the three paths out of the
	// wait below.
	ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
	// Connect on a daemon thread so that the wait can be bounded
	executor.submit(new Runnable() {
    public void run() {
      try {
        connector = JMXConnectorFactory.connect(url, environment);
        if (!mailbox.offer(connector)) {
          connector.close();
        }
      } catch (Throwable t) {
        mailbox.offer(t);
      }
    }
  });
  // Check the status of mailbox
  Object result = null; 
  try {
    // Returns null if nothing arrived within the timeout.
    result = mailbox.poll(timeout, unit);
    if (result == null) {
      if (!mailbox.offer(""))
        result = mailbox.take();
    }
    // shutdown lets a connect still in progress go on; awaitTermination then waits up to another
    // full timeout for it.
    executor.shutdown();
    try{			
		executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	 }catch (InterruptedException e2) {}
  } catch (InterruptedException e) {
    // Shutdown gracefully executor service
    executor.shutdown();
    try{			
		executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	 } catch (InterruptedException e1) {}
  } catch (Throwable e) {
    executor.shutdown();
    try{			
		executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	 }catch (InterruptedException e2) {}
    throw e;
  }
  // A null result means the slot was claimed with "" on timeout, or the wait was interrupted.
  if (result == null) {
	  debugArrayList.add("JMX Connection timed out: " + url);
  }  
  if (result instanceof JMXConnector) {
    return (JMXConnector) result;
  }
  // A null result reaches throw, which the language turns into a NullPointerException, rethrown by
  // the RuntimeException branch to run's outer catch.
  try {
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
