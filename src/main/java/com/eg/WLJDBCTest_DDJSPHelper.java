/*
 * Collects JDBC statement profiling figures for one named connection pool from a WebLogic server,
 * doing the remote work on its own thread so the caller can give up after a time limit.
 * getWLJDBCTest_DD copies its arguments into fields, starts the thread, and then blocks in
 * checkForTimeout, which polls the done flag. run opens a JNDI context, looks up the server's
 * MBeanHome, walks the JDBCConnectionPoolRuntime MBeans and fills al_measures with pool names,
 * statement timings and the slowest statements above the cut-off. The caller gets a two-element
 * list holding the measures first and the debug messages second. An instance can run once only,
 * since a Thread cannot be started twice.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;
import weblogic.management.runtime.JDBCStatementProfile;

public class WLJDBCTest_DDJSPHelper extends Thread
{
	/**
	 * The class name, put at the front of each debug message.
	 */
	private String entity		= this.getClass().getName();
	Set runtimes				= null;
	ArrayList outputArrayList	= new ArrayList();
	ArrayList debugArrayList	= new ArrayList();
	ArrayList al_measures		= new ArrayList();
	/**
	 * Volatile because run writes it on the worker thread while checkForTimeout reads it on the
	 * caller's thread; run sets it only after outputArrayList holds both lists.
	 */
	public volatile boolean done			= false;
	String host					=null;
	String port					=null;
	String s_server				=null;
	String s_user				=null;
	String s_password			=null;
	String s_protocol			=null;
	boolean debug				=false;
	String logMessage			=null;
	String poolName				= null;
	int lastProfileCount		= 0;
	int cutOffTime				= 0;
	int currentProfileCount		= 0;
	/**
	 * Given in seconds; checkForTimeout converts it to milliseconds in place.
	 */
	long timeout;
	public Context ctx			= null;

/**
 * Builds a WebLogic JNDI context for the provider URL and credentials; a NamingException goes to
 * run, which handles each subtype in its own catch.
 */
protected Context getInitialContext(String url, String s_user, String s_pass ) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
}

/**
 * Returns an empty string on success or when no context is open, and an error text if close
 * throws, in which case ctx stays set; callers add the result to the debug list, so a clean close
 * adds an empty entry.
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
	WLJDBCTest_DDJSPHelper obj=new WLJDBCTest_DDJSPHelper();
	// Sample run with debug on, profile arguments of 10 and 10, and a 120-second limit; prints the
	// result pair.
	System.out.println(obj.getWLJDBCTest_DD("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,"",10,10,120));
}

public ArrayList getWLJDBCTest_DD (String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,String poolName, int lastProfileCount,int cutOffTime, long timeout)
{
	this.host			= host;
	this.port			= s_port;
	this.s_server		= s_server;
	this.s_user			= s_user;
	this.s_password		= s_password;
	this.s_protocol		= s_protocol;
	this.debug			= debug;
	this.poolName		= poolName;
	this.lastProfileCount	= lastProfileCount;
	this.cutOffTime			= cutOffTime;
	this.timeout		= timeout;

	// Starts run on a new thread; this thread then waits in checkForTimeout, polling every quarter
	// second.
	start();
	ArrayList outputList=new ArrayList();	
	int code			= 0;
	// The first element is 1.0 when run finished and 0.0 when it was stopped for time; the second
	// is the output list or the timeout messages.
	ArrayList outList	= checkForTimeout(this);
	if((outList!=null) && (!outList.isEmpty()) && (outList.size()>0))
	{
		double d=((Double)outList.get(0)).doubleValue();
		if(d==1)
		{
			outputList=outputArrayList;
			
		}
		else
		{
			// On timeout outputArrayList is normally still empty, because run fills it only at its
			// end, so an empty measures list and the timeout messages are put in it; if run filled
			// both lists first, the messages are appended to its debug list only in debug mode.
			ArrayList al=(ArrayList)outList.get(1);
			outputList= outputArrayList;
			if((outputList==null) || (outputList.isEmpty()) || (outputList.size()<=0))
			{
				outputList.add(new ArrayList());
				outputList.add(al);
			}
			else 
			{
				if((outputList.size()==2) && (debug))
				{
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
	// A null or empty server name makes the lookup name weblogic.management.home.localhome.
	if (s_server == null || s_server.equals("")) s_server = "localhome";
	
	try {
		 ctx = getInitialContext(s_protocol+"://" + host + ":" + port, s_user, s_password);
		home = (MBeanHome)ctx.lookup("weblogic.management.home." + s_server);
		if (debug) {
				debugArrayList.add(entity + ":getWLJDBCTest_DD: context lookup created");
			}
	
	}
	catch (NameNotFoundException nnf)
	{
			// In each of these catches home stays null, so the second block fails at its first
			// call and ends in its own catch; both lists are still published.
			if (debug)
			{
				logMessage = entity + ":getWLJDBCTest_DD: Please check the URL. Server name <b>" + s_server + "</b> is not found";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeContext();
	}
	catch (CommunicationException ce) 
	{
			if (debug)
			{
				logMessage = entity + ":getWLJDBCTest_DD: There is no server running at :" +s_protocol + "//" + host + ":" + port;
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeContext();
	}
	catch (Exception e)
	{
			if (debug)
			{
				logMessage = entity + ":getWLJDBCTest_DD: Exception thrown while creating the Weblogic Context";
				logMessage = printOutStackTrace(logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			closeContext();
	}
		
	
	try {
			// "Total pools n" is recorded before the loop, counting every pool and not only the
			// one that matches.
			Set poolRuntimes = home.getMBeansByType("JDBCConnectionPoolRuntime");
			if (((poolRuntimes.size() == 0) || (poolRuntimes == null)) && (debug))
			{
				debugArrayList.add(entity + ":getWLJDBCTest_DD: There is  no JDBC pools ");
			}
			al_measures.add("Total pools " + poolRuntimes.size() );
			
			Iterator i = poolRuntimes.iterator();
			while (i.hasNext()) {
				JDBCConnectionPoolRuntimeMBean cpr = (JDBCConnectionPoolRuntimeMBean)i.next();
				
				al_measures.add("PoolName : " + cpr.getName() + "<br>" );
				
				// Only the pool whose name equals poolName is profiled, and the loop breaks after
				// the first match.
				if(cpr.getName().equals(poolName)) {
					currentProfileCount = cpr.getStatementProfileCount();
					al_measures.add("WLJDBCTest_DD:" + currentProfileCount);
					JDBCStatementProfile[] profiles = cpr.getStatementProfiles(lastProfileCount, currentProfileCount);
					LinkedList top10Statements = new LinkedList();
					al_measures.add("Profiles length is : " + profiles.length);
					
					for (int j = 0;j<profiles.length;j++) {
						JDBCStatementProfile profile = profiles[j];
						long timeTaken = profile.getTimeTaken();
						al_measures.add(profile.getStatementText() + " : " + timeTaken + "<br>");
						// Every statement is listed with its time, but only those slower than
						// cutOffTime enter the ranking.
						if (timeTaken > cutOffTime) {
						StringBuffer sb = new StringBuffer();
						sb.append(timeTaken);			//TimeTaken
						sb.append(":$:");				//Delimiter
						sb.append(profile.getStatementText());    //SQL
						sb.append(":$:");					//Delimiter
						// Each record reads time:$:SQL:$:parameters, for example "350:$:select
						// ...:$:a,b", with "none" when there are no parameters.
						int parameterCount = profile.getParameterCount();
						if (parameterCount !=0) {
							sb.append(profile.getParameter(0));	//If more than one parameters, loop and concatenate with "," 
							for (int k = 1;k<parameterCount;k++) {
								sb.append(",");
								sb.append(profile.getParameter(k));
							}
						} else
						{
							sb.append("none");	
						}	
						String output = sb.toString();	
						sb = null;	
						//check against list, kept sorted by time taken, slowest first
						if (top10Statements.size() == 0) {
							top10Statements.add(output);	
						} else 
						{
							// Keeps the list slowest first: it scans from the head and inserts
							// before the first entry whose time, parsed from the text before the
							// first ":$:", is smaller. For times [500, 300] a new 400 goes to
							// index 1, giving [500, 400, 300]; a tie goes after the existing
							// entry.
							int statementsInList = top10Statements.size();
							boolean inserted = false;
							for (int l = 0;l < statementsInList; l++ )
							{
								String statementFromTheList = (String)top10Statements.get(l);
								int tmp = statementFromTheList.indexOf(":$:");
								long timeOfTheStatement = Long.parseLong(statementFromTheList.substring(0,tmp));
								if (timeTaken > timeOfTheStatement) {
									top10Statements.add(l,output);
									inserted = true;
									break;
								}	    
							}
							// With no slower place found, the record goes at the tail only while
							// fewer than ten are kept; an insert can make eleven, so the fastest,
							// at index 10, is dropped.
							if (!inserted && statementsInList < 10) top10Statements.add(output);
							if (top10Statements.size() > 10) top10Statements.remove(10);
						}
						}
					}
					
					int totalNumberOfStatements = top10Statements.size();
					for (int m = 0; m<totalNumberOfStatements;m++) {
						// Each kept record is written with the same "WLJDBCTest_DD:" prefix as the
						// profile count.
						al_measures.add("WLJDBCTest_DD:" + (top10Statements.get(m)));
					}
					break;
				}
			}
			home	= null;
			debugArrayList.add(closeContext());
		}
	catch (Exception e)
	{
		if (debug)
		{
			logMessage = entity + ":getWLJDBCTest_DD: Exception thrown while processing MBeans<br>" ;
			logMessage = printOutStackTrace(logMessage, e);
			debugArrayList.add(logMessage);
			logMessage = null;
		}
		debugArrayList.add(closeContext());
	}
	
	// Both paths reach here; done is set last so that the poller never reads a half-built result.
	outputArrayList.add(al_measures);
	outputArrayList.add(debugArrayList);
	done = true;
}

/**
 * Polls ct.done in steps of 250 ms. With timeout 120, the limit is 120000 ms, so after 480 polls
 * without done the thread is interrupted, its context closed and stop called, and 0 is returned
 * with the messages.
 */
private ArrayList checkForTimeout(WLJDBCTest_DDJSPHelper ct)
{
	ArrayList debugList = new ArrayList();
	ArrayList mainList	= new ArrayList();
	String logMessage	= null;
	
	long totalSleepTime = 0;
	long sleepTime = 250; // Default sleep time is 1/4th second, may need to tune this
	timeout = timeout*1000; // convert to milli seconds	
	while (true) {
		suspendForPeriod(sleepTime);
		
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
			// The interrupt wakes run if it is blocked in a sleep or an interruptible wait; stop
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
		// The last sleep is cut to the time left: with a limit of 1100 ms it sleeps 250 four
		// times, then 100, and the total reaches 1100.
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
	
	// This path ends like the timeout branch: interrupt, close, stop, and 0 with the messages.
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
 * Sleeps until a fixed wall-clock deadline; if a sleep ends early, for example through an
 * interrupt, it sleeps again for the rest.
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
	 * Returns the stack trace of ex as text, or ex.toString() if writing it fails.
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
