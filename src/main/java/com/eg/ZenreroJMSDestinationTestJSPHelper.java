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

/**
 * This class creates thread for collecting JMS destination measures
 */
public class ZenreroJMSDestinationTestJSPHelper extends Thread{

	/** name of this class, used as prefix of debug messages	*/
	private String entity=getClass().getName();
	/** Holds output from the method   */
	ArrayList outputArrayList = new ArrayList ();
	/** This list is used to store debugging info  */
	ArrayList debugArrayList = new ArrayList ();
	/** For storing measures */
	ArrayList al_measures = new ArrayList();
	/** name of the Weblogic runtime service MBean */
    ObjectName service;
    /** connection to the MBean server */
    MBeanServerConnection connection;
	/**
	 * Holds the open JMX connector, or null. It is closed by run() and, on timeout, by the polling
	 * thread.
	 */
	JMXConnector connector = null;
	/** This flag deternines whether thread of this class completed its operation */
	public volatile boolean done = false;
	/** String to store the host address of the	Weblogic server */
	String host = null;
	/** Port Number  	 */ 
	int port = 0;
	/** Name of the Weblogic server   	 */
	String serverName = null;
	/** user of the Weblogic server	 */	
	String s_user = null;
	/** password of the Weblogic server	 */	
	String s_password = null;
	/** protocol to be used to connect with server	 */	
	String s_protocol = null;
	/** deternines whether debugging info need to sent to frontend*/	
	boolean debug = false;
	/** log message for developer use  */	
	String logMessage = null;
	/** Type of the destinations to be monitored */
	String userDestName = null;
	/** time after which the thread for checking this test will be killed	 */
	long timeout;
	
	/**
	 * Closes Connector
	 *
	 */
	protected void closeConnector () { 
		// connector is cleared even when close() throws and close errors are dropped, so a second
		// call does nothing.
		if (connector != null) {
		   try {
			   connector.close();
		   }
		   catch (Exception e) {
		   }
		   connector = null;
		}
	}	
	public static void main(String[] args)
	{
		ZenreroJMSDestinationTestJSPHelper obj=new ZenreroJMSDestinationTestJSPHelper();
		// Checks queue destinations with a 120-second timeout; the result is not printed.
		obj.getZenreroJMSDestinationTest( "192.168.11.212",7008, "weblogic", "password", "AdminServer", "t3", true, "Queue",120);
	}
	
	/**
	 * This is the base method also called by the test to get the zenreRo server measurements for the test and return the same.
	 *
	 * @param host host of the server to which connection has to be made
	 * @param port port number of the server
	 * @param s_user user name of the server
	 * @param s_password password of the server
	 * @param s_server name of the Weblogic server 
	 * @param s_protocol protocol to be used to connect with server
	 * @param debug whether to printout the debugging info or not
	 * @param userDestName type of the destinations to be monitored 
	 * @param timeout time after which the thread for checking this test will be killed	
	 * @return ArrayList list of measures and debug info
	 */
	public ArrayList getZenreroJMSDestinationTest( String host, int port, String s_user,String s_password, String s_server, String s_protocol, boolean debug, String userDestName,long timeout) {		
		// The fields are set before start() so that run() sees them on the new thread. An instance
		// can be started only once.
		this.host = host;
		this.port = port;
		this.serverName = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.userDestName = userDestName;
		this.timeout = timeout;
	
		start();
		ArrayList outputList = new ArrayList ();
		int code = 0;
		  ArrayList al;
		  double d;
		  // Returns [1.0, outputArrayList] once done is set, else [0.0, timeout messages] after
		  // the worker is stopped.
		  ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			d = ((Double) outList.get(0)).doubleValue();
			if (d == 1){
				outputList = outputArrayList;
				} else {
					// On timeout, a worker that wrote nothing yields [empty, timeout messages]. A
					// two-entry output gets the timeout messages appended to its debug list only
					// when debug is on.
					al = (ArrayList)outList.get(1);
					outputList = outputArrayList;
					if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
						outputList.add(new ArrayList());
						outputList.add(al);
					} else
					if(outputList.size() == 2 && debug) {
						ArrayList alLst = (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
		}
		return outputList;
		}

	/**
	 * Connects with server and returns JMS destination information
	 * 
	 */
	public void run() {	
			try {
				// This name is the root of the attribute walk below. Building it checks only the
				// syntax and makes no connection.
				service=new ObjectName("com.bea:Name=RuntimeService"+","+"Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
				if (debug){
						debugArrayList.add("<BR> Connected after authentication");
				}
			} catch (MalformedObjectNameException e) {
				// This catch must stay ahead of catch(Exception), which would otherwise make it
				// unreachable.
				if (debug)
					debugArrayList.add("<BR>" + "zenreRo Exception: " + e.toString());
				closeConnector();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			} catch (Exception e) {
				if(debug){
			   		logMessage = "<BR>zenreRo Exception: Could not create  initial context. User name and password provided "+
							" in test configuration may not be correct.";		
			  		logMessage = printOutStackTrace(entity + ":" + logMessage, e);			
			  		debugArrayList.add(logMessage);
			  		logMessage = null;
				}
				closeConnector();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				return;
			}		
		try {
			// Releases any connector left open before connecting; on a fresh instance connector is
			// null and this does nothing.
			closeConnector();
			String jndiroot  = "/jndi/";
			String mserver  = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package holds the client provider for the protocol,
			// since the JDK does not ship one for t3.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			connector = JMXConnectorFactory.connect(serviceURL, h);
			connection = connector.getMBeanServerConnection();		
			// Each step reads an ObjectName reference and resolves it with another getAttribute
			// call: RuntimeService, then ServerRuntime, then JMSRuntime, then every JMS server and
			// its destinations.
			ObjectName serverRT=(ObjectName)connection.getAttribute(service,"ServerRuntime");
			ObjectName jmsRT = (ObjectName) connection.getAttribute(serverRT, "JMSRuntime");
			ObjectName[] jmsServerRT = (ObjectName[])
                    connection.getAttribute(jmsRT, "JMSServers");
 			for(int i=0;i<jmsServerRT.length;i++)
 			{ 				
 				ObjectName[] destRT = (ObjectName[])
 	   					connection.
 	   						getAttribute(jmsServerRT[i], "Destinations");            
 				for (int j=0;j<destRT.length;j++)
 				{
                	String destinationType = (String)
                        		connection.
                            	getAttribute(destRT[j], "DestinationType");

                	// Matching ignores case, so "Queue" matches "QUEUE"; a null userDestName
                	// matches nothing.
                	if (destinationType.equalsIgnoreCase(userDestName)){
                		String destName = (String) connection.
            							    getAttribute(destRT[j], "Name");
                		// The counters arrive as Long; any other type throws ClassCastException
                		// and ends the walk in the catch below. As Double they print with a
                		// decimal, e.g. 42 becomes "42.0".
                		Double messagesCurrentCount = new Double(((Long) connection.
            								getAttribute(destRT[j], "MessagesCurrentCount")).longValue());
                		Double messagesDeletedCurrentCount = new Double(((Long) connection.
                                                  		getAttribute(destRT[j], "MessagesDeletedCurrentCount")).longValue());
                		Double messagesPendingCount = new Double(((Long) connection.
                                                  		getAttribute(destRT[j], "MessagesPendingCount")).longValue());
                		Double messagesMovedCurrentCount = new Double(((Long) connection.
                                                  		getAttribute(destRT[j], "MessagesMovedCurrentCount")).longValue());
                		Double bytesCurrentCount = new Double(((Long) connection.
                            						getAttribute(destRT[j], "BytesCurrentCount")).longValue());
                		Double bytesPendingCount = new Double(((Long) connection.
                            						getAttribute(destRT[j], "BytesPendingCount")).longValue());
                		Double consumersCurrentCount = new Double(((Long) connection.
                            						getAttribute(destRT[j], "ConsumersCurrentCount")).longValue());
                		// Each matched destination adds two entries: "<BR>" and a row such as
                		// "zenreRoNEWPERF:Q1,42.0,0.0,3.0,0.0,2048.0,0.0,1.0".
                		al_measures.add("<BR>");
                		al_measures.add("zenreRoNEWPERF:"+destName+","+messagesCurrentCount+                                                               			
                                      	","+messagesDeletedCurrentCount+","+messagesPendingCount+
                                      	","+messagesMovedCurrentCount+","+bytesCurrentCount+
                                      	","+bytesPendingCount+","+consumersCurrentCount);
                	}  
 				}
 			}
			closeConnector();			
		} catch (Exception e) {
			// A failure partway through the walk keeps the rows already collected; they are still
			// returned and done is still set.
			if (debug) {
				logMessage = "Zenrero exception  :";
				logMessage = printOutStackTrace(entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);			
				logMessage = null;
			}
			closeConnector();
		}			
	// A fresh list drops any entries an earlier catch added, so when done is set the result is
	// exactly [measures, debug].
	outputArrayList = new ArrayList ();
	outputArrayList.add(al_measures);
	outputArrayList.add(debugArrayList);
	done = true;
	}
	
	/**
	 * Checks whether time for thread execution exceeded
	 *
	 * @param ct thread (ZenreroJMSDestinationTestJSPHelper) to be killed after the timeout period
	 * @return ArrayList returning with the message indicating a timeout
	 */
	private ArrayList checkForTimeout(ZenreroJMSDestinationTestJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		
		long totalSleepTime = 0L;
		// Polls in 250 ms steps. timeout is converted to milliseconds in place, e.g. 120 becomes
		// 120000, so this method runs once per instance.
		long sleepTime = 250L;

		// timeout is given in seconds
		timeout = timeout*1000L;
		do{
			suspendForPeriod(sleepTime);
			if(ct.done) {
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
				}
			totalSleepTime += sleepTime;
			if(totalSleepTime >= timeout)
			{
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
			    // On timeout the worker is interrupted, its connector is closed from this thread,
			    // and it is then stopped; 0.0 marks the result as unfinished.
			    ct.interrupt();			
			    Thread.yield();			    
				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
			    debugList.add(logMessage);
				logMessage = "";				
			    ct.closeConnector();
				ct.stop();  
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// The last step is trimmed to hit the timeout exactly; 1100 ms gives four 250 ms steps
			// and then one of 100.
			long nextSleepTime = sleepTime;
			if(((timeout- totalSleepTime) < nextSleepTime))
				nextSleepTime = timeout- totalSleepTime;
			sleepTime = nextSleepTime;
		}while(sleepTime > 0);
	
			logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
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
	 * Controls the time for thread execution
	 *
	 * @param sleepPeriod this time is suspension period after which the timeOut detection process will resume 
	 */
	private void suspendForPeriod(long sleepPeriod){

		long nextMeasureTime = 0L;

		nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

		// Sleeps until an absolute deadline, so an early wake or an interrupt shortens only one
		// sleep.
		while(sleepPeriod > 0){
		  try{
			Thread.sleep(sleepPeriod);
			}catch(Exception e){
			System.out.println(e);
		  }
		  long currentTime = System.currentTimeMillis();
		  sleepPeriod = nextMeasureTime - currentTime;
		}
	}
	
	/**
	 * Converts the exception stack trace to a String
	 *
	 * @param userMessage context message; it is not part of the returned text
	 * @param ex the exception to be printed out
	 * @return String printed String of the exception trace
	 */
	public  String printOutStackTrace(String userMessage, Exception ex){
		String execptionMessage = "[StackTrace] :"+ userMessage+" :";
		execptionMessage = null;
		StringWriter sw = null;
		PrintWriter pw = null;
		try{
		 sw = new StringWriter();
		 pw = new PrintWriter(sw);
		 // Returns the full trace text, or ex.toString() if printing fails.
		 ex.printStackTrace(pw);
		 execptionMessage = sw.toString();
		 pw.close();
		}catch(Exception e2){
		 execptionMessage = ex.toString();
		}
	return execptionMessage;
	}	
}
