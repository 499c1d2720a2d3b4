/*
 * Collects lock statistics for stateful EJBs from a WebLogic server's runtime MBean server over
 * JMX, on a worker thread that a caller waits for with a deadline. The caller copies its arguments
 * into fields and starts this thread. It then polls the volatile done flag every 250 ms through
 * checkForTimeout, and interrupts, closes and stops the worker once the timeout passes. The worker
 * builds the ServerRuntime name, opens a connector on a daemon helper thread, and walks
 * application, component and EJB runtimes. Each outcome leaves outputArrayList as a list of
 * measures followed by a list of debug messages.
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

public class WLEJBLockTestUsingJMXJSPHelper extends Thread {

	/**
	 * Class name used as a prefix for messages passed to printOutStackTrace.
	 */
	private String entity = this.getClass().getName();
	
	/**
	 * Filled by the worker with exactly two entries, the measures list and then debugArrayList,
	 * and read by the caller once done is seen.
	 */
	ArrayList outputArrayList = new ArrayList();

	ArrayList debugArrayList = new ArrayList();

	/**
	 * Each entry has the form "WLEJBLockTest:name,current,access,timeouts,waiters", one per
	 * stateful EJB runtime.
	 */
	ArrayList al_measures = new ArrayList();

	ObjectName service;

	MBeanServerConnection connection;

    JMXConnector connector = null;

	/**
	 * Volatile so the polling thread sees the worker's final write; run sets it only after
	 * outputArrayList is complete.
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
	 * In seconds, as given by the caller; run derives the connect timeout from it.
	 */
	long timeout;

	/**
	 * Called from both the worker and the waiting thread; close errors are swallowed, and nulling
	 * the field makes later calls no-ops.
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

	/**
	 * Starts this thread to collect the EJB locking measures and waits for it
	 * until it finishes or the timeout (in seconds) elapses.
	 * @return a list holding the measures list and the debug list
	 */
	public ArrayList getWLEJBLockTestUsingJMX(String host, int port,
			String serverName, String s_user, String s_password,
			String s_protocol, boolean debug, long timeout) {
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;

		// The fields must be assigned before start because run reads them; as with any Thread,
		// starting the same instance twice throws IllegalThreadStateException.
		start();
		ArrayList outputList = new ArrayList();
		
		int code = 0;

		// Blocks this calling thread until the worker sets done or the deadline passes; the
		// returned list always has two entries.
		ArrayList outList = checkForTimeout(this);

		if ((outList != null) && (!outList.isEmpty()) && (outList.size() > 0)) {
			double d = ((Double) outList.get(0)).doubleValue();
			// 1.0 marks a normal finish, so the worker's two-entry output is returned unchanged.
			if (d == 1.0) {
				outputList = outputArrayList;
			} else {

				// timed out: merge the timeout messages into the collected output
				ArrayList al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
				// The worker may have filled its output before being stopped, in which case the
				// timeout messages are appended to its debug list only when debug is on.
				if ((outputList != null) && (!outputList.isEmpty())
						&& (outputList.size() > 0)) {
					if (outputList.size() == 2) {
						if (debug) {
							ArrayList alLst = (ArrayList) outputList.get(1);
							alLst.addAll(al);
						}
					}
				} else {
					// Gives the same shape as a finished run: an empty measures list, then the
					// timeout messages.
					outputList.add(new ArrayList());
					outputList.add(al);
				}
			}
		} 

		return outputList;

	}

	/**
	 * Connects to the server over JMX using host, port, user, password and protocol,
	 * walks the application and component runtimes and, for every stateful EJB,
	 * collects the counters of its locking runtime.
	 */
	public void run() {
		try {
			// For server name srv1 this builds "com.bea:Name=srv1,Type=ServerRuntime"; a name
			// containing characters such as ',' or '=' makes it malformed and lands in the first
			// catch.
			service = new ObjectName("com.bea:"+ "Name=" + serverName + ","
					+ "Type=ServerRuntime");
			if(debug){
			debugArrayList.add("<BR> Connected after authentication");
        }
		} catch (MalformedObjectNameException e) {
			if (debug) {
			logMessage = "<BR>zenreRo Exception: ";

			this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
			debugArrayList.add(this.logMessage);
			
			logMessage = null;
			}
			// Each early exit still stores two entries and sets done, so the waiting thread
			// returns on its next poll.
			closeConnector();

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
			logMessage = "<BR>zenreRo Exception:  User name and password provided in test configuration may not be correct.";

			this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
			debugArrayList.add(this.logMessage);
			
			logMessage = null;
			}
			closeConnector();

			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;
		}
		try {
			
			closeConnector();
			//
			// Connect to the server and get MBeanServerConnection
			//
			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.runtime";

			//
			// Create a JMXServiceURL to connect to the remote runtime MBeanServer.
			//
			JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host,
					port, jndiroot + mserver);
			//
			// Create a hashtable of environment properties for use in
			// making the JMXConnector connection.
			//
			@SuppressWarnings("rawtypes")
			Hashtable h = new Hashtable();

			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			// Tells JMXConnectorFactory which package holds the client provider for the chosen
			// protocol.
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
					"weblogic.management.remote");

			// The outer timeout is in seconds: 120 s gives 120000/4 = 30000 ms, 60 s gives 15000,
			// which is raised to the 30000 ms floor, and 400 s gives 100000 ms.
			int jmxconnect_timeout = (int) (timeout * 1000) / 4;
			if (jmxconnect_timeout < 30 * 1000)
				jmxconnect_timeout = 30 * 1000;

			if (jmxconnect_timeout > 0) {
				Long timeOutInLong = new Long(jmxconnect_timeout);
				h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
			}

			//
			// Connect to the server and get MBeanServerConnection
			//
			try {
				// Runs the connect on a daemon thread, so a server that never answers blocks this
				// worker only for about jmxconnect_timeout.
				connector = connectWithTimeoutForWebLogic12(
						serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
				debugArrayList.add("JMXConnect " + connector);
			} catch (java.io.IOException e) {
				logMessage = "Error in JMXConnectorFactor";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connector != null) {
					
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (java.io.IOException closeException) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
						
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}
				// The rethrow reaches the outer catch, which logs the error, closes the connector
				// and still records the two output lists.
				throw e;
			}
			try {
				// The factory call already connected the connector, and a repeated connect on a
				// connected JMXConnector has no effect; a failure here is logged and the walk goes
				// on.
				connector.connect();
			} catch (Exception e) {
				logMessage = "Error in JMXConnector ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connector != null) {
					
					logMessage = "Going to close the JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
					try {
						connector.close();
					} catch (java.io.IOException closeException) {
						logMessage = "Exception occur while close the JMX connector";
						printOutStackTrace(logMessage, e);
						logMessage = "";
						
					}
					logMessage = "After call close JMX connector ";
					debugArrayList.add(logMessage);
					logMessage = "";
				}

			}
			try

			{
				connection = connector.getMBeanServerConnection();
			} catch (java.io.IOException e) {
				logMessage = "Error in MBeanServerConnection ";
				printOutStackTrace(logMessage, e);
				logMessage = "";
				if (connection instanceof JMXConnector) {
					try {
						((JMXConnector) connection).close();
					} catch (java.io.IOException e1) {
						logMessage = "Error in while close MBeanServerConnection";
						printOutStackTrace(logMessage, e1);
						logMessage = "";
					}
				}
			}
			// The ServerRuntime MBean lists one ObjectName per deployed application; each
			// getAttribute below is a remote call.
			ObjectName[] appRT = (ObjectName[]) connection.getAttribute(service,
					"ApplicationRuntimes");
			int appLength = appRT.length;
			
          
			for (int x = 0; x < appLength; x++) {
				if (debug) {
				debugArrayList.add("Application name: "
						+ ((String) connection.getAttribute(appRT[x],
								"Name")));

				}
				//Fetching the component runtimes of each application.
				ObjectName[] compRT = (ObjectName[]) connection.getAttribute(
						appRT[x], "ComponentRuntimes");
				int compLength = compRT.length;
				for (int y = 0; y < compLength; y++) {

						String componentType = (String)connection.getAttribute(compRT[y], "Type");

					
					if (debug) {
					debugArrayList.add("Component name: "
							+ ((String) connection.getAttribute(compRT[y],
									"Name")));
					debugArrayList.add("Type   : "
							+ componentType.toString());

					}
					// Only EJB component runtimes have an EJBRuntimes attribute, so web and other
					// components are skipped.
					if(componentType.toString().equals("EJBComponentRuntime"))
					{
					ObjectName[] ejbRTs = (ObjectName[]) connection.getAttribute(
							compRT[y], "EJBRuntimes");
					int ejbLength = ejbRTs.length;
					
					//Fetching the EJB runtimes of each EJB component
					for (int z = 0; z < ejbLength; z++) {

							String ejbName = (String) connection.getAttribute(ejbRTs[z],"Name");
							String ejbType = (String) connection.getAttribute(ejbRTs[z],"Type");
							// Only stateful EJB runtimes have the LockingRuntime queried below;
							// other bean types add nothing.
							if("StatefulEJBRuntime".equals(ejbType))
							{
								ObjectName myLockingRuntime = (ObjectName) connection.getAttribute(ejbRTs[z], "LockingRuntime");
						
								// Concatenating with "" turns whatever type the attribute has into
								// text, and a null attribute becomes "null".
								String LockEntriesCurrentCount = "" + connection.getAttribute(myLockingRuntime, "LockEntriesCurrentCount");
								String LockManagerAccessCount = "" + connection.getAttribute(myLockingRuntime, "LockManagerAccessCount");
								String TimeoutTotalCount = "" + connection.getAttribute(myLockingRuntime, "TimeoutTotalCount");
								String WaiterTotalCount = "" + connection.getAttribute(myLockingRuntime, "WaiterTotalCount");
								
								// A bean named Cart with counts 3, 120, 0 and 5 yields
								// "WLEJBLockTest:Cart,3,120,0,5".
								al_measures.add("WLEJBLockTest:" +ejbName+","+LockEntriesCurrentCount+","+LockManagerAccessCount+","+TimeoutTotalCount+","+WaiterTotalCount);
							
							
					
												}
				}
			}
		}
			}

			if (((al_measures == null) || (al_measures.isEmpty()) || (al_measures
					.size() == 0))
					&& (debug)) {
				debugArrayList.add(entity + ":getWLEJBLockTest: <BR>"
						+ " no EJBs deployed " + "<BR>");
			}
			// Runs at the end of a successful walk; the catch below does the same on failure.
			closeConnector();
		} catch (Exception e) {
			if (debug) {
			logMessage = "Zenrero exception  :";
			this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
			debugArrayList.add(this.logMessage);
			
			logMessage = null;
			}
			closeConnector();
		}

		// Reached after success or failure; if the walk failed partway, the measures hold only the
		// beans read before the exception.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

        if (connection != null)
        {
          
        	logMessage = "Going to close the MBeanServerConnection ";
        	
			debugArrayList.add(logMessage);
			logMessage = "";
			if (connection instanceof JMXConnector)
				try {
					((JMXConnector)connection).close();
					
					logMessage = "MBeanServerConnection is closed ";
					debugArrayList.add(logMessage);
				} catch (java.io.IOException e) {
					logMessage = "Error in while close MBeanServerConnection ";
					
						logMessage = printOutStackTrace(logMessage, e);
						debugArrayList.add(logMessage);
						logMessage = "";
				}
		
        }
        else
        {
        	logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
			debugArrayList.add(logMessage);
			logMessage = "";
        }
        // Both paths above already ran closeConnector, which nulls the field, so this branch
        // usually logs the null message instead.
        if (connector != null) {
        	logMessage = "Going to close the JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
			try {
				connector.close();
			} catch (java.io.IOException closeException) {
				logMessage = "Exception occur while close the JMX connector ";
				 logMessage = printOutStackTrace(logMessage, closeException);
				 logMessage = "";
					
			}
			logMessage = "After call close JMX connector ";
			debugArrayList.add(logMessage);
			logMessage = "";
        } else {
        	logMessage = "JMX connector null,so no need to close the jmx connection";
			debugArrayList.add(logMessage);
			logMessage = "";
        }
        // Set last so the waiting thread never sees done before both lists are in outputArrayList.
        done = true;
	}

	/**
	 * Waits for the collecting thread to finish; stops it once the timeout elapses.
	 * @return a list holding 1.0 and the output of the thread, or 0.0 and the timeout messages
	 * @param ct the collecting thread
	 */
	private ArrayList checkForTimeout(WLEJBLockTestUsingJMXJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0L;
		long sleepTime = 250L;

		// From here on the local holds milliseconds; the worker still reads the field in seconds.
		long timeout = this.timeout * 1000L;

		while (true) {
			// The sleep comes before the first check, so even a fast worker is picked up no sooner
			// than 250 ms after start.
			suspendForPeriod(sleepTime);

			if (ct.done == true) {

				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			totalSleepTime += sleepTime;

			// check whether time out occured
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				ct.interrupt();
				Thread.yield();

				logMessage = " Timed out and killed the thread :"
						+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				ct.closeConnector();
				// Stop makes the worker throw ThreadDeath, an Error that run's catch (Exception)
				// blocks do not catch, so done stays false in this case.
				ct.stop();

				mainList.add(new Double(0.0));
				mainList.add(debugList);

				return mainList;
			}
			long nextSleepTime = sleepTime;
			// Caps the next sleep at the time left; with a timeout of 0 s the first 250 ms poll
			// already exceeds it and the timeout branch returns.
			if (timeout - totalSleepTime < nextSleepTime) {
				nextSleepTime = timeout - totalSleepTime;
			}
			sleepTime = nextSleepTime;
			if (sleepTime <= 0L) {
				logMessage = " sleepTime less than zero in checkForTimeout :"
						+ System.currentTimeMillis();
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
		}
	}

	/**
	 * Sleeps for the given period, resuming the sleep if it ends early.
	 * @param sleepPeriod period in milliseconds
	 */
	private void suspendForPeriod(long sleepPeriod) {
		// Works against a fixed deadline, so a sleep cut short by an interrupt is resumed for only
		// the time still left.
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		long currentTime;
		for (; sleepPeriod > 0L; sleepPeriod = nextMeasureTime - currentTime) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			currentTime = System.currentTimeMillis();
		}
	}

	/**
	 * Renders the full stack trace of ex as text, falling back to ex.toString() if rendering
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		@SuppressWarnings("unused")
		String message = "[StackTrace] :" + userMessage + " :";
		String execptionMessage = null;
		try
		{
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
    
    /**
     * Runs one collection with a 120 s timeout and prints the returned two-entry list.
     */
    public static void main(String argv[])
    {
        WLEJBLockTestUsingJMXJSPHelper obj = new WLEJBLockTestUsingJMXJSPHelper();
        System.out.println(obj.getWLEJBLockTestUsingJMX("192.168.8.243", 7001, "AdminServer", "weblogic", "<password>", "t3", true, 120L));
    }
    
    /**
     * Helper threads are daemons, so a connect still blocked after its deadline does not keep the
     * JVM from exiting.
     */
    private class DaemonThreadFactory
        implements ThreadFactory
    {

        public Thread newThread(Runnable r)
        {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    }

    private final ThreadFactory daemonThreadFactory = new DaemonThreadFactory();

    /**
     * Hands a single result between the helper and this thread through a mailbox of capacity 1.
     * The helper offers the connector or the Throwable it caught, and this thread waits up to
     * timeout for it. If nothing arrives, this thread claims the slot with "" so a late connector
     * is closed by the helper rather than leaked. If that offer fails, the helper filled the slot
     * just in time and take fetches it.
     */
    private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment)
        throws IOException
    {
        String methodName = "[ connectWithTimeoutForWebLogic12 ] :";
        final BlockingQueue mailbox = new ArrayBlockingQueue(1);
        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
        executor.submit(new Runnable() {

            public void run()
            {
                try
                {
                    // This assignment also sets the outer connector field, from the helper thread.
                    connector = JMXConnectorFactory.connect(url, environment);
                    if(!mailbox.offer(connector))
                        connector.close();
                }
                catch(Throwable t)
                {
                    mailbox.offer(t);
                }
            }
        });
        Object result = null;
        try
        {
            result = mailbox.poll(timeout, unit);
            if(result == null && !mailbox.offer(""))
                result = mailbox.take();
        }
        catch(InterruptedException e)
        {
            // interrupted while waiting; result stays null
        }
        finally
        {
            // Shutdown does not cancel a running connect; awaitTermination waits up to timeout
            // milliseconds more, so 30000 ms can mean up to about 60 s in all.
            executor.shutdown();
            try
            {
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException interruptedexception) { }
        }
        // On timeout result is null; throwing it below raises NullPointerException, which the
        // RuntimeException branch passes on to run's outer catch.
        if(result == null)
            debugArrayList.add("JMX Connection timed out: " + url);
        if(result instanceof JMXConnector)
            return (JMXConnector)result;
        try
        {
            // Rethrows the helper's failure with its own type where the signature allows, and
            // wraps any other checked Throwable in an IOException.
            throw (Throwable)result;
        }
        catch(IOException e)
        {
        	throw e;
        }
        catch(RuntimeException e)
        {
        	throw e;
        }
        catch(Error e)
        {
        	throw e;
        }
        catch(Throwable e)
        {
        	throw new IOException(e.toString());
        }
    }

}
