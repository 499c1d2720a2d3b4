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

/**
* This class creates thread for EJP connection
*/
public class ZenreroEjpJSPHelper extends Thread{

	/** name of this class, used as prefix of debug messages	*/
	private String entity=getClass().getName();
	/** JNDI context of the Weblogic server  */
	public Context ctx = null;
	java.util.Set runtimes = null;
	/** Holds output from the method   */
	ArrayList outputArrayList = new ArrayList ();
	/** This list is used to store debugging info  */
	ArrayList debugArrayList = new ArrayList ();
	/** For storing measures */
	ArrayList al_measures = new ArrayList();
	/** This flag deternines whether thread of this class completed its operation */
	public volatile boolean done = false;
	/** String to store the host address of the	Weblogic server */
	String host = null;
	/** Port Number  	 */ 
	String port = "";
	/** Name of the Weblogic server   	 */
	String s_server = null;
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
	/** For Storing the name of EJB's to be monitored */
	ArrayList monitoredEjbs = new ArrayList();
	/** deternines whether to monitor measures of few selected EJB's*/
	boolean onlySelectEjbs = false;	
	/** time after which the thread for checking this test will be killed	 */
	long timeout;
	
	/**
	 * Gives the Intial Context
	 *
	 * @param url url of the server to which connection has to be made
	 * @param s_user user name of the server
	 * @param s_pass password of the server
	 * @return Context context
	 * @throws NamingException 
	 */
	protected Context getInitialContext(String url, String s_user, String s_pass) throws NamingException {
		// A failed login or an unreachable server surfaces as one of the NamingException
		// subclasses caught in run().
		Environment env = new Environment();
		env.setProviderUrl(url);  
		env.setSecurityPrincipal(s_user);  
		env.setSecurityCredentials(s_pass);  
		return env.getInitialContext();
    }

	/**
	 * Closes the Initial Context
	 * 
	 * @return String Error String if exception occured
	 */
	protected String closeContext() {
		// Returns "" when there is nothing to close or the close succeeds, so callers can add the
		// result to debugArrayList unconditionally. ctx is cleared only after a successful close;
		// if close() throws, ctx still holds the old context.
		if (ctx != null) {
		   try {
			   ctx.close();
		   }
		   catch (Exception r) {
			   return entity + ":closeContext: Error in Context close";
		   }
		   ctx = null;
		}
		return "";
	}
	public static void main(String[] args)
	{
		// Runs one check with a 120-second timeout and prints the two-element result.
		ZenreroEjpJSPHelper obj=new ZenreroEjpJSPHelper();
		System.out.println(obj.getZenreroEjpTest( "192.168.8.243","7001", "weblogic", "password", "AdminServer","t3",true, null,true,120));
	}

	/**
	 * This is the base method also called by the test to get the zenreRo server measurements for the test and return the same.
	 *
	 * @param host host of the server to which connection has to be made
	 * @param s_port port number of the server
	 * @param s_user user name of the server
	 * @param s_password password of the server 
	 * @param s_server name of the Weblogic server
	 * @param s_protocol protocol to be used to connect with server 
	 * @param debug whether to printout the debugging info or not
	 * @param monitoredEjbs list of EJB's whose values to be monitored
	 * @param onlySelectEjbs whether to monitor measures of few selected EJB's only
	 * @param timeout time after which the thread for checking this test will be killed	
	 * @return ArrayList list of measures and debug info
	 */
	public ArrayList getZenreroEjpTest( String host, String s_port, String s_user,String s_password, String s_server, String s_protocol, boolean debug, ArrayList monitoredEjbs,boolean onlySelectEjbs,long timeout) {		
		// The fields must be set before start(), because run() reads them on the new thread and
		// start() makes these writes visible to it. An instance can run only once, since a second
		// start() throws IllegalThreadStateException.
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
	
		start();
		ArrayList outputList = new ArrayList ();
		int code = 0;
		  ArrayList al;
		  double d;
		  // Blocks the calling thread until run() sets done or the timeout passes. The reply is
		  // [1.0, outputArrayList] when done, else [0.0, timeout messages].
		  ArrayList outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
			d = ((Double) outList.get(0)).doubleValue();
			if (d == 1){
				outputList = outputArrayList;
				} else {
					// A run stopped by the timeout may already have filled outputArrayList with
					// size 2. Its debug list gets the timeout messages only when debug is on. If
					// run() wrote nothing, the timeout messages become the debug entry.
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
		// Index 0 holds measure rows and index 1 debug strings.
		return outputList;
	}

	/**
	 * Connects with server and returns EJP Connection information
	 * 
	 */
	public void run() {
		
		// s_server is used here only in the NameNotFoundException message; the MBeanHome lookup
		// below always names localhome.
		if(s_server == null || s_server.equals(""))
			s_server = "localhome";
		
		// The three NamingException subclasses must stay ahead of catch(Exception), or javac
		// rejects them as unreachable. Every failure path closes the context, writes [empty
		// measures, debug] and sets done before it returns.
		try{
			ctx = getInitialContext( s_protocol+"://"+host+":"+port, s_user, s_password);
			if(debug)
				debugArrayList.add(entity+":getZenreroEjpTest: context lookup created");	
		} catch(NoPermissionException npe) {
			if(debug) {
				logMessage = entity + ":getZenreroEjpTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// The closeContext() result is added even with debug off, so the debug list can hold
			// an empty string or a close error.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch(NameNotFoundException nnf) {
			if(debug) {
				logMessage = entity + ":getZenreroEjpTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch(CommunicationException ce) {
			if(debug) {
				logMessage = entity + ":getZenreroEjpTest: There is no server running at :" + s_protocol + "//" + host + ":"+port+" : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch(Exception e) {
			if(debug) {
				logMessage = entity + ":getZenreroEjpTest: Exception thrown while creating the Weblogic Context ";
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
		
		try {
			// Reads the local MBeanHome of the server the context is connected to. ctx is non-null
			// here because every failed connect returned above.
			MBeanHome home = (MBeanHome) ctx.lookup("weblogic.management."+
                                                  	  "home.localhome");
			java.util.Set allMBeans = home.getAllMBeans();
			WebLogicMBean detailBean,mbean;
			WebLogicObjectName objectName;
			Object name = new Object();
			Object txCommit = new Object();
			Object txRollback = new Object();
			Object txInflight = new Object();
			Object cacheCount = new Object();
			// Only entity, stateful and stateless EJB home runtimes produce rows; every other
			// MBean type is skipped.
			for (Iterator it = allMBeans.iterator(); it.hasNext(); ) {
				mbean = (WebLogicMBean) it.next();
				objectName = mbean.getObjectName();
				
				if (objectName.getType().equals("EJBEntityHomeRuntime")) {
					// Name and transaction totals come from the re-fetched detailBean, and cache and
					// pool counts from the iterated mbean; both carry the same object name.
					detailBean = home.
							getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
					name = detailBean.getAttribute("Name");
					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");
					// Every row has eight values after the name and kind. Entity and stateful rows
					// pad the four pool columns with 0, e.g. "zenreRoWLEJB:Acct,Stateful
					// Session,12,1,0,5,0,0,0,0".
					if(onlySelectEjbs)
					{
						// monitoredEjbs must be non-null when onlySelectEjbs is true. A null list
						// throws here, and the catch below then reports no measures. Matching uses
						// equals against the Name attribute value.
						if(monitoredEjbs.contains(name))
									al_measures.add("zenreRoWLEJB:"+name+", Entity,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
					}	
					else
						al_measures.add("zenreRoWLEJB:"+name+", Entity,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
				}
				else if (objectName.getType().equals("EJBStatefulHomeRuntime")) {
					detailBean = home.
							getMBean(new WebLogicObjectName(objectName.getCanonicalName()));							
					name = detailBean.getAttribute("Name");
					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");
					if(onlySelectEjbs)
					{
						if(monitoredEjbs.contains(name))
							al_measures.add("zenreRoWLEJB:"+name+",Stateful Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");
					}
					else
						al_measures.add("zenreRoWLEJB:"+name+",Stateful Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+",0,0,0,0");				
				} 
				else if (objectName.getType().equals("EJBStatelessHomeRuntime")) {
					detailBean = home.
							getMBean(new WebLogicObjectName(objectName.getCanonicalName()));							
					name = detailBean.getAttribute("Name");
					txCommit = detailBean.getAttribute("TransactionsCommittedTotalCount");
					txRollback = detailBean.getAttribute("TransactionsRolledBackTotalCount");
					txInflight = detailBean.getAttribute("TransactionsInFlightTotalCount");
					cacheCount = mbean.getAttribute("CachedBeansCurrentCount");
					// Wait, timeout, idle and in-use counts are read only for stateless homes, so
					// only these rows fill the last four columns.
					Object numWaits = mbean.getAttribute("WaiterTotalCount");
					Object numTimeouts = mbean.getAttribute("TimeoutTotalCount");
					Object numIdle = mbean.getAttribute("CachedBeansIdleCurrentCount");
					Object numInUse = mbean.getAttribute("CachedBeansInUseCurrentCount");
					if(onlySelectEjbs)
					{
						if(monitoredEjbs.contains(name))
					al_measures.add("zenreRoWLEJB:"+name+",Stateless Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);
					}
					else
					al_measures.add("zenreRoWLEJB:"+name+",Stateless Session,"+txCommit+","+txRollback+","+txInflight+","+cacheCount+","+numWaits+","+numTimeouts+","+numIdle+","+numInUse);					
				}
			}
		  
			home = null;
			debugArrayList.add(closeContext());
		} catch(Exception e) {
			if(debug) {
				logMessage = entity + ": Exception thrown while processing MBeans"+"<br>";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Any failure while reading MBeans discards the rows gathered so far; only [empty,
			// debug] is written.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} 
	 
		// Index 0 holds measures and index 1 debug. done is set only after both are added.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
	}
	
	/**
	 * Checks whether time for thread execution exceeded
	 *
	 * @param ct thread (ZenreroEjpJSPHelper) to be killed after the timeout period
	 * @return ArrayList returning with the message indicating a timeout
	 */
	private ArrayList checkForTimeout(ZenreroEjpJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		
		long totalSleepTime = 0L;
		// Polls every 250 ms. timeout is converted to milliseconds in the field itself, e.g. 120
		// becomes 120000, so this method must run only once per instance.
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
			// totalSleepTime counts the requested periods; suspendForPeriod ensures at least that
			// much wall time has passed.
			totalSleepTime += sleepTime;
			if(totalSleepTime >= timeout)
			{
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
			    // The worker is interrupted first to wake it from a sleep or wait. Its context is
			    // then closed from this thread, and stop() ends the worker even if it keeps
			    // running.
			    ct.interrupt();			
			    Thread.yield();			    
				logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
			    debugList.add(logMessage);
				logMessage = "";				
				ct.closeContext();
				ct.stop();  
				// 0.0 tells getZenreroEjpTest that the worker did not finish; debugList carries
				// the two timeout messages.
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// The last period is shortened to land exactly on the timeout. With 1100 ms, the
			// sleeps are four of 250 and then one of 100.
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
	    	ct.closeContext();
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

		// Sleeps until an absolute deadline and recomputes the remainder from the clock, so an
		// early wake or an InterruptedException shortens only one sleep. For example, woken after
		// 100 of 250 ms, it sleeps about 150 more. A period of 0 or less returns at once.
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
		 // The written trace includes the cause chain; if writing it fails, only ex.toString() is
		 // returned.
		 ex.printStackTrace(pw);
		 execptionMessage = sw.toString();
		 pw.close();
		}catch(Exception e2){
		 execptionMessage = ex.toString();
		}
		return execptionMessage;
	}	
}
