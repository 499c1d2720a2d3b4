/*
 * Collects EJB home runtime statistics from a WebLogic server on a worker thread and returns them
 * to the caller within a time limit. getZenreroEjp6Test stores the connection settings in fields
 * and starts this object as a thread. Its run method opens a JNDI context, reads the entity,
 * stateful and stateless home runtime MBeans, builds one comma-separated line per bean, then sets
 * the volatile done flag. Meanwhile the calling thread polls that flag in checkForTimeout. If the
 * limit passes first, the calling thread interrupts and stops the worker and closes the shared
 * context itself. Results come back as a two-element list: the measure lines followed by the debug
 * messages.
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
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class ZenreroEjp6JSPHelper extends Thread
{
	// variable declaration
	private String entity =  getClass().getName();
	Set runtimes = null;
	/**
	 * Each path through run that reaches a return fills this with exactly two entries, the measure
	 * list then the debug list; the caller returns this list.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	/**
	 * One line per selected EJB home: prefix and name, bean kind, committed, rolled back and
	 * in-flight transaction totals, cached bean count, then four stateless-only counts that the
	 * other kinds fill with 0.
	 */
	ArrayList al_measures = new ArrayList();
	/**
	 * Written by the worker thread and polled by the caller in checkForTimeout; volatile makes the
	 * worker's write visible to the polling thread.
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
	/**
	 * Names to keep when onlySelectEjbs is true, matched against each bean's Name attribute
	 * through contains.
	 */
	ArrayList monitoredEjbs = new ArrayList();
	boolean onlySelectEjbs = false;
	/**
	 * Given in seconds; checkForTimeout multiplies it by 1000 in place.
	 */
	long timeout ;


	// Get a new InitialContext
	public Context ctx = null;
	
	/**
	 * Builds a WebLogic JNDI environment from the provider URL and credentials; the
	 * NamingException it throws is sorted by type in run's catch blocks.
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException 
	{
		
		Environment env = new Environment();
		env.setProviderUrl(url); 
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}
	
	/**
	 * Returns an empty string when there is nothing to close or the close succeeds, and an error
	 * message otherwise; callers append the result to the debug list, so a normal close leaves an
	 * empty entry there. ctx is cleared only after a successful close, so a later call tries
	 * again.
	 */
	protected String closeContext(){
	    if(ctx != null){
	        try {
	        	ctx.close();	        	
	        } catch (Exception r) {
				return entity+":closeContext: Error in Context close";
	        }
	        ctx = null; 
	    }
		return "";
	}

	/**
	 * Runs one collection with debug on, no EJB filter and a 120 second limit, printing the
	 * returned list.
	 */
	public static void main(String[] args)
	{
		ZenreroEjp6JSPHelper obj = new ZenreroEjp6JSPHelper();
		System.out.println(obj.getZenreroEjp6Test("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,null,false,120));

	}
	//Starting method

	public ArrayList getZenreroEjp6Test(String host, String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,ArrayList monitoredEjbs,boolean onlySelectEjbs, long timeout) {
		
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.monitoredEjbs = monitoredEjbs;
		this.onlySelectEjbs = onlySelectEjbs;
		this.timeout = timeout;

		// Executes run on a new thread; because a Thread can be started only once, a second call
		// on the same instance throws IllegalThreadStateException.
		start();
				
		double d = 0.0;
		ArrayList outputList = new ArrayList();
		int code = 0;
		// Blocks this thread until the worker sets done or the timeout passes; the first entry is
		// 1.0 when the worker finished and 0.0 when it was stopped.
		ArrayList outList = checkForTimeout(this);
		// If nothing came back, the empty outputList created above is returned.
		if ((outList == null) || (outList.isEmpty()) || (outList.size() <= 0))
		{
		}
		else
		{
			d = ((Double)outList.get(0)).doubleValue();
			if(d == 1.0)
			{
				// The worker has already stored its measures and debug list in outputArrayList, so
				// that list is returned as is.
				outputList = outputArrayList;
			}
			else
			{
				// check if timed out message is coming from ctx thread for debug purposes
				ArrayList al = (ArrayList)outList.get(1);
				// On timeout the worker's own list is still the one returned, and al holds the
				// poller's timeout messages.
				outputList = outputArrayList;
				if ((outputList == null) || (outputList.isEmpty()) || (outputList.size() <= 0))
				{
					// The worker was stopped before writing anything, so the same two-entry shape
					// is built here: no measures, then the timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				}			
				else
				{
					// The worker wrote its two entries just before being stopped; the timeout
					// messages are appended to its debug list only in debug mode.
					if((outputList.size()==2)&&(debug))
					{
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);
					}
				}

			}
		}
		return outputList;		
}

	public void run(){
		
		// fall back to a default server name when none is given
		if ((s_server == null) || (s_server.equals("")))
		{
			s_server = "localhome";
		}
		try{
			// calling creating context
			ctx = getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				debugArrayList.add(entity+":getZenreroEjp6Test: context lookup created");
			}
		}catch(NoPermissionException npe){
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				logMessage = entity+":getZenreroEjp6Test Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage,npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			// calling closing context
			debugArrayList.add(closeContext());
			// adding debug messages to the output array list
			outputArrayList.add(new ArrayList());
			// Even without debug this list is not empty, because the closeContext result was added
			// just before.
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch(NameNotFoundException nnf){
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				logMessage = entity+":getZenreroEjp6Test: Please check the URL. Server name <b>"+s_server+"</b> is not found :";
				logMessage = printOutStackTrace(logMessage,nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			// calling closing context
			debugArrayList.add(closeContext());
			// adding debug messages to the output array list
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch(CommunicationException ce){
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				logMessage = entity+":getZenreroEjp6Test: There is no server running at :"+s_protocol+"//"+host+":"+port+" : ";
				logMessage = printOutStackTrace(logMessage,ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			// calling closing context
			debugArrayList.add(closeContext());
			// adding debug messages to the output array list
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch(Exception e){
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				logMessage = entity+":getZenreroEjp6Test: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			
			// calling closing context
			debugArrayList.add(closeContext());
			// adding debug messages to the output array list
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		try
		{
			// The MBean home for the named server is bound under this JNDI name; a failed lookup
			// falls to the catch below like any MBean error.
			MBeanHome home = (MBeanHome)ctx.lookup("weblogic.management.home."+s_server);
			Set allMBeans = home.getAllMBeans();

			Object name = new Object();

			Object txCommit = new Object();
			Object txRollback = new Object();
			Object txInflight = new Object();
			Object cacheCount = new Object();

			Iterator it=allMBeans.iterator();
			while(it.hasNext()) 
			{
				WebLogicMBean mbean = (WebLogicMBean) it.next();
				WebLogicObjectName objectName = mbean.getObjectName();
				// Only these three home runtime types are reported; every other MBean is skipped.
				if(objectName.getType().equals("EJBEntityHomeRuntime"))
				{
					// Transaction totals come from the bean fetched again by canonical name, while
					// cache counts are read from the iterated bean itself.
					WebLogicMBean detailBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));

					name = detailBean.getAttribute("Name");

					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					// With filtering on, a bean is kept only if its Name is in monitoredEjbs; if
					// that list is null, contains throws and the catch below turns the run into a
					// failure with no measures.
					if (this.onlySelectEjbs)
					{
						if (this.monitoredEjbs.contains(name))
						{
							// Entity homes have no waiter, timeout, idle or in-use counts here, so
							// those four fields are written as 0.
							al_measures.add("zenreRoWLEJB:"+name+ ", Entity,"+ txCommit+","+txRollback+","+txInflight +
							","+cacheCount+",0,0,0,0");

						}
					}
					else
					{
						al_measures.add("zenreRoWLEJB:"+name+ ", Entity,"+ txCommit+","+txRollback+","+txInflight +
						","+cacheCount+",0,0,0,0");
					}
				}
				else if(objectName.getType().equals("EJBStatefulHomeRuntime"))
				{
					WebLogicMBean detailBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));	

					name = detailBean.getAttribute("Name");

					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");

					if (this.onlySelectEjbs)
					{
						if (this.monitoredEjbs.contains(name))
						{
							al_measures.add("zenreRoWLEJB:"+name+ ",Stateful Session,"+ txCommit+","+txRollback
							+","+txInflight+","+cacheCount+",0,0,0,0");

						}
					}
					else
					{
						al_measures.add("zenreRoWLEJB:"+name+ ",Stateful Session,"+ txCommit+","+txRollback
						+","+txInflight+","+cacheCount+",0,0,0,0");
					}
				}
				else if(objectName.getType().equals("EJBStatelessHomeRuntime"))
				{
					WebLogicMBean detailBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));	

					name = detailBean.getAttribute("Name");

					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");
					// Stateless homes also report waits, timeouts and idle and in-use counts,
					// which fill the last four fields.
					Object numWaits = mbean.getAttribute("WaiterTotalCount");
					Object numTimeouts = mbean.getAttribute("TimeoutTotalCount");
					Object numIdle = mbean.getAttribute("CachedBeansIdleCurrentCount");
					Object numInUse = mbean.getAttribute("CachedBeansInUseCurrentCount");
					
					if (this.onlySelectEjbs)
					{
						if (this.monitoredEjbs.contains(name))
						{
							al_measures.add("zenreRoWLEJB:"+name+ ",Stateless Session,"+ txCommit+","+txRollback+","+
							txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);
						}
					}
					else
					{
						al_measures.add("zenreRoWLEJB:"+name+ ",Stateless Session,"+ txCommit+","+txRollback+","+
						txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);
					}
				}
			}
			home = null;
			// calling closing context
			debugArrayList.add(closeContext());
		}catch(Exception e){
			// if debug mode then only add messages to the arraylist
			if(debug)
			{
				logMessage = entity+ ": getZenreroEjp6Test Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			
			// calling closing context
			debugArrayList.add(closeContext());
			// adding debug messages to the output array list
			outputArrayList.add(new ArrayList());
			// An empty list takes the place of the measures, so lines already gathered in
			// al_measures are dropped when any bean fails.
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		// adding output to array list if everything goes right
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		// The failure paths set done too, after writing their two entries, so the caller takes the
		// 1.0 branch at once.
		done = true;
	}
	/**
	 * Polls ct.done in steps of at most 250 ms until the worker finishes or the limit elapses. On
	 * timeout it interrupts the worker, closes the shared context from this thread and stops the
	 * worker, returning 0.0 with its own timing messages; on completion it returns 1.0 with the
	 * worker's output.
	 */
	private ArrayList checkForTimeout(ZenreroEjp6JSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long totalSleepTime = 0;
		long sleepTime = 250;
		// Seconds to milliseconds, e.g. 120 becomes 120000.
		timeout = timeout*1000;

		do{
			// The first check comes only after one full wait, so even an immediate result costs at
			// least 250 ms.
			suspendForPeriod(sleepTime);

			if(ct.done)
			{
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			else
			{
 				//check if timed out
 				totalSleepTime += sleepTime;

 	 			// Counts planned sleep rather than clock time; e.g. a 600 ms limit sleeps 250,
 	 			// 250, then 100 and times out at 600. A limit of 0 or less times out after the
 	 			// first 250 ms.
 	 			if(totalSleepTime >= timeout)
 		 		{
					logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage = "";
					ct.interrupt();
					Thread.yield();
					logMessage = " Timed out and killed the thread :" + System.currentTimeMillis() ;
					debugList.add(logMessage);
					logMessage = "";
					// calling closing context
					ct.closeContext();
					ct.stop();
					mainList.add(new Double(0));
					mainList.add(debugList);
					return mainList;
 		 		}
 	 	 		else
 		 		{
 	 				// The last step is trimmed to the time left, which is positive here because
 	 				// the total is still below the limit.
 	 				long nextSleepTime = sleepTime;
 	 				if (timeout - totalSleepTime < nextSleepTime)
 	 				{
 	 					nextSleepTime = timeout - totalSleepTime;
 	 				}
 	 				sleepTime = nextSleepTime;
 		 		}
 			}	

		}while(sleepTime > 0);
		// Reached only when the loop ends on a non-positive step; it shuts the worker down the
		// same way as a timeout.
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis() ;
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		// calling closing context
		ct.closeContext();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until an absolute deadline, recomputing the remainder after each wake, so an
	 * interrupted or early sleep resumes for the rest of the period; exceptions are printed to
	 * standard output and the wait goes on.
	 */
	private void suspendForPeriod(long sleepPeriod)
	{
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0)
		{
			try {
					Thread.sleep(sleepPeriod);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Renders the full stack trace of ex through a StringWriter, falling back to ex.toString() if
	 * printing fails; the result is what run's catch blocks store in the debug list.
	 */
	public String printOutStackTrace(String userMessage, Exception ex)
   	{
		String logMessage = "[StackTrace] :"+ userMessage +" :";
		String execptionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		} catch ( Exception e2) {
			execptionMessage = ex.toString();
		}
		return execptionMessage;
	}
}
