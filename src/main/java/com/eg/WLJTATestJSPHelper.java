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
import weblogic.management.runtime.JTARuntimeMBean;

public class WLJTATestJSPHelper extends Thread 
{
	/**
	 * Class name used as the prefix of every message.
	 */
	private String entity= this.getClass().getName();
	
	// Data Set of JTA Runtime Mbean object
	Set runtimes = null;
	
	// output String Array List
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	
	/**
	 * Set when run ends, on success and on every error path, so the caller returns the error
	 * result at once.
	 */
	public volatile boolean done = false;
	
	String host = null;
	String port = null;
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	long timeout;
	
	/**
	 * JNDI context of the connection
	 */
	public Context ctx = null;


	/**
	* Creates the initial JNDI context for the given URL and credentials
	*
	*/
	protected Context getInitialContext(String url, String s_user, String s_pass)
		throws NamingException
	{
		Environment env = new Environment();
		env.setProviderUrl(url);
		// username
		env.setSecurityPrincipal(s_user);
		// password
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	/**
	 * Closes the context
	 */
	protected String closeContext() 
	{
		// After a failed close, ctx stays non-null and the message is returned instead of thrown.
		if (ctx != null) 
		{
			try 
			{
				ctx.close();
			} 
			catch (Exception ex) 
			{
				return entity + ":closeContext: Error in Context close";
			}
			ctx = null;
		}
		return "";
	}
	
	/***************************************************************************
	 * MAIN METHOD FOR TESTING
	 * -------------------------------------------------------------------------
	 * 
	 */
	public static void main(String[] args) 
	{
		WLJTATestJSPHelper obj = new WLJTATestJSPHelper();
		System.out.println(obj.getWLJTATest("192.168.8.243", "7002", "weblogic", "<password>", "M_Server1_MonitoringCluster", "t3", true, 120));
	}
	
	
	/**
	 * Main method which will called from outside becasue of this method which
	 * creates a seperate thread to get required values of JTA MBean then 
	 * encapsulates it in 'outlist' and returns 
	 * 
	 * @param host - host server IP address provided by user
	 * @param s_port - port number on which port weblogic server is started
	 * @param s_user - user name of weblogic server
	 * @param s_password - password of weblogic server
	 * @param s_server - name of the server provided by user
	 * @param s_protocol - protocol type
	 * @param debug - flag informs whether debug is required or not
	 * @param timeout - total time in seconds in which we require the MBean value
	 * 
	 * @return Arraylist
	 * 			<br>out_list.get(0) will contain the measured JTA values
	 * 			<br>out_list.get(1) will contain the debug messages
	 */
	public ArrayList getWLJTATest(String host, String s_port, String s_user, String
			s_password, String s_server, String s_protocol, boolean debug, long timeout)
	{				
		// setting provided values which will use to connect weblogic server
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		
		// creating seperate thread to get MBean attributes values
		// A Thread can be started only once, so each instance serves a single call; a second call
		// on the same object throws IllegalThreadStateException.
		start();
		
		ArrayList outputList = new ArrayList();

		// Check whether thread is done or if not then check for timeout. This check
		// is called repeatedly after interval of 250ms untill thread is comes to end
		// or timeout happens
		
		int code = 0;
		ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) 
		{
			// The first element is a Double status flag and the second is a list, so both casts
			// rely on checkForTimeout's layout.
			double d = ((Double) outList.get(0)).doubleValue();
			// 1.0 means run finished, with measures or with the error result [empty list, debug
			// list]; anything else means the worker was interrupted and stopped, and
			// outputArrayList then holds nothing unless the worker was stopped just before done.
			if (d == 1.0) 
			{
				// get the values here from thread
				outputList = outputArrayList;
			} 
			else 
			{
				 //try one last time to get the data
				ArrayList al = (ArrayList)outList.get(1);
				outputList = outputArrayList;
				if (outputList != null && !outputList.isEmpty() && outputList.size() > 0) 
				{
				
					// Timeout messages are merged only in debug mode. They go into the worker's
					// own debugArrayList, which is the second element.
					if (outputList.size() == 2 && debug) 
					{
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				} 
				else 
				{
					// Things went bad
					outputList.add(new ArrayList());
					// outputList is the field outputArrayList itself, so the fallback [empty list,
					// timeout messages] is built in place.
					outputList.add(al);
				}
			}
		}
		// Reached on success, on failure or after the thread was killed on timeout
		return outputList;
	}

	/**
	 * Core method getting values of MBean with given parameters
	 * <br>It creates the connection with provided WLS and server using proper protocol,
	 * <br>then establishes the connection and then values of all attributes of provided 
	 * <br>Mbean classes
	 */
	public void run() 
	{
		// MBean home used to look up the runtime MBeans
		MBeanHome home = null;
		
		// Conditional code where if server name in not provided
		if(s_server == null || s_server.equals(""))
			s_server = "localhome";
		
		// creating connection
		try 
		{
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port, s_user, s_password);
			// The server name, or "localhome" when none was given, selects the MBean home, e.g.
			// "weblogic.management.home.M_Server1_MonitoringCluster".
			String homeName = "weblogic.management.home." + s_server;
			home = (MBeanHome) ctx.lookup(homeName);
			
			// Getting all JTARuntime set from server
			runtimes = home.getMBeansByType("JTARuntime");
			
			// if there is no mbeans then there is some problem
			if(runtimes== null || runtimes.size() ==0)
			{
				if (debug) 
				{
					debugArrayList.add(entity + ":getWLJTATest: <BR>" + " no JTARuntime" + "<BR>");
				}
				// closeContext returns "" on success, so the debug list also gets an empty entry,
				// even without debug.
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			
			if(debug)
			{
				debugArrayList.add(entity + ":getWLJTATest: context lookup created");
			}
		}
		
		// Exception handling 
		catch (NoPermissionException npe) 
		{
			if (debug) 
			{
				logMessage = entity + ":getWLJTATest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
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
				logMessage = entity + ":getWLJTATest: Please check the URL. Server name <b>" + s_server+ "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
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
				logMessage = entity + ":getWLJTATest: There is no server running at :" +s_protocol+"//"+host +":" +port +" : ";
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
				logMessage = entity + ":getWLJTATest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			e.printStackTrace();
			
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
	
			done = true;
			return;
		}
		
		// used for getting all attributes info
		try 
		{
			Iterator i = runtimes.iterator();
			while (i.hasNext()) 
			{
				JTARuntimeMBean jrt = (JTARuntimeMBean) i.next();
	
				
				if(debug)
				{
				   	debugArrayList.add("<br>"+ "Active transactions total count    : "+ jrt.getActiveTransactionsTotalCount());
			        debugArrayList.add("<br>"+ "Seconds active total count         : "+ jrt.getSecondsActiveTotalCount());
			        debugArrayList.add("<br>"+ "Transactions abandoned count       : "+ jrt.getTransactionAbandonedTotalCount()); 
		            debugArrayList.add("<br>"+ "Transaction rolled back (App)      : "+ jrt.getTransactionRolledBackAppTotalCount());
		            debugArrayList.add("<br>"+ "Transaction rolled back (Resource) : "+ jrt.getTransactionRolledBackResourceTotalCount());
		            debugArrayList.add("<br>"+ "Transaction rolled back (System)   : "+ jrt.getTransactionRolledBackSystemTotalCount());
		            debugArrayList.add("<br>"+ "Transaction rolled back (timeout)  : "+ jrt.getTransactionRolledBackTimeoutTotalCount());
		            debugArrayList.add("<br>"+ "Transaction committed total count  : "+ jrt.getTransactionCommittedTotalCount());
		            debugArrayList.add("<br>"+ "Transaction Heuristics total count : "+ jrt.getTransactionHeuristicsTotalCount());
		            debugArrayList.add("<br>"+ "Transaction rolled back total count: "+ jrt.getTransactionRolledBackTotalCount());
		            debugArrayList.add("<br>"+ "Transaction total count            : "+ jrt.getTransactionTotalCount());
				}
	            
	            // One string per JTARuntime MBean: "WLJTATest:" then ten comma-separated counts in
	            // this fixed order. Seconds-active is shown in debug output only. Readers split by
	            // position, so the order must not change.
	            String output = "WLJTATest:"
		            	+jrt.getActiveTransactionsTotalCount()+","
		            	+jrt.getTransactionAbandonedTotalCount()+","
		            	+jrt.getTransactionRolledBackAppTotalCount()+","
		            	+jrt.getTransactionRolledBackResourceTotalCount()+","
		            	+jrt.getTransactionRolledBackSystemTotalCount()+","
		            	+jrt.getTransactionRolledBackTimeoutTotalCount()+","
		            	+jrt.getTransactionCommittedTotalCount()+","
		            	+jrt.getTransactionHeuristicsTotalCount()+","
		            	+jrt.getTransactionRolledBackTotalCount()+","
	        			+jrt.getTransactionTotalCount();

	            al_measures.add(output);

			}
	
			home = null;
			debugArrayList.add(closeContext());
		} 
		catch (Exception e) 
		{
			if (debug) 
			{
				logMessage = entity+ ":getWLJTATest: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
	
		// A fresh list ensures the success result is exactly [measures, debug messages].
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);


		// tell the main method we are done
		done = true;
	}
	
	/**
	 * This method checks the thread status/activity and in worst case 
	 * when thread seems to be stuck at any place then this method interupts 
	 * or say kills the thread. Generally interupt() method is called.
	 */	
	private ArrayList checkForTimeout(WLJTATestJSPHelper ct)
	{
		
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		
		// Lets check when thread will be timed out
		long totalSleepTime = 0;
		long sleepTime = 250;
		// timeout comes in sec so need to convert it ti millis
		timeout = timeout*1000;
		
		do 
		{
			suspendForPeriod(sleepTime);
			
			if(ct.done)
			{
				// Thread is done
				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			
			// Thread not done; lets check max time
			totalSleepTime = totalSleepTime + sleepTime;
			if(totalSleepTime >= timeout)
			{
				// Thread not done within timeout, lets kill it.
				logMessage ="Timed out and hence going to kill the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				
				// time out occurred. Kill the thread
				ct.interrupt();
				Thread.yield();
				
				logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				
				// Interrupt first and close the worker's context so a blocked lookup may return;
				// stop() is used only after that.
				ct.closeContext();
				// Last resort
				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);

				return mainList;
			}
		
			// prepare for the next loop
			long nextSleepTime = sleepTime;
			// Shortens the last sleep so the total lands on the timeout. Since timeout is a whole
			// number of seconds, it is always a multiple of 250 and the sleep stays 250 ms. A
			// timeout of zero or less ends after the first 250 ms sleep.
			if((timeout - totalSleepTime) < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;

			sleepTime = nextSleepTime;
			if(sleepTime <= 0)
			{
				// Something went bad, we shouldnt be here
				logMessage =" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				
				ct.interrupt();
				Thread.yield();
				ct.closeContext();
				//Last resort
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
				return mainList;
			}
		} while( sleepTime > 0);
		
		return mainList;
	}
	
	/**
	 * Delays the execution of the thread for a given amount of 
	 * time. Handles small sleep periods by cycle. 
	 * 
	 * @param  sleepPeriod  amount of time (in milliseconds) to sleep
	 */
	private void suspendForPeriod(long sleepPeriod)
	{
		// The deadline is fixed once, so an interrupt or early wake-up re-sleeps for only the
		// remainder and never shortens or lengthens the total wait.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		while(sleepPeriod > 0)
		{
			try  
			{
				Thread.sleep(sleepPeriod);
			} 
			catch (Exception e) 
			{
				// interrupted; keep waiting until the whole period has passed
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		} 
	}

	/**
	 * If an exception occurs, print out the stack trace
	 * 
	 * @param userMessage string that a user can specify  
	 * @param ex the exception that occurred
	 * @return A string with the user message and exception.printStackTrace output
	 */	
	public String printOutStackTrace(String userMessage, Exception ex)
	{
		StringBuilder sb = new StringBuilder("");
		sb.append("[StackTrace] :").append(userMessage).append(" :");
		String execptionMessage = null; 
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter (sw);
			// Captures the full stack trace as text for the HTML debug output; if that fails, only
			// the exception's toString is kept.
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close ();
		}
		catch(Exception e2)
		{
			execptionMessage = ex.toString();
		}
		return sb.append(execptionMessage).toString();
	}

}
