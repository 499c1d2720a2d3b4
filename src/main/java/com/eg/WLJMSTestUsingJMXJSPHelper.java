/*
 * Collects JMS server statistics from a WebLogic runtime MBean server over remote JMX, with a time
 * limit enforced by the caller. getWLJMSTestUsingJMX copies the connection settings into fields,
 * starts this object as a thread, and polls the volatile done flag through checkForTimeout.
 * Meanwhile run connects, reads the JMSRuntime of the named ServerRuntime, and formats one line
 * per JMS server. The worker hands back outputArrayList, a two-element list of measure lines and
 * debug messages, and sets done last. If the limit passes first, the caller closes the connector,
 * stops the thread and returns whatever the worker produced plus timeout messages.
 */
package com.eg;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/*
Below MBeans are used to fetch JMS server details
-	weblogic.management.runtime.JMSServerRuntimeMBean
-	weblogic.management.runtime.JMSRuntimeMBean


-- Bytes Received Count	-- JMSServerRuntime.BytesReceivedCount
-- Bytes Current Count	-- JMSServerRuntime.BytesCurrentCount
-- Bytes Pending Count	-- JMSServerRuntime.BytesPendingCount
-- Bytes High Count	-- JMSServerRuntime.BytesHighCount
-- Messages Received Count	-- JMSServerRuntime.MessagesReceivedCount
-- Messages Current Count	-- JMSServerRuntime.MessagesCurrentCount
-- Messages Pending Count	-- JMSServerRuntime.MessagesPendingCount
-- Messages High Count	-- JMSServerRuntime.MessagesHighCount
-- Destinations Current Count	-- JMSServerRuntime.DestinationsCurrentCount
-- Destinations High Count	-- JMSServerRuntime.DestinationsHighCount
-- SessionPools Current Count	-- JMSServerRuntime.SessionPoolsCurrentCount
-- SessionPools High Count	-- JMSServerRuntime.SessionPoolsHighCount
*/

public class  WLJMSTestUsingJMXJSPHelper extends Thread{
	/**
	 * Class name prefixed to the user messages passed to printOutStackTrace.
	 */
	private String entity = this.getClass().getName();
	/**
	 * Result for the caller: run adds the measure list at index 0 and the debug list at index 1,
	 * both by reference, so messages appended to those lists afterwards still reach the caller.
	 */
	ArrayList outputArrayList=new ArrayList();
	ArrayList debugArrayList=new ArrayList();
	/**
	 * One "WLJMSTest:" line per JMS server, filled by run.
	 */
	ArrayList al_measures=new ArrayList();
	ObjectName service = null;
	MBeanServerConnection connection ;
	/**
	 * Written by the worker thread and by the connect executor thread, and closed from the caller
	 * thread on timeout.
	 */
	JMXConnector connector= null;
	/**
	 * Set true as the last step of every exit path of run; volatile so the polling caller sees it
	 * together with the lists filled before it.
	 */
	public volatile boolean done = false;
	
	String host=null;
	int port=0;
	String s_server = null;
	String s_user=null;
	String s_password=null;
	String s_protocol	=null;
	
	boolean debug=false;
	
	

	
	String logMessage=null;
	
	/**
	 * Overall limit in seconds; checkForTimeout turns it into milliseconds and run derives the
	 * shorter connect limit from it.
	 */
	long timeout;
	
	/**
	 * Closes the connector, swallows any close error and clears the field, so a repeated call
	 * finds null and does nothing; that lets run call it on several paths and checkForTimeout call
	 * it from the caller's thread.
	 */
	protected void closeConnector()  {
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception e) {

			}
			connector = null;
		}
	}
	


	/**
	 * Runs the probe against two servers with debug on and a 120-second limit, printing each
	 * result; each probe uses a new instance because a Thread can be started only once.
	 */
	public static void main(String[] args) {
		WLJMSTestUsingJMXJSPHelper obj = new WLJMSTestUsingJMXJSPHelper();
		ArrayList outputArrayList=obj.getWLJMSTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>","t3",true,120L);
		
		System.out.println(outputArrayList);
		
		obj = new WLJMSTestUsingJMXJSPHelper();
		outputArrayList=obj.getWLJMSTestUsingJMX("192.168.8.243", 8001, "MServer1", "weblogic", "<password>","t3",true,120L);
		
		System.out.println(outputArrayList);
		
		
				
	}//end of main()
	/**
	 * Blocks until the worker finishes or the limit passes, and returns [measures, debug]. Call it
	 * once per instance: a second start() on the same Thread throws IllegalThreadStateException.
	 */
	public ArrayList getWLJMSTestUsingJMX(String host,int port,String s_server,String s_user,String s_password,String s_protocol,boolean debug,long timeout){
		
		//1.Assign the argument values to fields of the thread and start the thread
		this.host=host;
		this.port=port;
		
		this.s_server=s_server;
		this.s_user=s_user;
		this.s_password=s_password;
		this.s_protocol=s_protocol;
		
		this.debug=debug;
		
		this.timeout=timeout;	
		
		// The fields must be set before this, because run reads them on the new thread.
		start();
		
		ArrayList outputList=new ArrayList();
		
		int code=0;	
		// checkForTimeout returns [1.0, outputs] when the worker finished, or [0.0, timeout
		// messages] when it was killed; every return path adds both elements.
		ArrayList outList=checkForTimeout(this);
		if(outList==null || outList.isEmpty() || outList.size()<=0) { ; }
		else
		{
			// A value of 1 means the worker set done, so outputArrayList already holds [measures,
			// debug].
			double d=(Double)outList.get(0);			
			if(d==1) //thread is not killed,let us use thread o/p
			{
				outputList=outputArrayList;
			}
			else //thread is killed,no desired o/p is returned from thread				
			{
				
				// Killed worker: outputArrayList may still be empty, so it is given [empty
				// measures, timeout messages] to keep the same two-element shape the caller
				// expects.
				ArrayList al=(ArrayList)outList.get(1);
				outputList=outputArrayList;
				if(outputList==null || outputList.isEmpty() || outputList.size()<=0) {
					outputList.add(new ArrayList());
					outputList.add(al);					
				}
				else
				{
					// If the worker had already filled both lists, the timeout messages are
					// appended to its debug list, but only when debug is on.
					if( outputList.size() ==2 && debug)
					{
						ArrayList alLst=(ArrayList)outputList.get(1);//debugArrayList
						alLst.addAll(al);	
					}//end of if( outputList.size() ==2 && debug)
				}//end of else .. if(outputList.isEmpty() || outputList.size()<=0) 														
			}//end of else.. if(d==1.0)
		}//end of .. if(outList.isEmpty() || outList.size()<=0)
		
		return outputList;		
	}//end of getWLJMSTestUsingJMX() 


	// Starting of run() method
	public void run(){
		
		
		// Builds the ServerRuntime name from s_server. A malformed name ends the run here, before
		// any network call, with an empty measure list and the debug list, and done is still set.
		try {
			//"com.bea:Name=AdminServer,Type=ServerRuntime"
			service = new ObjectName("com.bea:Name="+this.s_server+"" +",Type=ServerRuntime");
			
			if (debug){
				this.debugArrayList.add("<BR> Connected after authentication");
			}//end of if (debug)
		
		}
		catch (MalformedObjectNameException e) {		
			if (debug) {				
				this.logMessage = "<BR>zenreRo Exception: " ;
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage,e);	
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
				
				
			}//end of if (debug)
			closeConnector();			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(this.debugArrayList);			
			done = true;
			return;	
		} 
		
		catch (Exception e1) {
			if (debug) {
				this.logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage,e1);	
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}//end of if (debug)
			closeConnector();
			
			outputArrayList.add(new ArrayList());
			outputArrayList.add(this.debugArrayList);
			
			done = true;
			return;	
		}//end of catch (Exception e)


		//2.Setup connection protocol and establish connection
		
		try {
	
				// Clears any connector left from an earlier attempt before a new one is opened.
				closeConnector();
	
			String jndiroot="/jndi/";
			String mserver="weblogic.management.mbeanservers.runtime";
			
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot+mserver);

			Hashtable h = new Hashtable();		
			
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			
			// JMXConnectorFactory looks for the client provider for the protocol under this
			// package.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			
			// A quarter of the overall limit in milliseconds, at least 30 s. Timeout 200 gives
			// 50000, 120 gives 30000, and 60 gives 15000, which is raised to 30000.
			int jmxconnect_timeout= (int) (this.timeout*1000) / 4;
			
			if (jmxconnect_timeout < 1000*30) {
				jmxconnect_timeout = 1000*30;
			}
			
			if(jmxconnect_timeout > 0){
				Long timeOutInLong = new Long(jmxconnect_timeout);
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
			}//end of if(jmxconnect_timeout > 0)

			
			try{
				// Runs on a separate daemon thread bounded by jmxconnect_timeout. IOExceptions are
				// handled just below; RuntimeExceptions skip that catch and go straight to the
				// outer catch.
				connector = connectWithTimeoutForWebLogic12( serviceURL,jmxconnect_timeout, TimeUnit.MILLISECONDS,h);
				debugArrayList.add("JMXConnect "+connector);
				
			}catch (IOException ex) {
				this.logMessage = "Error in JMXConnectorFactor";
				
				logMessage=printOutStackTrace(logMessage,ex);
				logMessage ="";
				if (connector != null){
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage="";
					
					try {
						connector.close();
						
					} catch (IOException ae) {
						logMessage = "Exception occur while close the JMX connector";
						logMessage=printOutStackTrace(logMessage,ex);
						logMessage ="";
						
					}//end of catch (IOException e)
					
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage="";						
				
				}//end of  if (connector != null)
				// No connection: the failure ends the run through the outer catch.
				throw ex;
			}//end of catch (IOException ex) 
			
			
			// Under the JMX standard, connect() on a connector that is already connected has no
			// effect. A failure here is logged and the connector closed, but nothing is rethrown,
			// so execution goes on to the later steps.
			try {
				connector.connect();
			} catch (Exception ex) {
				this.logMessage = "Error in JMXConnector ";
				logMessage=printOutStackTrace(logMessage,ex);
				logMessage ="";	
				
				if (connector != null){
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					this.logMessage="";
					try {
						connector.close();
						
					}catch (IOException ae) {
						logMessage = "Exception occur while close the JMX connector";
						logMessage=printOutStackTrace(logMessage,ex);
						logMessage ="";
						
					}//end of catch (IOException ae) 
					
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					this.logMessage="";
					
				}//end of if (connector != null)							

			}//end of catch (Exception e) 													
				
			
			try{
					// Kept in a field so the cleanup after the outer try can inspect it.
					connection = connector.getMBeanServerConnection();
							
			}catch (IOException ex) {
				this.logMessage = "Error in MBeanServerConnection ";
				logMessage=printOutStackTrace(logMessage,ex);
				logMessage ="";		
				
				if (connection instanceof JMXConnector) {
					try {
						((JMXConnector) connection).close();
					} catch (IOException ie) {
						logMessage = "Error in while close MBeanServerConnection";
						logMessage=printOutStackTrace(logMessage,ie);
						logMessage ="";	
						
					}//end of catch (IOException ie)
					
				}//end of if (connection instanceof JMXConnector)
									
			}//end of catch (IOException ex)
			
			try{					
				// JMSRuntime yields an ObjectName whose JMSServers attribute is an array with one
				// entry per targeted JMS server; an empty array leaves the measure list empty.
				ObjectName jmsRuntime = (ObjectName) connection.getAttribute(service,"JMSRuntime");
				
				//Get the JMS servers that are targeted for this JMS Runtime 				
				ObjectName jmsServers[] = (ObjectName[]) connection.getAttribute(jmsRuntime, "JMSServers");
				
				
				if(debug){
					debugArrayList.add("<BR> nt \u2014\u2014\u2013Total Targeted JmsServers = "+jmsServers.length);
				}//end of if(debug)
				
	
				// Every getAttribute is a remote call, and appending "" turns a null attribute
				// into the text "null".
				for(int y=0 ; y < jmsServers.length ; y++)
				{
					String name = (String)connection.getAttribute(jmsServers[y], "Name");										
					String BytesReceivedCount =connection.getAttribute(jmsServers[y], "BytesReceivedCount")+"";
					String BytesCurrentCount =connection.getAttribute(jmsServers[y], "BytesCurrentCount")+"";
					String BytesPendingCount =connection.getAttribute(jmsServers[y], "BytesPendingCount")+"";
					String BytesHighCount =connection.getAttribute(jmsServers[y], "BytesHighCount")+"";
					String MessagesReceivedCount =connection.getAttribute(jmsServers[y], "MessagesReceivedCount")+"";
					String MessagesCurrentCount =connection.getAttribute(jmsServers[y], "MessagesCurrentCount")+"";
					String MessagesPendingCount =connection.getAttribute(jmsServers[y], "MessagesPendingCount")+"";
					String MessagesHighCount =connection.getAttribute(jmsServers[y], "MessagesHighCount")+"";
					String DestinationsCurrentCount =connection.getAttribute(jmsServers[y], "DestinationsCurrentCount")+"";
					String DestinationsHighCount =connection.getAttribute(jmsServers[y], "DestinationsHighCount")+"";
					String SessionPoolsCurrentCount =connection.getAttribute(jmsServers[y], "SessionPoolsCurrentCount")+"";
					String SessionPoolsHighCount =connection.getAttribute(jmsServers[y], "SessionPoolsHighCount")+"";
					
					
					
					if(debug){
						debugArrayList.add("<BR> --> JMSServer Name: "+name);
						debugArrayList.add("<BR> --> BytesReceivedCount: "+BytesReceivedCount);
						debugArrayList.add("<BR> --> BytesCurrentCount: "+BytesCurrentCount);
						debugArrayList.add("<BR> --> BytesPendingCount: "+BytesPendingCount);
						debugArrayList.add("<BR> --> BytesHighCount: "+BytesHighCount);
						debugArrayList.add("<BR> --> MessagesReceivedCount: "+MessagesReceivedCount);
						debugArrayList.add("<BR> --> MessagesCurrentCount: "+MessagesCurrentCount);
						debugArrayList.add("<BR> --> MessagesPendingCount: "+MessagesPendingCount);
						debugArrayList.add("<BR> --> MessagesHighCount: "+MessagesHighCount);
						debugArrayList.add("<BR> --> DestinationsCurrentCount: "+DestinationsCurrentCount);
						debugArrayList.add("<BR> --> DestinationsHighCount: "+DestinationsHighCount);
						debugArrayList.add("<BR> --> SessionPoolsCurrentCount Name: "+SessionPoolsCurrentCount);
						debugArrayList.add("<BR> --> SessionPoolsHighCount: "+SessionPoolsHighCount);
						
					}//end of if(debug)
					
					// Thirteen comma-separated fields: the name, then bytes received, current,
					// pending and high, messages in the same order, destinations current and high,
					// and session pools current and high. A server named Q1 gives "WLJMSTest:Q1,"
					// followed by the twelve counts.
					String output="WLJMSTest:"+name+","+BytesReceivedCount+","+BytesCurrentCount+","+BytesPendingCount+","+BytesHighCount+","+
					MessagesReceivedCount+","+MessagesCurrentCount+","+MessagesPendingCount+","+MessagesHighCount+","+
					DestinationsCurrentCount+","+DestinationsHighCount+","+
					SessionPoolsCurrentCount+","+SessionPoolsHighCount;
					
					al_measures.add(output);
					
				}//end of for(int y=0 ; y < jmsServers.length ; y++)
				
	
			}catch(Exception ex){	
				
				// Any failed read stops the loop; lines already added for earlier servers stay in
				// al_measures.
				if(debug)
				{
					this.logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n" ;
					this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage,ex);
					this.debugArrayList.add(this.logMessage);
					this.logMessage = null;
					
				}//end of if(debug)		
				closeConnector();
			}//end of catch(Exception ex)
			
			// Success path: the connector is closed as soon as the reads are done.
			closeConnector();
			
		}catch(Exception e){
			// Catches the connect failures rethrown above; execution falls through, so the result
			// lists below are still built.
			if (debug) {
				this.logMessage = "Zenrero exception  :";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage,e);	
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}//end of if (debug)
			closeConnector();
		}//end of catch(Exception e)
		
		
		
		// Both lists are added on every path that reaches here, so the caller gets two entries
		// even after a failure.
		outputArrayList.add(this.al_measures);
		outputArrayList.add(this.debugArrayList);
		
		
		// Close messages go into debugArrayList after it is already in outputArrayList, and reach
		// the caller through the shared reference.
		if (connection != null){
			this.logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			this.logMessage="";
		
			if (connection instanceof JMXConnector) {
				try {
					((JMXConnector) connection).close();
					this.logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
					
				} catch (IOException ex) {
					
					this.logMessage = "Error in while close MBeanServerConnection ";
					logMessage=printOutStackTrace(logMessage,ex);
					debugArrayList.add(logMessage);
					logMessage ="";
					
				}//end of catch (IOException ex)
			}//end of if (connection instanceof JMXConnector)
			
		}//end of if (connection != null)
		else
		{
			this.logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			debugArrayList.add(logMessage);
			this.logMessage="";
		}//end of else.. if (connection != null)
		
		// closeConnector has already cleared the field on both paths above, so normally only the
		// null message in the else branch is logged.
		if (connector != null){
			this.logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);	
			this.logMessage="";
			
			try {
				connector.close();
				
			} catch (IOException e) {
				this.logMessage = "Exception occur while close the JMX connector ";
				logMessage=printOutStackTrace(logMessage,e);
				logMessage ="";			
			}//end of catch (IOException e)
			
			this.logMessage = "After call close JMX connector ";
			debugArrayList.add(logMessage);
			this.logMessage="";
			
		}//end of  if (connector != null)
		else
		{
			this.logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);	
			this.logMessage="";
		}//end of else.. if (connector != null)
		
		// Set last, after outputArrayList is complete, so the caller never reads a half-built
		// result once it sees done.
		done = true;	
		
	
	}//end of run()
	
	// End of run() method
	
	private ArrayList checkForTimeout(WLJMSTestUsingJMXJSPHelper ct) {
		// Polls ct.done in steps until it is true or the limit passes. On timeout it kills the
		// worker and returns [0.0, messages]; otherwise it returns [1.0, ct.outputArrayList].
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		// Poll interval in ms: the finish is seen at most about 250 ms late.
		long sleepTime = 250L;
		// The timeout in milliseconds, in a local: the worker still reads the field in seconds.
		// For example, 120 becomes 120000, which is 480 checks of 250 ms.
		long timeout = this.timeout * 1000L;
		do {
			suspendForPeriod(sleepTime);
			if(ct.done){
				mainList.add(new Double(1));  				
				mainList.add(ct.outputArrayList);
				
				return mainList;
			}
			totalSleepTime += sleepTime;
			// Limit reached: the sleep time added up so far counts as elapsed time, and time spent
			// outside the sleeps is not counted.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + 
						System.currentTimeMillis();
				

				debugList.add(logMessage);
				logMessage = "";
				
				// The interrupt can wake a blocked sleep or wait. The connector is closed from
				// this thread because the worker may be stuck in a network call, and stop() then
				// ends the thread by force.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :" + 
				System.currentTimeMillis();				
				debugList.add(logMessage);
				logMessage = "";
				

				ct.closeConnector();	
				ct.stop();
				// 0 tells getWLJMSTestUsingJMX that the worker did not finish.
				mainList.add(new Double(0));
				mainList.add(debugList);
		
				
				return mainList;
			}

			// Shortens the last wait to the remaining time. Because the limit is whole seconds in
			// milliseconds, a multiple of 250, every wait stays at 250.
			long nextSleepTime = sleepTime;
			if (timeout - totalSleepTime < 
					nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
		}
		while (sleepTime > 0L);
		logMessage = " sleepTime less than zero in checkForTimeout :" + 
		System.currentTimeMillis();
		
		debugList.add(logMessage);
		logMessage = "";
		
		ct.interrupt();
		Thread.yield();

		ct.closeConnector();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);		
		return mainList;	
	}//end of checkForTimeout()	

	/**
	 * Sleeps until a fixed deadline. If sleep ends early, for example after an interrupt at 100 ms
	 * of 250, the loop sleeps the remaining 150 ms, so interrupts do not shorten the pause.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime =System.currentTimeMillis() + sleepPeriod;
		for (; sleepPeriod > 0L; 
				sleepPeriod = nextMeasureTime - 
				System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}//end of suspendForPeriod()
		

	/**
	 * Returns the full stack trace text of ex as printStackTrace writes it, or ex.toString() if
	 * writing fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex){
		String methodName = "[StackTrace] :";
		StringBuilder logMessage = new StringBuilder(methodName)
		.append(userMessage).append(" :");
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
	
	/**
	 * Daemon threads do not keep the JVM alive, so a connect that hangs past its limit cannot
	 * block exit.
	 */
	private class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}		
	}//end of DaemonThreadFactory
	private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();	
	/**
	 * Connects on a separate thread and waits at most timeout for the outcome, which is either a
	 * connector or the Throwable it raised. A capacity-one queue decides whether the connect or
	 * the timeout came first.
	 */
	private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, final TimeUnit unit,final Map environment) throws IOException {

		final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";

		// Create mbox for connector waiting . .
		final BlockingQueue<Object> mailbox = new ArrayBlockingQueue<Object>(1);
		// A new single-thread executor per call, shut down in the finally block below.
		ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
		executor.submit(new Runnable() {

			public void run() {
				// The offer fails only when the caller has already put its timeout marker in the
				// queue; the late connector is then closed, because nobody will take it.
				try {

					// Do in a thread . .
					connector = JMXConnectorFactory.connect(url,environment);
					if (!mailbox.offer(connector))
						connector.close();

				} catch (Throwable t) {
					mailbox.offer(t);
				}
			}
		});

		Object result = null;
		// Waits for the outcome. On a timeout the empty-string marker is offered to claim the
		// queue; if that offer fails, a result arrived in between and is taken instead.
		try {
			// Wait for result for the timeout or Timeout occure ..
			result = mailbox.poll(timeout, unit);
			if (result == null) {
				if (!mailbox.offer(""))
					result = mailbox.take();
			}
		} catch (InterruptedException e) {
			// Interrupted . .
		} finally {
			// The termination wait is read in milliseconds whatever unit was passed; run passes
			// MILLISECONDS, so both waits match.
			executor.shutdown();
			try {
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
				// Ignore..
			}
		}
		// result is null after a timeout in which the marker was placed, or after an interrupt.
		if (result == null) {
			debugArrayList.add("JMX Connection timed out: " + url);
		}

		if (result instanceof JMXConnector)
			return (JMXConnector) result;
		// A Throwable from the connect thread is rethrown as it is, and any other Throwable is
		// wrapped in an IOException. A null result makes throw raise a NullPointerException, which
		// leaves as a RuntimeException.
		try {
			throw (Throwable) result;
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			//// Should not happen . .
			throw new IOException(e.toString());
		}

	}	
	
	
	
}//end of WLJMSTestUsingJMXJSPHelper
