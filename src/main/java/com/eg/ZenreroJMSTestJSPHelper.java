/*
 * Collects JMS server runtime counters from a WebLogic server over JNDI, running the work on its
 * own thread so the caller can give up after a timeout. The caller's thread runs
 * getZenreroJMSTest, which stores the connection settings in fields, starts this thread and then
 * polls checkForTimeout until run sets the volatile done flag or the time runs out. run turns the
 * password back into text with decrypt, opens a context, reads every JMSServerRuntime MBean and
 * writes a two-element outputArrayList: the list of measure strings, then the debug list.
 * Thread.start can only be called once, so each instance serves one call.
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
import weblogic.management.runtime.JMSServerRuntimeMBean;

public class ZenreroJMSTestJSPHelper extends
		Thread {

	/**
	 * Class name, used as the prefix of every debug message.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Base value for the per-byte arithmetic in decrypt.
	 */
	private static final int KEY = 124;
	public Context    ctx  = null;
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * Written by the worker thread and read by the polling thread, so volatile makes the change
	 * visible without locking.
	 */
	public volatile boolean done 				  = false;
	String  host     = null;
	String  port     = ""; 
	String  s_server = null;
	String  s_user   = null;
	String  s_password = null;
	String  s_protocol = null;
	boolean debug    = false;
	String  logMessage = null;
	/**
	 * Seconds as passed in; checkForTimeout multiplies it by 1000 in place, so it holds
	 * milliseconds after that.
	 */
	long  timeout;



	/**
	 * Builds a WebLogic JNDI context for the given provider URL and credentials; connection and
	 * login failures surface as NamingException subclasses, which run handles one by one.
	 */
	protected Context getInitialContext(String url,String s_user,String s_pass)
	throws NamingException
	{
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}
	/**
	 * Turns a colon-separated list of integers into a string, one byte per token. Null gives null,
	 * and a value shorter than two characters or without a colon is returned unchanged.
	 */
	protected String decrypt(String value){
		if (value != null && value.length() < 2) return value;
		if (value != null && value.indexOf(":") == -1) return value;
		// A non-numeric token makes the method return the original value, so text that is not in
		// this format passes through as it is.
		ArrayList tokens = myTokenizer (value,":");
		if (tokens == null || tokens.size() == 0) return null;
		int count = tokens.size();
		int c = count;
		byte[] bytes = new byte[count];

		String s = null ;
		// i counts down from the last index, so the first token uses the largest i*3 offset and
		// fills the last byte.
		int i = count - 1;
		for (int rr = 0; rr < c; rr++) {
			s   = (String)tokens.get(rr);
			int x = 0;
			try {
				x = Integer.parseInt(s);
			}catch(Exception e) { return value;}
			// For example "10:20": count is 2 and i starts at 1; token 10 gives 124-10+3 = 117 in
			// bytes[1], and token 20 gives 124-20+0 = 104 in bytes[0]. The cast keeps only the low
			// 8 bits.
			int k = KEY - x + i * 3;
			i--;
			count--;
			bytes[count] = (byte) k;
		}
		// Decodes with the platform default charset.
		String decStr = new String(bytes);
		return decStr;
	}
	/**
	 * Splits on every occurrence of the delimiter and keeps empty pieces, so "1::2" gives
	 * ["1","","2"] and a trailing delimiter gives a trailing "". Null or empty text gives null.
	 */
	protected ArrayList myTokenizer(String text,String delimiter) {
		if (text == null || text.length() == 0) return null;
		ArrayList a = new ArrayList();
		String sub  = null;
		int pos     = 0,i = 0;
		pos = text.indexOf(delimiter);
		while (pos >= 0) {
			sub = text.substring(i,pos);
			a.add(sub);
			// Skips one character past the match, so the delimiter must be a single character.
			i = pos + 1;
			pos = text.indexOf(delimiter,i);
		}
		// Adds the text after the last delimiter, or the whole text when there is none.
		sub = text.substring(i);
		a.add(sub);
		return a;

	}

	/**
	 * Returns "" when there is no context or it closes normally, and an error text when close
	 * throws; callers add the result to the debug list either way.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			}catch(Exception e) { return entity + ":closeContext: Error in Context close"; }
			// Clearing the field makes a second call from the polling thread after a timeout do
			// nothing.
			ctx = null;
		}
		return "";
	}
	public static void main(String[] args) {

		ZenreroJMSTestJSPHelper obj = new ZenreroJMSTestJSPHelper();
		obj.getZenreroJMSTest("192.168.11.212","7008","weblogic","changeme","AdminServer","t3",true,120);

	}
	/**
	 * Fills the fields that run reads, runs the worker and waits for it. It returns
	 * outputArrayList shaped as [measures, debug], or [[], timeout messages] when the worker timed
	 * out before writing anything.
	 */
	public ArrayList getZenreroJMSTest(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout) {
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug  = debug;
		this.timeout = timeout;
		ArrayList outputList = new ArrayList();
		// Runs run() on this instance's own thread; a second call on the same object throws
		// IllegalThreadStateException.
		start();
		int code = 0;
		// Blocks the calling thread until the worker finishes or the timeout passes; element 0 is
		// 1.0 for finished and 0.0 for timed out.
		ArrayList outList = checkForTimeout(this);
		if (outList == null || outList.isEmpty() || outList.size() <= 0) {

		}else {
			double d = ((Double)(outList.get(0))).doubleValue();
			if (d == 1) {

				outputList = outputArrayList;
			}else {
				
				// Timed out: element 1 holds the timeout messages.
				ArrayList al = (ArrayList)(outList.get(1));
				outputList = outputArrayList;
				// The worker wrote nothing, so the result becomes an empty measures list followed
				// by the timeout messages.
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);
				}else if (outputList.size() == 2 && debug){
					ArrayList alLst = (ArrayList)(outputList.get(1));
					alLst.addAll(al);
				}

			}
		}
		return outputList;
	}

	/**
	 * Worker thread body. Each failure path closes the context, writes [[], debug] and sets done,
	 * so the caller always gets two lists.
	 */
	public void run() {
		MBeanHome   home = null;
		/*
		 * Here we can go ahead with the Logic for the zenreRo JMS.
		 */
		if (s_server == null || s_server.equals("")) s_server = "localhome";
		try {
			// The password is stored in the colon-separated form and turned back into text here,
			// just before use.
			s_password = (String)decrypt(s_password);
			
			ctx = getInitialContext(s_protocol+"://"+host+":"+port,s_user,s_password);
			if (debug) { debugArrayList.add(entity + ":getZenreroJMSTest: context lookup created"); };

		}catch(NoPermissionException npe) {
			if (debug) {
				logMessage = entity + ":getZenreroJMSTest Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage,npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// Added even when debug is off, so the debug list holds at least the close result.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;

		}catch(NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity + ":getZenreroJMSTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
				logMessage = printOutStackTrace(logMessage,nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}catch(CommunicationException ce) {
			if (debug) {
				logMessage = entity + ":getZenreroJMSTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage,ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch(Exception e) {
			if (debug) {
				logMessage = entity + ":getZenreroJMSTest: Exception thrown while creating the Weblogic Context ";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		
		// Exceptions from the lookup and from MBean access land in the single catch at the end of
		// this block.
		try {
			// The home is looked up under the fixed name ending in localhome; s_server is used
			// only in messages.
			home = (MBeanHome)  ctx.lookup("weblogic.management.home.localhome");
			WebLogicMBean jmsMBean = null;
			Object name=null;
			long getBytesCurrentCount=0;
			long getBytesPendingCount=0;
			long getDestinationsCurrentCount = 0;
			long getMessagesCurrentCount=0;
			long getMessagesPendingCount = 0;
			long getSessionPoolsCurrentCount = 0;
			// Only JMS server runtime MBeans are returned; an empty set leaves the measures list
			// empty and still ends normally.
			Set set = home.getMBeansByType( "JMSServerRuntime" );
			Iterator iter = set.iterator();
			name=new Object();
			if (debug) {
				debugArrayList.add("JMS BEANS SIZE "+set.size());
			}
			int i=0;
			while( iter.hasNext() ) {
				
				jmsMBean = (WebLogicMBean)iter.next();
				
				WebLogicObjectName objName=jmsMBean.getObjectName();
				try {
					// Fetches the MBean again by its object name; a failure here records the trace
					// and ends the run with empty measures.
					jmsMBean = home.getMBean(objName);
				} catch(Exception e) {
					if (debug) {
						logMessage = "Caught here ";
						logMessage = printOutStackTrace(logMessage,e);
						debugArrayList.add(logMessage);
						logMessage = null;
					}
					
					outputArrayList.add(new ArrayList());
					outputArrayList.add(debugArrayList);
					done = true;
					return;
					
				
				}

				// A third fetch through the canonical name supplies the Name attribute.
				WebLogicMBean mBean = home.getMBean(new WebLogicObjectName(objName.getCanonicalName()));
				name=mBean.getAttribute( "Name" );
				getBytesCurrentCount=((JMSServerRuntimeMBean)jmsMBean).getBytesCurrentCount();
				getBytesPendingCount=((JMSServerRuntimeMBean)jmsMBean).getBytesPendingCount();
				getDestinationsCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getDestinationsCurrentCount();
				getMessagesCurrentCount=((JMSServerRuntimeMBean)jmsMBean).getMessagesCurrentCount();
				getMessagesPendingCount = ((JMSServerRuntimeMBean)jmsMBean).getMessagesPendingCount();
				getSessionPoolsCurrentCount = ((JMSServerRuntimeMBean)jmsMBean).getSessionPoolsCurrentCount();			
				// One line per JMS server, for example "zenreRoWLJMS:S1,0,0,3,5,0,0": name, bytes
				// current, bytes pending, destinations, messages current, messages pending and
				// session pools.
				al_measures.add("zenreRoWLJMS:" + name + "," + getBytesCurrentCount+ "," + getBytesPendingCount + "," + getDestinationsCurrentCount + "," + getMessagesCurrentCount + "," + getMessagesPendingCount + "," + getSessionPoolsCurrentCount);
				i++;
			}
			home = null;
			// Closed before the results are published, so the context is already released when
			// done becomes true.
			debugArrayList.add(closeContext());
		}catch(Exception e) {
			if (debug) {
				logMessage = entity + ":getZenreroJMSTest: Exception thrown while processing MBeans<br>";
				logMessage = printOutStackTrace(logMessage,e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}


// Normal Coding Ends
		outputArrayList.add(al_measures);
		// The debug list always comes second, after the measures list.
		outputArrayList.add(debugArrayList);
		done = true;
		return;
	}
	/**
	 * Polls the worker in steps of up to 250 ms. It returns [1.0, outputArrayList] once done is
	 * set, or [0.0, messages] after interrupting, closing and stopping the worker when the time
	 * runs out.
	 */
	private ArrayList checkForTimeout(ZenreroJMSTestJSPHelper ct){
         ArrayList debugList = new ArrayList();
  	   ArrayList mainList = new ArrayList();
  	   String logMessage = null;
  	   long totalSleepTime = 0;
  	   long sleepTime = 250;
  		// With timeout 120 this gives 120000 ms, about 480 polls; with 0 or less the first 250 ms
  		// poll already counts as timed out.
  		timeout = timeout * 1000;
  		do {
  			// The first check comes only after one full step, so even a worker that ends at once
  			// is seen after about 250 ms.
  			suspendForPeriod(sleepTime);
  			if (ct.done) {
  				mainList.add(new Double(1));
  				mainList.add(ct.outputArrayList);
  				return mainList;
  			}
  			totalSleepTime += sleepTime;
  			// For timeout 1 (1000 ms), the check after the fourth 250 ms step reaches 1000 and
  			// takes this branch.
  			if (totalSleepTime >= timeout) {
  				 logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
  		         debugList.add(logMessage);
  		         logMessage = "";
    			ct.interrupt();
    		    Thread.yield();
    		    logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
		         debugList.add(logMessage);
		         logMessage = "";
    			ct.closeContext();
    			// closeContext runs from this thread while the worker may still be using ctx, and
    			// stop then ends the worker.
    			ct.stop();
    			mainList.add(new Double(0));
    			mainList.add(debugList);
    			return mainList;
    		}
    		long nextSleepTime = sleepTime;
    		// Shortens the last step so the total does not pass the timeout, for example 300 ms
    		// left after 700 gives a 300 ms step.
    		if ((timeout - totalSleepTime) < nextSleepTime) nextSleepTime = timeout - totalSleepTime;
    		sleepTime = nextSleepTime;
    	}while (sleepTime > 0);
		// Ends the worker the same way as the timeout branch, but with its own message.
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
	 * Sleeps until an absolute deadline; if sleep returns early, for example after an interrupt,
	 * it sleeps again for the time that is left.
	 */
	private void suspendForPeriod(long sleepPeriod){
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			}catch(Exception e) { System.out.println(e);}
			long currentTime = System.currentTimeMillis();
			// Reaches zero or less once the deadline has passed, which ends the loop.
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the exception's printed stack trace as text, or its toString if printing fails.
	 */
	public String printOutStackTrace(String userMessage,Exception ex) {
		String executionMessage = "[StackTrace] :" + userMessage + " :";
		executionMessage = null;
		try {
			StringWriter sw 	= new StringWriter();
			PrintWriter pw 		= new PrintWriter(sw);
			ex.printStackTrace(pw);
			executionMessage = sw.toString();
			pw.close();
		}catch(Exception e) {
			executionMessage = ex.toString();

		}
		return executionMessage;
	}
}
