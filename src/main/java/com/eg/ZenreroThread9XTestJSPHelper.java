/*
 * Polls a WebLogic server over JMX for thread-pool and work-manager load and returns the figures
 * as text rows, with the query bounded by a timeout. getZenreroThread9XTest copies the connection
 * settings into fields, starts this object as its own worker thread, and then blocks in
 * checkForTimeout, which checks the volatile done flag every 250 ms. The worker's run method
 * connects, reads the runtime MBeans, fills al_measures and debugArrayList, publishes them as the
 * two-element outputArrayList and sets done. If the deadline passes first, the caller interrupts
 * and stops the worker, closes its connector, and returns any partial output along with the
 * timeout messages.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.management.runtime.ExecuteThread;

public class ZenreroThread9XTestJSPHelper extends Thread{
    private String entity = getClass().getName();
    /**
     * Result shape read by the caller: element 0 is the list of measure rows and element 1 is the
     * list of debug messages.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    /**
     * One comma-separated row per work manager, plus one row for the thread pool, filled by run.
     */
    ArrayList al_measures = new ArrayList();
    ObjectName service;
    MBeanServerConnection connection;
    JMXConnector connector = null;
    /**
     * Written by the worker thread and read by the polling caller; volatile makes the write
     * visible to the caller, including the outputArrayList assigned just before it.
     */
    public volatile boolean done = false;
    String host = null;
    int port = 0;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;	
    String logMessage=null;
    /**
     * Given in seconds, then multiplied in place by 1000 in checkForTimeout, so it holds
     * milliseconds from then on.
     */
    long timeout;
            
        
    /**
     * Called from both the worker and the timing-out caller thread, so it can run more than once;
     * close failures are ignored and the field is nulled so a second call does nothing.
     */
    protected void closeConnector() {
    if (connector != null) {
      try {
        connector.close();
      } catch (Exception e) {}
      connector = null;
    }
  }

    
    /**
     * Runs one poll against a fixed t3 endpoint with debug on and a 120-second timeout, and
     * discards the result.
     */
    public static void main(String args[]){
        ZenreroThread9XTestJSPHelper obj = new ZenreroThread9XTestJSPHelper();
        obj.getZenreroThread9XTest("192.168.11.212",7008,"weblogic","<password>","t3",true,120l);
    }

    /**
     * Thread.start may be called only once per object, so each helper instance can serve a single
     * call to this method.
     */
    public ArrayList getZenreroThread9XTest(String host, int port, String s_user, String s_password, String s_protocol, boolean debug,long timeout) {
        
        this.host=host;
        this.port=port;
        this.s_user=s_user;
        this.s_password=s_password;
        this.s_protocol=s_protocol;
        this.debug=debug;
        this.timeout=timeout;
        
        start();
        ArrayList outputList= new ArrayList();
        ArrayList outList=new ArrayList(); 
        int code=0;        
        
         // Blocks until the worker sets done or the timeout expires; the returned list holds a
         // status code and then either the worker's output or the timeout messages.
         outList=checkForTimeout(this);
         
         if(outList!=null && !outList.isEmpty() && outList.size() > 0 ){
                 double d=((Double)outList.get(0)).doubleValue();
                 // A status of 1.0 means the worker finished, and its outputArrayList already has
                 // the [measures, debug] shape.
                 if(d==1){
                     outputList=outputArrayList;
                 }else{
                     // On timeout, element 1 holds the messages logged while the worker was being
                     // stopped.
                     ArrayList al=(ArrayList)outList.get(1);
                     // Takes whatever the stopped worker left behind: the initial empty list, or
                     // the [empty, debug] pair written by one of run's early exits.
                     outputList=outputArrayList;
                     if(outputList!=null && !outputList.isEmpty() && outputList.size() > 0 ){                         
                         // The timeout messages are merged into the worker's debug list only when
                         // debug is on; otherwise a two-element result is returned without them.
                         if(outputList.size()==2 && debug){
                             ArrayList alLst=(ArrayList)outputList.get(1);                           
                             alLst.addAll(al);
                         }
                     }else{
                         // With nothing from the worker, builds an empty measures list plus the
                         // timeout messages; this adds to the field list itself.
                         outputList.add(new ArrayList());
                         outputList.add(al);
                     }                      
                 }
         }
           
            
            
        return outputList;
    }

    

    @Override
    public void run() {
        try {
            // The RuntimeService name is the entry point from which ServerRuntime and, through it,
            // the work-manager and thread-pool MBeans are reached.
            service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");            
            if (debug) {
                debugArrayList.add("<BR> Connected after authentication");
            }
            
             
         } catch (MalformedObjectNameException e) {
                if (debug) {
                    logMessage="<BR>zenreRo Exception: ";
                    logMessage=printOutStackTrace(entity+":"+logMessage, e);              
                    debugArrayList.add(logMessage);
                    logMessage=null;
                }
                closeConnector();
                // On these early exits done stays false, so the caller keeps waiting until the
                // timeout and then returns this [empty, debug] pair.
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                return;            
        
        }catch (Exception e) {
                if (debug) {
                    logMessage="<BR>zenreRo Exception: Could not create initial context. User name and password provided in test configuration may not be correct.";                  
                       logMessage=printOutStackTrace(entity+":"+logMessage, e);
                    debugArrayList.add(logMessage);
                    logMessage=null;
                }
                closeConnector();
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                return;            
            }
        
        
        
        try {
            
            // Clears any connector left over before opening a new one.
            closeConnector();
             
             String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.runtime";
         
            
            
            // Builds a URL for the given protocol, host and port whose path is /jndi/ followed by
            // the runtime MBean server name.
            JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, s_user);
            h.put(Context.SECURITY_CREDENTIALS, s_password);
            // Names the package that JMXConnectorFactory searches for a provider of the requested
            // protocol.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, 
                      "weblogic.management.remote");
          
            
            connector = JMXConnectorFactory.connect(serviceURL, h);
            connection = connector.getMBeanServerConnection();           
            
              if (debug) {
                debugArrayList.add("<BR> This is after establishing the connection "+connection);
            }
            
            
            ObjectName serverRT =  (ObjectName)connection.getAttribute(service, "ServerRuntime");
            // One ObjectName per work manager; each one becomes a row in the loop below.
            ObjectName[] ThreadRT = (ObjectName[])connection.getAttribute(serverRT, "WorkManagerRuntimes");
            
             if (debug) {
                debugArrayList.add("<BR> ServerRT is  "+serverRT);
                debugArrayList.add("<BR> ThreadRT is  "+ThreadRT);
                debugArrayList.add("<BR> ThreadRT size is "+ThreadRT.length);                
            }
             
             Object name = new Object();
             // These start at -5 because work managers report no idle count or utilization, so
             // every work-manager row carries -5 and -5.0 in those positions.
             int getExecuteThreadCurrentIdleCount = -5;
             int getPendingRequestCurrentCount = 0;
             int getServicedRequestTotalCount = 0;
             int getExecuteThreadCount = 0;
                      double percentageutilization = -5;
                      int threadPoolLength = 0;
             int activeExecutiveThreads=0;
             int hoggingThreadCount=0;
             int standByThreadCount=0;
             double value = 0;
            for(int x = 0; x < ThreadRT.length; x++){
              name = connection.getAttribute(ThreadRT[x],"Name");
              getPendingRequestCurrentCount = ((Integer)connection.getAttribute(ThreadRT[x],"PendingRequests")).intValue();
              // The completed count arrives as a Long and is narrowed with intValue, so a count
              // above Integer.MAX_VALUE wraps.
              getServicedRequestTotalCount = ((Long)connection.getAttribute(ThreadRT[x],"CompletedRequests")).intValue();
              // Row format is name,idle,utilization,pending,completed, for example
              // zenreRoWLTHREAD:default,-5,-5.0,0,42.
              al_measures.add("zenreRoWLTHREAD:"+name+","+getExecuteThreadCurrentIdleCount+","+percentageutilization+","+getPendingRequestCurrentCount+","+getServicedRequestTotalCount);
            }
            
            
        // A thread-pool failure is caught here, which keeps the work-manager rows already
        // collected.
        try{
           ObjectName ThreadPoolRT = (ObjectName)connection.getAttribute(serverRT, "ThreadPoolRuntime");
                                      name = "ThreadPool";
            
                  // Only the length of the thread array is used, and only for the debug output.
                  activeExecutiveThreads = ((ExecuteThread[])connection.getAttribute(ThreadPoolRT,"ExecuteThreads")).length;                                 
            
                    getExecuteThreadCurrentIdleCount = ((Integer)connection.getAttribute(ThreadPoolRT,"ExecuteThreadIdleCount")).intValue();                    
                    getPendingRequestCurrentCount = ((Integer)connection.getAttribute(ThreadPoolRT,"PendingUserRequestCount")).intValue();
                    getServicedRequestTotalCount = ((Long)connection.getAttribute(ThreadPoolRT,"CompletedRequestCount")).intValue();
                    threadPoolLength = ((Integer)connection.getAttribute(ThreadPoolRT, "ExecuteThreadTotalCount")).intValue();
                    hoggingThreadCount=((Integer)connection.getAttribute(ThreadPoolRT, "HoggingThreadCount")).intValue();
                    standByThreadCount=((Integer)connection.getAttribute(ThreadPoolRT, "StandbyThreadCount")).intValue();                    
                    if (debug ) {
                        debugArrayList.add("<BR>activeExecutiveThreads:"+activeExecutiveThreads);
                        debugArrayList.add("<BR>getExecuteThreadCurrentIdleCount:"+getExecuteThreadCurrentIdleCount);
                        debugArrayList.add("<BR>getPendingRequestCurrentCount:"+getPendingRequestCurrentCount);
                        debugArrayList.add("<BR>getServicedRequestTotalCount:"+getServicedRequestTotalCount);
                        debugArrayList.add("<BR>threadPoolLength:"+ threadPoolLength);                        
                        debugArrayList.add("<BR>hoggingThreadCount:"+hoggingThreadCount);
                        debugArrayList.add("<BR>standByThreadCount:"+standByThreadCount+"<BR>");
                    }
                      // Busy threads are the total minus idle and standby threads. For example, 20
                      // total, 5 idle and 3 standby leave 12 busy, so utilization is 12/20*100 =
                      // 60.0. A negative busy count keeps the value at -5.
                      if((threadPoolLength-(getExecuteThreadCurrentIdleCount+standByThreadCount)) >0){
                        percentageutilization = ((double)(threadPoolLength-(getExecuteThreadCurrentIdleCount+standByThreadCount))/(double)threadPoolLength)*100;
                             }else if((threadPoolLength-(getExecuteThreadCurrentIdleCount+standByThreadCount)) ==0) {
                            percentageutilization=0;
                            }
                            
            
                        // The connector is closed before the row is added, because every attribute
                        // this run needs has already been read.
                        closeConnector();
                                 
                          // Adds the thread-pool row under the fixed name ThreadPool, in the same
                          // field order as the work-manager rows.
                          al_measures.add("zenreRoWLTHREAD:"+name+","+getExecuteThreadCurrentIdleCount+","+percentageutilization+","+getPendingRequestCurrentCount+","+getServicedRequestTotalCount);                     
            
                    
        }catch(Exception ex){
            
          if (debug) {
                       
              logMessage=" <BR>************* Could't able to get the measures from ThreadPoolRT ****************** \n\n\n";
              logMessage=printOutStackTrace(entity+":"+logMessage, ex);              
                    debugArrayList.add(logMessage);
                    logMessage=null;
                }
          closeConnector();
        }    
            
          
        } catch (Exception e) {
               if (debug) {
                   logMessage="Zenrero exception  :";
                   logMessage=printOutStackTrace(entity+":"+logMessage, e);              
                       debugArrayList.add(logMessage);
                       logMessage=null;
                }
                closeConnector();
        }
        
            // Replaces the list rather than adding to it, so the result holds exactly two elements
            // even after an early exit has filled the old list.
            outputArrayList=new ArrayList();
        outputArrayList.add(al_measures);
        outputArrayList.add(debugArrayList);            
        // Set last so the caller never sees done before outputArrayList is complete.
        done = true;
        
    }

private ArrayList checkForTimeout(ZenreroThread9XTestJSPHelper ct) {
    ArrayList debugList=new ArrayList();
    ArrayList mainList=new ArrayList();
    String logMessage=null;
    long totalSleepTime = 0;
    long sleepTime = 250;
    // Converts seconds to milliseconds; 120 becomes 120000, which allows 480 polls of 250 ms.
    timeout *= 1000;      
           
  do {
    suspendForPeriod(sleepTime);
    // Reads the worker's volatile flag; the output is taken only after done is true.
    if (ct.done) {
        mainList.add(new Double(1.0));
        mainList.add(ct.outputArrayList);
      return mainList;
    }else {
      totalSleepTime += sleepTime;
      // A timeout of zero or less expires after the first 250 ms sleep.
      if (totalSleepTime >= timeout) {
          logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
          
            debugList.add(logMessage);
            logMessage = "";
                    
          // The interrupt is sent first, and stop then forces the worker to end even if a blocking
          // JMX call ignores the interrupt.
          ct.interrupt();
          Thread.yield();
          logMessage=" Timed out and killed the thread :"+System.currentTimeMillis();
          debugList.add(logMessage);
          logMessage="";

          // Closes the worker's connector from this thread so the remote connection is released
          // even though run never reaches its own cleanup.
          ct.closeConnector();
          ct.stop(); 
          
          mainList.add(new Double(0.0));
          mainList.add(debugList);                  
          return mainList;
      }
      long nextSleepTime = sleepTime ;
      // Shortens the last sleep so the total does not pass the deadline; whole seconds divide
      // evenly by 250 ms, so the full 250 ms step is used here.
      if (timeout - totalSleepTime < nextSleepTime) {
        nextSleepTime = timeout - totalSleepTime;
      }
      sleepTime = nextSleepTime;
    }
    if (sleepTime <= 0) {
            logMessage =" sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
          
            debugList.add(logMessage);
            logMessage = "";
      ct.interrupt();
      Thread.yield();
      ct.closeConnector();
      ct.stop();
      
          mainList.add(new Double(0.0));
          mainList.add(debugList);
          return mainList;
    }
  } while (true);
}

/**
 * Sleeps until a fixed deadline; if a sleep ends early, for example through an interrupt, it
 * sleeps again for the time remaining.
 */
private void suspendForPeriod(long sleepPeriod) {
  long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
  long currentTime;
  while (sleepPeriod > 0) {
    try {
      Thread.sleep(sleepPeriod);
    }catch (Exception e) {
            System.out.println(e);
    }
    currentTime = System.currentTimeMillis();
    sleepPeriod = nextMeasureTime - currentTime;
  }
}
/**
 * Returns the stack trace of ex as printStackTrace writes it, or ex.toString() if writing the
 * trace fails.
 */
public String printOutStackTrace(String userMessage,Exception ex){        
        String internalStringMessage = "[StackTrace] :"+userMessage +" :";        
        String execptionMessage = null;
        try{            
            // get a writer and create a print writer oject            
           StringWriter sw = new StringWriter();            
           PrintWriter pw = new PrintWriter(sw);
           // print stack trace             
           ex.printStackTrace(pw);                 
           // read the trace, then close the printwriter            
           execptionMessage = sw.toString();            
           pw.close();      
        }catch(Exception e2){                      
            execptionMessage = ex.toString();                  
        }        
       
        return execptionMessage;
    }

}
