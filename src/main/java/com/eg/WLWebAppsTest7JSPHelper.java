/*
 * Reads session counts for each WebAppComponentRuntime MBean on a WebLogic server through JNDI and
 * MBeanHome, within a time limit. The caller calls getWLWebAppsTest7 on a new instance. That
 * method stores the connection settings in fields, starts this object as a worker thread running
 * run, and then polls in checkForTimeout until the worker sets done or the timeout passes. The
 * worker publishes outputArrayList as a two-element list: the measure strings at index 0 and the
 * debug messages at index 1. On timeout, the polling thread interrupts and stops the worker,
 * closes the shared ctx, and builds the same two-element shape from its own messages.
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
 * Extends Thread so the query runs on its own thread, which checkForTimeout can interrupt and
 * stop. A thread can be started only once, so each query needs a new object.
 */
public class WLWebAppsTest7JSPHelper extends Thread {

    /**
     * The class name, used as a prefix on the worker's debug messages.
     */
    private String entity = getClass().getName();
   
    Set runtimes = null;
    /**
     * The result handed back to the caller, with the measure list at index 0 and the debug list at
     * index 1. On success, run replaces it with a new list just before setting done.
     */
    ArrayList outputArrayList = new ArrayList();
    /**
     * Debug messages from run. Each closeContext result is added even when debug is false, so this
     * list can hold empty strings.
     */
    ArrayList debugArrayList = new ArrayList();
    /**
     * Holds one comma-separated measure string per web application, filled in the MBean loop of
     * run.
     */
    ArrayList al_measures=new ArrayList();
    /**
     * Set by the worker thread when run ends, on success and on every error path. It is set once
     * outputArrayList holds its final contents.
     */
    public volatile boolean done = false;
    /**
     * The connection settings are copied in by getWLWebAppsTest7 before start(), so run sees them
     * on the worker thread.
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
     * Given in seconds. checkForTimeout multiplies it by 1000 in place, so after that call it
     * holds milliseconds.
     */
    long timeout;
    
    /**
     * Opened by run and closed by closeContext, which either the worker or the polling thread may
     * call.
     */
    public Context ctx = null;

    /**
     * Builds a WebLogic JNDI context for the provider URL, signing in with the given user and
     * password. A NamingException goes up to the catch blocks in run.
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
     * Returns an empty string if ctx is null or closed cleanly, and clears ctx so a second call
     * does nothing. If close fails, it returns an error message and leaves ctx set.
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
    * Runs one query with debug on and a 120 second timeout. The returned list is not used.
    */
   public static void main(String[] args)
   {
        WLWebAppsTest7JSPHelper obj=new WLWebAppsTest7JSPHelper();
        obj.getWLWebAppsTest7("192.168.11.212","7008","weblogic","<password>","AdminServer","t3",true,120);
		
   }
    
    
    /**
     * Blocks the calling thread until the worker finishes or the timeout passes. It always returns
     * the worker's list or a list built here in the [measures, debug] shape.
     */
    public ArrayList getWLWebAppsTest7(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,long timeout){

        this.host=host;
        this.port=s_port;
        this.s_server=s_server;
        this.s_user=s_user;
        this.s_password=s_password;
        this.s_protocol=s_protocol;
        this.debug=debug;
        this.timeout= timeout;
        // Runs run on a new thread. A second call on the same object throws
        // IllegalThreadStateException.
        start();
        //init vars
        ArrayList outputList=new ArrayList();
        int code=0;
        //check for timeout
        ArrayList outList=checkForTimeout(this);
        //processing 
        if(outList!=null && !outList.isEmpty() && outList.size()>0){
        // Index 0 is 1.0 when the worker set done in time and 0.0 when it was killed.
        double d=(Double)outList.get(0);
            if(d==1.0){
                // done was seen as true, so outputArrayList already holds its final two-element
                // list.
                outputList=outputArrayList;
            }else{
                //this means process timed out and killed
                ArrayList al=(ArrayList)outList.get(1);//this will have the DebugList,(debugList)
                outputList=outputArrayList;//outputArrayList should be null or empty in this case
                // The killed worker may already have written an error result. If that result has
                // two entries and debug is on, the timeout messages go into its debug list. An
                // empty result is filled here with an empty measure list and the timeout messages.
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
        
        // A missing or empty server name falls back to "localhome", so the lookup name becomes
        // weblogic.management.home.localhome.
        if (s_server == null || s_server.equals("")) 
        {
            s_server = "localhome";
        }

        try {
         
            ctx = getInitialContext(s_protocol+"://" + host + ":" + port, s_user, s_password);

            home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
           
            // Fetches every MBean of type WebAppComponentRuntime under the looked-up home.
            webAppRuntimes = home.getMBeansByType("WebAppComponentRuntime");
                       
            // done is set on this return too, so the caller returns this list at once.
            if (webAppRuntimes == null || webAppRuntimes.size() == 0) {
                if (debug) {
                    debugArrayList.add(entity + ":getWLWebAppsTest7: <BR>" + " no EJBs deployed " + "<BR>");
                }
                debugArrayList.add(closeContext());
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            }

            if (debug) {
                debugArrayList.add(entity + ":getWLWebAppsTest7: context lookup created");
            }

        } catch (NoPermissionException npe) {
            // Each catch block here follows the same order: add a message only when debug is on,
            // close the context, publish an empty measure list with the debug list, and set done
            // last so the poller sees a complete result.
            if (debug) {
                logMessage = entity + ":getWLWebAppsTest7 Exception: User may not have sufficient permission ";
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
                logMessage = entity + ":getWLWebAppsTest7: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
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
                logMessage = entity + ":getWLWebAppsTest7: There is no server running at :" + s_protocol + "//" + host + ":" + port + " : ";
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
                logMessage = entity + ":getWLWebAppsTest7: Exception thrown while creating the Weblogic Context ";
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
            
        // Second stage: runs only when the lookup succeeded and at least one MBean came back.
        try {
        Iterator i = webAppRuntimes.iterator();
            while (i.hasNext()) {
                WebAppComponentRuntimeMBean webApp = (WebAppComponentRuntimeMBean) i.next();
                String str = webApp.getName();
                // Strips one leading underscore, so a name such as _app is reported as app.
                if (str != null && str.startsWith("_")) {
                    str = str.substring(1);
                }
                                                                                                                                                                                                
                // Each entry reads "WLWebAppsTest: name,current open sessions,high open
                // sessions,total sessions opened,-5".
                al_measures.add("WLWebAppsTest: "+str+","+webApp.getOpenSessionsCurrentCount()+","+webApp.getOpenSessionsHighCount()+","+webApp.getSessionsOpenedTotalCount()+","+ "-5");
            }
            
            home=null;
            // The context is closed before publishing. Its close result joins the debug list.
            debugArrayList.add(closeContext());
        } catch (Exception e) {

            if (debug)
            {
               logMessage =  entity +": Exception thrown while processing MBeans<br>";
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
         // A new list is assigned before the volatile done is set, so a poller that reads done as
         // true also sees this list.
         outputArrayList = new ArrayList();
         outputArrayList.add(al_measures);
            outputArrayList.add(debugArrayList);
        done = true;
    }
    
    //this method checks for timeout
    private ArrayList checkForTimeout(WLWebAppsTest7JSPHelper ct)
    {
        // Returns [1.0, worker output] if done is set in time, or [0.0, timeout messages]
        // otherwise. It polls every 250 ms. For example, a timeout of 120 becomes 120000 ms, and
        // the worker is killed after 480 polls without done.
        ArrayList debugList=new ArrayList();
        ArrayList mainList=new ArrayList();
        
        String logMessage = null;
        long totalSleepTime = 0L;// total number of milli sec's slept
        long sleepTime = 250L;
        // Converts the timeout field from seconds to milliseconds in place.
        timeout *= 1000L;
        do {
            suspendForPeriod(sleepTime);
            // done is checked after each sleep, so a finished worker is noticed up to one poll
            // interval late.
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
                // Interrupts the worker, yields, closes the shared context, and then calls
                // Thread.stop, which raises ThreadDeath in the worker.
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
            
            // With 100 ms left, for example, the next sleep is 100 ms instead of 250.
            if (timeout - totalSleepTime < nextSleepTime) {
                nextSleepTime = timeout - totalSleepTime;
            }
                
            sleepTime = nextSleepTime;
        } while (sleepTime > 0L);
                
        // Reached only if the remaining sleep drops to zero or below without the timeout branch
        // firing. It kills the worker the same way as the timeout branch.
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
       // Sleeps until a fixed deadline. If a sleep ends early, for example on interrupt, it prints
       // the exception and sleeps the rest. A 250 ms call woken at 100 ms sleeps about 150 ms
       // more.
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
       // Returns the stack trace printed into a string. If printing fails, it falls back to the
       // exception's toString.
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
