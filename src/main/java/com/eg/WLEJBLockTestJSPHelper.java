/*
 * Collects EJB locking statistics from a WebLogic server on a worker thread, bounded by a timeout
 * in seconds. getWLEJBLockTest copies the connection settings into fields, starts this object as a
 * thread and then polls through checkForTimeout until run sets the volatile done flag or the time
 * runs out. run connects over JNDI, turns each EJBLockingRuntime MBean into one comma-separated
 * string and publishes a two-element list of measures and debug messages in outputArrayList. On
 * timeout the polling thread interrupts and stops the worker, closes the shared context and merges
 * its own timeout messages into the result.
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
import weblogic.management.runtime.EJBLockingRuntimeMBean;

public class WLEJBLockTestJSPHelper extends Thread
{
	/**
	 * Shared by two threads: the worker opens it in run, and the polling thread may close it
	 * through closeContext on timeout.
	 */
	public Context ctx = null;
	private String		entity = getClass().getName();
	/**
	 * Published result; it stays empty until run replaces it with a list of measures followed by
	 * debug messages.
	 */
	ArrayList  outputArrayList				= new ArrayList();
	ArrayList  debugArrayList				= new ArrayList();
	/**
	 * Gets one entry per EJBLockingRuntime MBean, filled only when run reaches the MBean loop.
	 */
	ArrayList  al_measures					= new ArrayList();

	/**
	 * Set by the worker just before each return of run and read by checkForTimeout on the calling
	 * thread, hence volatile.
	 */
	public volatile boolean done =false;

	String 	host						= null;
	String  port                        = null; 
	String 	s_server					= null;
	String	s_user						= null;
	String	s_password					= null;
       String    s_protocol =null;

	boolean debug						= false;
	String  logMessage 					= null;

	/**
	 * Holds seconds on entry; checkForTimeout rescales it to milliseconds in place.
	 */
	long timeout;

	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException
	{
		Environment env = new Environment();

		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);

		return env.getInitialContext();
	}

	/**
	 * Returns an empty string when there is nothing to close or closing succeeds, otherwise an
	 * error text; callers add the result to the debug list either way. Clearing ctx makes a second
	 * call do nothing.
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
				return (entity+":closeContext: Error in Context close");
			}
			ctx = null;
		}
		return ("");
	}
	
	public static void main(String[] args){
		WLEJBLockTestJSPHelper obj = new WLEJBLockTestJSPHelper();
		System.out.println(obj.getWLEJBLockTest("192.168.8.243", "8001", "weblogic", "<password>", "MServer1", "t3", true,120));
	}	

	/**
	 * Result is a two-element list: index 0 holds the measure strings, index 1 the debug messages.
	 */
	public ArrayList getWLEJBLockTest(String host, String s_port, String s_user, String s_password, String s_server,String s_protocol,  boolean debug, long timeout)
	{
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol=s_protocol;
		this.debug = debug;
		this.timeout=timeout;

		// A Thread can be started only once, so each helper instance serves a single test.
		start();

		ArrayList outputList = new ArrayList();

		double flag = 0;
		ArrayList outList = new ArrayList();
		outList = checkForTimeout(this);
		if(outList!=null && !outList.isEmpty() && outList.size()>0){
			// checkForTimeout puts a Double first, so its text "1.0" or "0.0" parses back to 1 for
			// finished and 0 for timed out.
			flag = Double.parseDouble(outList.get(0)+"");
			if(flag == 1){
				outputList = outputArrayList;
			}else{
				// On timeout, index 1 holds the poller's timeout messages rather than the worker's
				// output.
				ArrayList al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				// If the worker never published, build the two-element shape with empty measures
				// so callers can index it the same way.
				if(outputList==null || outputList.isEmpty() || outputList.size()<=0){
					outputList.add(new ArrayList());
					outputList.add(al);
				}else{
					// If the worker did publish, the timeout messages are merged into its debug
					// list only in debug mode.
					if(outputList.size() == 2 && debug){
						ArrayList alLst =  (ArrayList) outputList.get(1);
						alLst.addAll(al);
					}
				}
			}
		}
		return outputList;
	}


	public void run()
	{
		MBeanHome home = null;
		Set ejbLockRuntimes = null;

		/* If serverName is not provided, use default name of "localhome" */
        if(s_server == null || s_server.equals("")) {
            s_server = "localhome";
        }

		try{
			ctx = this.getInitialContext(s_protocol+"://"+host+":"+port, s_user, s_password);
			home = (MBeanHome)ctx.lookup("weblogic.management.home." + s_server);
			ejbLockRuntimes = home.getMBeansByType("EJBLockingRuntime");
			// With no locking MBeans, publish empty measures with the debug list and finish.
			if ((ejbLockRuntimes == null) || (ejbLockRuntimes.size() == 0)){
				if (debug)
				{
					debugArrayList.add(entity + ":getWLEJBLockTest: <BR>" + " no EJBs deployed "+"<BR>");
				}
				debugArrayList.add(closeContext());
				outputArrayList = new ArrayList();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			if (debug)
			{
				debugArrayList.add(entity + ":getWLEJBLockTest: context lookup created");
			}
		}
		catch (NoPermissionException npe)
		{
			if (debug)
			{
				logMessage=  entity + ":getWLEJBLockTest Exception: "+"User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage)	;
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
                    return;
		}
		catch(NameNotFoundException nnf)
		{
		    if(debug)
			{
				logMessage=entity + ":getWLEJBLockTest: "+ "Please check the URL. Server name <b>" + s_server + "</b> is not found :";
			    	logMessage = printOutStackTrace(logMessage, nnf);		
				debugArrayList.add(logMessage)	;
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
            
			done = true;
		      return;
                }
		catch(CommunicationException ce)
		{
      	    if(debug)
	    		{
	    		logMessage =entity + ":getWLEJBLockTest: "+ "There is no server running at :"+s_protocol+"//"+ host + ":"+ port+ " : " ;
				logMessage = printOutStackTrace(logMessage, ce);
				
				debugArrayList.add(logMessage)	;
				logMessage = null;
		    }
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
            
			done = true;
		return;
        }
		catch(Exception e){
			if (debug)
			{
				logMessage =  entity + ":getWLEJBLockTest: "+ "Exception thrown while creating the Weblogic Context ";
			    	logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage)	;
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		try{
			// Only a null result stops here; the set itself is not used further.
			Set serverRuntimes = home.getMBeansByType("ServerRuntime");
			if (serverRuntimes == null)
			{
				debugArrayList.add(closeContext());
				outputArrayList = new ArrayList();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}

			Iterator i = ejbLockRuntimes.iterator();
			EJBLockingRuntimeMBean elr = null;

			while(i.hasNext())
			{
				elr = (EJBLockingRuntimeMBean) i.next();
				// Field order is name, current lock entries, lock manager accesses, total
				// timeouts, total waiters; an MBean X with counts 3, 10, 0 and 2 yields
				// "WLEJBLockTest:X,3,10,0,2".
				al_measures.add("WLEJBLockTest:"
				+ elr.getName() + ","
				+ elr.getLockEntriesCurrentCount() + ","
				+ elr.getLockManagerAccessCount() + ","
				+ elr.getTimeoutTotalCount() + ","
				+ elr.getWaiterTotalCount());
			}
			home = null;
			debugArrayList.add(closeContext());
		} 
		catch(Exception e)
		{
			if (debug)
			{
				logMessage=entity + ":getWLEJBLockTest "+ "Exception thrown while processing MBeans<br>";
			    	logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage)	;
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		// done is set here and before each early return above, so the caller stops polling at once.
		done = true;
	}
	
	/**
	 * Polls ct.done every 250 ms and returns [1.0, ct.outputArrayList] when the worker has
	 * finished, or [0.0, timeout messages] once the summed sleep reaches the timeout. A timeout of
	 * 120 becomes 120000 ms, which is reached after 480 polls; a timeout of 0 or less expires at
	 * the first poll.
	 */
	private ArrayList checkForTimeout(WLEJBLockTestJSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();

		String logMessage = null;
		long sleepTime = 0;
		long totalSleepTime = 0;
		/* timeout is given in seconds */
		sleepTime = 250;
		timeout *=1000;

		while(true)
		{
			suspendForPeriod(sleepTime);
      	// Checked before the time test, so a worker that finishes during the last interval still
      	// counts as done.
      	if (ct.done == true)
			{
					mainList.add(new Double(1));
					mainList.add(ct.outputArrayList);
					return (mainList);
			}
			totalSleepTime = totalSleepTime + sleepTime;
      	if (totalSleepTime >= timeout)
			{/* timed out - need to kill the thread */
				logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage="";
	      	// Interrupt first to break a blocked wait, then close the shared context and force the
	      	// thread to stop.
	      	ct.interrupt();
				Thread.yield();
				logMessage = (" Timed out and killed the thread :"+ System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage="";
				ct.closeContext();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return(mainList);
			}
			else
			{/* not timed out */
				// With whole seconds and 250 ms steps the remaining time stays a multiple of 250,
				// so shortening the last sleep only takes effect if those values change.
				if (timeout - totalSleepTime < sleepTime)
				{/* do not sleep past the timeout */
					sleepTime = timeout - totalSleepTime;
					if (sleepTime <= 0)
					{/* breaches an invariant */
						logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
						debugList.add(logMessage);
						logMessage="";
						ct.interrupt();
						Thread.yield();
						ct.closeContext();
						ct.stop();
						mainList.add(new Double(0));
						mainList.add(debugList);
						return(mainList);
					}
				}
			}/* not timed out*/
		}/* while loop */
	}


	/**
	 * Sleeps until a fixed deadline and sleeps again for the remainder if woken early; an
	 * interrupt after 100 of 250 ms leads to a further sleep of about 150 ms.
	 */
	private void suspendForPeriod(long sleepPeriod)
	{
	   long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
	   long currentTime = 0;
	   while (sleepPeriod > 0)
	   {
		try
			{
		    		Thread.sleep(sleepPeriod);
			}
			catch(Exception e){
				System.out.println(e);
			}
		currentTime = System.currentTimeMillis();
		sleepPeriod=nextMeasureTime - currentTime;
		}
		
	}

	/**
	 * The result is the stack trace printed into a string, or ex.toString() if printing throws.
	 */
	public String printOutStackTrace(String userMessage, Exception ex ) {
		String logMessage = "[StackTrace] :" + userMessage + " :";
		StringWriter sw =null;
		PrintWriter pw =null;
		String execptionMessage =null;

		try
		{
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();

		}
		catch(Exception e2){
			execptionMessage = ex.toString();
		}

		return(execptionMessage);
	}


}
