/*
 * Gathers stateless EJB pool counters from a WebLogic server over JMX on a worker thread, and
 * bounds the whole job by a caller-supplied timeout in seconds. getWLEJBPoolTestUsingJMX stores
 * the settings in fields, starts this object as a thread and blocks in checkForTimeout. That
 * method polls the volatile done flag until run finishes, or interrupts, closes and stops the
 * worker when time runs out. run opens the connection through a daemon executor so that the
 * connect call has its own time limit. It then walks application, component and EJB runtimes and
 * builds a two-element result: measure lines first, debug messages second.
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

/**
 * Each instance can be used only once, because getWLEJBPoolTestUsingJMX calls start() on it, and
 * Thread.start throws IllegalThreadStateException on a second call.
 */
public class WLEJBPoolTestUsingJMXJSPHelper extends Thread {

	private String entity = getClass().getName();
	/**
	 * Result handed back to the caller: early failures in run append an empty list and the debug
	 * list, and the normal path replaces it at the end with the measures and the debug list.
	 */
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	ObjectName service;
	MBeanServerConnection connection;
	JMXConnector connector = null;
	/**
	 * Written last by the worker and read by the polling caller thread, so the volatile write also
	 * makes the worker's earlier list writes visible to the caller.
	 */
	public volatile boolean done = false;
	String host = null;
	int port = 0;
	String serverName = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Seconds; checkForTimeout scales it to the overall wait in milliseconds, and run takes a
	 * quarter of it as the connect timeout.
	 */
	long timeout;

	/**
	 * Called from the worker and, on timeout, from the caller thread; close failures are swallowed
	 * so cleanup never throws, and nulling the field makes repeat calls do nothing.
	 */
	protected void closeConnector() {
		/*
		 * Releases the instance of the JMX Connector instance i.e.WebLogic JMX
		 * Connection
		 */

		if (connector != null) {
			try {
				connector.close();
			} catch (Exception e) {
			}

			connector = null;
		}
	}

	public static void main(String[] args) {

		WLEJBPoolTestUsingJMXJSPHelper obj = new WLEJBPoolTestUsingJMXJSPHelper();

		System.out.println(obj.getWLEJBPoolTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120));

	}
	
	/**
	 * Blocks until the worker finishes or the timeout expires, and always returns the worker's
	 * outputArrayList, padded or extended with the timeout messages when the worker was cut off.
	 */
	public ArrayList getWLEJBPoolTestUsingJMX(String host,int port,String serverName,String s_user,String s_password,String s_protocol,boolean debug, long timeout)
	{
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		
		// The fields must be set before start(), since run reads them on the new thread.
		start();
		
		ArrayList outputList = new ArrayList();
		int code = 0;
		ArrayList outList = checkForTimeout(this);
		if ((outList != null && !outList.isEmpty() && outList.size() > 0)) {
			double d = ((Double) outList.get(0)).doubleValue();
			// A value of 1 means the worker set done, so its result is complete; 0 means it timed
			// out and element 1 holds the timeout messages.
			if (d == 1)
				outputList = outputArrayList;
			else {
				ArrayList al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				if (outputList == null || outputList.isEmpty()
						|| outputList.size() <= 0) {
					// The worker produced nothing before being stopped, so the result becomes an
					// empty measures list plus the timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				} else {
					// Only a two-element result gets the timeout messages, and only when debug is
					// on; they are appended to the worker's own debug list.
					if (outputList.size() == 2) {
						if(debug)
						{
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);
						}
					}
				}
			}
		}		

		return outputList;
	
	
	}

	@Override
	public void run() {

		try {
			// For example, serverName AdminServer gives
			// com.bea:Name=AdminServer,Type=ServerRuntime, the MBean whose ApplicationRuntimes are
			// read below.
			service = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
			
			if (debug) {
				debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException e) {
			if (debug) {
				this.logMessage = "<BR>Vantix Exception: ";
				logMessage = printOutStackTrace(
						"" + entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			
			// Both early exits set done, so the polling caller returns at once with empty measures
			// instead of waiting out the timeout.
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		} catch (Exception e) {
			if (debug) {
				this.logMessage = "<BR>Vantix Exception:  User name and password provided in test configuration may not be correct.";
				logMessage = printOutStackTrace(
						"" + entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}			
			closeConnector();
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return ;
		}
		
		try {
			closeConnector();

			
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";
			JMXServiceURL serviceURL = new JMXServiceURL(
					s_protocol, host, port,
					jndiroot + mserver);
			Hashtable h = new Hashtable();
			h
					.put(
							javax.naming.Context.SECURITY_PRINCIPAL,
							s_user);
			h.put(
							javax.naming.Context.SECURITY_CREDENTIALS,
							s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
							"weblogic.management.remote");		
			
			// Quarter of the overall timeout, raised to at least 30 s: 120 s gives 120000/4 =
			// 30000 ms, 60 s gives 15000 raised to 30000, and 200 s gives 50000.
			int jmxconnect_timeout = (int) (this.timeout * 1000L) / 4;
			if (jmxconnect_timeout<30000) {
				jmxconnect_timeout = 30000;
				}
			if (jmxconnect_timeout > 0) {
				Long timeOutInLong = new Long(jmxconnect_timeout);
				// The same milliseconds value, boxed as a Long, is passed to the connector as its
				// request waiting timeout.
				h.put("jmx.remote.x.request.waiting.timeout",timeOutInLong);
				}
			
			
			try {
				// JMXConnectorFactory.connect inside this helper returns an already connected
				// connector, so the connect() call below has no further effect under the
				// JMXConnector contract.
				connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
				debugArrayList.add("JMXConnect " + connector);
			} catch (IOException e) {
				logMessage = "Error in JMXConnectorFactor";
				printOutStackTrace(logMessage,
						e);
				logMessage = "";			    
				
				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (IOException e1) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage,
								e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			    
				// Rethrowing sends control to the outer catch, which logs the failure and still
				// falls through to building the result.
				throw e;
			}		
			
			try {
				connector.connect();
			} catch (Exception e) {
				logMessage = "Error in JMXConnector ";
				printOutStackTrace(logMessage,
						e);
				logMessage = "";
				
				if (connector != null) {
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (IOException e1) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage,
								e);
						logMessage = "";
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}				
				
			}				
		
			try {
				connection = connector.getMBeanServerConnection();
			} catch (IOException e) {
				logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(logMessage,
						e);
				logMessage = "";
				
				if(connection instanceof JMXConnector) {
					try {
						((JMXConnector) connection).close();
					} catch (IOException e1) {
						logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(logMessage,
								e1);
						logMessage = "";
					}
				}					
			}	
			
			// The walk nests three levels: applications on the server, components of each
			// application, and EJB runtimes of each EJB component.
			ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service, "ApplicationRuntimes");
			
		    int appLength = appRT.length;
		    for (int x = 0; x < appLength; x++) {
		    	if (debug) {
		    		debugArrayList.add("Application name: "+(String)connection.getAttribute(appRT[x], "Name"));
		    	}
		    	ObjectName[] compRT = (ObjectName[]) connection.getAttribute(appRT[x], "ComponentRuntimes");
				int compLength = compRT.length;
				for (int y = 0; y < compLength; y++) {
					String componentType=	(String)connection.getAttribute(compRT[y], "Type");
			    	if (debug) {
			    		debugArrayList.add("  Component name: "+(String)connection.getAttribute(compRT[y], "Name") );
			    		debugArrayList.add("Type   : "+componentType.toString() );
			    	}
			    	// Only EJB components expose EJBRuntimes; every other component type is logged
			    	// in debug mode and skipped.
			    	if(	componentType.toString().equals("EJBComponentRuntime")){				
			    		ObjectName[] ejbRTs = (ObjectName[]) connection.getAttribute(compRT[y], "EJBRuntimes");
						int ejbLength = ejbRTs.length;
						for (int z = 0; z < ejbLength; z++) {
							String ejbName = (String) connection.getAttribute(ejbRTs[z], "Name");
							String ejbType = (String)connection.getAttribute(ejbRTs[z], "Type");
							// Only stateless beans have their PoolRuntime read; every other bean
							// type adds no line.
							if ("StatelessEJBRuntime".equals(ejbType)) {
								ObjectName myPoolRuntime=(ObjectName)connection.getAttribute(ejbRTs[z], "PoolRuntime");
								String BeansInUseCount = connection.getAttribute(myPoolRuntime, "BeansInUseCount")+"";
								String IdleBeansCount = connection.getAttribute(myPoolRuntime, "IdleBeansCount")+"";
								String TimeoutTotalCount = connection.getAttribute(myPoolRuntime, "TimeoutTotalCount")+"";
								String WaiterTotalCount = connection.getAttribute(myPoolRuntime, "WaiterTotalCount")+"";
								// Fields in order are name, beans in use, idle beans, timeout
								// total and waiter total, for example
								// WLEJBPoolTest:OrderBean,2,8,0,1; a null attribute prints as
								// null.
								al_measures.add("WLEJBPoolTest:"+ejbName+","+BeansInUseCount+","+IdleBeansCount+","+TimeoutTotalCount+","+WaiterTotalCount);
								
								}
						}				
			    	}
				}    	    
		    }
			
			closeConnector();
			
		} catch (Exception e) {
			if (debug) {
				this.logMessage = "Vantix exception  :";
				logMessage = printOutStackTrace(
						"" + entity + ":" + logMessage, e);
				debugArrayList.add(logMessage);
				logMessage = null;
			}

			closeConnector();
		}
		
		// A fresh list keeps the order fixed as measures, then debug, whatever the early paths may
		// have appended.
		outputArrayList = new ArrayList();
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		
		if (connection != null) {
			logMessage = "Going to close the MBeanServerConnection ";
			debugArrayList.add(logMessage);
			logMessage = "";
			// The connection is closed here only when it is itself a JMXConnector; otherwise it is
			// released through the connector close below.
			if(connection instanceof JMXConnector) {
				try {
					((JMXConnector) connection).close();
					
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				} catch (IOException e1) {
					logMessage = "Error in while close MBeanServerConnection ";
					logMessage = printOutStackTrace(logMessage,
							e1);
					debugArrayList.add(logMessage);
					logMessage = "";
				}
			}
		}else {
			logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			debugArrayList.add(logMessage);
			logMessage = "";
		}

		if (connector != null) {
			logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try {
				connector.close();
			} catch (IOException e) {
				logMessage = "Exception occur while close the JMX connector ";
				logMessage = printOutStackTrace(logMessage,
						e);
				logMessage = "";		
			}
			logMessage = "After call close JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";		
		}else {
			logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);
			logMessage = "";			
		}

		// Set last so the caller never sees done before outputArrayList holds its final value.
		done = true;
	}

	/**
	 * Polls every 250 ms; it returns [1.0, worker output] once done is seen, otherwise [0.0,
	 * timeout messages] after interrupting, closing and stopping the worker.
	 */
	private ArrayList checkForTimeout(WLEJBPoolTestUsingJMXJSPHelper ct) {
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;

		long sleepPeriod;
		long totalSleepTime = 0;

		sleepPeriod = 250;

		// Rescales the timeout from seconds to milliseconds in a local, so the worker still reads the
		// field in seconds. For example, 120 becomes 120000, which is 480 polls of 250 ms.
		long timeout = (this.timeout * 1000);
		do {
			suspendForPeriod(sleepPeriod);

			if (ct.done){
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepPeriod;
			if (totalSleepTime >= timeout) {
				
				logMessage = ("Timed out and hence going to kill the thread :" + System
						.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";
				
				// The interrupt can wake a worker blocked in sleep or interruptible I/O; stop()
				// then ends the thread by throwing ThreadDeath inside it.
				ct.interrupt();
				Thread.yield();
				
				logMessage = (" Timed out and killed the thread :" + System
						.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";
				
				ct.closeConnector();
				ct.stop();

				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			// Shortens the last sleep so the total wait never passes the limit.
			long nextSleepTime = sleepPeriod;
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepPeriod = nextSleepTime;
		} while (sleepPeriod > 0);
		
		logMessage = (" sleepTime less than zero in checkForTimeout :" + System
				.currentTimeMillis());
		debugList.add(logMessage);
		logMessage = "";
		
		ct.interrupt();
		Thread.yield();
		ct.closeConnector();
		ct.stop();

		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until a fixed deadline, sleeping again for the remainder if woken early: for 250 ms,
	 * a wake after 100 ms sleeps 150 more. Interrupts are printed and ignored, so the wait cannot
	 * be cut short.
	 */
	private void suspendForPeriod(long sleepPeriod) {

		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;

		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the exception's full printed stack trace, or its toString() if printing fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String execptionMessage = null;
		StringBuilder stackTraceBuilder = new StringBuilder("[StackTrace] :");
		stackTraceBuilder.append(userMessage).append(" :");
		try {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = sw.toString();
			pw.close();
			pw = null;
		} catch (Exception e2) {
			execptionMessage = ex.toString();
		}

		return execptionMessage;
	}
	
	/**
	 * Daemon threads keep a connect attempt that never returns from keeping the JVM alive.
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

		private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url,
		                                      long timeout,
		                                      TimeUnit unit,
		                                      final Map environment)
		    throws IOException {

			  String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
		    
		    // A capacity of one turns the queue into a handshake: whichever side offers first, the
		    // connect thread or the timed-out waiter, owns the single slot.
		    final BlockingQueue mailbox = new ArrayBlockingQueue(1);
		    ExecutorService executor =
		    Executors.newSingleThreadExecutor(daemonThreadFactory);
		    executor.submit(new Runnable() {
		        @Override
		        public void run() {
		            try {
		                // The field is also assigned here from the executor thread, in addition to
		                // the returned value.
		                connector = JMXConnectorFactory.connect(url, environment);
		                // If the slot already holds the timeout marker, the late connector is
		                // closed rather than leaked.
		                if (!mailbox.offer(connector))
		                    connector.close();
		                    
		            } catch (Throwable t) {
		                // Connect failures travel through the mailbox and are rethrown on the
		                // calling thread below.
		                mailbox.offer(t);
		            }
		        }
		    });
		    
		    Object result = null;
		    
		    try {
				/*
				 * When the specified waiting time elapses, the poll method
				 * returns null if no new entry is available
				 */
		        result = mailbox.poll(timeout, unit);
		        if (result == null) {
		            // After a timeout the waiter claims the slot with an empty string; if that
		            // offer fails, the connector or error arrived just in time and is taken
		            // instead.
		            if (!mailbox.offer(""))
		                result = mailbox.take();
		        }
		    } catch (InterruptedException e) {
		        // result stays null and is treated as a timeout
		    } finally {
		        executor.shutdown();
		        try {
		            // Waits up to the connect timeout again for the worker thread; the task keeps
		            // running if it is still blocked.
		            executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
		        } catch (InterruptedException e) {
		        }
		    }

		    if (result == null)
			debugArrayList.add("JMX Connection timed out: "
					+ url);
		    if (result instanceof JMXConnector)
		        return (JMXConnector) result;
		    try {
		       // Throwing a null result, after a timeout or an interrupted wait, raises a
		       // NullPointerException, which leaves through the RuntimeException branch to run's
		       // outer catch.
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


}
