/*
 * Collects JDBC connection pool runtime counters from a WebLogic server over JNDI, running the
 * work on its own thread so the caller can give up after a timeout. getZenreroJdbcTest stores the
 * settings in fields, starts the thread and polls checkForTimeout until run sets the volatile done
 * flag or the time runs out. run looks up the MBean home for the named server, keeps only MBeans
 * of type JDBCConnectionPoolRuntime and writes a two-element outputArrayList: measure strings
 * first, debug messages second. Each instance can be started only once.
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
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

public class ZenreroJdbcTestJSPHelper extends Thread {
	public Context ctx = null;
	private String entity = this.getClass().getName();
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * Set by the worker thread and read by the polling thread; volatile makes the change visible
	 * without locking.
	 */
	public volatile boolean done = false;
	String host = null;
	String port = "";
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	boolean debug = false;
	String logMessage = null;
	/**
	 * Seconds when passed in; checkForTimeout turns it into milliseconds in place.
	 */
	long timeout;

	/**
	 * Builds a WebLogic JNDI context for the URL and credentials; connection and login failures
	 * come back as the NamingException subclasses caught in run.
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
	 * Returns "" when there is nothing to close or close succeeds, and an error text otherwise;
	 * clearing ctx makes a later call from the polling thread do nothing.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				return entity + ":closeContext: Error in Context close";
			}
			ctx = null;
		}
		return "";
	}

	public static void main(String args[])
	 {
		ZenreroJdbcTestJSPHelper obj = new ZenreroJdbcTestJSPHelper();
		ArrayList r_output = obj.getZenreroJdbcTest("192.168.8.243",
				"7001", "weblogic", "changeme", "AdminServer", "t3", true,120);
		System.out.println(r_output);
	}

	/**
	 * Runs the worker and waits. The result is [measures, debug], or [[], timeout messages] when
	 * the worker wrote nothing before the timeout.
	 */
	public ArrayList getZenreroJdbcTest(String host, String s_port,
			String s_user, String s_password, String s_server,
			String s_protocol, boolean debug, long timeout) {
		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug = debug;
		this.timeout = timeout;
		ArrayList outputList = new ArrayList();
		// Starts run() on this object's thread; a second call on the same instance throws
		// IllegalThreadStateException.
		start();
		int code = 0;
		// Element 0 is 1.0 when the worker finished and 0.0 on timeout; element 1 is then the
		// worker output or the timeout messages.
		ArrayList outList = checkForTimeout(this);
		if (outList == null || outList.isEmpty() || outList.size() <= 0) {
		} else {
			double d = ((Double) (outList.get(0))).doubleValue();
			// Finished: the worker's own two lists are returned as they are.
			if (d == 1) { 
			outputList = outputArrayList;
			}else {
				ArrayList al = (ArrayList)(outList.get(1));
				outputList = outputArrayList;
				
				// Nothing was written before the timeout, so the result is an empty measures list
				// plus the timeout messages.
				if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
					outputList.add(new ArrayList());
					outputList.add(al);
				}else if (outputList.size() == 2 && debug){
					ArrayList alLst = (ArrayList)(outputList.get(1));
					alLst.addAll(al);
				}

			}
		}
		return outputList;
	}

	/**
	 * Worker thread body; every exit path writes two lists into outputArrayList and sets done.
	 */
	public void run() {
		MBeanHome home = null;
		if (s_server == null || s_server.equals("")) {
			s_server = "localhome";
		}
		try {
			ctx = getInitialContext(s_protocol + "://" + host + ":"
					+ port, s_user, s_password);
			// The MBean home name ends with the server name, which falls back to localhome when
			// none is given; this lookup is in the same try as the connection, so a missing server
			// is reported as NameNotFoundException.
			home = (MBeanHome) ctx.lookup("weblogic.management.home."
					+ s_server);
			if (debug) {
				debugArrayList.add(entity
						+ ":getZenreroJdbcTest: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity + ":getZenreroJdbcTest: zenreRo Exception: User may not have "
						+ " sufficient permission :";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			// The close result is added even when debug is off.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);

			done = true;
			return;
		} 
		catch (NameNotFoundException nnf) {
			if (debug) {
				logMessage = entity
						+ ":getZenreroJdbcTest: Please check the URL. Server name <b>"
						+ s_server + "</b> is not found";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity
						+ ":getZenreroJdbcTest: There is no server running at :"
						+ s_protocol + "//" + host + ":" + port;
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage = null;
			}
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		}
		catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getZenreroJdbcTest: Exception thrown while creating the Weblogic Context";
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

		try {
			// Every MBean on the server is listed and filtered below by type.
			Set set = home.getAllMBeans();
			// A null set ends the run with an empty measures list.
			if (set == null) {
				debugArrayList.add(closeContext());
				outputArrayList.add(new ArrayList());
				outputArrayList.add(debugArrayList);
				done = true;
				return;
			}
			Iterator it = set.iterator();
			while (it.hasNext()) {
				/* Right What we have to do now is to find out the intersting
				 * bean
				 */
				WebLogicMBean mbean = (WebLogicMBean) it.next();
				WebLogicObjectName objectName = mbean.getObjectName();
				String type = objectName.getType();
				// Only connection pool runtime MBeans produce a measure line; all other types are
				// skipped.
				if (type.equals("JDBCConnectionPoolRuntime")) {
					// Fetched again by canonical name, so attributes are read from this instance.
					WebLogicMBean mBean = home
							.getMBean(new WebLogicObjectName(objectName
									.getCanonicalName()));
					Object poolName = mBean.getAttribute("Name");
					Object waits = mBean
							.getAttribute("WaitingForConnectionCurrentCount");
					Object max = mBean.getAttribute("MaxCapacity");
					Object active = mBean
							.getAttribute("ActiveConnectionsCurrentCount");
					// Same MBean as above, cast to read the typed counters.
					JDBCConnectionPoolRuntimeMBean jdbcmbean =(JDBCConnectionPoolRuntimeMBean)mBean;
					boolean getPoolState = jdbcmbean.getPoolState();
					int getFailuresToReconnectCount = jdbcmbean.getFailuresToReconnectCount();
					int getConnectionsTotalCount = jdbcmbean.getConnectionsTotalCount();
					int getConnectionDelayTime = jdbcmbean.getConnectionDelayTime();
					int getLeakedConnectionCount = jdbcmbean.getLeakedConnectionCount();
					int getActiveConnectionsHighCount = jdbcmbean.getActiveConnectionsHighCount();
					int getWaitingForConnectionHighCount = jdbcmbean.getWaitingForConnectionHighCount();
				
					// Eleven comma-separated fields after the prefix: pool name, waiting, max
					// capacity, active, pool state, reconnect failures, total connections,
					// connection delay, leaked, active high and waiting high.
					String output = "zenreRoWLJDBC:" + poolName + "," + waits
					+ "," + max + "," + active+ "," + getPoolState+ "," + getFailuresToReconnectCount+ "," +
					getConnectionsTotalCount+ "," + getConnectionDelayTime+ "," + getLeakedConnectionCount+ "," +
					getActiveConnectionsHighCount+","+getWaitingForConnectionHighCount;
					
					al_measures.add(output);
				}

			}

			home = null;
			// Released before done is set, so the caller never sees an open context after a normal
			// run.
			debugArrayList.add(closeContext());

		} catch (Exception e) {
			if (debug) {
				logMessage = entity
						+ ":getZenreroJdbcTest: Exception thrown while processing MBeans<br>";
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

		// Normal Coding Ends
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
		return;
	}

	/**
	 * Checks done every 250 ms. On timeout it interrupts the worker, closes its context and stops
	 * it, then returns 0.0 with the messages.
	 */
	private ArrayList checkForTimeout(ZenreroJdbcTestJSPHelper ct) {

		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime = 0;
		long sleepTime = 250;
		// For example 120 becomes 120000 ms; zero or a negative value times out after the first
		// 250 ms step.
		timeout = timeout * 1000;

		// The first check comes after one full step, so a result arrives no sooner than about 250
		// ms.
		do {
			suspendForPeriod(sleepTime);
			if (ct.done) {
				mainList.add(new Double(1));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime += sleepTime;
			// With 1000 ms the fourth step brings the total to 1000 and takes this branch.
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
				ct.closeContext();
				// ends the worker even if it is blocked in a remote call.
				ct.stop();
				mainList.add(new Double(0));
				mainList.add(debugList);
				return mainList;
			}
			long nextSleepTime = sleepTime;
			// Trims the last step to what is left, for example 300 ms after 700 of 1000.
			if ((timeout - totalSleepTime) < nextSleepTime)
				nextSleepTime = timeout - totalSleepTime;
			sleepTime = nextSleepTime;
		} while (sleepTime > 0);
		// Stops the worker the same way as the timeout branch, with its own message.
		logMessage = " sleepTime less than zero in checkForTimeout :"
				+ System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		ct.closeContext();
		ct.stop();
		mainList.add(new Double(0));
		mainList.add(debugList);
		return mainList;

	}

	/**
	 * Sleeps to an absolute deadline, sleeping again for the time left if woken early.
	 */
	private void suspendForPeriod(long sleepPeriod) {
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}
			long currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
	}

	/**
	 * Returns the exception's stack trace as text, falling back to its toString when printing
	 * fails.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		String executionMessage = "[StackTrace] :" + userMessage + " :";
		executionMessage = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			executionMessage = sw.toString();
			pw.close();
		} catch (Exception e) {
			executionMessage = ex.toString();

		}
		return executionMessage;
	}

}// end of class
