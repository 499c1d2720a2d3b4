/*
 * Collects per-EJB transaction counters from a WebLogic server over JMX, running the remote work
 * on its own thread under a time limit. The caller invokes getWLEJBTransactionTestUsingJMX, which
 * stores the settings in fields, starts this object as a thread, and then polls in checkForTimeout
 * until run sets the volatile done flag or the limit passes, after which the thread is stopped.
 * run builds the server runtime ObjectName, connects through connectWithTimeoutForWebLogic12,
 * walks the application, component and EJB runtime MBeans, and fills al_measures. The result is a
 * two-element list with the measure strings first and the debug messages second.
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

/**
 * Each instance serves one measurement, since a Thread can be started only once; a second call on
 * the same object would make start throw IllegalThreadStateException.
 */
public class WLEJBTransactionTestUsingJMXJSPHelper extends Thread{
    private String entity = getClass().getName();
    /**
     * Result handed back to the caller: after a normal run it holds al_measures at index 0 and
     * debugArrayList at index 1; on an early failure index 0 is an empty list.
     */
    ArrayList outputArrayList = new ArrayList();				
    /**
     * Progress and error messages; many are added only when debug is true, but the connect and
     * close steps are logged regardless.
     */
    ArrayList debugArrayList = new ArrayList();				
    /**
     * One string per EJB, e.g. WLEJBTransactionTest:OrderBean,10,2,0 for 10 committed, 2 rolled
     * back and 0 timed-out transactions.
     */
    ArrayList al_measures = new ArrayList();					

    ObjectName service;	
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Written by the worker thread at the end of run and read by the polling thread in
     * checkForTimeout; volatile so the poller sees the update.
     */
    public  volatile boolean done = false;

    String host = null; 
    int port = 0;
    String serverName = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;	
    boolean debug = false;


    String logMessage = null;

    /**
     * In seconds; checkForTimeout and the connect timeout both derive milliseconds from it.
     */
    long timeout;

    /**
     * Closes the connector and clears the field, swallowing close errors; called from both the
     * worker and, after a timeout, the polling thread, so it may run while run is still using the
     * connector.
     */
    protected void closeConnector(){
        if (connector != null) {
            try {
                connector.close();
            } catch (Exception e) {
            }
            connector = null;
        }
    }

    /**
     * Sample invocation with a 120 second limit that prints the two-element result list.
     */
    public static void main(String[] args) {
        WLEJBTransactionTestUsingJMXJSPHelper obj=new   WLEJBTransactionTestUsingJMXJSPHelper();
        System.out.println(obj.getWLEJBTransactionTestUsingJMX("192.168.8.243",7001,"AdminServer","weblogic","<password>","t3",true,120L));
    }

    /**This method is used to fetch the EJB Transaction runtime related information.
        @return  ArrayList
     */

    public ArrayList getWLEJBTransactionTestUsingJMX(String host,int port,String serverName,String s_user,String s_password,String s_protocol,boolean debug,long timeout)
    {
        // Settings are copied to fields because run takes no arguments and reads them on the
        // worker thread.
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.s_user = s_user;
        this.s_password = s_password;
        this.s_protocol=s_protocol;
        this.debug = debug;
        this.timeout=timeout;
        // start launches run on a new thread, and checkForTimeout then blocks this thread until
        // run finishes or the limit passes.
        start();
        ArrayList outputList = new ArrayList();
        int code = 0;
        ArrayList outList = checkForTimeout(this);
        if(outList != null && !outList.isEmpty() && outList.size()>0){
            double d =  ((Double)outList.get(0)).doubleValue();
            // A code of 1 means run finished, so its own result list is returned as is.
            if(d == 1){
                outputList = outputArrayList;
            }else{
                // Code 0 means timeout, and index 1 holds the watcher's timeout messages; if run
                // had not yet built its result, an empty measure list plus these messages is
                // returned, otherwise they are appended to run's debug list only in debug mode.
                ArrayList al = (ArrayList)outList.get(1);
                // outputList refers to the field itself, so the adds below change outputArrayList.
                outputList = outputArrayList;
                if(outputList == null || outputList.isEmpty() || outputList.size()<=0){
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }else{
                    if(outputList.size() == 2 && debug){
                        ArrayList alLst = (ArrayList)outputList.get(1);
                        alLst.addAll(al);
                    }
                }
            }
        }

        return outputList;
    }





    /**This method is main method where we do the complete programing logic*/
    public void run()
    {
        try{
            // Names the ServerRuntime MBean of the given server in the com.bea domain; a server
            // name with characters not allowed in an ObjectName lands in the
            // MalformedObjectNameException branch.
            service = new ObjectName("com.bea:"+ "Name=" + serverName + "," + "Type=ServerRuntime");
            if(debug)debugArrayList.add("<BR> Connected after authentication");
        }catch (MalformedObjectNameException e) {
            if(debug){
                logMessage ="<BR>zenreRo Exception: ";
                logMessage = printOutStackTrace(entity+":"+logMessage,e);
                debugArrayList.add(logMessage);logMessage =null;
            }

            // Both failure branches publish an empty measure list with the debug messages and set
            // done, so the poller returns at once instead of waiting out the timeout.
            closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }catch(Exception e){
            if(debug){
                logMessage ="<BR>zenreRo Exception:  User name and password provided in test configuration may not be correct.";
                logMessage = printOutStackTrace(entity+":"+logMessage,e);
                debugArrayList.add(logMessage);logMessage =null;
            }
            closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }


        try   {
            // Drops any connector left from before, so the field refers only to the one created
            // below.
            closeConnector();
            String jndiroot = "/jndi/";
           
             String mserver = "weblogic.management.mbeanservers.runtime";	   
    
            // Targets the runtime MBean server under /jndi/ with the given protocol (t3 in main),
            // and passes the credentials plus the WebLogic protocol provider package in the
            // environment.
            JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port,jndiroot + mserver);
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");	   
            
            // A quarter of the overall timeout in milliseconds, but at least 30000: a timeout of
            // 120 gives 120000/4 = 30000, and a timeout of 60 gives 15000, which is raised to
            // 30000.
            int jmxconnect_timeout = (int)(timeout*1000)/4;
            if(jmxconnect_timeout < 30000 ){
                jmxconnect_timeout = 30000;
            }
            //to make JMX respect timelimit, threadpool request wait timeout needs to be set on the client side
            if(jmxconnect_timeout > 0){
                Long timeOutInLong = new Long(jmxconnect_timeout);
                h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
            }      
            
             
            try {
                // Waits at most jmxconnect_timeout ms; a timeout or a connect failure surfaces as
                // an exception here.
                connector = this.connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);

                debugArrayList.add("JMXConnect " + connector);	   
            } catch(IOException e) {	   
                logMessage = "Error in JMXConnectorFactor";
                printOutStackTrace(logMessage,e);logMessage="";
                if (connector != null) {
                    logMessage = "Going to close the JMX connector ";
                    debugArrayList.add(logMessage);logMessage="";
                    try{
                        connector.close();
                    }catch(IOException e2){
                        logMessage = "Exception occur while close the JMX connector";
                        printOutStackTrace(logMessage,e);logMessage="";
                    }
                    logMessage = "After call close JMX connector ";
                    debugArrayList.add(logMessage);logMessage="";
                }
                // Rethrowing sends control to the outer catch, which skips the MBean walk; run
                // still publishes an empty measure list and sets done.
                throw e;
            }	   
            try{
                // The factory has already connected the connector, and calling connect again on a
                // connected connector has no effect. These catches only log and do not return. A
                // failed connect above is rethrown to the outer catch, so the connector is not null.
                connector.connect();
            }catch(Exception connEx) {
                logMessage = "Error in JMXConnector ";
                printOutStackTrace(logMessage,connEx);logMessage="";
                if (connector != null) {
                    logMessage = "Going to close the JMX connector ";
                    debugArrayList.add(logMessage);logMessage="";
                    try{
                        connector.close();
                    }catch(IOException e2){
                        logMessage = "Exception occur while close the JMX connector";
                        printOutStackTrace(logMessage,connEx);logMessage="";
                    }
                    logMessage = "After call close JMX connector ";
                    debugArrayList.add(logMessage);logMessage="";
                }
            }


            try{
                // If this fails, connection stays null and the getAttribute below throws into the
                // outer catch.
                connection = connector.getMBeanServerConnection();
            }catch(IOException e1){
                logMessage = "Error in MBeanServerConnection ";
                printOutStackTrace(logMessage,e1);logMessage="";
                if(connection instanceof JMXConnector){
                    try{	      ((JMXConnector)connection).close();	}
                    catch(IOException e3){	   
                        logMessage = "Error in while close MBeanServerConnection";
                        printOutStackTrace(logMessage,e3);logMessage="";
                    }	
                }
            }

            // Walks the application runtimes, then their component runtimes, and reads transaction
            // counters only from components whose Type is EJBComponentRuntime.
            ObjectName[] appRT = (ObjectName[])connection.getAttribute(service, "ApplicationRuntimes");	   

            int appLength = appRT.length;

            for (int x = 0; x < appLength; x++){
                if(debug)
                {
                    debugArrayList.add("Application name: " + (String)connection.getAttribute(appRT[x],"Name"));
                }
                ObjectName[] compRT = (ObjectName[])connection.getAttribute(appRT[x],"ComponentRuntimes");
                int compLength = compRT.length;
                for(int y = 0; y < compLength; y++){
                    String componentType = (String)connection.getAttribute(compRT[y],"Type");
                    if(debug)debugArrayList.add("  Component name: " + (String)connection.getAttribute(compRT[y],"Name"));
                    if(debug)debugArrayList.add("Type   : " + componentType.toString());
                    if(componentType.toString().equals("EJBComponentRuntime")){
                        ObjectName[] ejbRTs = (ObjectName[])connection.getAttribute(compRT[y],"EJBRuntimes"); for (int z = 0;z < ejbRTs.length; z++){
                            String ejbName = (String)connection.getAttribute(ejbRTs[z],"Name");

                            ObjectName myTxRuntime = (ObjectName)connection.getAttribute(ejbRTs[z],"TransactionRuntime");


                            // Concatenating with an empty string turns each attribute value into
                            // text, so a null value appears as the word null in the measure.
                            String TransactionsCommittedTotalCount = connection.getAttribute(myTxRuntime,"TransactionsCommittedTotalCount")+"";
                            String TransactionsRolledBackTotalCount = connection.getAttribute(myTxRuntime,"TransactionsRolledBackTotalCount")+"";
                            String TransactionsTimedOutTotalCount = connection.getAttribute(myTxRuntime,"TransactionsTimedOutTotalCount")+"";

                            al_measures.add("WLEJBTransactionTest:"+ejbName+","+TransactionsCommittedTotalCount+","+TransactionsRolledBackTotalCount+","+TransactionsTimedOutTotalCount);
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any failure during the walk ends it early; measures already collected stay in
            // al_measures and are still returned below.
            if(debug){
                logMessage = "Zenrero exception  :";
                logMessage = printOutStackTrace(entity+":"+logMessage,e);
                debugArrayList.add(logMessage);logMessage =null;
            }
            closeConnector();
        }


        // A fresh list replaces whatever the field held, so the result has the measures at index 0
        // and the debug messages at index 1.
        outputArrayList = new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);

        if (connection != null) {
            logMessage = "Going to close the MBeanServerConnection ";
            debugArrayList.add(logMessage);logMessage="";
            // Closed here only when the connection object is itself a JMXConnector; otherwise the
            // connector close below releases it.
            if(connection instanceof JMXConnector){
                try{	
                    ((JMXConnector)connection).close();	
                    logMessage = "MBeanServerConnection is closed ";
                    debugArrayList.add(logMessage);
                } 
                catch(IOException e){	   
                    logMessage =  "Error in while close MBeanServerConnection ";
                    logMessage = printOutStackTrace(logMessage,e);
                    debugArrayList.add(logMessage);logMessage="";	   
                }	
            }
        }else{
            logMessage =  "JMBeanServerConnection null,so no need to close the MBeanServerConnection" ;
            debugArrayList.add(logMessage);logMessage="";
        }
        // After a failure in the walk, closeConnector has already cleared the field, so the null
        // branch is the one logged.
        if (connector != null) {
            logMessage = "Going to close the JMX connector ";
            debugArrayList.add(logMessage);logMessage="";
            try{
                connector.close();
            }catch(IOException e2){
                logMessage = "Exception occur while close the JMX connector " ;
                logMessage = printOutStackTrace(logMessage,e2);
                logMessage="";
            }
            logMessage = "After call close JMX connector ";
            debugArrayList.add(logMessage);logMessage="";
        }else{
            logMessage =  "JMX connector null,so no need to close the jmx connection";
            debugArrayList.add(logMessage);logMessage="";
        }
        // Set last, so the poller returns only once the result list and all closing messages are
        // in place.
        done = true;
    }




    /*This method is for thread,If the thread get any hanging
          then it will automatically stoped this thread
    */
    private ArrayList checkForTimeout(WLEJBTransactionTestUsingJMXJSPHelper ct)
    {
        ArrayList debugList = new ArrayList();
        ArrayList mainList= new ArrayList();
        String logMessage=null;
        long totalSleepTime = 0;
        // Polls every 250 ms; with a timeout of 120 the limit is 120000 ms, reached after 480
        // polls if done never becomes true.
        long sleepTime = 250; 
        // The timeout field stays in seconds for the worker; this local holds milliseconds.
        long timeout = this.timeout * 1000;
        do {
            suspendForPeriod(sleepTime);
            // Code 1 is returned together with run's result; the caller then reads outputArrayList
            // directly.
            if (ct.done) {
                mainList.add(new Double(1));
                mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout) {
                logMessage = "Timed out and hence going to kill the thread :"+System.currentTimeMillis();
                debugList.add(logMessage);logMessage="";
                // interrupt may wake a blocked call, and stop then forcibly ends the worker after
                // its connector is closed; code 0 with the timeout messages is returned.
                ct.interrupt();
                Thread.yield();
                logMessage=" Timed out and killed the thread :"+System.currentTimeMillis();
                debugList.add(logMessage);logMessage="";
                //close the open connections after the timeout
                ct.closeConnector();
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            long nextSleepTime = sleepTime;
            // Shortens the last sleep so the total lands on the limit rather than past it.
            if (timeout - totalSleepTime < nextSleepTime) {
                nextSleepTime = (timeout - totalSleepTime);
            }
            sleepTime = nextSleepTime;
        } while (sleepTime > 0);

        logMessage=" sleepTime less than zero in checkForTimeout :"+System.currentTimeMillis();
        debugList.add(logMessage);logMessage="";
        ct.interrupt();
        Thread.yield();
        //close the open connections after the timeout
        ct.closeConnector();
        ct.stop();
        mainList.add(new Double(0));
        mainList.add(debugList);
        return mainList;
    }



    /*This method is for suspending program for fraction of seconds*/
    private void suspendForPeriod(long sleepPeriod)
    {
        // Sleeps until a fixed deadline, sleeping again for the remainder when woken early, e.g.
        // by an interrupt, so the full period passes; interruptions are printed and otherwise
        // ignored.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0) {
            try {
                Thread.sleep(sleepPeriod);
            }catch (Exception e) {System.out.println(e);}
            long currentTime = System.currentTimeMillis();
            sleepPeriod = nextMeasureTime - currentTime;
        }
    }


    /*This method to print the exception*/
    public String printOutStackTrace(String userMessage,Exception ex)
    {
        String logMessage ="[StackTrace] :"+userMessage+" :";

        String execptionMessage=null;
        try
        {
            // Captures the full stack trace as text; if that fails, it falls back to the
            // exception's toString.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            execptionMessage = sw.toString();
            pw.close();
        }
        catch (Exception e2)
        {
            execptionMessage=ex.toString();
        }

        return execptionMessage;
    }
    
    
    /**
     * Daemon threads do not keep the JVM running, so a connect attempt that hangs cannot block
     * shutdown.
     */
    private class DaemonThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    }

    private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

    /**
     * 
     * Connects to the JMX service on a daemon thread and gives up waiting once the timeout has passed.
     * 
     * @param url - JMX service URL
     * @param timeout  - how long to wait for the connection      
     * @param unit - TimeUnit for connection
     * @param environment - environment for the JMX connection
     * @return JMXConnector connector if created
     * @throws IOException when the JMXConnector creation failed
     */
    private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment) throws IOException {
        String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
        // Create a new daemon thread for the creation of JMXConnectorFactory.connect
        final BlockingQueue mailbox = new ArrayBlockingQueue(1);
        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
        executor.submit(new Runnable() {
            @Override
            public void run()
            {
                try {
                    connector = JMXConnectorFactory.connect(url, environment);
                    // A failed offer means the caller already left the marker and gave up, so the
                    // late connector is closed instead of being left open.
                    if (!mailbox.offer(connector))
                        connector.close();
                } catch (Throwable t) {
                    mailbox.offer(t);
                }
            }
        });
        Object result = null;
        try {
            result = mailbox.poll(timeout, unit);
            if (result == null) {
                // If the marker fits, the worker has not delivered and result stays null; if it
                // does not fit, the worker delivered just after the poll ended, so that value is
                // taken.
                if (!mailbox.offer(""))
                    result = mailbox.take();
            }
        }
        // Interrupted while waiting: the daemon thread is shut down below
        catch (InterruptedException e) {
        } finally {
            // Terminating the daemon thread of JMXConnectorFactory.connect (if JMXConnector hangs)
            executor.shutdown();
            try //Waiting for 3rd party classes to react to the thread interruption
            {
                // Waits up to timeout for the worker to end, reading the value as milliseconds
                // whatever unit was passed in.
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }

        if (result == null) {
            debugArrayList.add("JMX Connection timed out: " + url);
        }
        
        // A connector is returned directly; a Throwable from the worker is rethrown as an
        // IOException, RuntimeException or Error, and anything else is wrapped in an IOException.
        // On timeout result is null, so throwing it raises a NullPointerException, which the
        // RuntimeException branch passes on to the caller.
        if (result instanceof JMXConnector) {
            return (JMXConnector)result;
        }
        try {
            throw (Throwable) result;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }
}
