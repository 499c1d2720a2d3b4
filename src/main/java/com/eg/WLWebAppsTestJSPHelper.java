/*
 * Reads the session statistics and the session invalidation interval of each
 * WebAppComponentRuntime MBean on a WebLogic server, within a time limit. getWLWebAppsTest copies
 * the connection settings into fields, starts this object as a worker thread running run, and
 * waits in checkForTimeout. The worker sets the volatile done flag once outputArrayList holds
 * [measures, debug]. If done is not set in time, the caller's thread interrupts and stops the
 * worker, closes the shared ctx, and returns an empty measure list with its own timeout messages.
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
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

/**
 * A Thread subclass, so the polling thread can interrupt and stop the query. start() works once
 * per object, so each query needs a new instance.
 */
public class WLWebAppsTestJSPHelper extends Thread {

    /**
     * The class name, used as a prefix on the worker's debug messages.
     */
    private String entity = getClass().getName();
   
    
    /**
     * Returned to the caller as [measure list, debug list]. After a successful run it is replaced
     * by a new list.
     */
    ArrayList outputArrayList = new ArrayList();
    /**
     * The worker's messages, plus one closeContext result per close, which is an empty string on
     * success, whatever the debug setting.
     */
    ArrayList debugArrayList = new ArrayList();
    /**
     * One comma-separated string per web application MBean.
     */
    ArrayList al_measures=new ArrayList();
    /**
     * Set by the worker thread when run ends, on success and on every error path. It is set once
     * outputArrayList holds its final contents.
     */
    public volatile boolean done = false;
    /**
     * Set by getWLWebAppsTest before start(), then read by run on the worker thread.
     */
    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol=null;
    boolean debug = false;
    String logMessage = null;
    /**
     * Seconds on entry. checkForTimeout turns it into milliseconds in place.
     */
    long timeout;
    
    /**
     * Shared by the worker and the polling thread, and cleared by closeContext after a clean
     * close.
     */
    public Context ctx = null;

    /**
     * Creates a WebLogic JNDI context for the URL with the given credentials. Naming errors are
     * handled by the catch blocks in run.
     */
    protected Context getInitialContext(String url, String s_user,
            String s_pass) throws NamingException {

        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Returns "" if no context is open or the close succeeds, and then nulls ctx. On failure it
     * returns an error text and keeps ctx.
     */
    protected String closeContext() {

        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception r) {
                return entity + ":closeContext: Error in Context close";
            }
            ctx = null;
        }
        return "";//success
    }

    
   /**
    * Prints the list returned for one query with debug on and a 120 second timeout.
    */
   public static void main(String[] args)
   {
        WLWebAppsTestJSPHelper obj=new WLWebAppsTestJSPHelper();
        System.out.println(obj.getWLWebAppsTest("192.168.8.243","7001","weblogic","<password>","AdminServer","t3",true,120));
		
   }
    
    
    /**
     * Blocks until the worker sets done or the timeout passes, then returns a two-element list.
     * Index 0 is the measures and index 1 is the debug messages.
     */
    public ArrayList getWLWebAppsTest(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout){


        this.host=host;
        this.port=s_port;
        this.s_server=s_server;
        this.s_user=s_user;
        this.s_password=s_password;
        this.s_protocol=s_protocol;
        this.debug=debug;
        this.timeout= timeout;
        // Starts the worker. Calling this method twice on one object throws
        // IllegalThreadStateException.
        start();
        //init vars
        ArrayList outputList=new ArrayList();
        int code=0;
        //check for timeout
        ArrayList outList=checkForTimeout(this);
        //processing 
        if(outList!=null && !outList.isEmpty() && outList.size()>0){
        // A flag of 1.0 means the worker finished. 0.0 means it was interrupted and stopped.
        double d=(Double)outList.get(0);
            if(d==1.0){
                // This is the list the worker published before setting done.
                outputList=outputArrayList;
            }else{
                //this means process timed out and killed
                ArrayList al=(ArrayList)outList.get(1);//this will have the DebugList,(debugList)
                outputList=outputArrayList;//outputArrayList should be null or empty in this case
                // If the stopped worker had already published two entries and debug is on, the
                // timeout messages are appended to its debug list. If it had published nothing, an
                // empty measure list and those messages are added here.
                if(outputList!=null && !outputList.isEmpty() && outputList.size()>0){
                    //this should ideally not come here, but if it comes because of some wrong logic, check here
                    if(outputList.size()==2 && debug==true){//first index for MeasureList,2nd index for debugList 
                        //this means second index is there and not MeasureList at first index
                        ArrayList alLst=(ArrayList)outputList.get(1);
                        alLst.addAll(al);
                    }
                    
                }else{
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }
        return outputList;
    }
   
    public void run()
    {
        MBeanHome home = null;
        Set webAppRuntimes = null;
        
        // With no server name given, the lookup uses weblogic.management.home.localhome.
        if (s_server == null || s_server.equals("")) 
        {
            s_server = "localhome";
        }

        try {
         
            ctx = getInitialContext(s_protocol+"://" + host + ":" + port, s_user, s_password);

            home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
           
            // Gets all WebAppComponentRuntime MBeans for the named server.
            webAppRuntimes = home.getMBeansByType("WebAppComponentRuntime");
                       
            // done is set on this return too, so the caller returns this list at once.
            if (webAppRuntimes == null || webAppRuntimes.size() == 0) {
                if (debug) {
                    debugArrayList.add(entity + ":getWLWebAppsTest: <BR>" + " no WebAppComponentRuntime " + "<BR>");
                }
                debugArrayList.add(closeContext());
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            }

            if (debug) {
                debugArrayList.add(entity + ":getWLWebAppsTest: context lookup created");
            }

        } catch (NoPermissionException npe) {
            // Every failure path follows the same order: optional debug text, close the context,
            // publish [empty list, debug list], then set done last.
            if (debug) {
                logMessage = entity + ":getWLWebAppsTest Exception: User may not have sufficient permission ";
                logMessage = printOutStackTrace(logMessage, npe);
                debugArrayList.add(logMessage);
                logMessage = null;
            } 
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
            
        } catch (NameNotFoundException nnf) {

            if (debug) {
                logMessage = entity + ":getWLWebAppsTest: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
                logMessage = printOutStackTrace(logMessage, nnf);
                debugArrayList.add(logMessage);
                logMessage = null;
            } 
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (CommunicationException ce) {
            
            if (debug) {
                logMessage = entity + ":getWLServerTest: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
                logMessage = printOutStackTrace(logMessage, ce);
                debugArrayList.add(logMessage);
                logMessage = null;
            } 
            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        } catch (Exception e) {
            
            if (debug) {
                logMessage = entity + ":getWLWebAppsTest: Exception thrown while creating the Weblogic Context ";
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
            
        // Runs only after a successful lookup that returned at least one MBean.
        try {
        Iterator i = webAppRuntimes.iterator();
            while (i.hasNext()) {
                WebAppComponentRuntimeMBean webApp = (WebAppComponentRuntimeMBean) i.next();
                String str = webApp.getName();
                // Drops a single leading underscore, so _app becomes app.
                if (str != null && str.startsWith("_")) {
                    str = str.substring(1);
                }
                                                                                                                                                                                                
                // Each entry reads "WLWebAppsTest: name,current open sessions,high open
                // sessions,total sessions opened,session invalidation interval in seconds".
                al_measures.add("WLWebAppsTest: "+str+","+webApp.getOpenSessionsCurrentCount()+","+webApp.getOpenSessionsHighCount()+","+webApp.getSessionsOpenedTotalCount()+","+webApp.getSessionInvalidationIntervalSecs());
            }
            
            home=null;
            // Closes the JNDI context before the result is published.
            debugArrayList.add(closeContext());
        } catch (Exception e) {

            if (debug)
            {
               logMessage =  entity +":getWLWebAppsTest Exception thrown while processing MBeans<br>";
               logMessage = printOutStackTrace(logMessage, e);
               debugArrayList.add(logMessage);
               logMessage=null;  
            }

            debugArrayList.add(closeContext());
            outputArrayList.add(new ArrayList());
            outputArrayList.add(debugArrayList);
            done = true;
            return;
        }
         // The new list is assigned before the volatile write to done, so a reader that sees done
         // as true sees this list.
         outputArrayList = new ArrayList();
         outputArrayList.add(al_measures);
            outputArrayList.add(debugArrayList);
        done = true;
    }
    
    //this method checks for timeout
    private ArrayList checkForTimeout(WLWebAppsTestJSPHelper ct)
    {
        // Polls done every 250 ms and returns [1.0, worker output] when it is set. If it is not
        // set, the worker is killed once the total sleep reaches the timeout. For example, a
        // timeout of 120 s is 120000 ms, which is 480 polls.
        ArrayList debugList=new ArrayList();
        ArrayList mainList=new ArrayList();
        
        String logMessage = null;
        long totalSleepTime = 0L;// total number of milli sec's slept
        long sleepTime = 250L;
        // Seconds are converted to milliseconds here, in the field itself.
        timeout *= 1000L;
        do {
            suspendForPeriod(sleepTime);
            // This check comes before the elapsed time is counted, so a worker that finishes
            // during the last sleep still counts as done.
            if (ct.done)
            {
                mainList.add(new Double(1.0));
                mainList.add(ct.outputArrayList);
                return mainList;
            }
            
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout)
            {
                logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // Interrupts the worker, yields, closes ctx, and then stops the thread, which
                // throws ThreadDeath inside run.
                ct.interrupt();

                Thread.yield();
                logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0.0));
                mainList.add(debugList);
                return mainList;
            }
            // Shorten the next sleep so it does not go past the timeout
            long nextSleepTime = sleepTime;
            
            // Caps the next sleep at the time left. For example, with 100 ms left it sleeps 100
            // ms.
            if (timeout - totalSleepTime < nextSleepTime) {
                nextSleepTime = timeout - totalSleepTime;
            }
                
            sleepTime = nextSleepTime;
        } while (sleepTime > 0L);
                
        // Fallback reached only when the next sleep drops to zero or below. It kills the worker
        // and reports 0.0.
        logMessage = " sleepTime less than zero in checkForTimeout :" +System.currentTimeMillis();
        debugList.add(logMessage);
        logMessage = "";
        ct.interrupt();
        Thread.yield();
        ct.closeContext();
        ct.stop();
        mainList.add(new Double(0.0));
        mainList.add(debugList);
        return mainList;
        
    }
    
    private void suspendForPeriod(long sleepPeriod) {
       // Sleeps until now plus sleepPeriod, sleeping again for the remaining time after an early
       // wake. A 250 ms call woken after 100 ms sleeps about 150 ms more.
       long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
              
       for(long currentTime; sleepPeriod > 0L;sleepPeriod = nextMeasureTime - currentTime) {
           try {
           
               Thread.sleep(sleepPeriod);
           } catch(Exception e) {
               
               System.out.println(e);
           }
        
          currentTime = System.currentTimeMillis();
       }
   }
   //this function gets the exception stack trace
    public String printOutStackTrace(String userMessage, Exception ex) {

       final String originator = "[StackTrace] :" + userMessage + " :";
       String execptionMessage = null;
       // Returns the stack trace as text, or ex.toString() if writing the trace fails.
       try {
          StringWriter sw = new StringWriter ();
          PrintWriter pw = new PrintWriter (sw);
          ex.printStackTrace(pw);
          execptionMessage = sw.toString();
          pw.close();
       } catch (Exception e2) {
          execptionMessage = ex.toString();
       }

       return execptionMessage;
    }


}
