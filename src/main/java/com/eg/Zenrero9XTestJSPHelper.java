/*
 * Reads work manager load from a WebLogic runtime MBean server over JMX and reports it with JVM
 * heap figures, doing the remote work on a worker thread that the caller waits on for a bounded
 * time. getZenreroThread9XTest stores its arguments in fields, starts the thread and polls the
 * volatile done flag in checkForTimeout. run builds the RuntimeService name, connects, sums
 * pending requests and lists completed requests per work manager, then adds one measure string. On
 * timeout the caller interrupts and stops the worker and closes the shared connector itself.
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

public class Zenrero9XTestJSPHelper extends Thread {
	private String entity = this.getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList  = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * Built in run's first block and read in the second, where connection and connector are also
	 * set.
	 */
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	public volatile boolean	done	= false;
	String host = null;
	int port = 0;
	String serverName = null;	
	String s_user   = null;
    String s_password = null;
	String s_protocol = null;
	boolean debug	= false;
    String logMessage = null;	
	long timeout;

	public static void main(String[] args) {

		Zenrero9XTestJSPHelper obj = new Zenrero9XTestJSPHelper();
		System.out.println(obj.getZenreroThread9XTest("203.0.113.10",7001,"weblogic","<password>","t3",true,120));

	}

	 /**
	  * Fields are set before start() so run sees them; the result is a two-entry list of measures
	  * and debug messages, merged with timeout messages as in the wait logic below.
	  */
	 public ArrayList getZenreroThread9XTest(String host,int port,String s_user,String s_password,String s_protocol,boolean debug,long timeout)
	 { 
        this.host       = host;
		this.port       = port;
		this.s_user     = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug      = debug;
		this.timeout	= timeout;
		start();

		ArrayList outputList  = new ArrayList();
 		ArrayList al = null;
		ArrayList alLst = null;
		double d = 0.0;
		int code = 0;
	    ArrayList outList = null;
		outList = checkForTimeout(this);
		if (outList!=null && !outList.isEmpty() && outList.size()>0) {
			d = ((Double) outList.get(0)).doubleValue();
		    if (d == 1.0) {
				outputList = outputArrayList;
			}
			else if (d==0.0) {
				al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
			 if (outputList !=null && !outputList.isEmpty() && outputList.size()>0) {
				 if (outputList.size()==2) {
					 if (debug) {
						 alLst = (ArrayList) outputList.get(1);
	 					 alLst.addAll(al);
	 					}
				 }
			 }
			 else {
				 outputList.add(new ArrayList());
				 outputList.add(al);
				}
 			}
 		}
		return outputList;  

	 }


public void run() {
    try 
    {
		service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

		 if (debug) {

			  debugArrayList.add("<BR> Connected after authentication" );
			  }

	} catch (MalformedObjectNameException e1) {
			if (debug) {
			  logMessage = "<BR>zenreRo Exception: ";
			  logMessage = printOutStackTrace(entity+":" + logMessage, e1);
			  debugArrayList.add(logMessage);
			  logMessage = null;
			  }
			  closeConnector();
			  outputArrayList.add(new ArrayList());
			  outputArrayList.add(debugArrayList);
			  return ;
    
   } catch (Exception e1) {
			if (debug) {
			  logMessage = "<BR>zenreRo Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";
			  logMessage = printOutStackTrace(entity+":" +logMessage, e1);
			  debugArrayList.add(logMessage);
			  logMessage = null;
			  }
				closeConnector();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			  return ;
    
}



try{
// Drops any connector left from an earlier run; on a first run it is null and nothing happens.
closeConnector ();

String jndiroot = "/jndi/";
String mserver = "weblogic.management.mbeanservers.runtime";
JMXServiceURL serviceURL = new JMXServiceURL(s_protocol,host,port,jndiroot + mserver);

Hashtable h = new Hashtable();
h.put(Context.SECURITY_PRINCIPAL, s_user);
h.put(Context.SECURITY_CREDENTIALS, s_password);
// Tells JMXConnectorFactory which package holds the connector provider for the given protocol.
h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
connector = JMXConnectorFactory.connect(serviceURL, h);
connection = connector.getMBeanServerConnection();
 if (debug) {

	  debugArrayList.add("<BR> This is after establishing the connection "+connection );


	  }

// ServerRuntime on the RuntimeService yields the server's runtime MBean, whose WorkManagerRuntimes
// holds one ObjectName per work manager.
ObjectName serverRT = (ObjectName)connection.getAttribute(service, "ServerRuntime");
ObjectName[] ThreadRT = (ObjectName[])connection.getAttribute(serverRT,"WorkManagerRuntimes");

 if (debug) {

	  debugArrayList.add("<BR> ServerRT is  "+serverRT);
	  debugArrayList.add("<BR> ThreadRT is  "+ThreadRT);
	  debugArrayList.add("<BR> ThreadRT size is "+ThreadRT.length);


	  }

long heapFree = -5;
long heapTotal = -5;
Object pendingReq = new Object();
Object servicedReq = new Object();
long totalPending = 0;
String servicedString = "";
long pending = -1;
        for (int x=0;x<ThreadRT.length;x++)

        {


		// A value of another type throws ClassCastException into the outer catch, ending
		// collection with no measure added.
		pendingReq = (Integer)connection.getAttribute(ThreadRT[x], "PendingRequests");
try
  {
	pending = Long.parseLong(pendingReq.toString());
  }
catch(Exception grr)
   {
   // A manager whose pending count does not parse is skipped entirely, so neither its count nor
   // its completed requests are recorded.
   continue;
   }
totalPending=totalPending+pending;
servicedReq = (Long)connection.getAttribute(ThreadRT[x], "CompletedRequests");
 servicedString = servicedString+"|"+connection.getAttribute(ThreadRT[x],"Name")+"#"+servicedReq.toString();

if (debug) {
	   debugArrayList.add("<BR> servicedString is "+servicedString);
	  }


     }


closeConnector();


// Heap figures come from the JVM running this code, not from the remote server.
Runtime rt = Runtime.getRuntime();
 
heapTotal = rt.totalMemory();
heapFree = rt.freeMemory();
    // "none" marks the case where no work manager contributed, including an empty array.
    if (servicedString == null || servicedString.length()==0) {
	servicedString = "none";
    }
     // Example: 5 pending, the two managers above, 268435456 total and 100000000 free give
     // "zenreRoNEWPERF:5,|wmA#10|wmB#3,268435456,100000000".
     al_measures.add("zenreRoNEWPERF:"+totalPending+","+servicedString+","+heapTotal+","+heapFree);


}catch(Exception e2){

 // After any failure no measure is added, but run still falls through to publish its lists and set
 // done.
 if (debug) {
	  
	  logMessage = "Zenrero exception  :";
	  logMessage = printOutStackTrace(entity+":"+logMessage, e2);
	  debugArrayList.add(logMessage);
	  logMessage = null;
	  }

 closeConnector();

    }

	// The new list is assigned before the volatile write to done, so a caller that sees done true
	// also sees this list and both entries.
	outputArrayList = new ArrayList();
    outputArrayList.add(al_measures);
    outputArrayList.add(debugArrayList);
    done = true;

}


	/**
	 * Polls done every 250 ms; the timeout is given in seconds, so 120 becomes 120000 ms and at
	 * most 480 polls before the worker is interrupted, stopped and 0.0 is returned with the
	 * timeout messages.
	 */
	private ArrayList checkForTimeout(Zenrero9XTestJSPHelper ct) {

	    ArrayList debugList = new ArrayList();
		ArrayList mainList  = new ArrayList();

	    String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250;

		// Scales the field in place, so this runs once per instance.
		timeout = timeout * 1000;
		do {

			suspendForPeriod(sleepTime);

			if (ct.done) {
				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout) {

				logMessage ="Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				ct.interrupt();

				// Wait for thread interrupt to take effect
				Thread.yield();
				logMessage =" Timed out and killed the thread :"+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeConnector();
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
			 	return mainList;
			}

			// Calculate the sleep time remaining
			long nextSleepTime = sleepTime;
			if (timeout - totalSleepTime < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;

			sleepTime = nextSleepTime;
		}
		while (sleepTime > 0);

		logMessage =" sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();

		// Wait for thread interrupt to take effect
		Thread.yield();

		ct.closeConnector();
		ct.stop();
		mainList.add(new Double(0.0));
		mainList.add(debugList);
	 	return mainList;
	}

	/**
	 * Sleeps until a wall-clock deadline, sleeping again for whatever remains after an early
	 * wake-up.
	 */
	private void suspendForPeriod(long sleepPeriod) {

		long currentTime;
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {

			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}

			// Recalculate sleep and then
			// call sleep again to ensure
			// that sleep for entire period
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
		return;
	}

	/**
	 * Returns "[StackTrace] :" plus the message, " :" and the stack trace, e.g. "[StackTrace] :X
	 * :" followed by the trace; a null message shows as "null".
	 */
	public String printOutStackTrace (String userMessage, Exception ex) {

		String newLine = "[StackTrace] :";
		newLine += String.valueOf(userMessage);
		newLine += " :";

		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw  = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch (Exception e) {
			execptionMessage = ex.toString();
		}
		return newLine + execptionMessage;
	}

 	/**
 	 * Close failures are swallowed and the field is nulled, so a second call does nothing.
 	 */
 	protected void closeConnector() {
		if (connector == null)
			return;
		try {
			connector.close();
		} catch (Exception e){
		}
			connector = null;
			return;
		}  


}
