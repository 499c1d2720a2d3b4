/*
 * Polls a WebLogic server's EJB runtime MBeans once and turns each stateless, stateful, entity and
 * message-driven bean into one comma-separated measure line. The caller's thread copies the
 * connection settings into fields, starts this object as a second thread, and then waits in
 * checkForTimeout, checking the volatile done flag every 250 ms. The worker thread in run opens a
 * JNDI context and looks up the MBeanHome. It then walks the four bean types and fills
 * outputArrayList with the measure list and the debug list before setting done. On timeout the
 * waiting thread interrupts and stops the worker, closes the shared context and reports its own
 * timeout messages.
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
import weblogic.management.runtime.EJBCacheRuntimeMBean;
import weblogic.management.runtime.EJBLockingRuntimeMBean;
import weblogic.management.runtime.EJBPoolRuntimeMBean;
import weblogic.management.runtime.EJBTransactionRuntimeMBean;
import weblogic.management.runtime.EntityEJBRuntimeMBean;
import weblogic.management.runtime.MessageDrivenEJBRuntimeMBean;
import weblogic.management.runtime.StatefulEJBRuntimeMBean;
import weblogic.management.runtime.StatelessEJBRuntimeMBean;

/**
 * Runs one poll of the EJB runtime MBeans on its own thread. getZenreroEjp7Test starts it and
 * blocks until run sets done or the timeout passes. The result is a two-element list of measure
 * lines and debug messages.
 */
public class ZenreroEjp7JSPHelper extends Thread{
    /**
     * Prefix for every debug message, taken from the runtime class name.
     */
    private String entity = this.getClass().getName();
	/**
	 * Shared by both threads: run opens it, and either run or checkForTimeout (on timeout) closes
	 * it through closeContext.
	 */
	public Context ctx = null;
	Set                             runtimes     = null;
	// Represents the ArrayList with two elements, first
	// element will be ArrayList of measures captured, second
	// element will ArrayList of all debugging information
	ArrayList outputArrayList = new ArrayList();
	// represents warnings and error information
	ArrayList debugArrayList = new ArrayList();
	// ArrayList to  store the list of measures captured
	ArrayList al_measures = new ArrayList();

	// This will be set to true once monitoring finished
	public volatile boolean done = false;

	/**
	 * Connection settings copied in by getZenreroEjp7Test before start(); run reads them on the
	 * worker thread.
	 */
	String host = null;
	String port = "";
	String s_server = null;
	String s_user = null;
	String s_password = null;
	String s_protocol = null;
	// will control the debug messages
	boolean debug = false;
	/**
	 * Scratch field for building one debug message at a time; it is reset to null after each use.
	 */
	String logMessage = null;
	/**
	 * Entries have the form application/EJBName and are matched against each measure name with its
	 * bean kind removed. The list is read only when onlySelectEjbs is true, because the filter
	 * short-circuits otherwise.
	 */
	ArrayList monitoredEjbs = new ArrayList();
	boolean onlySelectEjbs = false;


    /**
     * Given in seconds; checkForTimeout multiplies it by 1000 in place before waiting.
     */
    long timeout;

	public ZenreroEjp7JSPHelper() {}

	/**
	 * Builds a WebLogic JNDI context from the provider URL and credentials; connection failures
	 * surface as NamingException subclasses that run tells apart.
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
	 * Returns an empty string when the close worked or no context was open, so callers can always
	 * append the result to the debug list. On a close failure it returns an error text and leaves
	 * ctx set.
	 */
	protected String closeContext() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception r) {
				return entity + ":closeContext: " + "Error in Context close";
			}
			ctx = null;
		}
		return "";
	}

	/**
	 * Runs a single poll with fixed sample settings and prints the resulting list.
	 */
	public static void main(String[] arg) {
		ZenreroEjp7JSPHelper obj = new ZenreroEjp7JSPHelper();
		System.out.println(obj.getZenreroEjp7Test("192.168.8.243","7001","weblogic","changeit","AdminServer","t3",true,null,true,120));
	}

	/**
	 * Blocks the calling thread until the poll finishes or the timeout passes, then returns
	 * outputArrayList, normally holding the measure list and the debug list. It calls start() on
	 * this object, so each object can serve only one call.
	 */
	public ArrayList getZenreroEjp7Test(String host, String s_port,
			String s_user, String s_password, String s_server,
			String s_protocol, boolean debug, ArrayList monitoredEjbs,
			boolean onlySelectEjbs, long timeout) {

		this.host = host;
		this.port = s_port;
		this.s_server = s_server;
		this.s_user = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;

		this.debug = debug;
		this.monitoredEjbs = monitoredEjbs;
		this.onlySelectEjbs = onlySelectEjbs;
		
		
		this.timeout = timeout;
		start();
		ArrayList outputList = new ArrayList();
		int code = 0;
		ArrayList al = null;
		double d = 0.0d;
		// Returns [1.0, outputArrayList] when run finished in time, or [0.0, timeout messages]
		// after the worker was stopped.
		ArrayList  outList = checkForTimeout(this);
		if (outList != null && !outList.isEmpty() && outList.size() > 0) {
		    d = ((Double) outList.get(0)).doubleValue();
		    // On timeout the worker may not have written anything yet. An empty result gets an
		    // empty measure list plus the timeout messages. A two-element result keeps its
		    // measures, and the timeout messages are appended to its debug list only when debug is
		    // on.
		    if (d != 1.0d)
			{
		        al = (ArrayList)outList.get(1);

			    outputList = outputArrayList;
		        if (outputList == null || outputList.isEmpty() || outputList.size() <= 0) {
		          outputList.add(new ArrayList());
		          outputList.add(al);

			   } else if (outputList.size() ==  2) {
		             if (debug) {
		                 ArrayList alLst = (ArrayList)outputList.get(1);
		                 alLst.addAll(al);
			             }
		          }
			} else
				 outputList = outputArrayList;
		}
		return outputList;

	}

	// Perform the work in the run() method
	public void run() {
		// Holds the last measure line built; every bean type reuses it.
		String measureLine = null;
		// Connect to the local home unless a server name is given
		if (s_server == null || s_server.equals(""))
			s_server = "localhome";
		MBeanHome home = null;
		try {
			ctx = getInitialContext(s_protocol + "://" + host + ":" + port,
					s_user, s_password);
			if (debug)
				debugArrayList.add(entity+":getZenreroEjp7Test" + ": context lookup created");
		} catch (NoPermissionException npe) {
			// This condition arises when the server rejected the authentication parameter
			if (debug) {
				logMessage = entity+":getZenreroEjp7Test " + "Exception: User may not have sufficient permission ";
				logMessage = printOutStackTrace(logMessage, npe);
				debugArrayList.add(logMessage);
				logMessage=null;
			}

			// Each failure path writes an empty measure list plus the debug list before setting
			// done, so the waiting thread sees the same two-element shape as on success. Here the
			// context was never assigned, so closeContext adds an empty string.
			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (NameNotFoundException nnf) {
			// This condition arises when the server name cannot be located
			if (debug) {
				logMessage = entity + ":getZenreroEjp7Test: "
						+ "Please check the URL. Server name "+"<b>"+s_server +"</b>"+" is not found :";
				logMessage = printOutStackTrace(logMessage, nnf);
				debugArrayList.add(logMessage);
				logMessage=null;
			}

			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (CommunicationException ce) {
			if (debug) {
				logMessage = entity + ":getZenreroEjp7Test: "
						+ "There is no server running at :";
				logMessage += s_protocol + "//" + host + ":" + port + " : ";
				logMessage = printOutStackTrace(logMessage, ce);
				debugArrayList.add(logMessage);
				logMessage=null;
			}

			debugArrayList.add(closeContext());
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			done = true;
			return;
		} catch (Exception e) {
			if (debug) {
				logMessage = entity+":getZenreroEjp7Test: "
						+ "Exception thrown while creating the Weblogic Context ";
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

		try {
			// The server name picks the MBeanHome; for example,
			// "weblogic.management.home.localhome" is used when no server was given.
			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
			WebLogicMBean mbean = null; WebLogicObjectName objectName = null;
			WebLogicMBean detailBean = null; EJBTransactionRuntimeMBean mb_Trans_Runtime =
			null; EJBPoolRuntimeMBean mb_pool = null; EJBCacheRuntimeMBean mb_cache =
			null; EJBLockingRuntimeMBean mb_lock = null;
			String s_type = null;
			String measureName = null;
			String objectNameText = null;
			measureLine = null;
			int i_index = 0;
			Object ejbName = null;
			long l_BeansInUse = 0;
			// Any exception from here to the end of the four loops drops every measure gathered so
			// far, because the catch below publishes a new empty measure list instead.
			Set allStatelessBeans = home.getMBeansByType("StatelessEJBRuntime");
			// code for Stateless Beans
			Object obj_temp = null;
			ejbName = new Object();
			Iterator it = allStatelessBeans.iterator();
			long l_TransactionsCommitted =0;
			long l_TransactionsRolledBack =0;
			long l_TransactionsTimedOut =0;
			long l_CachedBeansCurrent =0;
			long l_Waiter =0;
			long l_Timeout=0;
			long l_IdleBeans=0;
			while (it.hasNext()) {
				obj_temp = it.next();
				mbean = (WebLogicMBean) obj_temp;
				StatelessEJBRuntimeMBean mbeanRuntime = (StatelessEJBRuntimeMBean)
						obj_temp;
				objectName = mbean.getObjectName();
				// Fetches the bean again by its canonical name to read the EJBName and ObjectName
				// attributes.
				detailBean = home.getMBean(new
					WebLogicObjectName(objectName.getCanonicalName()));

				// Code To find EJBName (EJB Beans name)
				ejbName = detailBean.getAttribute("EJBName");
				objectNameText = detailBean.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				// 19 is the length of "ApplicationRuntime=", so the text between it and
				// ",EJBComponentRuntime=" is the application name:
				// "...ApplicationRuntime=shop,EJBComponentRuntime=..." yields "shop". If
				// ",EJBComponentRuntime=" is absent, indexOf gives -1 and substring throws, which
				// ends the poll through the catch below.
				measureName = objectNameText.substring(i_index1 + 19, i_index2);
				i_index2 = 0;
				measureName = measureName + "/" + ejbName + "," +
						"Stateless Session";
				mb_Trans_Runtime = null; mb_pool = null;

				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				mb_pool = mbeanRuntime.getPoolRuntime();
				  // Counters are zeroed for each bean, so no value carries over from the previous
				  // one.
				  l_TransactionsCommitted = 0;
				 l_TransactionsRolledBack = 0;
				l_TransactionsTimedOut = 0;
				l_CachedBeansCurrent = 0;
				l_Waiter = 0;
				 l_Timeout = 0;
				 l_IdleBeans = 0;
			     l_BeansInUse = 0;

				l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				l_CachedBeansCurrent = 0;
				l_Waiter = mb_pool.getWaiterTotalCount();
				l_Timeout = mb_pool.getTimeoutTotalCount();
				l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				measureLine = null;
				// Line layout is prefix, application/EJB name, bean kind, then committed, rolled
				// back, timed out, cached, waiters, timeouts, idle, in use. For example:
				// "zenreRoWLEJB:shop/Cart,Stateless Session,5,0,0,0,2,0,3,1". Stateless beans have
				// no cache, so cached is always 0.
				measureLine = "zenreRoWLEJB:" + measureName + "," +l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
				// With onlySelectEjbs, only the EJBs named <app>/<EJBName> in monitoredEjbs are kept.
				if (!onlySelectEjbs || monitoredEjbs.contains(measureName.substring(0, measureName.lastIndexOf(','))))
					al_measures.add(measureLine);
			}
			// code for Stateful Beans, there is no Beans in memory measures in
			// Stateful Beans
			Set allStatefulBeans = home.getMBeansByType("StatefulEJBRuntime");
			ejbName = new Object();
			it = allStatefulBeans.iterator();
			while (it.hasNext()) {
				obj_temp = it.next();
				mbean = (WebLogicMBean) obj_temp;
				StatefulEJBRuntimeMBean mbeanRuntime = (StatefulEJBRuntimeMBean)obj_temp;
				objectName = mbean.getObjectName();
				detailBean = home.getMBean(new WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = detailBean.getAttribute("EJBName");
				objectNameText = detailBean.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				measureName = objectNameText.substring(i_index1 + 19, i_index2);
				i_index2 = 0;
				measureName = measureName + "/" + ejbName + "," +
						"Stateful Session";
				mb_Trans_Runtime = null; mb_pool = null; mb_cache = null;
				mb_lock = null;
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				mb_cache = mbeanRuntime.getCacheRuntime();
				// Stateful beans are read without a pool runtime here. Waiters and timeouts come
				// from the locking runtime, and idle and in-use are reported as 0.
				mb_lock = mbeanRuntime.getLockingRuntime();
				  l_TransactionsCommitted = 0;
				 l_TransactionsRolledBack = 0;
				l_TransactionsTimedOut = 0;
				l_CachedBeansCurrent = 0;
				l_Waiter = 0;
				 l_Timeout = 0;
				 l_IdleBeans = 0;
				l_BeansInUse = 0;
				l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				l_CachedBeansCurrent = mb_cache.getCachedBeansCurrentCount();
				l_Waiter = mb_lock.getWaiterTotalCount();
				l_Timeout = mb_lock.getTimeoutTotalCount();
				 l_IdleBeans = 0;
				 l_BeansInUse = 0;
				measureLine = null;
				measureLine = "zenreRoWLEJB:" + measureName + "," +l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
				// Same filter as for stateless beans: "shop/Cart,Stateful Session" is matched as
				// "shop/Cart".
				if (!onlySelectEjbs || monitoredEjbs.contains(measureName.substring(0, measureName.lastIndexOf(','))))
					al_measures.add(measureLine);
				ejbName = new Object();
			}
			// code for Entity Beans, there are all the Bean cache Measures
			// To get the MBean details we need to query the
			// weblogic.management.home-bean
			Set allEntityBeans = home.getMBeansByType("EntityEJBRuntime");
			ejbName = new Object();
			it = allEntityBeans.iterator();
			while (it.hasNext()) {
				obj_temp = it.next();
				mbean = (WebLogicMBean) obj_temp;
				// Entity beans are the only kind reported with both a cache count and pool counts.
				EntityEJBRuntimeMBean mbeanRuntime = (EntityEJBRuntimeMBean)obj_temp;
				mb_Trans_Runtime = null; mb_pool = null; mb_cache = null;
				mb_pool = mbeanRuntime.getPoolRuntime();
				mb_cache = mbeanRuntime.getCacheRuntime();
				objectName = mbean.getObjectName();
				detailBean = home.getMBean(new
					WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = detailBean.getAttribute("EJBName");
				objectNameText = detailBean.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				measureName = objectNameText.substring(i_index1 + 19, i_index2);
				i_index2 = 0;
				measureName = measureName + "/" + ejbName + "," + "Entity";
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				  l_TransactionsCommitted = 0;
				 l_TransactionsRolledBack = 0;
				l_TransactionsTimedOut = 0;
				l_CachedBeansCurrent = 0;
				l_Waiter = 0;
				 l_Timeout = 0;
				 l_IdleBeans = 0;
				l_BeansInUse = 0;
				l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				l_CachedBeansCurrent = mb_cache.getCachedBeansCurrentCount();
				l_Waiter = mb_pool.getWaiterTotalCount();
				l_Timeout = mb_pool.getTimeoutTotalCount();
				l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				measureLine = null;
				measureLine = "zenreRoWLEJB:" + measureName + "," +l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
				if (!onlySelectEjbs || monitoredEjbs.contains(measureName.substring(0, measureName.lastIndexOf(','))))
					al_measures.add(measureLine);
				ejbName = new Object();
			}
			// code for Message bean, there is no Beans in memory measures in
			// Message Beans
			Set allMessageBeans = home.getMBeansByType("MessageDrivenEJBRuntime");
			ejbName = new Object();
			it = allMessageBeans.iterator();
			while (it.hasNext()) {
				obj_temp = it.next();
				mbean = (WebLogicMBean) obj_temp;
				MessageDrivenEJBRuntimeMBean mbeanRuntime = (MessageDrivenEJBRuntimeMBean)obj_temp;
				mb_Trans_Runtime = null; mb_pool = null; mb_cache = null;
				// Message-driven beans report pool counts but no cache, so the cached field is 0.
				mb_pool = mbeanRuntime.getPoolRuntime();
				objectName = mbean.getObjectName();
				detailBean = home.getMBean(new
					WebLogicObjectName(objectName.getCanonicalName()));
				ejbName = detailBean.getAttribute("EJBName");
				objectNameText = detailBean.getAttribute("ObjectName").toString();
				int i_index1 = objectNameText.indexOf("ApplicationRuntime=");
				int i_index2 = objectNameText.indexOf(",EJBComponentRuntime=");
				measureName = objectNameText.substring(i_index1 + 19, i_index2);
				i_index2 = 0;
				measureName = measureName + "/" + ejbName + "," +
						"Message";
				mb_Trans_Runtime = mbeanRuntime.getTransactionRuntime();
				  l_TransactionsCommitted = 0;
				 l_TransactionsRolledBack = 0;
				l_TransactionsTimedOut = 0;
				l_CachedBeansCurrent = 0;
				l_Waiter = 0;
				 l_Timeout = 0;
				 l_IdleBeans = 0;
				l_BeansInUse = 0;
				l_TransactionsCommitted = mb_Trans_Runtime.getTransactionsCommittedTotalCount();
				l_TransactionsRolledBack = mb_Trans_Runtime.getTransactionsRolledBackTotalCount();
				l_TransactionsTimedOut = mb_Trans_Runtime.getTransactionsTimedOutTotalCount();
				l_CachedBeansCurrent = 0;
				l_Waiter = mb_pool.getWaiterTotalCount();
				l_Timeout = mb_pool.getTimeoutTotalCount();
				l_IdleBeans = mb_pool.getIdleBeansCount();
				l_BeansInUse = mb_pool.getBeansInUseCount();
				measureLine = null;
				measureLine = "zenreRoWLEJB:" + measureName + "," +l_TransactionsCommitted+","+l_TransactionsRolledBack+","+l_TransactionsTimedOut+","+l_CachedBeansCurrent+","+l_Waiter+","+l_Timeout+","+l_IdleBeans+","+l_BeansInUse;
    			if (!onlySelectEjbs || monitoredEjbs.contains(measureName.substring(0, measureName.lastIndexOf(','))))
    				al_measures.add(measureLine);
				ejbName = new Object();
			}
			// Reached only when all four loops finished; the context is closed before the result
			// is published.
			home = null;
			debugArrayList.add(closeContext());
		} catch (Exception e) {
			if (debug) {
				logMessage = entity+": getZenreroEjp7Test "
						+ "Exception thrown while processing MBeans<br>";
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
		// Measures go first and debug messages second; getZenreroEjp7Test reads index 1 as the
		// debug list.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		// Set only after both lists are added, so a caller that sees done finds the full
		// two-element result. The early returns above set it the same way.
		done = true;
	}

	/**
	 * This method checks if the thread has to be killed for this plugin.
	 * @param ct Monitoring Thread itself
	 * @return ArrayList, First element will be 0.0 if contents of the child
	 * thread to be ignored, 1.0 otherwise. Next elements will have the any
	 * information that has to returned back
	 */
	private ArrayList checkForTimeout(ZenreroEjp7JSPHelper ct) {
		// Collects this method's own timeout messages, kept apart from the worker's debug list.
		ArrayList debugList = new ArrayList();
		ArrayList mainList = new ArrayList();
		String logMessage = null;
		long totalSleepTime=0;
		long sleepTime = 250;
		double d_returnVal = 0.0;
		// convert to milli seconds to user input timeout
		timeout = timeout * 1000;
		// For example, a timeout of 120 becomes 120000 ms and is checked after each 250 ms sleep,
		// so the worker gets at most 480 checks before it is stopped.
		do {
			suspendForPeriod(sleepTime);
			// done is volatile, so the worker's write is seen here, and run sets it only after
			// outputArrayList holds its lists.
			if (ct.done) {
				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}
			totalSleepTime = totalSleepTime + sleepTime;
			// A timeout of 0 or less still waits one 250 ms sleep, because this check comes after
			// the first sleep.
			if (totalSleepTime >= timeout) {
				logMessage = "Timed out and hence going to kill the thread :" + (System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";
				// The worker is interrupted first, then this thread closes the shared context and
				// ends the worker with stop(). The returned 0.0 tells getZenreroEjp7Test not to
				// take outputArrayList as a finished result.
				ct.interrupt();
				Thread.yield();
				logMessage = " Timed out and killed the thread :" + (System.currentTimeMillis());
				debugList.add(logMessage);
				logMessage = "";
				ct.closeContext();
				ct.stop();
				mainList.add(new Double(d_returnVal));
				mainList.add(debugList);
				return mainList;
			}
			// Shortens the last sleep so the total reaches the timeout exactly instead of passing
			// it.
			if ((timeout - totalSleepTime) < sleepTime) {
				sleepTime = timeout - totalSleepTime;
			}
		} while (sleepTime > 0);
		logMessage = " sleepTime less than zero in checkForTimeout :" + (System.currentTimeMillis());
		debugList.add(logMessage);
		logMessage = "";
		ct.interrupt();
		Thread.yield();
		ct.closeContext();
		ct.stop();
		mainList.add(new Double(d_returnVal));
		mainList.add(debugList);
		return mainList;

	}


    /**
     * Sleeps on the calling thread until the wall-clock deadline. If woken early, for instance by
     * an interrupt, it prints the exception and sleeps again for the time left, so the full period
     * passes.
     */
    private void suspendForPeriod(long sleepPeriod) {
	long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
	for (; sleepPeriod > 0; sleepPeriod = nextMeasureTime - System.currentTimeMillis()) {
	    try { Thread.sleep(sleepPeriod); } catch (Exception e) { System.out.println(e); } 
	}
    }


	/**
	 * Printout the Stack trace. This will act as a helper for the other
	 * classes.
	 * @param userMessage Information about the Class name, Method name
	 * along with the user understandable message.
	 * @param ex Exception Object on which the stack trace will be generated.
	 */
	public String printOutStackTrace(String userMessage, Exception ex) {
		// The result reads "[StackTrace] :" plus the message plus " :", followed by the full
		// printed trace; if printing fails, the exception's toString is appended instead.
		String execptionMessage = "[StackTrace] :" + userMessage + " :";
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			execptionMessage = execptionMessage + sw.toString();
			pw.close();
		} catch (Exception e2) {
			execptionMessage = execptionMessage + ex.toString();
		}
		return execptionMessage;
	}
}
