/*
 * Collects stateless EJB pool counters from a WebLogic server's runtime MBean server over JMX,
 * with a time limit on the whole collection. The public method stores the connection settings in
 * fields, starts this object as a worker thread, and checks its volatile done flag every 250 ms
 * until it is set or the limit in seconds runs out. The worker connects through a daemon-thread
 * task so the connect step has its own shorter limit. It then walks the server, application,
 * component and EJB runtime MBeans and records one comma-separated line per stateless bean.
 * Results come back through shared fields as a two-element list of measure lines and debug
 * messages; on timeout the caller stops the worker and supplies its own debug list.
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

public class WLEJBPoolsTestUsingJMXJSPHelper extends Thread
{
    /**
     * Class name put in front of the messages logged by the worker's exception handlers.
     */
    private String entity = getClass().getName();
    /**
     * Result handed to the caller: element 0 is the measure list and element 1 the debug list. The
     * worker writes it and the polling thread reads it once done is set.
     */
    ArrayList outputArrayList=new ArrayList();
    ArrayList debugArrayList=new ArrayList();
    /**
     * Holds one "WLEJBPoolsTest:" line per stateless EJB pool: the bean name followed by seven
     * counters.
     */
    ArrayList al_measures=new ArrayList();
    ObjectName service;
    MBeanServerConnection connection;
    /**
     * Shared by the worker, the connect task and the timeout path; closeConnector clears it after
     * closing so later close attempts skip it.
     */
    JMXConnector connector = null;                   
    /**
     * Volatile so the polling thread in checkForTimeout sees the worker finish without locking;
     * run sets it just before each of its returns.
     */
    public volatile boolean done = false;

    String host = null;
    int port = 0;
    String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
 String logMessage=null;
 /**
  * Overall limit in seconds; run derives the connect limit from it.
  */
 long timeout;
 /**
  * Ignores close failures and always clears the field, so either thread can call it again without
  * harm.
  */
 protected void closeConnector () {
    if (connector != null) {
        try {
            connector.close ();
        } catch (Exception e) {
        }
        connector = null;
    }
}


public static void main(String[] args)
{

	// Runs one collection with a 120-second limit and prints the returned two-list result.
	WLEJBPoolsTestUsingJMXJSPHelper obj =new WLEJBPoolsTestUsingJMXJSPHelper();
	System.out.println(obj.getWLEJBPoolsTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","PASSWORD","t3",true,120L));
	
	
}

/**
 * Timeout is in seconds. The calling thread waits until the worker finishes or the limit expires.
 * It returns the worker's two-list result, or on timeout a list whose first element is empty and
 * whose second holds the timeout messages.
 */
public ArrayList getWLEJBPoolsTestUsingJMX(String host, int port,String serverName,String s_user,String s_password,String s_protocol,boolean debug,long timeout) {

	this.host = host;
	this.port = port;
	this.serverName = serverName;
	this.s_user = s_user;
	this.s_password = s_password;
	this.s_protocol = s_protocol;
	this.debug = debug;
	
	this.timeout=timeout;
	
	// Starts run on this object; because a thread starts only once, a second call on the same
	// instance throws IllegalThreadStateException.
	this.start();
	ArrayList outList=null;
	ArrayList outputList=new ArrayList();
	int code = 0;
	// The returned list is 1.0 plus the worker's output when the worker finished, or 0.0 plus the
	// timeout debug list.
	outList=checkForTimeout(this);
	if(outList != null && !outList.isEmpty() && outList.size() > 0)
	{
		double d=((Double)outList.get(0)).doubleValue();
		// A flag of 1.0 means run finished, so outputArrayList already holds both lists.
		if(d==1.0)
		{

			outputList=outputArrayList;		
		}
		else
		{
			// On the timeout path, element 1 carries the timeout messages.
			ArrayList al = (ArrayList)outList.get(1);
			outputList=outputArrayList;	
			// If the worker was stopped before it filled its output, the result is built from an
			// empty measure list plus the timeout messages.
			if(outputList == null || outputList.isEmpty() || outputList.size() <= 0)
			{
				outputList.add(new ArrayList());
				outputList.add(al);
			}
			else if(outputList.size()==2 && debug)
			{
				// When debug is on and the worker's result is complete, the timeout messages go
				// onto the end of the worker's debug list instead.
				ArrayList alLst =((ArrayList)outputList.get(1));
				alLst.addAll(al);
			}				
		}
	}
	
	return outputList;
}

 public void run()
 {
    try {
         // Names the ServerRuntime MBean of the chosen server; the tree walk below starts from it.
         this.service = new ObjectName("com.bea" +
                                    ":Name=" + this.serverName + ",Type=ServerRuntime");
        if (this.debug) {

        	this.debugArrayList.add("<BR> Connected after authentication");
        }
    } catch (MalformedObjectNameException mone) {
    	if (this.debug) {
    		logMessage="<BR>zenreRo Exception: ";
    		logMessage=printOutStackTrace(this.entity+":"+logMessage,mone);
    		this.debugArrayList.add(logMessage);
    		logMessage=null;
        }
        closeConnector();
        // Early exits still publish an empty measure list and the debug list before setting done,
        // so the caller finds both lists.
        this.outputArrayList.add(new ArrayList());
        this.outputArrayList.add(this.debugArrayList);
        this.done = true;
        return ;
    } catch (Exception e) {
        if (this.debug) {
        	
        	logMessage="<BR>zenreRo Exception: " + " User name and password provided in test configuration may not be correct.";
        	logMessage=printOutStackTrace(this.entity+":"+logMessage,e);
        	this.debugArrayList.add(logMessage);
        	logMessage=null;
        }
		closeConnector();	    
        this.outputArrayList.add(new ArrayList());
        this.outputArrayList.add(this.debugArrayList);
        this.done = true;
        return ;
    }
    try {
    	
    	// Makes sure no connector is held before a new one is opened.
    	closeConnector();

		 
	    String jndiroot = "/jndi/";
	    String mserver = "weblogic.management.mbeanservers.runtime";
	    // Points the service URL at the runtime MBean server bound under the JNDI path on the
	    // given protocol, host and port.
	    JMXServiceURL serviceURL = new JMXServiceURL(
	       s_protocol, this.host, this.port, jndiroot + mserver);

	    // Credentials go in the JNDI principal and credentials keys, and the provider package lets
	    // JMXConnectorFactory find the protocol handler.
	    Hashtable h = new Hashtable();
	    h.put(Context.SECURITY_PRINCIPAL, this.s_user);
	    h.put(Context.SECURITY_CREDENTIALS, this.s_password);
	    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
	       "weblogic.management.remote");

		// The connect limit is a quarter of the overall timeout in milliseconds, raised to at
		// least 30 s: 120 s gives 30000 ms and 200 s gives 50000 ms. The int cast is applied
		// before the division.
		int jmxconnect_timeout = (int)(this.timeout*1000)/4;
		if (jmxconnect_timeout < 30000) // ensure that the Jmxconnect timeout is atleast 30 seconds
		{
			jmxconnect_timeout = 30000;
		}
		if(jmxconnect_timeout > 0){
			Long timeOutInLong = new Long(jmxconnect_timeout);
			// The same limit becomes the per-request waiting timeout for the connection.
			h.put("jmx.remote.x.request.waiting.timeout",timeOutInLong);
		}	    
		
		try
		{
			// When the connect times out, the helper ends in a NullPointerException, not an
			// IOException, so this catch is skipped and the outer handler receives it.
			this.connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS,h);
			this.debugArrayList.add("JMXConnect "+this.connector);
		}
		catch(IOException ioe)
		{
			
			
			logMessage="Error in JMXConnectorFactor";
			logMessage=printOutStackTrace(logMessage,ioe);
			logMessage="";
			if (this.connector != null)
			{
				logMessage="Going to close the JMX connector ";
				this.debugArrayList.add(logMessage);
				logMessage="";
		            try
		            {
		             	this.connector.close();
		            }
		            catch(IOException ioex)
		            {
		            	logMessage="Exception occur while close the JMX connector";
		            	logMessage=printOutStackTrace(logMessage,ioe);	
		            	logMessage="";
		            }
				logMessage= "After call close JMX connector ";
				this.debugArrayList.add(logMessage);
				logMessage="";
			}
				
			// Rethrown so the outer handler records the failure and the MBean walk is skipped.
			throw ioe;
		}
		try
		{
			// A failure here is logged and the connector closed, but nothing is rethrown, so
			// execution continues to getMBeanServerConnection.
			this.connector.connect();
		}
		catch(Exception ioe)
		{
			logMessage="Error in JMXConnector ";
			logMessage=printOutStackTrace(logMessage,ioe);
			logMessage="";
			if (this.connector != null)
			{
				logMessage="Going to close the JMX connector ";
				this.debugArrayList.add(logMessage);
				logMessage="";
		            try
		            {
		             	this.connector.close();
		            }
		            catch(IOException ioex)
		            {
		            	logMessage="Exception occur while close the JMX connector";
		            	logMessage=printOutStackTrace(logMessage,ioe);	
		            	logMessage="";
		            }
				logMessage= "After call close JMX connector ";
				this.debugArrayList.add(logMessage);
				logMessage="";
			}
				
		}
		try
		{
			// If this fails, connection stays null and the first getAttribute below throws
			// NullPointerException into the outer handler.
			this.connection = this.connector.getMBeanServerConnection();
		}
		catch(IOException ioe)
		{
			
			logMessage="Error in MBeanServerConnection ";
			logMessage=printOutStackTrace(logMessage,ioe);
			logMessage="";
		    if (this.connection instanceof JMXConnector)
		    {
		            try
		            {
		                ((JMXConnector)this.connection).close();
		            }
		            catch(IOException ioex)
		            {
		            	logMessage="Error in while close MBeanServerConnection";
		            	logMessage=printOutStackTrace(logMessage,ioex);			
						logMessage="";
		            }
		    } 
		}        

        // Walk order: ServerRuntime, then ApplicationRuntimes, then ComponentRuntimes filtered to
        // EJB components, then EJBRuntimes filtered to stateless beans, then each bean's
        // PoolRuntime.
        ObjectName[] appRT = (ObjectName[])this.connection.getAttribute(this.service, "ApplicationRuntimes");
        int appLength = appRT.length;
	
	    for (int x = 0; x < appLength; x++) {
            ObjectName[] compRT = (ObjectName[])this.connection.getAttribute(appRT[x], "ComponentRuntimes");
            int compLength = compRT.length;
            for (int y = 0; y < compLength; y++) {
                String componentType = (String)this.connection.getAttribute(compRT[y], "Type");
            
            // Components of any other type are skipped.
            if (componentType.toString().equals("EJBComponentRuntime")) {
                	
               if(this.debug)	
            	{

                   this.debugArrayList.add("Application name: " + (String)this.connection.getAttribute(appRT[x], "Name"));
            		this.debugArrayList.add("  Component name: " + (String)this.connection.getAttribute(compRT[y], "Name"));
                this.debugArrayList.add("Type   : " + componentType.toString());
            	}
                ObjectName[] ejbRTs = (ObjectName[])this.connection.getAttribute(compRT[y], "EJBRuntimes");
                int ejbLength = ejbRTs.length;
                for (int z = 0; z < ejbLength; z++) {
                			String ejbName = (String)this.connection.getAttribute(ejbRTs[z], "Name");
                	        String ejbType = (String)this.connection.getAttribute(ejbRTs[z], "Type");
                	       if ("StatelessEJBRuntime".equals(ejbType)) {
                			   ObjectName myPoolRuntime = (ObjectName)this.connection.getAttribute(ejbRTs[z], "PoolRuntime");
                			   // String.valueOf turns each counter into text whatever its numeric
                			   // type, so no casts are needed to build the line.
                			   String BeansInUseCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "BeansInUseCount"));
                			   String IdleBeansCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "IdleBeansCount"));
                			   String TimeoutTotalCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "TimeoutTotalCount"));
                			   String WaiterTotalCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "WaiterTotalCount"));
                			   String AccessTotalCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "AccessTotalCount"));
                			   String MissTotalCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "MissTotalCount"));
                			   String DestroyedTotalCount = String.valueOf(this.connection.getAttribute(myPoolRuntime, "DestroyedTotalCount")); 
                			
                			   // Example line: WLEJBPoolsTest:MyBean,2,8,0,1,150,3,0, giving
                			   // in-use, idle, timeout total, waiter total, access total, miss
                			   // total and destroyed total in that order.
                			   this.al_measures.add("WLEJBPoolsTest:" + ejbName + "," + BeansInUseCount + "," + IdleBeansCount + "," + TimeoutTotalCount + "," + WaiterTotalCount + "," + AccessTotalCount + "," + MissTotalCount + "," + DestroyedTotalCount);

                			   
                       }
                }
            }
        }
        }
		closeConnector();	    
	      
	}
	catch (Exception e) {
		// A failure in the connect or the walk is logged only when debug is on; measure lines
		// gathered before the failure are kept.
		if (this.debug) {
			logMessage="Zenrero exception  :";
			
		    logMessage=printOutStackTrace(this.entity+":"+logMessage,e);
		    
		    this.debugArrayList.add(logMessage);
		    
		    logMessage=null;
       
    }
		closeConnector();
}

	// Replaces the output list, so a partial measure list still reaches the caller along with the
	// debug messages.
	this.outputArrayList=new ArrayList();
	this.outputArrayList.add(this.al_measures);
    this.outputArrayList.add(this.debugArrayList);

    if(this.connection!=null)
    {
        logMessage="Going to close the MBeanServerConnection ";
        this.debugArrayList.add(logMessage);
        logMessage="";
        // The connection is closed here only if it also implements JMXConnector; otherwise it is
        // left to the connector's close.
        if (this.connection instanceof JMXConnector)
        {
                try
                {
                    ((JMXConnector)this.connection).close();
    				logMessage="MBeanServerConnection is closed ";
    				this.debugArrayList.add(logMessage);	
                }
                catch(IOException ioex)
                {
					logMessage="Error in while close MBeanServerConnection ";
					logMessage=printOutStackTrace(logMessage,ioex);		
					this.debugArrayList.add(logMessage);
					logMessage="";
				}	        
         }               
    
    }
	else
	{
		logMessage="JMBeanServerConnection null,so no need to close the MBeanServerConnection";
        this.debugArrayList.add(logMessage);
        logMessage="";
	}    
	// closeConnector has already cleared this field unless the abandoned connect task has set it
	// since, so the else branch normally runs.
	if (this.connector != null)
	{
		logMessage="Going to close the JMX connector ";
        this.debugArrayList.add(logMessage);
        logMessage="";
            try
            {
             	this.connector.close();
            }
            catch(IOException ioe)
            {
            	logMessage="Exception occur while close the JMX connector ";
            	logMessage=printOutStackTrace(logMessage,ioe);		
    			logMessage="";
            }
		logMessage= "After call close JMX connector ";
		this.debugArrayList.add(logMessage);
		logMessage="";
	}
	else
	{
		logMessage="JMX connector null,so no need to close the jmx connection";
        this.debugArrayList.add(logMessage);
        logMessage="";
	}
    this.done = true;
 }
//Checks for timeout if the test is not completed
private ArrayList checkForTimeout(WLEJBPoolsTestUsingJMXJSPHelper ct)
{
	// Timeout messages collect here, not in the worker's list.
	ArrayList debugList=new ArrayList();
	ArrayList mainList=new ArrayList();
	String logMessage=null;
	// Counts nominal sleep time, not wall-clock time.
	long totalSleepTime = 0;
	long sleepTime = 250; // check every 0.25 seconds
	// Converts the timeout from seconds to milliseconds in a local; the worker still reads the
	// field in seconds.
	long timeout=this.timeout*1000;

	// Example with a 1.1 s limit: checks run at 250, 500, 750 and 1000 ms, then the step shrinks
	// to 100 ms and the check at 1100 ms times out.
	do
	{
	    suspendForPeriod(sleepTime);

            if(ct.done)
			{
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			else
			{
			    totalSleepTime += sleepTime;
			    if(totalSleepTime >= timeout){
					logMessage="Timed out and hence going to kill the thread :" +System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage="";	
					// The worker is interrupted, its shared connector closed and the thread
					// stopped, so a worker blocked in a remote call is ended.
					ct.interrupt();
					Thread.yield();
    			    logMessage=" Timed out and killed the thread :" +System.currentTimeMillis();
	    		    debugList.add(logMessage);
		    	    logMessage="";
					ct.closeConnector();
					ct.stop();
					// 0 tells the caller the worker did not finish.
					mainList.add(new Double(0));
					mainList.add(debugList);
					return mainList;
			    }
			    // Adjust the sleep time to avoid overshooting the timeout. This will make the
			    // timeout more accurate, especially for longer timeouts (2 minutes and over).

			    long nextSleepTime = sleepTime;

			    // Shortens the last step so the final check falls exactly on the limit.
			    if((timeout - totalSleepTime) < nextSleepTime){

				nextSleepTime = timeout - totalSleepTime;
			    }

			    sleepTime = nextSleepTime;
			}

	}while(sleepTime > 0);
	// Reached only if the step shrinks to zero or below; the worker is then ended the same way as
	// on a timeout.
	logMessage=" sleepTime less than zero in checkForTimeout :" +System.currentTimeMillis();
	debugList.add(logMessage);
	logMessage="";	
	ct.interrupt();
	Thread.yield();

	ct.closeConnector();
	ct.stop();
	mainList.add(new Double(0));
	mainList.add(debugList);
	return mainList;
}

/**
 * This method suspends the main thread for a specified period
 *
 *  @param sleepPeriod long
 */
private void suspendForPeriod(long sleepPeriod)
{
	 // The deadline is fixed before sleeping, so after an early wakeup only the remaining time is
	 // slept.
	 long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;



	  while(sleepPeriod > 0)
	  {

		try{
			Thread.sleep(sleepPeriod);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}

		//   The sleep may end before the specified period, e.g. on an InterruptedException.
		//   Therefore, we recalculate the time difference and sleep again.

		long currentTime = System.currentTimeMillis();
		sleepPeriod = nextMeasureTime - currentTime;
	  }
}

/**
 * Returns the exception's printed stack trace, or its toString if printing fails.
 */
public String printOutStackTrace(String userMessage,Exception ex)

{
	String logMessage="[StackTrace] :"+userMessage+" :";
	String execptionMessage=null;
	try
	{	
		StringWriter    sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		execptionMessage=sw.toString();  
		pw.close();
	}
	catch(Exception e1)
	{
		execptionMessage=ex.toString(); 
	}
	return execptionMessage;
}

   /**
    * Daemon threads keep a stuck connect task from holding the JVM open at exit.
    */
   private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();
    /**
     * Runs JMXConnectorFactory.connect on a separate thread and waits at most the given time,
     * receiving the result through a one-slot mailbox.
     */
    private JMXConnector connectWithTimeoutForWebLogic12(
	final JMXServiceURL url,
	long timeout,
	TimeUnit unit,
	final Map environment)
	throws IOException
			{

		String methodName="[ connectWithTimeoutForWebLogic12 ] :";

		// Holds at most one item: the connector, the connect failure, or a marker the caller
		// places after a timeout.
		final BlockingQueue<Object> mailbox = new ArrayBlockingQueue<Object>(1);

		ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
		executor.submit(
			new Runnable() {
				public void run() {
					try {
						// Also writes the shared connector field directly, even after the caller
						// has stopped waiting.
						connector =  JMXConnectorFactory.connect(url, environment);

						// The offer fails only if the caller's timeout marker already fills the
						// slot, so a late connector is closed rather than left open.
						if (!mailbox.offer(connector)) {
							connector.close();
						}
					} catch (Throwable t) {



						mailbox.offer(t);

					}
				}
			});
		Object result = null;
		try {
			result = mailbox.poll(timeout, unit);



			if (result == null) {
				// Marks the wait as abandoned; if the slot is already taken, the task finished in
				// the meantime and its result is taken instead.
				if (!mailbox.offer("")) {
					result = mailbox.take();
				}
			}
		} catch (InterruptedException e) {
		} finally {
			executor.shutdown();
			try {
				// Waits up to the same limit again for the task to end; shutdown alone does not
				// stop a connect already running.
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) { // ignore
			}
		}
		if (result == null) {
			debugArrayList.add("JMX Connection timed out: "+ url);


		}
		if (result instanceof JMXConnector) {

			return ((JMXConnector) result);
		}
		// Rethrows the task's failure with its own type; a null result makes the throw itself
		// raise NullPointerException.
		try {
			throw (Throwable) result;
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// In principle this can't happen but we wrap it anyway



			throw new IOException(e.toString());

		}
	}
	
	
	private class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	}

}
