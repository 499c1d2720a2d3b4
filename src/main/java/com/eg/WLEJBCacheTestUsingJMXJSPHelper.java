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

public class WLEJBCacheTestUsingJMXJSPHelper extends Thread
{
    /**
     * Used as the prefix of logged exception messages.
     */
    private String entity = this.getClass().getName() ;
    ArrayList outputArrayList =new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures    = new ArrayList();

    // Client manages these:
    ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector=null;
    /**
     * Written by the worker at the end of run() and polled by checkForTimeout.
     */
    public volatile boolean done = false;

    // Caller specifies these:
    String  host       = null;
    int     port       = 0;
    String  serverName = null;
    String  s_user     = null;
    String  s_password = null;
    String  s_protocol = null;
    boolean debug      = false;
    String logMessage  = null ;
    /**
     * Seconds as passed in; checkForTimeout works on a copy in milliseconds.
     */
    long timeout;

    /**
     * A method called to close the JMX connector.
     */
    protected void closeConnector(){
        // Close errors are ignored and the field is cleared, so repeated calls from the worker and
        // the waiting thread are harmless.
        if(connector != null)
        {
            try{
                connector.close();
            }catch (Exception ex) {
            }
            connector = null;
        }
    }

    public static void main(String[] args)
    {
    	WLEJBCacheTestUsingJMXJSPHelper obj = new WLEJBCacheTestUsingJMXJSPHelper();
    	// Sample run with a 120-second timeout, printing the two-element result list.
    	System.out.println(obj.getWLEJBCacheTestUsingJMX("192.168.8.243", 7001,"AdminServer", "weblogic", "<password>" ,"t3",true,120L) );

	}
    /**
     * Entry point to the test class, to be used by classes outside this package.
     * This method takes all the necessary parameters required for communicating to the
     * Weblogic server and returns an the outputArrayList.
     * @param host The host ip or name where the Weblogic server is running.
     * @param port The port at which the Weblogic server is listening for a
     * connection. 7001 is the standard port that Weblogic uses and 7002 is used for SSL connection.
     * @param serverName The name of the server.
     * @param s_user The user connecting to Weblogic.
     * @param s_password password of the user ,who is connecting to Weblogic.
     * @param s_protocol The protocol to use.
     * @param debug The boolean value which tells us whether it is in debug mode or not.
     * @param timeout The timeout in seconds.
     * @return This method returns an arraylist which has two elements. One is an arraylist
     * containing the test attributes and the other is an arraylist containing the debug log message.
     * Each element of the attribute arraylist contains the following string representation.
     * e.g. WLEJBCacheTest:application/ejb,ActivationCount,PassivationCount,CachedBeansCurrentCount,CacheHitCount,CacheAccessCount
     * The debug arraylist contains the  list of String object where each string object contain the log message.
     */

    public ArrayList getWLEJBCacheTestUsingJMX(String host, int port,String serverName, String s_user, String s_password ,String s_protocol,boolean debug,long timeout ) {

        this.host       = host;
        this.port       = port;
        this.serverName = serverName;
        this.s_user     = s_user;
        this.s_password = s_password;
        this.s_protocol = s_protocol;
        this.debug      = debug;
        this.timeout    = timeout;

        // Start asychronous query of WebLogic server:
        // Thread.start() may be called only once, so each instance serves a single query; a second
        // call on the same object throws IllegalThreadStateException.
        this.start( );
       ArrayList outputList = new ArrayList();
       int code = 0;
       // The code below is to get the measures and use of debug message.
        ArrayList outList =checkForTimeout(this);
      // Index 0 is 1.0 when the worker finished and 0.0 on timeout; index 1 is the worker's output
      // or the timeout log.
      if(outList != null && !outList.isEmpty() && outList.size()>0){
        	double d = (Double)outList.get(0);
        	if(d == 1.0){
        		outputList=outputArrayList;
        	}else{
        		// On timeout, if the worker already filled both entries and debug is on, the
        		// timeout log is appended to the worker's debug list; otherwise the result becomes
        		// [empty measures, timeout log].
        		ArrayList al = (ArrayList)outList.get(1);
        		outputList=outputArrayList;
        		if(outputList!=null && !outputList.isEmpty() && outputList.size()>0){
        			if(outputList.size() == 2 && debug){
        				ArrayList alLst= (ArrayList)outputList.get(1);
        				alLst.addAll(al);
        			}
        		}else{
        			outputList.add(new ArrayList());
        			outputList.add(al);
        		}
        	}
        }
        return(outputList);
    }

    public void run( ) {

        try {
            // Build the ServerRuntime MBean name:
            this.service = new ObjectName("com.bea:" +
                                          "Name=" + serverName  + "," +
                                          "Type=ServerRuntime" );
            if(debug)  debugArrayList.add("<BR> Connected after authentication" );
        }catch (MalformedObjectNameException ex) {
            if(debug){
               logMessage="<BR> zenreRo Exception: ";
               logMessage = printOutStackTrace(entity + ":" + logMessage,ex);
               debugArrayList.add(logMessage);
               logMessage=null;
            }
            // Sets done on return, so checkForTimeout hands back the two entries added here at once.
            this.closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }catch (Exception ex) {
            if(debug){
             logMessage="<BR> zenreRo Exception:  User name and password provided in test configuration may not be correct.";
             logMessage = printOutStackTrace(entity + ":" + logMessage,ex);
             debugArrayList.add(logMessage);
             logMessage=null;
            }
            this.closeConnector();
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;

        }
        try {
            // Drops any connector left from earlier before a new one is opened.
            this.closeConnector();

            String jndiroot  = "/jndi/";
            String mserver   = "weblogic.management.mbeanservers.runtime";
            JMXServiceURL serviceURL   = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL,     s_user);
            h.put(Context.SECURITY_CREDENTIALS,   s_password);
            // Tells JMXConnectorFactory which package holds the client provider for protocols such
            // as t3.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
                  "weblogic.management.remote");
            // The int cast applies to timeout*1000 before the division, e.g. 120 s gives 120000 /
            // 4 = 30000 ms.
            int jmxconnect_timeout = (int)(timeout*1000) / 4; //say timeout 5 ,jmxconnect_timeout=(5*1000)/4
           // Floor of 30 seconds for the connect and request wait, whatever timeout was passed.
           if( jmxconnect_timeout < 30000){      //jmxconnect_timeout = 1250
               jmxconnect_timeout = 30000;     //30000=30 sec
           }
          if ( jmxconnect_timeout > 0 )
         {
           		Long timeOutInLong = new Long( jmxconnect_timeout );
           		// Passed as a Long in milliseconds.
           		h.put( "jmx.remote.x.request.waiting.timeout", timeOutInLong );
     		}

            try{
               connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS,  h);
               debugArrayList.add( "JMXConnect " + connector );
            }catch(java.io.IOException ex){
               logMessage="<BR>  Error in JMXConnectorFactor" ;
               printOutStackTrace(logMessage, ex) ;
               logMessage="" ;
               if((connector!= null)){
                 logMessage="<BR>  Going to close the JMX connector ";
                 debugArrayList.add(logMessage);
                 logMessage="" ;
                 try{
                    connector.close();
                 }catch(java.io.IOException ex1){
                    logMessage="<BR>  Exception occur while close the JMX connector" ;
                    printOutStackTrace(logMessage, ex) ;
                    logMessage="" ;
                 }
                 logMessage="<BR>  After call close JMX connector ";
                 debugArrayList.add(logMessage);
                 logMessage="" ;
               }
               throw ex;
             }
            // connect() has no effect on a connector that is already connected; a failed connect
            // above is rethrown to the outer catch, so connector is not null here.
            try{
               connector.connect();
            }catch(Exception ex){
               logMessage="<BR>  Error in JMXConnector ";
               printOutStackTrace(logMessage, ex) ;
               logMessage="" ;
               if(connector!=null){
                   logMessage="<BR>  Going to close the JMX connector ";
                   debugArrayList.add(logMessage);
                   logMessage="" ;
                   try{
                     connector.close();
                   }catch(java.io.IOException ex1){
                     logMessage="<BR>  Exception occur while close the JMX connector" ;
                     printOutStackTrace(logMessage, ex) ;
                     logMessage="" ;
                   }
                   logMessage="<BR>  After call close JMX connector " ;
                   debugArrayList.add(logMessage);
                   logMessage="" ;
               }
             }

            try{
               connection = connector.getMBeanServerConnection();
            }catch(java.io.IOException ex){
               logMessage="<BR>  Error in MBeanServerConnection ";
               printOutStackTrace(logMessage, ex) ;
               logMessage="" ;
               if(connection instanceof JMXConnector){
                  try{
                     ((JMXConnector)connection).close();
                  }catch(java.io.IOException ex1){
                    logMessage="<BR>  Error in while close MBeanServerConnection";
                    printOutStackTrace(logMessage, ex1) ;
                    logMessage="" ;
                  }
               }
             }

            // Walks ServerRuntime, then ApplicationRuntimes, then ComponentRuntimes, then
            // EJBRuntimes; only Stateful and Entity EJB runtimes expose a CacheRuntime.
            ObjectName[] appRT  = (ObjectName[])connection.getAttribute(
                                   this.service,
                                   "ApplicationRuntimes");

            int appLength = appRT.length;

            for (int x = 0;x < appLength ;x++) {
                //get application name
                String applicationName = (String)connection.getAttribute(appRT[x],
                        "Name");
                if(debug)  debugArrayList.add("<BR>  Application name: " + applicationName );

                ObjectName[] compRT = (ObjectName[])connection.getAttribute(
                        appRT[x], "ComponentRuntimes");
                int compLength = compRT.length;

                for (int y = 0;y < compLength ;y++) {

                    String componentType =  (String)connection.getAttribute(
                            compRT[y], "Type");
                    if(debug){
                        debugArrayList.add("<BR>  Component name: " + (String)connection.getAttribute(
                        compRT[y], "Name") );
                         debugArrayList.add("<BR>  Type   : " + componentType.toString()  );
                    }

                    // Only EJB components carry EJBRuntimes; other component types are skipped.
                    if (componentType.toString().equals(
                                                        "EJBComponentRuntime")) {
                        ObjectName[] ejbRTs = (ObjectName[])connection.
                                getAttribute(compRT[y], "EJBRuntimes");
                        int ejbLength = ejbRTs.length;
                        for (int z = 0;z < ejbLength;z++) {
                            String ejbName = (String)connection.getAttribute(
                                    ejbRTs[z], "Name");
                            String ejbType = (String)connection.getAttribute(
                                    ejbRTs[z], "Type");
                            debugArrayList.add("<BR>     EJB: " + ejbName + " is of type " + ejbType);

                            if ("StatefulEJBRuntime".equals(ejbType)) {

                                ObjectName myCacheRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "CacheRuntime");
                                String ActivationCount    = "" + connection.getAttribute(myCacheRuntime, "ActivationCount");
                                String PassivationCount   = "" + connection.getAttribute(myCacheRuntime, "PassivationCount");
                                String CachedBeansCurrentCount = "" + connection.getAttribute(myCacheRuntime, "CachedBeansCurrentCount");
                                String CacheHitCount = "" + connection.getAttribute(myCacheRuntime, "CacheHitCount");
                                String CacheAccessCount = "" + connection.getAttribute(myCacheRuntime, "CacheAccessCount");


                                // Record order is Activation, Passivation, CachedBeansCurrent,
                                // CacheHit, CacheAccess, e.g.
                                // "WLEJBCacheTest:shop/CartBean,3,1,10,40,50"; a null attribute is
                                // appended as the text "null".
                                al_measures.add("WLEJBCacheTest:" + applicationName + "/" + ejbName + "," + ActivationCount + "," + PassivationCount + "," + CachedBeansCurrentCount + "," + CacheHitCount + "," + CacheAccessCount );

                            } else if ("EntityEJBRuntime".equals(ejbType)) {

                               ObjectName myCacheRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "CacheRuntime");
                               String ActivationCount = "" + connection.getAttribute(myCacheRuntime, "ActivationCount");
                               String PassivationCount = "" + connection.getAttribute(myCacheRuntime, "PassivationCount");
                               String CachedBeansCurrentCount = "" + connection.getAttribute(myCacheRuntime, "CachedBeansCurrentCount");
                               String CacheHitCount  = "" + connection.getAttribute(myCacheRuntime, "CacheHitCount");
                               String CacheAccessCount = "" + connection.getAttribute(myCacheRuntime, "CacheAccessCount");


                               al_measures.add("WLEJBCacheTest:" + applicationName + "/" + ejbName + "," + ActivationCount + "," + PassivationCount + "," + CachedBeansCurrentCount + "," + CacheHitCount + "," + CacheAccessCount );

                            } else {
                                debugArrayList.add("<BR> No EJB Cache runtimes ,output will be empty") ;
                            }
                        }
                    }
                }
            }
            this.closeConnector();
        } catch (Exception ex){
             if(debug){
                logMessage="<BR>  Zenrero exception  :" ;
                logMessage = printOutStackTrace(entity + ":" + logMessage,ex);
                debugArrayList.add(logMessage);
                logMessage=null;
             }
            this.closeConnector();
        }
        // Measures go at index 0 and debug at index 1; the caller reads index 1 as the debug list.
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList) ;
        // Close server connection:
        if(connection != null) {
           logMessage="<BR>  Going to close the MBeanServerConnection ";
           debugArrayList.add(logMessage);
           logMessage="" ;
           if(connection instanceof JMXConnector){
               try{
                   ((JMXConnector)connection).close();
               logMessage="<BR>  MBeanServerConnection is closed ";
               debugArrayList.add(logMessage);
               }catch(java.io.IOException ex){
                 logMessage="<BR>  Error in while close MBeanServerConnection ";
                 logMessage = printOutStackTrace(logMessage, ex) ;
                 debugArrayList.add(logMessage);
                 logMessage="" ;
               }
           }
        }else {
             logMessage="<BR>  JMBeanServerConnection null,so no need to close the MBeanServerConnection";
             debugArrayList.add(logMessage);
             logMessage="" ;
        }

         if(connector!= null) {
              logMessage="<BR>  Going to close the JMX connector ";
              debugArrayList.add(logMessage);
              logMessage="" ;
              try{
                 connector.close();
              }catch(java.io.IOException ex){
                 logMessage="<BR>  Exception occur while close the JMX connector ";
                 logMessage =printOutStackTrace(logMessage, ex) ;
                 logMessage="" ;
              }
              logMessage="<BR>  After call close JMX connector ";
              debugArrayList.add(logMessage);
              logMessage="" ;
        }else {
               logMessage="<BR>  JMX connector null,so no need to close the jmx connection";
               debugArrayList.add(logMessage);
               logMessage="" ;
        }
        // Set last, after both lists are added, so the waiting loop never picks up a half-built
        // result.
        done       = true;
    }
    private ArrayList checkForTimeout(WLEJBCacheTestUsingJMXJSPHelper ct){
    	ArrayList  debugList=new ArrayList();
    	ArrayList mainList = new ArrayList();
    	String logMessage =null;
    	// retrieve measurements asynchronously:
        // Wait for thread to complete, or timeout to occur:
        long totalSleepTime = 0;
        // Polls in 250 ms slices; with a timeout in whole seconds the elapsed time hits the limit
        // exactly, e.g. 120000 ms after 480 slices.
        long sleepTime      = 250;
        // Converts the timeout from seconds to milliseconds in a local, e.g. 120 becomes 120000,
        // which is what totalSleepTime is compared against. The worker still reads the field in seconds.
        long timeout = this.timeout * 1000;
        while (true) {
            // Wait a while for the worker thread to complete:
            this.suspendForPeriod(sleepTime);
            // Exit loop if worker completed:
            if (ct.done) {
                mainList.add(new Double(1.0));
    			mainList.add(ct.outputArrayList);
    			break;
            }
            // Check for a timeout:
            totalSleepTime = totalSleepTime + sleepTime;
              if (totalSleepTime >= timeout) {
                //Exit loop and close connection:
                logMessage="<BR>  Timed out and hence going to kill the thread :"+ System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage="" ;
                ct.interrupt( );
                // Gives the interrupted worker a chance to run before its connector is closed.
                Thread.yield();
                logMessage="<BR>   Timed out and killed the thread :"+ System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage="" ;
                ct.closeConnector();
                ct.stop();
                mainList.add(new Double(0.0));
    		    mainList.add(debugList);
              	break;
            }
            // Suspend again:
            long nextSleepTime = sleepTime;
            // Clips the last slice to the time remaining so the wait never overshoots the timeout.
            if ((timeout - totalSleepTime) < nextSleepTime) nextSleepTime = timeout - totalSleepTime;
            sleepTime = nextSleepTime;
            if (sleepTime <= 0) {
                // No sleep time left, stop the worker thread:
                logMessage="<BR>   sleepTime less than zero in checkForTimeout :"+ System.currentTimeMillis() ;
                debugList.add(logMessage);
                logMessage="" ;
                ct.interrupt( );
                Thread.yield();
                ct.closeConnector();
                ct.stop();
                mainList.add(new Double(0.0));
    		    mainList.add(debugList);
                break;
            }
        }
        return mainList;
    }

    /**
      * A method implemented to suspend the thread for the given time.
      */

    private void suspendForPeriod(long sleepPeriod) {
           // Time at which measurements should continue:
           long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
           // Sleeps again until the wall-clock target is reached, so an interrupt or early wakeup
           // does not shorten the wait; zero or negative periods return at once.
           while (sleepPeriod > 0) {
               try {Thread.sleep(sleepPeriod);} catch (Exception ex) {
                   System.out.println( ex );
               }
              long currentTime = System.currentTimeMillis();
              sleepPeriod = (nextMeasureTime - currentTime);
           }
        }

    /**
     * Method used to get the stack trace of an exception as a string.
     * @param userMessage message describing the failure
     * @param ex the exception whose stack trace is returned
     */

   public String  printOutStackTrace(String userMessage, Exception ex )
   {
       StringBuffer execptionBuffer  = new StringBuffer();
       execptionBuffer.append("[StackTrace] :").append(userMessage).append(" :");
       String execptionMessage = null ;
       try
       {
         // Returns the full stack trace text, falling back to ex.toString() if writing it fails.
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         ex.printStackTrace(pw);
         execptionMessage = sw.toString() ;
         pw.close();

       }
       catch (Exception e2)
       {
         execptionMessage  = ex.toString();
       }
       return (execptionMessage) ;
   }


  /**
   * Daemon threads, so a connect left hanging on an unreachable server does not keep the JVM
   * alive.
   */
  private class DaemonThreadFactory implements ThreadFactory{
        DaemonThreadFactory(){}
        public Thread newThread(Runnable r){
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
  }
  private final ThreadFactory daemonThreadFactory =new DaemonThreadFactory();

/**
    * Connects the JMX connector on a background daemon thread and waits at most the given
    * time for it; if no connection is made in that time, the result is null and an
    * IOException is thrown.
*/
 private JMXConnector connectWithTimeoutForWebLogic12(JMXServiceURL url,long timeout, TimeUnit unit,Map  environment) throws IOException {
       String methodName ="[ connectWithTimeoutForWebLogic12 ] :";
        // Capacity 1: whichever of the connector, its failure or the timeout marker arrives first
        // decides the result.
        final BlockingQueue mailbox = new ArrayBlockingQueue(1);

        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);

        executor.submit(new Runnable() {
            public void run() {
                try {
                       // The field is assigned here as well as through the returned value, so
                       // after a late connect it can hold a connector closed just below.
                       connector = JMXConnectorFactory.connect(url,environment);
                       // The offer fails only when the waiting side has already claimed the slot
                       // after timing out, so the late connector is closed rather than leaked.
                       if(!mailbox.offer(connector))
                       {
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
                // On timeout a "" marker is put in the one-slot mailbox so a late connect cannot
                // be delivered; if the slot is already full the worker finished just in time and
                // its result is taken instead.
                if (!mailbox.offer("")) result = mailbox.take();
            }
         }catch (InterruptedException e) { }
        finally {
             executor.shutdown();
             try {
                 // shutdown() does not interrupt a connect still running, so this can wait up to
                 // timeout again; the value is read as milliseconds whatever unit was passed.
                 executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
             } catch (InterruptedException e) {}
         }
        if (result == null){
          debugArrayList.add("<BR>  JMX Connection timed out: " + url );
        }
        if (result instanceof JMXConnector){
         return (JMXConnector) result;
        }
        // IOException, RuntimeException and Error pass through unchanged; any other checked
        // Throwable is wrapped in an IOException carrying its toString text.
        try {
            // A null result (timeout) reaches this throw as a NullPointerException, which the
            // RuntimeException branch rethrows.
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
