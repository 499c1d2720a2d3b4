/*
 * Reads the runtime counters of each JMS server on a WebLogic server, doing the remote work on its
 * own thread so the caller gets an answer within a time limit. getWLJMSTest copies its arguments
 * into fields, starts the thread and waits in checkForTimeout, which polls the done flag. run
 * opens a JNDI context, looks up the server's MBeanHome, lists the JMSServerRuntime MBeans and
 * builds one comma-separated line per server. On success or failure the caller gets a pair holding
 * the measures first and the debug messages second.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JMSServerRuntimeMBean;

public class WLJMSTestJSPHelper extends Thread {

public Context ctx			= null;
private String entity		= this.getClass().getName();
Set runtimes				= null;
/**
 * Holds the result pair; run replaces it with a new list at its normal end, so it is read only
 * once done is set.
 */
ArrayList outputArrayList	= new ArrayList();
ArrayList debugArrayList	= new ArrayList();
ArrayList al_measures		= new ArrayList();
/**
 * Volatile because the worker thread writes it while the caller's thread polls it.
 */
public volatile boolean done			= false;
String host=null;
String port=null;
String s_server=null;
String s_user=null;
String s_password=null;
String s_protocol=null;
boolean debug=false;
String logMessage=null;
/**
 * Given in seconds; checkForTimeout converts it to milliseconds in place.
 */
long timeout;

/**
 * Builds a WebLogic JNDI context for the provider URL and credentials; NamingException subtypes
 * are handled by run's catches.
 */
protected Context getInitialContext ( String url, String s_user, String s_pass ) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
}
	
/**
 * Returns an empty string on success or when no context is open, and an error text if close
 * throws, leaving ctx set; the result is added to the debug list.
 */
protected String closeContext() 
{
	if (ctx != null) 
	{
		try 
		{
			ctx.close();
		}
		catch (Exception e)
		{
			return entity + ":closeContext: Error in Context close";
		}
		
		ctx = null;
	}
	return "";
}

public static void main(String[] args)
{
	WLJMSTestJSPHelper obj=new WLJMSTestJSPHelper();
	// Sample run with debug on and a 120-second limit; prints the result pair.
	System.out.println(obj.getWLJMSTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,120));
}

public  ArrayList getWLJMSTest(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout)
{
	this.host		=host;
	this.port		=s_port;
	this.s_server	=s_server;
	this.s_user		=s_user;
	this.s_password	=s_password;
	this.s_protocol	=s_protocol;
	this.debug		=debug;
	this.timeout	=timeout;

	// Starts run on a new thread; this thread then waits in checkForTimeout.
	start();
	ArrayList outputList	= new ArrayList();	
	int code				= 0;
	// The first element is 1.0 if run finished and 0.0 if it was stopped; the second is the output
	// list or the timeout messages.
	ArrayList outList		= checkForTimeout(this);
	if((outList!=null) && (!outList.isEmpty()) && (outList.size()>0))
	{
		double d=((Double)outList.get(0)).doubleValue();
		if(d==1){
			outputList= outputArrayList;
			
		}
		else{
			// After a timeout, an empty output list gets an empty measures list and the timeout
			// messages; a full one gets the messages added to its debug list only in debug mode.
			ArrayList al=(ArrayList)outList.get(1);
			outputList= outputArrayList;
			if((outputList==null) || (outputList.isEmpty()) || (outputList.size()<=0)){
				outputList.add(new ArrayList());
				outputList.add(al);
			}
			else 
			{
				if((outputList.size()==2) && (debug)){
					ArrayList alLst=(ArrayList)outputList.get(1);
					alLst.addAll(al);
				}
			}
		}
	}
	return outputList;
}

public void run () {
	MBeanHome home = null;
	Set JMSRuntimes= null;
	// A null or empty name makes the lookup name weblogic.management.home.localhome.
	if (s_server == null || s_server.equals(""))
		s_server = "localhome";
	
	try {
		ctx = getInitialContext(s_protocol+"://" + host + ":" + port, s_user, s_password);
		home = (MBeanHome)ctx.lookup("weblogic.management.home." + s_server);
		//getting the MBeans by the types 
		JMSRuntimes= home.getMBeansByType("JMSServerRuntime");
		// This return, like the catch paths below, sets done, so the caller returns the
		// [empty, debug] lists placed here at once.
		if (JMSRuntimes==null || JMSRuntimes.size()==0)
		{
			// Only the message depends on debug; closing, publishing and setting done happen in
			// both modes.
			if (debug)
			{
				debugArrayList.add(entity + ":getWLJMSTest: <BR> no JMS server configured <BR>");
			}
		
		    debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
			
		if (debug) {
				debugArrayList.add(entity + ":getWLJMSTest: context lookup created");
			}
	
	}

	catch (NoPermissionException npe)
	{
			// Each catch below closes the context, publishes an empty measures list with the debug
			// list, sets done and returns.
			if (debug)
			{
				logMessage= entity + ":getWLJMSTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add( logMessage);
				logMessage = null;
			}
					
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			done = true;
			return;
	}
	
	catch (NameNotFoundException nnf)
	{
			if (debug)
			{
				logMessage = entity + ":getWLJMSTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :" ;
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add( logMessage);
				logMessage = null;
			}
				
					
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			done = true;
			return;
	}
	catch (CommunicationException ce) 
	{
			if (debug)
			{
				logMessage = entity + ":getWLJMSTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			done = true;
			return;	
	}
	catch (Exception e)
	{
			if (debug)
			{
				logMessage = entity + ":getWLJMSTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add( logMessage);
				logMessage = null;
			}
				
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
			done = true;
			return;
	}
		
	
	// Reached only when the lookup gave a non-empty set of JMS server MBeans.
	try {
			Iterator i = JMSRuntimes.iterator();
			while (i.hasNext()) {
				JMSServerRuntimeMBean JsSR=(JMSServerRuntimeMBean)i.next();
		
				if (debug) {
			
					// In debug mode a readable summary of each server goes to the debug list
					// beside the packed line.
					debugArrayList.add("<br>Name\t\t\t           : " + JsSR.getName());
					debugArrayList.add("<br>Bytes current count        : " + JsSR.getBytesCurrentCount());
					debugArrayList.add("<br>Bytes pending count        : " + JsSR.getBytesPendingCount());
					debugArrayList.add("<br>Destinations current count : " + JsSR.getDestinationsCurrentCount());
					debugArrayList.add("<br>Messages received count    : " + JsSR.getMessagesReceivedCount());
					debugArrayList.add("<br>Messages current count     : " + JsSR.getMessagesCurrentCount());
					debugArrayList.add("<br>Messages pending count     : " + JsSR.getMessagesPendingCount());
					debugArrayList.add("<br>Session pools current count: "+ JsSR.getSessionPoolsCurrentCount());
				}
				
				
					// After the name come twelve counters in fixed order: bytes received, current,
					// pending and high; messages received, current, pending and high; destinations
					// current and high; session pools current and high. A reader that splits on
					// commas relies on this order.
					String output =	"WLJMSTest:" 	+ JsSR.getName() + ","
								    + JsSR.getBytesReceivedCount() + ","
									+ JsSR.getBytesCurrentCount() +","
									+ JsSR.getBytesPendingCount() +","
									+ JsSR.getBytesHighCount() + ","
									+ JsSR.getMessagesReceivedCount() +","
									+ JsSR.getMessagesCurrentCount() + ","
									+ JsSR.getMessagesPendingCount() + ","									
									+ JsSR.getMessagesHighCount() + ","
									+ JsSR.getDestinationsCurrentCount() +","									
									+ JsSR.getDestinationsHighCount() + ","	
 									+ JsSR.getSessionPoolsCurrentCount() + ","
									+ JsSR.getSessionPoolsHighCount();
									

					al_measures.add(output);
	
			}
			home = null;
			debugArrayList.add(closeContext());
		}
	catch (Exception e)
	{
			if (debug)
			{
				debugArrayList.add(entity + ":getWLJMSTest: Exception thrown while processing MBeans<br>" + e.toString());
			}
			// Writes the trace to standard error whether or not debug is on.
			e.printStackTrace();
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
		
	}
	
		// A new list replaces outputArrayList, so anything the catch above added is dropped; the
		// pair published is al_measures, holding the lines built before any failure, and the debug
		// list.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
}

	/**
	 * Polls ct.done in steps of 250 ms. With timeout 120, the limit is 120000 ms; after 480 polls
	 * without done it interrupts the thread, closes its context, stops it and returns 0 with the
	 * messages.
	 */
	private ArrayList checkForTimeout(WLJMSTestJSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList	= new ArrayList();
		String logMessage	= null;
		
		long totalSleepTime = 0;
		long sleepTime = 250; // Default sleep time is 1/4th second, may need to tune this
		timeout = timeout*1000; // convert to milli seconds	
		while (true) {
			suspendForPeriod(sleepTime);
			
			// run sets the done flag at its end and on each early return.
			if (ct.done)
			{
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
					
			totalSleepTime += sleepTime;
			if (totalSleepTime >= timeout)
			{
				logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				// The interrupt wakes run if it is sleeping or in an interruptible wait; stop
				// follows to end it either way.
				ct.interrupt();
				// Should force this thread to also get a run
				Thread.yield();
				
				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();	
				debugList.add(logMessage);
				logMessage = "";
	
				
				ct.closeContext();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// The last sleep is cut to the time left: a limit of 600 ms gives sleeps of 250, 250
			// and 100.
			long nextSleepTime = sleepTime;
			if ((timeout-totalSleepTime) < sleepTime)
			{
				nextSleepTime = (timeout-totalSleepTime);
			}
			
			if (nextSleepTime > 0)
			{
				sleepTime = nextSleepTime;
			}
			else
				break;
		}
		
		// This path ends like the timeout branch, returning 0 and the messages.
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();	
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();
		// Should force this thread to also get a run
		Thread.yield();
		
		ct.closeContext();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until a fixed wall-clock deadline, sleeping again for the rest whenever a sleep ends
	 * early.
	 */
	private void suspendForPeriod(long sleepPeriod)
	{
		long nextMeasureTime	= System.currentTimeMillis() + sleepPeriod;
		long currentTime		= 0;
		
		while (sleepPeriod > 0)
		{
			try {Thread.sleep(sleepPeriod);}
			catch (Exception e){System.out.println (e);}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}
	
	/**
	 * Returns the stack trace of ex as text, falling back to ex.toString() if writing it fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String temp = "[StackTrace] :" +userMessage + " :";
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

}
