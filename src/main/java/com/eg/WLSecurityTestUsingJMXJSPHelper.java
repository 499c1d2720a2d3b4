/*
 * Runs a JMX security check against a server on a worker thread and returns the results together
 * with debug text. The caller's getWLSecurityTestUsingJMX stores its arguments in fields, starts
 * this object as a thread, and polls the shared volatile done flag through checkForTimeout.
 * Meanwhile run connects through connectWithTimeoutForWebLogic12, which opens the connector on a
 * daemon executor thread and hands it back through a one-slot queue. run then fills al_measures
 * and debugArrayList, and sets outputArrayList to [measures, debug] before setting done. On
 * timeout the poller interrupts and stops the worker and closes its connector; because start() is
 * called, each instance serves a single call.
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

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLSecurityTestUsingJMXJSPHelper extends Thread {
	  /**
	   * Class name put in front of labels passed to printOutStackTrace.
	   */
	  private String entity = getClass().getName();

	  /**
	   * Result read by the polling thread once done is set: [measures, debug]. The early-return
	   * branches in run append to this initial list, while the normal path replaces it at the end
	   * of run.
	   */
	  ArrayList outputArrayList = new ArrayList();
	  ArrayList debugArrayList = new ArrayList();
	  /**
	   * Filled in order: one "WLServerSecurity:" line of six counters, a header line, then one
	   * line per listed user.
	   */
	  ArrayList al_measures = new ArrayList();

	  ObjectName service;

	  MBeanServerConnection connection;

	  JMXConnector connector = null;

	  /**
	   * Volatile so the polling thread sees the worker's write. run sets it as the last step on
	   * each of its return paths.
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
	   * Realm MBean whose AuthenticationProviders attribute is read. It stays null if its name
	   * fails to parse, because that exception is swallowed.
	   */
	  ObjectName myRealm = null;
	  ObjectName myDefaultAuthenticator = null;
	  
	  /**
	   * In seconds. run derives the connect timeout from it, and checkForTimeout converts it to
	   * milliseconds.
	   */
	  long timeout;

	  /**
	   * Closes the connector and clears the field, ignoring errors from close. It is called both
	   * from run and, on timeout, from the polling thread.
	   */
	  protected void closeConnector()
	  {
	    if (connector != null) {
	      try {
	        connector.close();
	      } catch (Exception e) {
	      }
	      this.connector = null;
	    }
	  }

	  /**
	   * Runs one check with fixed arguments and a 120 s timeout, then prints the returned list.
	   */
	  public static void main( String args[] )
	  {
	    WLSecurityTestUsingJMXJSPHelper obj= new WLSecurityTestUsingJMXJSPHelper();
	    System.out.println(obj.getWLSecurityTestUsingJMX("203.0.113.10",7001,"AdminServer","weblogic","<password>","t3",false,120));
	  }

	  /**
	   * Returns [measures, debug messages]. The fields are set first so that run, started below,
	   * reads them. Starting the thread happens-before run, so these plain field writes are
	   * visible to it.
	   */
	  public ArrayList getWLSecurityTestUsingJMX(String host, int port, String serverName, String s_user, String s_password, String s_protocol,boolean debug,long timeout)
	  {

	    this.host = host;
	    this.port = port;
	    this.serverName = serverName;
	    this.s_user = s_user;
	    this.s_password = s_password;
	    this.s_protocol = s_protocol;
	    this.debug = debug;
	    this.timeout=timeout;
	    
	    start();

	    ArrayList outputList = new ArrayList();

	    int code = 0;

	    // Blocks the caller until run sets done or the timeout elapses. outList[0] is 1.0 for
	    // finished and 0.0 for timed out.
	    ArrayList outList = checkForTimeout(this);

	    if (outList != null && !outList.isEmpty() && outList.size() > 0) {
	      double d = ((Double)outList.get(0)).doubleValue();

	      if (d == 1.0D)
	      {
	        outputList = this.outputArrayList;
	      }
	      else
	      {
	        // Timed-out branch: al holds the poller's timeout messages.
	        ArrayList al = (ArrayList)outList.get(1);
	        outputList = this.outputArrayList;
	        // If run has built nothing yet, the result becomes [empty measures, timeout messages].
	        // If it already holds two entries, the messages are appended to its debug list only
	        // when debug is on; otherwise the partial output is returned unchanged.
	        if ((outputList == null) || (outputList.isEmpty()) || (outputList.size() <= 0)) {
	          outputList.add(new ArrayList());
	          outputList.add(al);
	        } else {
	          if ((outputList.size() == 2) && (debug)) {
	            ArrayList alLst = (ArrayList)outputList.get(1);
	            alLst.addAll(al);
	          }
	        }

	      }

	    }

	    return outputList;
	  }

	  /**
	   * Steps run in order: build the object names, connect, walk the runtime MBean chain, read
	   * six lockout counters, list users from each provider, then query lockout data for each
	   * user. Any exception in the main try ends in the catch further down, which keeps whatever
	   * measures were already added. After that, the output pair is built, cleanup runs and done
	   * is set.
	   */
	  public void run() {
            ObjectName myLockoutManager=null;
	    try {
	    	// The realm names are fixed to "myrealm". A parse failure here is ignored.
	    	myRealm = new ObjectName("Security:Name=myrealm");
	    	myDefaultAuthenticator = new ObjectName("Security:Name=myrealmDefaultAuthenticator");
	    } catch (MalformedObjectNameException e) {
	    }
	    try {
	      // Targets the ServerRuntime MBean of the named server. Both catch branches set done
	      // before they return, so the caller gets their result at once.
	      this.service = new ObjectName("com.bea:Name=" + this.serverName + ",Type=ServerRuntime");
	      if (this.debug)
	        this.debugArrayList.add("<BR> Connected after authentication");
	    } catch (MalformedObjectNameException e) {
	      if (this.debug) {
	        this.logMessage = "<BR>zenreRo Exception: while creating the service ";
	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector();
	      this.outputArrayList.add(new ArrayList());
	      this.outputArrayList.add(this.debugArrayList);
	      this.done = true;
	      return;
	    } catch (Exception e) {
	      if (this.debug) {
	        this.logMessage = "<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct.";
	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector();
	      this.outputArrayList.add(new ArrayList());
	      this.outputArrayList.add(this.debugArrayList);
	      this.done = true;
	      return;
	    }
	    try
	    {
	      if (this.debug) {
		        this.debugArrayList.add("Using DefaultRealmRuntime and UserLockoutManagerRuntime ");
		      }
		      // Releases any connector still held by this object before a new one is opened.
		      closeConnector();
		    	  
	    	  String jndiroot = "/jndi/";

	          String mserver = "weblogic.management.mbeanservers.runtime";
	          JMXServiceURL serviceURL = new JMXServiceURL(this.s_protocol, this.host, this.port, jndiroot + mserver);

	          Hashtable h = new Hashtable();

	          // Credentials go in under the JNDI Context keys. The provider package key tells
	          // JMXConnectorFactory where to find the client provider for the protocol.
	          h.put(Context.SECURITY_PRINCIPAL, this.s_user);
	          h.put(Context.SECURITY_CREDENTIALS, this.s_password);
	          h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

	          // The product is cast to int before the division by 4. For example, 120 s gives
	          // 120000 / 4 = 30000 ms, 60 s gives 15000, which is raised to the 30000 floor, and
	          // 400 s gives 100000.
	          int jmxconnect_timeout = (int)(this.timeout * 1000L) / 4;
	          if (jmxconnect_timeout < 30000)
	            jmxconnect_timeout = 30000;
	          if (jmxconnect_timeout > 0) {
	            Long timeOutInLong = new Long(jmxconnect_timeout);
	            // The same millisecond value is also passed to the connector environment, as a
	            // Long, for request waiting.
	            h.put("jmx.remote.x.request.waiting.timeout", timeOutInLong);
	          }
	       
	          try
	          {
	            // The helper also assigns this.connector from its executor thread. The value it
	            // returns is the one kept here.
	            this.connector = connectWithTimeoutForWebLogic12(serviceURL, jmxconnect_timeout, TimeUnit.MILLISECONDS, h);
	            // This debug line is added even when debug is off.
	            this.debugArrayList.add("JMXConnect " + this.connector);
	          } catch (IOException e) {
	            this.logMessage = "Error in JMXConnectorFactor";
	            printOutStackTrace(this.logMessage, e);
	            this.logMessage = "";
	            if (this.connector != null) {
	              this.logMessage = "Going to close the JMX connector ";
	              this.debugArrayList.add(this.logMessage);
	              this.logMessage = "";
	              try
	              {
	                this.connector.close();
	              } catch (IOException e1) {
	                this.logMessage = "Exception occur while close the JMX connector";
	                printOutStackTrace(this.logMessage, e);
	                this.logMessage = "";
	              }

	              this.logMessage = "After call close JMX connector ";
	              this.debugArrayList.add(this.logMessage);
	              this.logMessage = "";
	            }
	            // No connection: the failure ends the run through the outer catch.
	            throw e;
	          }

	          try
	          {
	            // A failure here is only logged and the connector is closed. The steps below still
	            // run on that connector, and any error from them reaches the outer catch.
	            this.connector.connect();
	          } catch (Exception e) {
	            this.logMessage = "Error in JMXConnector ";
	            printOutStackTrace(this.logMessage, e);
	            this.logMessage = "";
	            if (this.connector != null) {
	              this.logMessage = "Going to close the JMX connector ";
	              this.debugArrayList.add(this.logMessage);
	              this.logMessage = "";
	              try
	              {
	                this.connector.close();
	              } catch (IOException e1) {
	                this.logMessage = "Exception occur while close the JMX connector";
	                printOutStackTrace(this.logMessage, e);
	                this.logMessage = "";
	              }

	              this.logMessage = "After call close JMX connector ";
	              this.debugArrayList.add(this.logMessage);
	              this.logMessage = "";
	            }
	          }

	          try {
	            // Kept in a field so that the cleanup after the main try can inspect it.
	            this.connection = this.connector.getMBeanServerConnection();
	          } catch (IOException e) {
	            this.logMessage = "Error in MBeanServerConnection ";
	            printOutStackTrace(this.logMessage, e);
	            this.logMessage = "";
	            if (this.connection instanceof JMXConnector) {
	              try {
	                ((JMXConnector)this.connection).close();
	              } catch (IOException e1) {
	                this.logMessage = "Error in while close MBeanServerConnection";
	                printOutStackTrace(this.logMessage, e1);
	                this.logMessage = "";
	              }
	            }
	          }

	      // Each attribute holds the ObjectName of the next MBean: ServerRuntime, then
	      // ServerSecurityRuntime, then DefaultRealmRuntime, then UserLockoutManagerRuntime.
	      ObjectName sSecurityRT=(ObjectName) this.connection.getAttribute(service, "ServerSecurityRuntime");
	      ObjectName realmRuntime = (ObjectName)this.connection.getAttribute(sSecurityRT, "DefaultRealmRuntime");
	      ObjectName userLockoutRuntime = (ObjectName)this.connection.getAttribute(realmRuntime, "UserLockoutManagerRuntime");
	      if (this.debug) {
		        this.debugArrayList.add("collecting InvalidLoginAttemptsTotalCount ");
		      }
	      Long invalidLoginAttemptsTotalCount = (Long)this.connection.getAttribute(userLockoutRuntime, "InvalidLoginAttemptsTotalCount");
	      if (this.debug) {
		        this.debugArrayList.add("collecting InvalidLoginUsersHighCount ");
		      }
	      Long invalidLoginUsersHighCount = (Long)this.connection.getAttribute(userLockoutRuntime, "InvalidLoginUsersHighCount");
	      if (this.debug) {
		        this.debugArrayList.add("collecting LockedUsersCurrentCount ");
		      }
	      Long lockedUsersCurrentCount = (Long)this.connection.getAttribute(userLockoutRuntime, "LockedUsersCurrentCount");
	      if (this.debug) {
		        this.debugArrayList.add("collecting LoginAttemptsWhileLockedTotalCount ");
		      }
	      Long loginAttemptsWhileLockedTotalCount = (Long)this.connection.getAttribute(userLockoutRuntime, "LoginAttemptsWhileLockedTotalCount");
	      if (this.debug) {
		        this.debugArrayList.add("collecting UnlockedUsersTotalCount ");
		      }
	      Long unlockedUsersTotalCount = (Long)this.connection.getAttribute(userLockoutRuntime, "UnlockedUsersTotalCount");
	      if (this.debug) {
		        this.debugArrayList.add("collecting UserLockoutTotalCount ");
		      }
	      Long userLockoutTotalCount = (Long)this.connection.getAttribute(userLockoutRuntime, "UserLockoutTotalCount");

	      // For counters 5, 2, 1, 0, 3 and 4 this gives "WLServerSecurity:5,2,1,0,3,4". A null
	      // attribute prints as "null".
	      String s_measures = "WLServerSecurity:" + invalidLoginAttemptsTotalCount + "," + invalidLoginUsersHighCount + "," + lockedUsersCurrentCount + "," + loginAttemptsWhileLockedTotalCount + "," + unlockedUsersTotalCount + "," + userLockoutTotalCount;
	      al_measures.add(s_measures);

	      // The provider list comes from the realm MBean read over the same runtime connection.
	      ObjectName[] allAuthenticationProviders=  (ObjectName[])this.connection.getAttribute(this.myRealm, "AuthenticationProviders");
	      ArrayList userList= new ArrayList();
	      /* Collecting All users from all providers */
	      try{
	      // Providers without a listUsers operation are skipped. listUsers("*", 0) returns a
	      // cursor string; haveCurrent, getCurrentName and advance walk it, and close releases it.
	      // A name found in two providers is added twice and later queried twice.
	      for (int i=0;i<allAuthenticationProviders.length;i++){

				  if (!methodExistsOnMBean(this.connection, "listUsers", allAuthenticationProviders[i]))
					  continue;
				  String cursor = (String) this.connection.invoke(allAuthenticationProviders[i], "listUsers", new Object[] { "*", new Integer(0) }, new String[] { String.class.getName() , Integer.class.getName() } );
				  while ( ((Boolean) this.connection.invoke(allAuthenticationProviders[i], "haveCurrent", new Object[] { cursor }, new String[] { String.class.getName() }  )).booleanValue()  ) {
						  userList.add((String)this.connection.invoke(allAuthenticationProviders[i], "getCurrentName", new Object[] { cursor }, new String[] { String.class.getName() }  ));
						    this.connection.invoke(allAuthenticationProviders[i], "advance", new Object[] { cursor }, new String[] { String.class.getName() }  );
					    }
				this.connection.invoke(allAuthenticationProviders[i], "close", new Object[] { cursor }, new String[] { String.class.getName() }  );
	      }
	      } catch (Exception ex) {
				// Logged even when debug is off. The user names gathered before the error are
				// kept, and the per-user step below still runs.
				this.logMessage = "Error while returnAllUserNames: ";
				this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, ex);
				this.debugArrayList.add(this.logMessage);
				this.logMessage = null;
			}
				/* Retrieving user details */
				 myLockoutManager = (ObjectName)this.connection.getAttribute(realmRuntime, "UserLockoutManagerRuntime");
				// The header describes the format of the per-user lines that follow.
				al_measures.add("LockoutInformation#User:IsLocked(True|false):LoginFailureCount(Number):LastLoginFailure(InMilliSeconds) ");

				for( int i=0; i<userList.size(); i++ ) {
					// Each line reads name:locked:failureCount:lastFailure, for example
					// "user1:false:2:0". One failed invoke jumps to the outer catch and skips the
					// remaining users.
					al_measures.add(userList.get(i)+":"+(Boolean)this.connection.invoke(myLockoutManager, "isLockedOut", new Object[] { userList.get(i)}, new String[] { String.class.getName() }  )+":"+(Long)this.connection.invoke(myLockoutManager, "getLoginFailureCount", new Object[] { userList.get(i)}, new String[] { String.class.getName() }  )+":"+(Long) this.connection.invoke(myLockoutManager, "getLastLoginFailure", new Object[] { userList.get(i)}, new String[] { String.class.getName() }  ));
					}
	      closeConnector();
	    } catch (Exception e) {
	      if (this.debug) {
	        this.logMessage = "Zenrero exception  :";
	        this.logMessage = printOutStackTrace(this.entity + ":" + this.logMessage, e);
	        this.debugArrayList.add(this.logMessage);
	        this.logMessage = null;
	      }
	      closeConnector();
	    }
	    // A fresh list, so the caller sees exactly [al_measures, debugArrayList].
	    this.outputArrayList = new ArrayList();
	    this.outputArrayList.add(this.al_measures);
	    this.outputArrayList.add(this.debugArrayList);

	    // The connection is closed here only if it is itself a JMXConnector. Otherwise only the
	    // log line is added.
	    if (this.connection != null) {
	      this.logMessage = "Going to close the MBeanServerConnection ";
	      this.debugArrayList.add(this.logMessage);
	      this.logMessage = "";
	      if (this.connection instanceof JMXConnector) {
	        try {
	          ((JMXConnector)this.connection).close();
	          this.logMessage = "MBeanServerConnection is closed ";
	          this.debugArrayList.add(this.logMessage);
	        } catch (IOException e) {
	          this.logMessage = "Error in while close MBeanServerConnection ";
	          this.logMessage = printOutStackTrace(this.logMessage, e);
	          this.debugArrayList.add(this.logMessage);
	          this.logMessage = "";
	        }
	      }
	    } else {
	      this.logMessage = "JMBeanServerConnection null,so no need to close the MBeanServerConnection";
	      this.debugArrayList.add(this.logMessage);
	      this.logMessage = "";
	    }

	    // Usually null by now, since both paths above call closeConnector.
	    if (this.connector != null) {
	      this.logMessage = "Going to close the JMX connector ";
	      this.debugArrayList.add(this.logMessage);
	      this.logMessage = "";
	      try {
	        this.connector.close();
	      } catch (IOException e) {
	        this.logMessage = "Exception occur while close the JMX connector ";
	        this.logMessage = printOutStackTrace(this.logMessage, e);
	        this.logMessage = "";
	      }

	      this.logMessage = "After call close JMX connector ";
	      this.debugArrayList.add(this.logMessage);
	      this.logMessage = "";
	    } else {
	      this.logMessage = "JMX connector null,so no need to close the jmx connection";
	      this.debugArrayList.add(this.logMessage);
	      this.logMessage = "";
	    }
	    // Set last, after outputArrayList is in place, so the poller reads the final list.
	    this.done = true;
	  }

	  /**
	   * Does a linear scan of the MBean's operations, matching by name only and ignoring the
	   * signature. Any failure is rethrown as a plain Exception carrying only the original
	   * message.
	   */
	  private boolean methodExistsOnMBean(MBeanServerConnection connection, String methodName, ObjectName myMBean) throws Exception {
			try
			{
				MBeanInfo myInfo = connection.getMBeanInfo(myMBean);

				MBeanOperationInfo[] myOps = myInfo.getOperations();

				for (int i = 0; i < myOps.length; i++) {
					if (myOps[i].getName().equals(methodName)) {
						return true;
					}

				}

				return false;
			} catch (Exception ex) {
				throw new Exception(ex.getMessage());
			}
		}
	  
	  /**
	   * Polls the worker every 250 ms. Returns [1.0, worker output] when done, or [0.0, timeout
	   * messages]. The timeout is taken in milliseconds in a local, as the worker still reads the
	   * field in seconds. For example, 120 becomes 120000 ms, which is at most 480 polls.
	   */
	  private ArrayList checkForTimeout(WLSecurityTestUsingJMXJSPHelper ct)
	  {
	    ArrayList debugList = new ArrayList();
	    ArrayList mainList = new ArrayList();
	    String logMessage = null;
	    long totalSleepTime = 0L;
	    long sleepPeriod = 250L;

	    long timeout = this.timeout * 1000L;

	    // The period shrinks to the time remaining. For example, with 600 ms the polls come at 250
	    // and 500 ms, and the last sleep is 100 ms, reaching 600 ms.
	    while (sleepPeriod > 0L) {
	      suspendForPeriod(sleepPeriod);
	      // Checked after each sleep, so a finished worker is seen up to one period late.
	      if (ct.done) {
	        mainList.add(new Double(1.0D));
	        mainList.add(ct.outputArrayList);

	        return mainList;
	      }
	      totalSleepTime += sleepPeriod;
	      // On timeout the worker is interrupted, its connector is closed from this thread, and it
	      // is stopped. The caller gets [0.0, messages].
	      if (totalSleepTime >= timeout) {
	        logMessage = "Timed out and hence going to kill the thread :" + System.currentTimeMillis();
	        debugList.add(logMessage);
	        logMessage = "";
	        ct.interrupt();
	        Thread.yield();
	        logMessage = " Timed out and killed the thread :" + System.currentTimeMillis();
	        debugList.add(logMessage);
	        logMessage = "";
	        ct.closeConnector();
	        ct.stop();
	        mainList.add(new Double(0.0D));
	        mainList.add(debugList);
	        return mainList;
	      }

	      long nextSleepTime = sleepPeriod;
	      if (timeout - totalSleepTime < nextSleepTime) {
	        nextSleepTime = timeout - totalSleepTime;
	      }

	      sleepPeriod = nextSleepTime;
	    }

	    logMessage = " sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
	    debugList.add(logMessage);
	    logMessage = "";
	    ct.interrupt();
	    Thread.yield();
	    ct.closeConnector();
	    ct.stop();
	    mainList.add(new Double(0.0D));
	    mainList.add(debugList);
	    return mainList;
	  }

	  /**
	   * Sleeps until a wall-clock deadline. If a sleep ends early, for example after 100 of 250 ms
	   * because of an interrupt, the exception is printed and the remaining 150 ms are slept.
	   */
	  private void suspendForPeriod(long sleepPeriod)
	  {
	    long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;

	    while (sleepPeriod > 0L)
	    {
	      try
	      {
	        Thread.sleep(sleepPeriod); } catch (Exception e) {
	        System.out.println(e);
	      }
	      long currentTime = System.currentTimeMillis();
	      sleepPeriod = nextMeasureTime - currentTime;
	    }
	  }

	  /**
	   * Returns the exception's full stack trace as text, or ex.toString() if writing it fails.
	   * The reason string built from userMessage is not part of the returned value.
	   */
	  public String printOutStackTrace(String userMessage, Exception ex) {
	    String execptionMessage = null;
	    String reason = "[StackTrace] :" + userMessage + " :";

	    StringWriter sw = null;
	    PrintWriter pw = null;
	    try {
	      sw = new StringWriter();
	      pw = new PrintWriter(sw);
	      ex.printStackTrace(pw);
	      execptionMessage = sw.toString();
	      pw.close();
	    } catch (Exception e2) {
	      execptionMessage = ex.toString();
	    }

	    return execptionMessage;
	  }

	  /**
	   * Makes daemon threads, so a connect attempt still blocked after a timeout does not keep the
	   * JVM running.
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
	   * Runs the connect on a single-thread executor and passes the outcome, either a connector or
	   * a Throwable, through a queue with one slot. The task also stores the connector in the
	   * outer connector field directly.
	   */
	  private JMXConnector connectWithTimeoutForWebLogic12(final JMXServiceURL url, long timeout, TimeUnit unit, final Map environment)
	    throws IOException
	  {
	    String methodName = "[ connectWithTimeoutForWebLogic12 ] :";

	    final BlockingQueue mailbox = new ArrayBlockingQueue(1);
	    ExecutorService executor = 
	      Executors.newSingleThreadExecutor(this.daemonThreadFactory);
	    executor.submit(new Runnable()
	    {
	      public void run() {
	        try {
	          connector = JMXConnectorFactory.connect(url, environment);
	          if (!mailbox.offer(connector))
	            connector.close();
	        }
	        catch (Throwable t) {
	          mailbox.offer(t);
	        }
	      }
	    });
	    Object result = null;
	    waitForResult:
	    {
	    try {
	      result = mailbox.poll(timeout, unit);
	      // If nothing arrived in time, "" is offered to fill the slot, so that a late connector
	      // cannot be offered and is closed by the task instead. If that offer fails, the task
	      // filled the slot first, and take() returns its result.
	      if (result == null)
	        if (!mailbox.offer(""))
	          result = mailbox.take();
	    } catch (InterruptedException e) {
	      // When interrupted, result stays null and control goes on to the checks below.
	      executor.shutdown();
	      try {
	        executor.awaitTermination(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException e1) {
	      }
	      // executor is already shut down on this path
	      break waitForResult;
	    }
	    catch (Throwable e)
	    {
	      executor.shutdown();
	      try {
	        executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	      } catch (InterruptedException e1) {
	      }
	      // Errors other than an interrupt are rethrown after the executor is shut down.
	      throw e;
	    }
	    // shutdown lets the executor thread end once its task is done. awaitTermination waits for
	    // it up to the timeout again.
	    executor.shutdown();
	    try {
	      executor.awaitTermination(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {
	    }
	    }

	    // On timeout result is null. Throwing a null below raises a NullPointerException, which
	    // passes through as a RuntimeException to run's outer catch.
	    if (result == null) {
	      this.debugArrayList.add("JMX Connection timed out: " + url);
	    }
	    if (result instanceof JMXConnector) {
	      return (JMXConnector)result;
	    }
	    // Rethrows by type: IOException, RuntimeException and Error as they are, and any other
	    // Throwable wrapped in an IOException with its toString text.
	    try
	    {
	      throw (Throwable)result;
	    } catch (IOException e) {
	      throw e;
	    } catch (RuntimeException e) {
	      throw e;
	    } catch (Error e) {
	      throw e;
	    }
	    catch (Throwable e) {
	      throw new IOException(e.toString());
	    }
	  }
	}
