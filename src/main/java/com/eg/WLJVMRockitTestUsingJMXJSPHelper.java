/*
 * Reads JRockit heap, nursery, garbage-collection and processor-load attributes from a WebLogic
 * server's runtime MBean server over JMX, under a time limit set by the caller.
 * getWLJVMRockitTestUsingJMX stores the connection settings in fields and starts this object as a
 * thread. It then polls in checkForTimeout until run sets the volatile done flag, or until the
 * limit expires; in that case the worker is interrupted, its connector is closed and the thread is
 * stopped. run publishes a two-element result in outputArrayList just before setting done. A
 * Thread can be started only once, so each instance serves a single call.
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

public class WLJVMRockitTestUsingJMXJSPHelper extends Thread
{
	

	

	 private String entity =this.getClass().getName();
		/**
		 * Result handed to the caller; run replaces it with a two-element list, element 0 the
		 * measures list and element 1 the debug list, and until then it stays empty.
		 */
		ArrayList outputArrayList = new ArrayList();
		ArrayList debugArrayList = new ArrayList();
		/**
		 * Gets at most one entry, the WLJrockitTest line, and only when the JVM runtime reports
		 * type JRockitRuntime.
		 */
		ArrayList al_measures = new ArrayList();
	

	 
	 ObjectName service=null;
     MBeanServerConnection connection=null;
     JMXConnector connector = null;
	 /**
	  * run writes this last, after outputArrayList is built, so a thread that reads done as true
	  * through this volatile field also sees the finished lists.
	  */
	 public volatile boolean done = false;
	 
	 
	    String	host = null;
	 int port = 0;
	String serverName=null;
	 String s_user=null;
	 String s_password =null;
	 String s_protocol=null;
	boolean debug=false;
	 String logMessage = null;	
	 /**
	  * Test time limit in seconds; checkForTimeout and the JMX connect timeout both derive
	  * milliseconds from it.
	  */
	 long timeout;

	 
		/**
		 * Closes and forgets the connector, swallowing close errors; the worker calls it on its
		 * exit paths and checkForTimeout calls it from the caller thread when the limit is hit.
		 */
		protected void closeConnector() {
			if (connector != null) {
				try {
					connector.close();
				} catch (Exception ignored) {}
				connector = null;
			}
		}

		/**
		 * Runs one check against a sample server with a 120-second limit and prints the returned
		 * list.
		 */
		public static void main(String[] args) {

			WLJVMRockitTestUsingJMXJSPHelper obj=new WLJVMRockitTestUsingJMXJSPHelper();
			System.out.println(obj.getWLJVMRockitTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "PASSWORD_PLACEHOLDER", "t3", true, 120));
			
		}
	     /**
	      * Returns a list whose element 0 is the measures list and element 1 the debug messages,
	      * whether the worker finished or timed out.
	      */
	     public ArrayList getWLJVMRockitTestUsingJMX(String host, int port, String serverName, String s_user, String s_password, 
				String s_protocol,  boolean debug, long timeout){
	    	 
		    this.host = host;
			this.port = port;
			this.serverName = serverName;
			this.s_user = s_user;
			this.s_password = s_password;
			this.s_protocol = s_protocol;	
			this.debug = debug;
			this.timeout=timeout;
			
		
			
			// start must follow the field assignments above, since run reads them on the new
			// thread.
			start();
			
	
			

			ArrayList outputList=new ArrayList();

			int code = 0;


			ArrayList<Object> outList = checkForTimeout(this);


			// checkForTimeout always returns two elements: a Double flag and a list.
			if(outList!=null && !outList.isEmpty() && outList.size()>0){// outList start

				double d =((Double)outList.get(0)).doubleValue();


				// 1.0 means run finished in time, so outputArrayList already holds the measures
				// and debug lists.
				if(d==1.0){

					outputList = outputArrayList;

				}


				else {

					// Reading debug Strings from ArrayList<String>
					ArrayList al=(ArrayList)outList.get(1);



					// On timeout this is whatever the worker built: the two-element list if it
					// reached its final assembly, otherwise the initial empty list.
					outputList = outputArrayList;



					if(outputList !=null && !outputList.isEmpty() && outputList.size() >0){// outputList start


						// Timeout messages are merged into the worker's debug list only when debug
						// is on.
						if(outputList.size() ==2  && debug){//outputList Size

							// Setting debug Strings to ArrayList<String>  debugging enable

							ArrayList alLst = (ArrayList)outputList.get(1);
							alLst.addAll(al);
						}//outputList Size
					}//outputList
					else {// else outputList
						// If the worker produced nothing, the result becomes an empty measures
						// list plus the timeout messages, whatever the debug setting.
						outputList.add(new ArrayList());
						outputList.add(al);

					}// else outputList






				}




			}// outList end

			return outputList;
			


 }//getWLJVMRockitTestUsingJMX()
		
		
		
		/**
		 * Worker body: builds the ServerRuntime name, connects, reads the JRockit attributes, then
		 * publishes the results; each path that returns normally sets done so the caller stops
		 * waiting.
		 */
		public void run() {
			
            
            
            //Set Service to Runtime
			
			

            try {
				// A serverName that cannot form a valid ObjectName lands in the first catch, and
				// the output becomes an empty measures list plus the debug list.
				service = new ObjectName("com.bea:Name="+serverName+",Type=ServerRuntime");
				if (debug){debugArrayList.add("<BR> Connected after authentication");}
           } catch ( MalformedObjectNameException e) {
        	   if(debug){
       		   logMessage	= "<BR>zenreRo Exception: ";
       		    
       		logMessage = printOutStackTrace( entity + ":" +logMessage, e); 
          					    	debugArrayList.add(logMessage);
          							logMessage = null;
       		   }
               closeConnector();
      			outputArrayList.add (new ArrayList());
            	outputArrayList.add(debugArrayList);
            	done = true;
            	return;
           } catch  (Exception e){
        	   if(debug){
       		   logMessage	= "<BR>zenreRo Exception:  User name and password provided in test configuration may not be correct.";
       		    
       		logMessage = printOutStackTrace( entity + ":" +logMessage, e); 
          					    	debugArrayList.add(logMessage);
          							logMessage = null;
       		   }	   closeConnector();
        			outputArrayList.add (new ArrayList());
                	outputArrayList.add(debugArrayList);
                	done = true;
                	return;
           }
                  		
	     
	    		 
	    		
	     try{
 			closeConnector();
	     String     jndiroot = "/jndi/", mserver = "weblogic.management.mbeanservers.runtime";
 		JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);
         
//		Authenticating with weblogic credentials
         Hashtable  h = new Hashtable();
         h.put(Context.SECURITY_PRINCIPAL, s_user);
         h.put(Context.SECURITY_CREDENTIALS, s_password);
         // Lets JMXConnectorFactory find the connector provider for the WebLogic protocols in the
         // weblogic.management.remote package.
         h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
               "weblogic.management.remote");
         

         //Connect timeout: a quarter of the test timeout, but at least 30 seconds
	     	int jmxconnect_timeout = (int) (timeout * 1000) / 4;

	 		// Example: a 120 s timeout gives 120000/4 = 30000 ms; 60 s gives 15000, raised here to
	 		// 30000; 200 s gives 50000.
	 		if (jmxconnect_timeout < 30000) jmxconnect_timeout = 30000;
	 		// After the floor the value is at least 30000, so the waiting-timeout entry is always
	 		// set, as a Long in milliseconds.
	 		if (jmxconnect_timeout > 0){
	 			Long timeOutInLong = new Long(jmxconnect_timeout);

	 			h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
	 		}
	     
	     
        
        // The helper returns a connected connector or throws; a connect that exceeds
        // jmxconnect_timeout ends as a NullPointerException, not an IOException, so it skips this
        // handler and reaches the outer catch.
        try {
        	// Create a jmx connection
        	   connector = connectWithTimeoutForWebLogic12(serviceURL,jmxconnect_timeout,TimeUnit.MILLISECONDS,h);
        	   debugArrayList.add("JMXConnect "+connector);
        	
              }catch(IOException e) {
                  logMessage = "Error in JMXConnectorFactor";
                  printOutStackTrace( logMessage, e); 
             
                 logMessage = "";
               
                 
                 // connector can be non-null here because the connect thread assigns the field
                 // directly before handing the connector over.
                 if(connector!=null){
              	   logMessage = "Going to close the JMX connector ";
                   debugArrayList.add(logMessage);
              	   logMessage = "";
              	   
              	   try {
              		   connector.close();
  					} catch (IOException e1) {
  						  logMessage = "Exception occur while close the JMX connector";
  	                        printOutStackTrace( logMessage, e); 
  						   
  	                        logMessage = "";
  					} 
              	   
              	   logMessage = "After call close JMX connector ";
                   debugArrayList.add(logMessage);
              	   logMessage = "";
                 }
                 // No connection: the failure ends the run through the outer catch.
                 throw e;
              }
              
              try{
       		   // JMXConnectorFactory.connect already returns a connected connector, and calling
       		   // connect again on a connected JMXConnector has no effect.
       		   connector.connect();
       	   }catch(Exception e) {
       		   logMessage = "Error in JMXConnector ";
       		   printOutStackTrace( logMessage, e); 
				  logMessage = "";

				if(connector!=null){
             	   logMessage = "Going to close the JMX connector ";
                  debugArrayList.add(logMessage);
             	   logMessage = "";
             	   
             	   try {
             		   connector.close();
 					} catch (IOException e1) {
 						  logMessage = "Exception occur while close the JMX connector";
 	                        printOutStackTrace( logMessage, e); 
 						   
 	                        logMessage = "";
 					} 
             	   
             	   logMessage = "After call close JMX connector ";
                  debugArrayList.add(logMessage);
             	   logMessage = "";
                }
              }
              
              try{// MBeanServerConnection
 	              connection = connector.getMBeanServerConnection();
              } catch (IOException e) {// MBeanServerConnection 
				  logMessage = "Error in MBeanServerConnection ";
				  printOutStackTrace( logMessage, e); 
				  logMessage = "";

					if(connection instanceof JMXConnector){
						try{
							((JMXConnector)connection).close();
						}catch(IOException e1){// Exception occur while close the MBeanServerConnection
							logMessage = "Error in while close MBeanServerConnection";
							printOutStackTrace( logMessage, e1); 
							
							logMessage = "";


						}// Exception occur while close the MBeanServerConnection
				  }
				  
				
			}// MBeanServerConnection

              String name = (String) connection.getAttribute(service, "Name");


              // JVMRuntime is an ObjectName attribute of ServerRuntime naming the JVM runtime
              // MBean, whose Type attribute tells which kind of JVM runs the server.
              ObjectName jvmRuntime = (ObjectName) connection.getAttribute(service, "JVMRuntime");

              String componentType = (String)connection.getAttribute(jvmRuntime,"Type");

              if(componentType.equalsIgnoreCase("JRockitRuntime")) //these measures are only read from a JRockit runtime
              {

              // Appending "" turns each attribute value into text, so an attribute that comes back
              // null appears as the word null.
              String TotalHeap = connection.getAttribute(jvmRuntime, "TotalHeap")+"";

              String UsedHeap = connection.getAttribute(jvmRuntime, "UsedHeap")+"";

              String FreeHeap = connection.getAttribute(jvmRuntime, "FreeHeap")+"";

              String TotalNurserySize = connection.getAttribute(jvmRuntime, "TotalNurserySize")+"";

              String TotalGarbageCollectionCount = connection.getAttribute(jvmRuntime, "TotalGarbageCollectionCount")+"";

              String TotalGarbageCollectionTime = connection.getAttribute(jvmRuntime, "TotalGarbageCollectionTime")+"";

              String JvmProcessorLoad = connection.getAttribute(jvmRuntime, "JvmProcessorLoad")+"";

              // Produces one line with the seven values in the order read, for example
              // WLJrockitTest:1000,600,400,100,12,350,0.2.
              al_measures.add("WLJrockitTest:"+TotalHeap+","+UsedHeap+","+FreeHeap+","+TotalNurserySize+","+TotalGarbageCollectionCount+","+TotalGarbageCollectionTime+","+JvmProcessorLoad);
              
              }
              
         closeConnector();
  	     }
  		catch(Exception e)
  		{
  			// Failures from the connect, the attribute reads or a bad cast all land here, and
  			// their messages are recorded only when debug is on.
  			if(debug){
     		   logMessage	= "Zenrero exception  :";
     		   logMessage = printOutStackTrace( entity + ":" + logMessage, e); 
        					    	debugArrayList.add(logMessage);
        							logMessage = null;
     		   }
  			closeConnector();
  		}

  		// Element 0 is the measures list and element 1 the debug list, the positions
  		// getWLJVMRockitTestUsingJMX reads.
  		outputArrayList=new ArrayList();
	        			
	        			outputArrayList.add(al_measures);
	        			outputArrayList.add(debugArrayList);
	        			
	        			if (connection != null) {
							logMessage = "Going to close the MBeanServerConnection ";
			        		   debugArrayList.add(logMessage);
			        		   logMessage = "";

	        			
							if(connection instanceof JMXConnector){
								
						        try{
									((JMXConnector)connection).close();
									logMessage = "MBeanServerConnection is closed ";
					        		   debugArrayList.add(logMessage);
									
								}catch(IOException e1){// Exception occur while close the MBeanServerConnection
									logMessage = "Error in while close MBeanServerConnection ";
   									logMessage = printOutStackTrace( logMessage, e1); 
   									debugArrayList.add(logMessage);
									logMessage = "";

						        }// Exception occur while close the connection
								
							}
	        			
	        			}else{// connection
	        				
	        				logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
		        		   debugArrayList.add(logMessage);
		        		   logMessage = "";
	        				
	        			}// connection
	        			
	        			 // closeConnector has already nulled connector on both the success and the
	        			 // failure path, so this branch runs only if the connect thread has
	        			 // assigned the field since then.
	        			 if(connector!=null){
	                 	   logMessage = "Going to close the JMX connector ";
	                      debugArrayList.add(logMessage);
	                 	   logMessage = "";
	                 	   
	                 	   try {
	                 		   connector.close();
	     					} catch (IOException e) {
	     						   
	     						  logMessage = "Exception occur while close the JMX connector ";
	                   				logMessage = printOutStackTrace( logMessage, e); 
	     	                        logMessage = "";
	     					} 
	                 	   
	                 	   logMessage = "After call close JMX connector ";
	                      debugArrayList.add(logMessage);
	                 	   logMessage = "";
	                    }else{// JMX connect
	                    	logMessage = "JMX connector null,so no need to close the jmx connection";
	  		        		   debugArrayList.add(logMessage);
	  		        		   logMessage = "";
	                    }// JMX connect
	        			
							
		    	    done = true;
		    	  
		    	    
		    	  
		     
			
	
		}

		/**
		 * Waits for the worker in 250 ms slices. It returns [1.0, worker output] if done becomes
		 * true, or interrupts, closes and stops the worker and returns [0.0, timeout messages].
		 */
		private ArrayList checkForTimeout(WLJVMRockitTestUsingJMXJSPHelper ct){
			ArrayList debugList= new ArrayList();
			ArrayList mainList=new ArrayList();
			String logMessage=null;
			long totalSleepTime=0;
			long sleepTime=250;
			
			// The timeout in milliseconds, in a local: the worker still reads the field in seconds.
			long timeout = this.timeout*1000;
			 
			//here going to wait till given timeout period
			 while(true) {
				// done is checked only after each sleep, so a finished worker is noticed up to 250
				// ms late.
				suspendForPeriod(sleepTime);
				//If thread finishes before timeout return value 1 and the thread's output
				if (ct.done){
					mainList.add(new Double(1));
					mainList.add(ct.outputArrayList);
					return mainList;
				}
				
				//add this slice to the time waited so far
				totalSleepTime +=sleepTime;
				//if thread dosen't finish within given timeout period
				if (totalSleepTime >= timeout){
					// Example: a 120 s timeout is 120000 ms, reached after 480 slices of 250 ms.
					logMessage	= "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage	= "";	 
					//interrupts the worker thread
					ct.interrupt();
					//gives up the current execution
					Thread.yield();	 
					logMessage	= " Timed out and killed the thread :" + System.currentTimeMillis();
					debugList.add(logMessage);
					logMessage	= "";
					ct.closeConnector();
 					//stopping the worker thread
 					ct.stop();
					// 0.0 tells the caller the worker did not finish, and element 1 then holds
					// only these timeout messages.
					mainList.add(new Double(0));
					mainList.add(debugList);
					return mainList;
				}//Time Out Portion End
				// timeout is whole seconds times 1000, a multiple of 250, so the remaining time
				// never drops below one slice and sleepTime stays 250.
				long nextSleepTime = sleepTime;
				if (( timeout - totalSleepTime) < nextSleepTime ) 
					//last slice: only sleep for the remaining time
					nextSleepTime = timeout - totalSleepTime;
				sleepTime = nextSleepTime;
				
					if(!(sleepTime > 0)) {	
						logMessage= " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
						debugList.add(logMessage);
						logMessage= "";	
						ct.interrupt();
						Thread.yield();
 						ct.closeConnector();
 						ct.stop();
						mainList.add(new Double(0));
						mainList.add(debugList);
						return mainList;
					}
			} 
		
		}
		
		//*Suspend this thread for given period
		
		private void suspendForPeriod(long sleepPeriod) {
			// Time at which this sleep period ends
			
			long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
			
			// Keeps sleeping until the wall-clock end time even if a sleep is cut short: for
			// example, 250 ms interrupted after 100 ms sleeps about 150 ms more on the next pass;
			// interrupts are printed and swallowed.
			long currentTime = 0;// Current time
			while (sleepPeriod > 0) {
				try {
					//*Sleep for remaining time
					
					Thread.sleep(sleepPeriod);
				} catch (Exception e) {
					System.out.println(e);
				}
				//Calculate currentTime
				currentTime = System.currentTimeMillis();
				//calculate remaining time to be slept
				sleepPeriod = nextMeasureTime - currentTime;
			}
		}
		/**
		 * Returns the full stack trace text of ex as written by printStackTrace, or ex.toString()
		 * if writing it fails.
		 */
		public String printOutStackTrace(String userMessage, Exception ex) {
			String logMessage = "[StackTrace] :" + userMessage + " :";

			String execptionMessage = null;
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				execptionMessage = sw.toString();
				pw.close();
			} catch (Exception e2) {
				execptionMessage = ex.toString();

			}

			return execptionMessage;
		}
		
		
		//* A separate ThreadFactory that creates daemon threads.
		 
		
		private class DaemonThreadFactory implements ThreadFactory {
	    /**
	     * Daemon threads let the JVM exit even if a connect hangs and its thread never ends.
	     */
	    public Thread newThread(Runnable r) {
	        Thread t = Executors.defaultThreadFactory().newThread(r);
	        t.setDaemon(true);
	        return t;
	    }
	}
		private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();
		
		
		
		/*Weblogic 12 JMX Connector with Timeout
		JMXConnectorFactory.connect(JMXServiceURL url, Map environment) takes no timeout,
		so the connect runs on a separate daemon thread and the wait for it is bounded  */
		
		private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url,
	             long timeout,
	             TimeUnit unit,
	             final Map environment)
throws IOException {
			String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
			// Capacity 1: whichever side offers first owns the slot and the other side's offer
			// fails. The worker offers the connector or its error; the caller offers an
			// empty-string marker after timing out.
			final BlockingQueue<Object> mailbox = new ArrayBlockingQueue<Object>(1);
			ExecutorService executor =  Executors.newSingleThreadExecutor(daemonThreadFactory);
			executor.submit(new Runnable() {
			public void run() {
		//hand the connector over through the mailbox; close it if the caller has already given up

			try {
				// Assigns the outer connector field as well as delivering the connector through
				// the mailbox.
				connector =JMXConnectorFactory.connect(url, environment);
				// A failed offer means the caller has already given up, so the late connector is
				// closed, though the connector field still refers to it.
				if (!mailbox.offer(connector))
			connector.close();
			} catch (Throwable t) {
			mailbox.offer(t);
			}
			}
			});
			Object result = null;
			waiting: {
			try {
			result = mailbox.poll(timeout, unit);
			// On timeout the marker claims the slot; if the worker filled it just before, offer
			// fails and take collects the worker's item instead, so result ends up null, a
			// connector or a Throwable.
			if (result == null) {
			if (!mailbox.offer("")) result = mailbox.take();
			}
			} catch (InterruptedException e) {
				// If the wait is interrupted, the executor is shut down and waited on, and result
				// stays null.
				executor.shutdown();
				try {
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e2) {
			}
				break waiting;
			} catch (Throwable e) {
				executor.shutdown();
				try {
				executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e2) {
			}
			throw e;
			} 
			// shutdown does not interrupt a connect still in progress, and awaitTermination waits
			// up to timeout again, so the total wait can reach twice the timeout, for example
			// 30000 + 30000 ms.
			executor.shutdown();
			try {
			executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
		}
			}
			if (result == null) {
			debugArrayList.add("JMX Connection timed out: "+url);
			}
			if (result instanceof JMXConnector)
			return (JMXConnector) result;
			// Throwing a null result raises NullPointerException, which the RuntimeException
			// branch rethrows; other checked throwables are wrapped in an IOException carrying
			// their toString text.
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
