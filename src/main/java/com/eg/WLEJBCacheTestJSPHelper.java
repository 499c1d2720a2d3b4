/*
 * Connects to a WebLogic server over JNDI on a worker thread, reads every EJBCacheRuntime MBean
 * and turns each one into a line of cache counters. getWLEJBLockTest copies its arguments into
 * fields, starts the thread and then blocks in checkForTimeout, which polls the volatile done flag
 * until run finishes or the timeout runs out. The two threads share their results through fields:
 * every return path in run sets outputArrayList to a two-element list, measures first and debug
 * messages second, and only then sets done. Because a Thread can be started once, each instance
 * serves a single call.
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
import weblogic.management.runtime.EJBCacheRuntimeMBean;

public class WLEJBCacheTestJSPHelper  extends Thread {
	
	/**
	 * JNDI context opened by run on the worker thread; the polling thread may also close it
	 * through closeContext when the timeout expires.
	 */
	public Context ctx					= null;
	private String entity 				=  this.getClass().getName();
	Set runtimes =null ;
	ArrayList outputArrayList			= new ArrayList();
	ArrayList debugArrayList			= new ArrayList();
	ArrayList al_measures				= new ArrayList();
	/**
	 * Volatile so the polling thread sees the worker's write. run assigns outputArrayList before
	 * setting this flag, so the poller reads a finished list.
	 */
	public volatile boolean done 				=  false;
	String host  						= null;
	String port 						= null; 
	String s_server         			= null;
	String s_user						= null;
	String s_password					= null;
	String s_protocol					= null;
	boolean debug						= false;
	String logMessage					=null;
	/**
	 * Passed in as seconds; checkForTimeout overwrites it with the same value in milliseconds.
	 */
	long timeout;
	protected Context getInitialContext(String url,String s_user,String s_pass) throws NamingException {
		Environment env = new Environment();
		
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}
	/**
	 * Returns "" when there is no context or the close succeeds, and an error message otherwise.
	 * Callers add the result to the debug list either way. If close throws, ctx is not cleared.
	 */
	protected String closeContext(){
		
		
		if(ctx!=null){
			try{
				ctx.close();
			}catch(Exception e){
			
				return entity + ":closeContext: Error in Context close";
			}
			ctx=null;
		}
	
	return "";
	}
	
	/**
	 * Runs one check in debug mode with a 120-second timeout and prints the two-element result
	 * list.
	 */
	public static void main(String args[]){
	WLEJBCacheTestJSPHelper obj = new WLEJBCacheTestJSPHelper();
		System.out.println(obj.getWLEJBLockTest("192.168.8.243", "7001", "weblogic", "<password>", "AdminServer", "t3",true,120));
	}
	
	public ArrayList getWLEJBLockTest(String host ,String s_port ,String s_user,String s_password,String s_server,String s_protocol,boolean debug ,long timeout)
	{
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		// The fields must be set before start(), because run reads them on the new thread.
		start();
		ArrayList outputList	= 	new ArrayList();
		int code				=	0;		
		ArrayList outList		=   null;
		ArrayList al;
		double d;
		outList     = checkForTimeout(this);
		// checkForTimeout always returns two elements: a Double flag (1.0 means the worker
		// finished) and then either the worker's output or the timeout messages.
		if ( outList != null && !outList.isEmpty() && outList.size() > 0){	
			d=((Double)outList.get(0)).doubleValue();
			if (d==1.0){
				outputList = outputArrayList;
			}else{
			 // Only a run stopped by the timeout arrives here; if it had already filled
			 // outputArrayList, the timeout messages are appended to its debug list, but only in
			 // debug mode.
			 al = (ArrayList)outList.get(1) ;
			outputList = outputArrayList;
				// The field starts as an empty list, so this branch means the worker never
				// published anything. In that case the result becomes [empty measures, timeout
				// messages].
				if ( outputList == null || outputList.isEmpty() || outputList.size() <= 0)
				{
					
						outputList.add(new ArrayList());
						outputList.add(al);
					
				}	
				else{
					// The worker had already published [measures, debug] before it was stopped, so
					// the timeout messages join that debug list.
					if(outputList.size() == 2){
						if(debug){
						ArrayList alLst = (ArrayList)outputList.get(1);
						alLst.addAll(al);	
						}
					}
				}
			}
		
			}
	return outputList;
	}
	public void run(){
		MBeanHome home = null;
		Set ejbCacheRuntimes =null;
		// An empty server name makes the lookup name "weblogic.management.home.localhome".
		if((s_server == null)|| s_server.equals("")){
			s_server = "localhome"; 
		}
		try {
			ctx= getInitialContext(s_protocol+"://" + host +":" +port,s_user,s_password);   
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
			ejbCacheRuntimes =home.getMBeansByType("EJBCacheRuntime");
			if(debug){
			debugArrayList.add(entity + ":getWLEJBLockTest: context lookup created");
			}
			// With no cache MBeans, the run publishes empty measures along with whatever debug
			// text it has gathered.
			if ( ejbCacheRuntimes == null || ejbCacheRuntimes.size() == 0  ){
				
					if(debug){
					debugArrayList.add(entity + ":getWLEJBLockTest: <BR>"+ " no EJBs deployed " +"<BR>");
					}
				
					debugArrayList.add(closeContext());
					outputArrayList = new ArrayList();
					outputArrayList.add(new ArrayList());
					outputArrayList.add(debugArrayList);
					
					done = true;
				return;	
			}					
		} catch (NoPermissionException npe){ 
				// Each catch below publishes the same [empty measures, debug] shape and sets done
				// last. They differ only in the message logged when debug is on. The closeContext
				// result is appended even when debug is off.
				if(debug){
				logMessage = entity + ":getWLEJBLockTest Exception: User may not have sufficient permission " ;
				logMessage = printOutStackTrace(logMessage,npe);
				debugArrayList.add(logMessage);				
			   logMessage=null;
				}
		
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
		
			done = true;
			return;
		}catch (NameNotFoundException nnf){
			if(debug){
			logMessage = entity 
			+ ":getWLEJBLockTest: Please check the URL. Server name <b>"
			+ s_server + "</b> is not found :";
			logMessage=printOutStackTrace(logMessage,nnf);
			debugArrayList.add(logMessage);
			logMessage=null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch (CommunicationException ce){
			if(debug){
			logMessage = entity 
			+ ":getWLEJBLockTest: There is no server running at :" 
			+ s_protocol + "//" +host + ":" +port +" : ";
			logMessage=printOutStackTrace(logMessage,ce);
		 debugArrayList.add(logMessage);				 
		logMessage=null;					 
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) { 
			if(debug){
			logMessage = entity + ":getWLEJBLockTest: Exception thrown while creating the Weblogic Context ";
			logMessage = printOutStackTrace(logMessage,e);
			debugArrayList.add(logMessage);
			logMessage=null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		
		try{
			Set serverRuntimes = null;
			Iterator i;
			EJBCacheRuntimeMBean ecr;
			// The ServerRuntime set is fetched only to test it for null; a null set ends the run
			// with empty measures.
			serverRuntimes = home.getMBeansByType("ServerRuntime");
			if(serverRuntimes == null){
				debugArrayList.add(closeContext());
				outputArrayList = new ArrayList();
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			i = ejbCacheRuntimes.iterator();
		
			while (i.hasNext()) {
				ecr = (EJBCacheRuntimeMBean) i.next();
				// Produces one line per bean, for example "WLEJBCacheTest:Bean,3,1,2,10,12": name,
				// activations, passivations, beans currently cached, cache hits, cache accesses.
				al_measures.add("WLEJBCacheTest:"+
						ecr.getName() + "," +
						ecr.getActivationCount() + "," +
						ecr.getPassivationCount() + "," +
						ecr.getCachedBeansCurrentCount() + "," +
						ecr.getCacheHitCount() + "," +
						ecr.getCacheAccessCount()
						);
			}
			
			home= null;
			debugArrayList.add(closeContext());
		} catch (Exception e) { 
			if(debug){
			logMessage = entity + ": getWLEJBLockTest Exception thrown while processing MBeans<br>";
			logMessage=printOutStackTrace( logMessage,e);
			debugArrayList.add(logMessage);
			logMessage=null;
			}
			debugArrayList.add(closeContext());
			outputArrayList = new ArrayList();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		// This is the only path that publishes real measures.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);	
		done = true;
	
	}
	// Polls the worker thread until it is done or the timeout (in seconds) has elapsed, then stops it.
	private ArrayList checkForTimeout(WLEJBCacheTestJSPHelper ct)
	{
		ArrayList debugList = new ArrayList();
		ArrayList mainList  = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		
		// Converts seconds to milliseconds, so 120 becomes 120000. The field is mutated, so a
		// second call on the same object would multiply it again.
		timeout=timeout * 1000;
		do{
			// Sleeps before the first check, so even a worker that finishes at once costs at least
			// one 250 ms wait.
			suspendForPeriod(sleepTime);
			
			if(ct.done == true) {
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			
			totalSleepTime += sleepTime;
		
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);	
				logMessage="";
				// The interrupt is sent first, and stop then forcibly ends the worker wherever it
				// is. The worker may therefore have published output or not, which the caller
				// handles.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :"+System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage="";
				ct.closeContext();
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// Shortens the last wait so the total lands exactly on the timeout. For a timeout of
			// 1100 ms: four sleeps of 250 reach 1000, then one sleep of 100 reaches 1100 and
			// triggers the timeout branch.
			long nextSleepTime = sleepTime;
			if (  timeout - totalSleepTime < nextSleepTime ) {
				nextSleepTime =  timeout - totalSleepTime ;
			} 
			sleepTime = nextSleepTime;
		} while( sleepTime > 0 );
		logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
			debugList.add(logMessage);	
			logMessage="";
			ct.interrupt();
			Thread.yield();
			ct.closeContext();
			ct.stop();
			mainList.add(new Double(0));
			mainList.add(debugList);
			return mainList;
			
	}
	private void suspendForPeriod(long sleepPeriod) {
		// Sleeps until a fixed deadline. If Thread.sleep returns early or throws, for example on
		// an interrupt, it sleeps again for the time that remains.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while( sleepPeriod > 0 ) {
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
	 * Returns "[StackTrace] :" plus the message and the full printed stack trace. If printing
	 * fails, it falls back to the exception's toString.
	 */
	public String printOutStackTrace(String userMessage, Exception ex){
		String logMessage = "";
		logMessage = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		
		try{
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
		}
		catch(Exception e){
			execptionMessage = ex.toString();
		}
		
		return logMessage + execptionMessage;
	}
}
