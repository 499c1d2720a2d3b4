/*
 * Collects work manager statistics for one server over a JMX remote connection on a worker thread,
 * while the caller waits under a time limit. getZenreroWorkManagerTest stores the settings in
 * fields, starts this object as a thread and polls through checkForTimeout until run sets done or
 * the limit passes. run connects through JMXConnectorFactory, queries the server's
 * WorkManagerRuntime MBeans and turns each one into a comma-separated measure line. Results come
 * back in outputArrayList as measure strings followed by debug messages, and a timeout merges the
 * poller's messages into the same two-entry shape.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ZenreroWorkManagerTestJSPHelper extends Thread {

	private String entity = this.getClass().getName();	
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;	
	/**
	 * Shared by both threads: run opens it, and the poller may close it on timeout through
	 * closeConnector.
	 */
	JMXConnector connector = null;
	/**
	 * Volatile so the polling thread sees the write run makes once its output is complete.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Given in seconds; checkForTimeout multiplies this field by 1000 in place.
	 */
	long timeout;	
	
		
    /**
     * Can be called when there is no connector or more than once; close errors are swallowed and
     * the field is cleared either way.
     */
    protected void closeConnector() {
    	if (connector != null) {
        	try {
        		connector.close();
        	}
        	catch (Exception re) {
                          	
        	}
        	connector=null;
    	} 
    }
    
    public static void main(String[] args) {
    	
    	ZenreroWorkManagerTestJSPHelper obj = new ZenreroWorkManagerTestJSPHelper();
    	// Runs one check against a named server with debug on and a 120-second limit, then prints
    	// the result.
    	System.out.println(obj.getZenreroWorkManagerTest("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3",true,120));
    }
    
	
	public ArrayList getZenreroWorkManagerTest(String host, int port, String s_server, String s_user, String s_password, String s_protocol,boolean debug, long timeout) {
		this.host = host;
		this.port =  port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;		
		// Starts this object's own thread, so each instance can serve only one call; a second
		// start() throws IllegalThreadStateException.
		start();
	ArrayList outputList = new ArrayList();
	int code  = 0;
	ArrayList outList = checkForTimeout(this);
	if (outList != null && !outList.isEmpty() && outList.size() > 0) {
	double d = ((Double)outList.get(0)).doubleValue();	
		if (d == 1) {
			outputList = this.outputArrayList;
		} else {
			// On timeout, outList[1] holds the poller's messages; they become the debug entry if
			// run wrote nothing, or are appended to run's debug list when debug mode is on.
			ArrayList al = (ArrayList)outList.get(1);
			outputList = this.outputArrayList;
			if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
				outputList.add(new ArrayList());
				outputList.add(al);		
			} else {				
				if (outputList.size() == 2) {
					if (debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);				
					}				
				}
			}
		}
	}
	return outputList;

	}
	
	
	public void run() {
		try {		
			service = new ObjectName("com.bea:Name=RuntimeService,Type="+"weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			if(debug){
				debugArrayList.add("<BR> Connected after authentication");
			}
		}
				 catch (MalformedObjectNameException ex) {
					if(debug){
						  logMessage = "<BR>zenreRo Exception: ";
						  logMessage = printOutStackTrace(entity + ":"+ logMessage, ex);						  
						  debugArrayList.add(logMessage);	
						  logMessage = null;	
					}				
					 closeConnector();
					 // These early exits leave done unset, so the caller keeps polling until the
					 // timeout branch ends the thread.
					 this.outputArrayList.add(new ArrayList());
					 this.outputArrayList.add(this.debugArrayList);
					 return;
			 } catch (Exception e) {
				if(debug){
					  logMessage = "<BR>zenreRo Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
					  logMessage = printOutStackTrace(entity + ":"+ logMessage, e);
					  debugArrayList.add(logMessage);		
					  logMessage = null;
				}
				closeConnector();
				this.outputArrayList.add(new ArrayList());
				this.outputArrayList.add(this.debugArrayList);
				return;
			}
		try {	
			// Drops any connector left open before a new one is made.
			closeConnector();
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL =new JMXServiceURL(
					s_protocol,
					host,
			port,
							jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package to search for the client provider of the
			// chosen protocol; the user and password travel in the same map.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();			
			if(debug){
				debugArrayList.add("<BR> This is after establishing the connection " + connection);
			}
			String appName="";
			String name="";			
			// The -5 placeholders are overwritten in the loop before they are read.
			long compReq =-5;
			int	pendingRequests=-5;
			int	stuckThreadCount=-5;
			Set workManagers;
			Iterator it;
			ObjectName wmRuntime;
			// Matches names in any domain whose ServerRuntime key equals s_server and whose Type
			// is WorkManagerRuntime; the null second argument adds no further filter.
			workManagers = connection.queryNames( new ObjectName("*:*" + ",ServerRuntime=" + s_server + ",Name=*,ApplicationRuntime=*,Type=WorkManagerRuntime"), null);			   
		    it = workManagers.iterator();   
		    
		    while(it.hasNext()){
				wmRuntime = (ObjectName) it.next();
				name =(String) connection.getAttribute(wmRuntime, "Name");					
				appName =(String) connection.getAttribute(wmRuntime, "ApplicationName");
				// CompletedRequests is read as a Long and the other two counts as Integers; an
				// attribute of another type throws ClassCastException, which the catch below
				// handles.
				compReq =((Long) connection.getAttribute(wmRuntime, "CompletedRequests")).longValue();
				pendingRequests =((Integer) connection.getAttribute(wmRuntime, "PendingRequests")).intValue();	
				stuckThreadCount =((Integer) connection.getAttribute(wmRuntime, "StuckThreadCount")).intValue();
				// One line per work manager, such as "zenreRoWorkManager:shop,default,120,0,0" for
				// application, name, completed, pending and stuck counts.
				String s_measures = "zenreRoWorkManager:" + appName + "," + name + "," + compReq + "," + pendingRequests + "," + stuckThreadCount;
				al_measures.add(s_measures); 
				if (debug) {
					debugArrayList.add("<BR> Name  : " + name);
					debugArrayList.add("<BR> Application name :   " + appName);					
					debugArrayList.add("<BR> CompletedRequests  :" + compReq );
					debugArrayList.add("<BR> PendingRequests   " + pendingRequests);
					debugArrayList.add("<BR> StuckThreadCount  " + stuckThreadCount);
				}	
			}
			closeConnector();			
		} catch (Exception e) {
	    	if (debug) {
				logMessage = "Zenrero exception  :" ;
        		logMessage = printOutStackTrace(entity + ":"+ logMessage, e);
        		debugArrayList.add(logMessage);
        		logMessage = null;
        }				
		// Measures gathered before the failure stay in al_measures and are still returned below.
		closeConnector();
	}
	// A fresh list replaces the field, so the output always has exactly the measure and debug
	// entries.
	this.outputArrayList = new ArrayList();
	this.outputArrayList.add(al_measures);
	this.outputArrayList.add(this.debugArrayList);
	this.done = true;
	}
	
	
	/**
	 * Checks regularly whether the thread was completed within the time limit given.
	 * It also collects results, and adds that data to output to be returned.
	 */
	private ArrayList checkForTimeout(ZenreroWorkManagerTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		
		String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250; // every 0.25 seconds we check
        
        // For example a timeout of 120 becomes 120000 ms, polled every 250 ms.
        timeout = timeout * 1000;
        
        do {
        	suspendForPeriod(sleepTime);
            if (ct.done) {
            	mainList.add(new Double(1));
            	mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            
            // ensure we will not exceed the limit -- in case timeout does not precisely match a multiple of sleepTime.
            if (totalSleepTime >= timeout) { 
            	logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
            	debugList.add(logMessage);
            	logMessage = "";
                // interrupt() alone won't end the worker thread; stop() is what ends it.
            	ct.interrupt();
                Thread.yield();
                logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage ="";
                // Closes the worker's connector from this thread, because the stopped worker will
                // not reach its own close.
                ct.closeConnector();
                ct.stop();
                mainList.add(new Double(0.0));
                mainList.add(debugList);
                return mainList;
            }
            // Clamps the last sleep so the running total lands exactly on the limit instead of
            // passing it.
            long nextSleepTime = sleepTime;
            if ((timeout - totalSleepTime) < nextSleepTime) {
            	nextSleepTime = timeout - totalSleepTime;  // ensures that we don't pass the timeout.
            }
            sleepTime = nextSleepTime;
        } while (sleepTime > 0);
				logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        // interrupt() alone won't end the worker thread; stop() is what ends it.
    	ct.interrupt();                
        Thread.yield();
        ct.closeConnector();
        ct.stop();
        mainList.add(new Double(0.0));
        mainList.add(debugList);
        return mainList;
    }
    
    // simple function to do sleep
	private void suspendForPeriod(long sleepPeriod) {
        // Sleeps until a fixed deadline, so an interrupted sleep resumes for the remaining time.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        
        while (sleepPeriod > 0) {
            try { 
                Thread.sleep(sleepPeriod); 
            } 
            catch (Exception e) { 
            	System.out.println(e); 
            }
            long currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
	}
	
	/**
	 * Returns the user message and the stack trace as text, or ex.toString() if printing it fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
        
        // The returned text starts with "[StackTrace] :", then the message and " :", followed
        // directly by the trace.
        String logMessage = "[StackTrace] :" + userMessage + " :";
        String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
            pw.close();
		}
		catch (Exception e2) {
			execptionMessage = ex.toString();
		}
		
		return logMessage + execptionMessage;
    }
  }
