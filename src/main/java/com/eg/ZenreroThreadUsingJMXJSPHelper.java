/*
 * Collects thread-pool measures for each execute queue of a WebLogic server over JMX and hands
 * them back as a two-element list of measure strings and debug lines. The calling thread stores
 * the connection settings, starts this object as a worker, and polls the volatile done flag in
 * checkForTimeout. The worker builds the ServerRuntime name and opens a connector through
 * connectWithTimeoutForWebLogic12, which runs the connect on a daemon executor and passes the
 * outcome back through a one-slot queue. It then reads each queue's attributes and publishes its
 * results in outputArrayList before setting done. On timeout the waiting thread interrupts the
 * worker, closes the shared connector and stops the worker, returning only its own messages.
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

import weblogic.management.runtime.ExecuteThread;

/**
 * Thread that reads WebLogic execute-queue measures over JMX. The caller drives it through
 * getZenreroThreadUsingJMX, which starts this same instance, so each instance can serve one call
 * only; a second start() throws IllegalThreadStateException.
 */
public class ZenreroThreadUsingJMXJSPHelper extends Thread{
    /**
     * Class name used as a prefix on debug messages so they can be traced to this collector.
     */
    private String entity = this.getClass().getName();
    /**
     * Filled by the worker as [measure strings, debug lines], or [empty list, debug lines] after
     * an early failure, and read by the caller only once done is true.
     */
    ArrayList outputArrayList = new ArrayList();

    ArrayList debugArrayList = new ArrayList();

    ArrayList al_measures =     new ArrayList();

    ObjectName service;

    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Written last by the worker and polled by the waiting thread; because it is volatile, the
     * caller sees every list written before it.
     */
    public volatile boolean done=false;

    String host = null;
    int port = 0;
    String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;

    String logMessage = null;
    /**
     * Held in seconds; checkForTimeout converts it to milliseconds in a local, and run derives the
     * connect timeout from it.
     */
    long timeout;



    /**
     * Can be called from both the worker and the timing-out caller thread; close errors are
     * ignored and the field is cleared so later calls do nothing.
     */
    protected void closeConnector() {
   	    if (connector != null) {
            try {
                connector.close();
            } catch (Exception e) {

            }
            connector = null;
        }
   	}



    public static void main(String []args){

        ZenreroThreadUsingJMXJSPHelper obj = new ZenreroThreadUsingJMXJSPHelper();


        System.out.println(obj.getZenreroThreadUsingJMX("192.168.8.243",7001, "AdminServer", "weblogic", "<password>", "t3",true,120));



    }

		/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		* Method Description : Runs the collector thread and waits for it
		*     until the timeout (in seconds) expires.
		*
		*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    public ArrayList  getZenreroThreadUsingJMX(String host, int port, String serverName, String s_user, String s_password, String s_protocol,boolean debug,long timeout){
        // The settings are copied into fields before start() so the worker thread sees them when
        // run begins.
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug = debug;
        this.timeout = timeout;
        start();
        ArrayList outputList = new ArrayList();
        int code = 0;
        // Blocks the calling thread; the result is [1.0, worker output] when the worker finished,
        // or [0.0, timeout messages] when it was stopped.
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0)
        {
    		double d = ((Double)outList.get(0)).doubleValue() ;
    		if ( d == 1 )
    		{
    			outputList = this.outputArrayList;
    		}
    		else
    		{
    			// Timeout path: al holds the waiting thread's kill messages, not measures.
    			ArrayList al = (ArrayList) outList.get(1);
    			outputList = this.outputArrayList ;
                // If the worker had already published its two lists and debug is on, the timeout
                // messages are appended to its debug list; if it was stopped before publishing,
                // the result becomes [empty list, timeout messages].
                if (outputList != null && !outputList.isEmpty() && outputList.size() > 0){
                    if ( outputList.size() == 2 && debug == true )
                    {
    				    ArrayList alLst = (ArrayList) outputList.get(1) ;
    				    alLst.addAll(al) ;
    			    }
                }
                else {
       				outputList.add(new ArrayList());
       				outputList.add(al);
       			}
    		}
    	}
        // Always a list the caller can index as [measures, debug] once either branch has filled
        // it.
        return outputList;
    }


    public void run(){

        try {

            // The ServerRuntime MBean is addressed by the server name; a name with characters not
            // allowed in an ObjectName ends the run through the first catch.
            service = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
            if(debug){
                debugArrayList.add(new String("<BR> Connected after authentication" ));
            }

        } catch (MalformedObjectNameException m_e) {
            if (debug) {
                logMessage = "<BR>zenreRo Exception: ";
                logMessage = printOutStackTrace(entity + ":" + logMessage, m_e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            // Early exit publishes an empty measure list with the debug trail and sets done so the
            // waiting thread returns at its next poll.
            closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
        catch (Exception m_e) {
            if (debug) {
                logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
                logMessage = printOutStackTrace(entity + ":" + logMessage, m_e);
                debugArrayList.add(logMessage);
                logMessage = null;
            }
            closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }

        try{



            // Drops any connector left from earlier work before a new one is opened.
            closeConnector();
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";

            // The JNDI path selects WebLogic's runtime MBean server; s_protocol is the transport,
            // such as "t3" in main.
            JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

            // Credentials go in the JNDI security keys, and the provider package tells
            // JMXConnectorFactory where to find WebLogic's client for the protocol.
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);

            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

            // Minimum timeout for establishing JMX connection with weblogic is 30 seconds.
            int jmxconnect_timeout = (int) (timeout * 1000) / 4;
            // A quarter of the overall timeout, floored at 30000 ms: timeout 120 s gives 120000/4
            // = 30000, 60 s gives 15000 raised to 30000, and 400 s gives 100000.
            if ( jmxconnect_timeout < 30 * 1000) jmxconnect_timeout = 30 * 1000;
            if (jmxconnect_timeout > 0) {
                Long timeOutInLong = new Long(jmxconnect_timeout);
                // The same limit is also passed as the request waiting timeout for calls made over
                // the connector.
                h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
            }


            try {
                // The connect runs with a bounded wait; on IOException any connector is closed and
                // the exception is rethrown to the outer catch, which skips the measure reading.
                connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
                debugArrayList.add("JMXConnect "+connector);
            } catch (IOException e) {
                logMessage = "Error in JMXConnectorFactor";
                logMessage = printOutStackTrace(logMessage, e);

                logMessage = "";
                if (connector != null)
                {
                    logMessage = "Going to close the JMX connector ";
                    debugArrayList.add(logMessage);
                    logMessage = "";
                    try
                    {
                        connector.close();
                    }catch (IOException ioex)
                    {
                        logMessage = "Exception occur while close the JMX connector";
                        logMessage = printOutStackTrace(logMessage, e);
                        logMessage = "";
                    }
                    logMessage = "After call close JMX connector ";
                    debugArrayList.add(logMessage);
                    logMessage = "";
                }
                throw e;
            }
            try {
                // The connector returned by JMXConnectorFactory.connect is already connected, and
                // connecting again has no effect; a failure here is logged and the connector
                // closed, but execution continues.
                connector.connect();
            }
            catch (Exception e) {
                logMessage = "Error in JMXConnector ";
                logMessage = printOutStackTrace(logMessage, e);

                logMessage = "";
                if (connector != null)
                {
                    logMessage = "Going to close the JMX connector ";
                    debugArrayList.add(logMessage);
                    logMessage = "";
                    try
                    {
                        connector.close();
                    }catch (IOException ioex)
                    {
                        logMessage = "Exception occur while close the JMX connector";
                        logMessage = printOutStackTrace(logMessage, e);
                        logMessage = "";
                    }
                    logMessage = "After call close JMX connector ";
                    debugArrayList.add(logMessage);
                    logMessage = "";
                }
            }

            try {
                // If this fails, connection is still null, so the first getAttribute call below
                // throws and is handled by the measure-reading catch.
                connection = connector.getMBeanServerConnection();
            }
            catch (IOException e) {
                logMessage = "Error in MBeanServerConnection ";
                logMessage = printOutStackTrace(logMessage, e);
                logMessage = "";
                // Closing here is attempted only when the connection object also implements
                // JMXConnector.
                if (connection instanceof JMXConnector){
                    try{
                        ((JMXConnector)connection).close();
                    } catch (IOException ioex) {
                        logMessage = "Error in while close MBeanServerConnection";
                        logMessage = printOutStackTrace(logMessage, ioex);
                        logMessage = "";
                    }
                }

            }


            try {
                // One ObjectName is returned for each execute queue of the server, and each one is
                // read in turn below.
                ObjectName[] executeQueueRuntimes = (ObjectName[]) connection.getAttribute(service, "ExecuteQueueRuntimes");

                int exeQRTLength = executeQueueRuntimes.length;

                long heapFree=-5;
      		    long heapTotal=-5;

      		    Integer serviced=0;
      		    Double percentageutilization = null;
      		    String servicedString="";

                for (int i = 0; i < exeQRTLength; i++) {

                    String name = (String) connection.getAttribute(executeQueueRuntimes[i], "Name");
                    // Each attribute is a separate remote call on the queue's MBean; the casts
                    // assume WebLogic returns Integer values.
                    Integer getExecuteThreadCurrentIdleCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ExecuteThreadCurrentIdleCount");
                    Integer getPendingRequestCurrentCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "PendingRequestCurrentCount");
                    Integer getServicedRequestTotalCount = (Integer) connection.getAttribute(executeQueueRuntimes[i], "ServicedRequestTotalCount");

                    // The thread count is taken from the length of the ExecuteThreads array, not
                    // from a separate count attribute.
                    ExecuteThread[] threads = (ExecuteThread[]) connection.getAttribute(executeQueueRuntimes[i], "ExecuteThreads");

                    int getExecuteThreadCount = threads.length;

                      if(getExecuteThreadCount == 0)	//no threads in the queue, avoid dividing by zero
                      {
                        percentageutilization = 0.0;
                      }
                      else
                      {
                        // Busy threads as a percentage of all threads: 15 threads with 3 idle
                        // gives (15 - 3) * 100.0 / 15 = 80.0.
                        Double d = (getExecuteThreadCount - getExecuteThreadCurrentIdleCount) * 100.0;
                        percentageutilization =  d/getExecuteThreadCount;

                      }

                      if(debug)
                      {
                          debugArrayList.add("<BR>~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                          debugArrayList.add("<BR>IdleThreads : "+getExecuteThreadCurrentIdleCount);
                          debugArrayList.add("<BR>% thread utilization : "+percentageutilization);
                          debugArrayList.add("<BR>getPendingRequestCurrentCount : "+getPendingRequestCurrentCount);
                          debugArrayList.add("<BR>getServicedRequestTotalCount : "+getServicedRequestTotalCount);
                          debugArrayList.add("<BR>getExecuteThreadCount : "+getExecuteThreadCount);
                          debugArrayList.add("<BR>******************************************************************");
                      }

                      // Format is zenreRoWLTHREAD:name,idle,utilization,pending,serviced, with one
                      // entry per execute queue.
                      String output =
                         new StringBuilder("zenreRoWLTHREAD:")
                          .append(name).append(",").append(getExecuteThreadCurrentIdleCount)
                          .append(",").append(percentageutilization).append(",")
                          .append(getPendingRequestCurrentCount).append(",")
                          .append(getServicedRequestTotalCount).toString();

                      // One string is added per queue, so a failure partway through the loop
                      // leaves the queues already read in al_measures.
                      al_measures.add(output);

                }  // for ends

                // release the connector once the measures are read
    			closeConnector();

            } catch (Exception m_e) {
                if(debug){
                    logMessage = " <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n";
                    logMessage = printOutStackTrace(entity + ":" + logMessage, m_e);
                    debugArrayList.add(logMessage);
                    logMessage = null;
                }
                closeConnector();
            }


        } catch (Exception e){
            if(debug){
                  logMessage = "Zenrero exception  :";
                  logMessage = printOutStackTrace( entity +":" + logMessage,e);
                  debugArrayList.add(logMessage);
                  logMessage = null;

            }
            closeConnector();

        }
        //the below code is to close MBeanConnection and JMX connection
        outputArrayList = new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);
        // A closing message is logged whenever a connection was obtained, but close is called only
        // when the object also implements JMXConnector.
        if (connection != null)
        {
            logMessage = "Going to close the MBeanServerConnection ";
            debugArrayList.add(logMessage);
            logMessage = "";

            if (connection instanceof JMXConnector)
            {
                try
                {
                    ((JMXConnector)connection).close();
                    logMessage = "MBeanServerConnection is closed ";
                    debugArrayList.add(logMessage);
                }
                catch (IOException e)
                {
                    logMessage = "Error in while close MBeanServerConnection ";
                    logMessage = printOutStackTrace(logMessage, e);
                    debugArrayList.add(logMessage);
                    logMessage = "";
                }
            }
        }
        else
        {
            logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
            debugArrayList.add(logMessage);
            logMessage = "";
        }
        //disconnect the connector
        if (connector != null)
        {
            logMessage = "Going to close the JMX connector ";
            debugArrayList.add(logMessage);
            logMessage = "";
            try
            {
                connector.close();

            }catch (IOException ioex)
            {
                logMessage = "Exception occur while close the JMX connector ";
                logMessage = printOutStackTrace(logMessage, ioex);
                logMessage = "";
            }
            logMessage = "After call close JMX connector ";
            debugArrayList.add(logMessage);
            logMessage = "";
        }
        else
        {
            logMessage = "JMX connector null,so no need to close the jmx connection";
            debugArrayList.add(logMessage);
            logMessage = "";
        }
        // Must remain the last write: the waiting thread reads outputArrayList as soon as this
        // becomes true.
        done = true;


    }// run ends



    /**
     * Runs on the calling thread and polls in 250 ms steps until done or the timeout: 120 s allows
     * up to 480 polls, and a timeout of 0 gives up after the first 250 ms sleep.
     */
    private ArrayList checkForTimeout(ZenreroThreadUsingJMXJSPHelper ct){
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0l;
        long sleepTime = 250; //overridden at the end of the next statement
        // Converts to milliseconds in a local; the worker still reads the field in seconds.
        long timeout = this.timeout * 1000;

        do
        {
            suspendForPeriod(sleepTime);
            // Done is checked only after each sleep, so a finished worker is noticed up to one
            // step late.
            if (ct.done) {
                mainList.add(new Double(1));
                mainList.add(ct.outputArrayList);
                return mainList;
             }
            totalSleepTime += sleepTime;

            if (totalSleepTime >= timeout)
            { //timed out
                logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // The interrupt wakes blocking waits, closing the connector breaks any pending
                // remote call, and stop then ends the worker thread.
                ct.interrupt();
                Thread.yield();
                logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.closeConnector() ;
                ct.stop() ;
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            else
            {
                long nextSleepTime = sleepTime;
                // Shortens the final step so the total wait does not overshoot the timeout.
                if ((timeout - totalSleepTime) < nextSleepTime)
                {
                    nextSleepTime = (timeout - totalSleepTime);
                }

                sleepTime = nextSleepTime;
            }
        } while (sleepTime > 0) ;

        logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.interrupt();
        Thread.yield();
        ct.closeConnector() ;
        ct.stop() ;
        mainList.add(new Double(0));
        mainList.add(debugList);
        return mainList;
    }

    /**
     * Sleeps until a fixed deadline; if woken early, for example by an interrupt after 100 of 250
     * ms, it sleeps again for the remaining time, about 150 ms.
     */
    private void suspendForPeriod(long sleepPeriod)
    {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        long currentTime;

        while (sleepPeriod > 0)
        {
            // Interruptions are printed and ignored so the caller's polling interval stays intact.
            try
            {
                // This client will function even if it is interrupted
                Thread.sleep(sleepPeriod);
            }
            catch (Exception e)
            {
                System.out.println(e) ;
            }

            currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
       }
    }





    /**
     * The returned string is the stack trace text alone; if writing it fails, ex.toString() is
     * returned instead.
     */
    public String printOutStackTrace(String userMessage, Exception ex){
        String userMessageTmp = "[StackTrace] :" ;
        String execptionMessage = null;

        userMessageTmp += userMessage + " :";
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        }catch (Exception e){
            execptionMessage = ex.toString();
        }
        return execptionMessage;

    }


    /**
     * Daemon threads keep a connect call that never returns from holding the JVM open at exit.
     */
    private class DaemonThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {

            Thread t = Executors.defaultThreadFactory().newThread(r);

            t.setDaemon(true);

            return t;

        }

    }



    /**
     * Shared by every connect attempt made by this object.
     */
    private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

    /**
     * Runs the blocking JMX connect on a helper thread and waits at most the given time; it
     * returns the connector or rethrows the connect failure with its original type.
     */
    private JMXConnector connectWithTimeoutForWebLogic12(

        final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment)

        throws IOException {



        final String methodName = "[ connectWithTimeoutForWebLogic12 ] :";



        // With a capacity of one, whichever side offers first wins the slot: the connect task with
        // its result, or the waiter with the give-up marker.
        final BlockingQueue mailbox = new ArrayBlockingQueue(1);



        ExecutorService executor =

                Executors.newSingleThreadExecutor(daemonThreadFactory);

        executor.submit(new Runnable() {

            public void run() {

                try {

                    // The task also stores the connector in the shared field directly, so
                    // closeConnector can reach a connection that finishes late.
                    connector = JMXConnectorFactory.connect(url, environment);

                    // A failed offer means the waiter already left its give-up marker, so the late
                    // connector is closed here.
                    if (!mailbox.offer(connector))

                        connector.close();

                } catch (Throwable t) {

                    // Any failure is delivered as the Throwable itself, and the waiter rethrows
                    // it.
                    mailbox.offer(t);

                }

            }

        });



        Object result = null;

        boolean waitInterrupted = false;

        // Waits up to timeout in the given unit for either a connector or a Throwable.
        try {

            // wait for result/exception of calling connect on the connector

            result = mailbox.poll(timeout, unit);

            // A null result after poll means the wait timed out with nothing delivered yet.
            if (result == null) {

                // if the result/exception is not available then

                // we need offer the empty string in mailbox.

                // If we are able to offer the empty string in to mailbox

                // then for sure that current thread will wait until

                // someone puts result/exception in to mailbox.



                if (!mailbox.offer("")) {

                    // The offer fails only if the task filled the slot between the poll and the
                    // offer, so take returns that result at once.
                    result = mailbox.take();

                }

            }

        } catch (InterruptedException e) {

            // Recorded so the shutdown below is not repeated; result stays null and is treated
            // like a timeout.
            waitInterrupted = true;

            // shutdown does not cancel a running connect; awaitTermination waits up to timeout,
            // read here as milliseconds to match the caller's unit.
            executor.shutdown();

            try { executor.awaitTermination(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException e1) {}

            // not throwing as this method is called internally

        } catch (Throwable e) {

            executor.shutdown();

            try { executor.awaitTermination(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException e1) {}

            throw e;

        }



        // the executor has already been shut down when the wait was interrupted
        if (!waitInterrupted) {

            // Normal path: releases the helper thread once its task has ended, waiting at most
            // timeout milliseconds.
            executor.shutdown();

            try { executor.awaitTermination(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}

            //InterruptedException should never happen. But putting an try catch block to eliminate potential double handling

            //and suppress if there is any error for getting resource cleanup using the executor w/o receiving the interrupt signal.

        }



        // Null covers both a timed-out wait and an interrupted one.
        if (result == null) {

            debugArrayList.add("JMX Connection timed out: " + url);

        }



        if (result instanceof JMXConnector)

            return (JMXConnector) result;



        try {

            // Rethrows the delivered failure; a null result makes throw raise a
            // NullPointerException, which the RuntimeException branch passes on to the caller.
            throw (Throwable) result;

        } catch (IOException e) {

            throw e;

        } catch (RuntimeException e) {

            throw e;

        } catch (Error e) {

            throw e;

        } catch (Throwable e) {

            // This should be impossible

            throw new IOException(e.toString());

        }

  }

}
