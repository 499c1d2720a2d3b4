/*
 * Collects WebLogic security lockout statistics over JNDI on a worker thread, bounded by a
 * caller-side timeout. getWLSecurityTest stores the connection settings, starts this object as a
 * thread and polls the volatile done flag through checkForTimeout, which stops the worker if the
 * deadline passes. run connects and checks that a SecurityConfigurationConfig MBean exists. It
 * then records the default realm's lockout counters and one line per user with lockout state,
 * leaving [measures, debug] in outputArrayList before setting done. Each instance serves one call,
 * since a Thread can be started only once.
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
import weblogic.management.configuration.SecurityConfigurationMBean;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserLockoutManagerMBean;
import weblogic.management.security.authentication.UserReaderMBean;
import weblogic.security.providers.authentication.DefaultAuthenticatorMBean;

/**
 * Serves as both the worker thread and the holder of its result; fields set by the caller before
 * start are read by run.
 */
public class WLSecurityTestJSPHelper extends Thread {
    private String entity = getClass().getName();
    /**
     * Result returned to the caller: element 0 holds measure lines, element 1 debug lines.
     */
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    /**
     * Holds the WLServerSecurity counter line, a LockoutInformation header and one
     * user:locked:failures:lastFailure line per user.
     */
    ArrayList al_measures = new ArrayList();
    /**
     * Set last on every path of run; volatile so the polling thread sees it, together with the
     * outputArrayList written before it.
     */
    public volatile boolean done = false;
    String host = null;
    String port = null;
    String s_server = null;
    String s_user = null;
    String s_password = null;
    String s_protocol = null;
    boolean debug = false;
    String logMessage = null;
    /**
     * Seconds as passed in; checkForTimeout rewrites it to milliseconds.
     */
    long timeout;
    /**
     * Shared with the timing thread, which closes it through closeContext on timeout.
     */
    public Context ctx = null;

    /**
     * Builds a WebLogic JNDI context for url with s_user as principal and s_pass as credentials;
     * naming errors go to the catch blocks in run.
     */
    protected Context getInitialContext(String url, String s_user, String s_pass)
            throws NamingException {
        Environment env = new Environment();
        env.setProviderUrl(url);
        env.setSecurityPrincipal(s_user);
        env.setSecurityCredentials(s_pass);
        return env.getInitialContext();
    }

    /**
     * Yields an empty string when there is no context or it closes cleanly, otherwise an error
     * message, and leaves ctx set if close throws; callers append the result to the debug list.
     */
    protected String closeContext() {
        if (this.ctx != null) {
            try {
                this.ctx.close();
            } catch (Exception r) {
                return entity + ":closeContext: Error in Context close";
            }
            ctx = null;
        }
        return "";
    }
    /**
     * Runs one check with debug on and a 120 second timeout, and prints the [measures, debug]
     * list.
     */
    public static void main(String args[])
    {
    	WLSecurityTestJSPHelper obj = new WLSecurityTestJSPHelper();
    	System.out.println(obj.getWLSecurityTest("192.168.8.243",
                "7001", "weblogic", "<password>", "AdminServer", "t3", true,120));
    }
    /**
     * Returns [measures, debug]. When the worker finishes, its list is returned unchanged. On
     * timeout, the worker's partial list is kept: timeout messages are appended to its debug list
     * only if it already has two entries and debug is on, and if it is empty they become its debug
     * list beside an empty measure list.
     */
    public ArrayList getWLSecurityTest(String host, String s_port,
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
        // Runs run on a new thread; a second call on the same object would throw
        // IllegalThreadStateException.
        this.start();
        ArrayList outputList = new ArrayList();
        int code = 0;
        ArrayList outList = checkForTimeout(this);
        if (outList != null && !outList.isEmpty() && outList.size() > 0) {
            Double d = (Double) outList.get(0);
            // The Double is unboxed, so the completion code 1.0 equals 1.
            if (d == 1) {
                outputList = this.outputArrayList;
            } else {
                ArrayList al = (ArrayList) outList.get(1);
                outputList = this.outputArrayList;
                if (outputList != null && !outputList.isEmpty()
                        && outputList.size() > 0) {
                    if (outputList.size() == 2 && debug) {
                        ArrayList alLst = (ArrayList) outputList.get(1);
                        alLst.addAll(al);
                    }
                } else {
                    // The worker stored nothing before being stopped, so an empty measure list is
                    // paired with the timeout messages.
                    outputList.add(new ArrayList());
                    outputList.add(al);
                }
            }
        }

        return (outputList);
    }

    /**
     * Every early return below stores an empty measure list plus the debug list and sets done, so
     * the caller returns them at once.
     */
    public void run() {
        // Local to run, unlike the pool helper's field, so the timing thread never touches it.
        MBeanHome home = null;
        Set securityConfigurationConfigMBeansSet = null;
        // Defaults the server to localhome, which completes the MBeanHome JNDI name.
        if (this.s_server == null || this.s_server.equals("")) {
            this.s_server = "localhome";
        }
        try {
            ctx = this.getInitialContext(this.s_protocol + "://" + this.host
                    + ":" + port, this.s_user, this.s_password);
            home = (MBeanHome) ctx.lookup("weblogic.management.home."
                    + this.s_server);
            /**
             * to check whether security configuration is available or not
             */
            securityConfigurationConfigMBeansSet = home
                    .getMBeansByType("SecurityConfigurationConfig");
            // A null or empty set ends the run with an empty measure list, added to the initial
            // outputArrayList rather than a fresh one.
            if (securityConfigurationConfigMBeansSet == null
                    || securityConfigurationConfigMBeansSet.size() == 0) {
                if (debug) {
                    debugArrayList.add(entity + ":getWLSecurityTest: " + "<BR>"
                            + " no SecurityConfigurationConfig " + "<BR>");
                }
                debugArrayList.add(closeContext());
                outputArrayList.add(new ArrayList());
                outputArrayList.add(debugArrayList);
                done = true;
                return;
            }
            if (this.debug) {
                debugArrayList.add(entity
                        + ":getWLSecurityTest: context lookup created");
            }

        }  // permission exception, NameNotFound, communication exception, other
        catch (NoPermissionException npe) {

            // Each naming failure logs a stack trace only in debug mode, then closes the context
            // and stores the empty result.
            if (debug) {
                logMessage = entity
                        + ":getWLSecurityTest Exception: User may not have sufficient permission ";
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
                logMessage = entity + ":getWLSecurityTest: "
                        + "Please check the URL. Server name " + "<b>"
                        + s_server + "</b>" + " is not found :";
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
                logMessage = entity
                        + ":getWLSecurityTest: There is no server running at :"
                        + s_protocol + "//" + host + ":" + port + " : ";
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
                logMessage = entity
                        + ":getWLSecurityTest: Exception thrown while creating the Weblogic Context ";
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
			/* get the Weblogic MBeans */
			try {
			    // This repeats the emptiness test made while connecting, so the block runs
			    // whenever that earlier check passed.
			    if (securityConfigurationConfigMBeansSet != null
			            && !securityConfigurationConfigMBeansSet.isEmpty()) {
			        Iterator iter = securityConfigurationConfigMBeansSet
			                .iterator();
			        // Only the first SecurityConfigurationConfig MBean is read.
			        Object securityMBeanObj = iter.next();
			        /*
			         * check for the instance
			         */
			        if (!(securityMBeanObj instanceof SecurityConfigurationMBean)) {
			            // If the MBean is not a SecurityConfigurationMBean, no counter line is
			            // written, but the per-user listing below still runs.
			            if (debug) {
			                debugArrayList.add("Some problem.....");
			            }
			        } else {
			        	SecurityConfigurationMBean mBean = (SecurityConfigurationMBean) securityMBeanObj;
			            // findDefaultRealm().getUserLockoutManager() gives the lockout manager
			            // whose counters are read here.
			            UserLockoutManagerMBean ulm = mBean.findDefaultRealm()
			                    .getUserLockoutManager();
			            	
			            // Debug mode also records each counter as its own labelled HTML line.
			            if (debug) {

			                debugArrayList
			                        .add("<br>Invalid login attempts        : "
			                                + ulm
			                                        .getInvalidLoginAttemptsTotalCount());
			                debugArrayList
			                        .add("<br>Invalid login user high count : "
			                                + ulm.getInvalidLoginUsersHighCount());
			                debugArrayList
			                        .add("<br>Locked users current count    : "
			                                + ulm.getLockedUsersCurrentCount());
			                debugArrayList
			                        .add("<br>Login attempts while locked   : "
			                                + ulm
			                                        .getLoginAttemptsWhileLockedTotalCount());
			                debugArrayList
			                        .add("<br>Unlocked users total          : "
			                                + ulm.getUnlockedUsersTotalCount());
			                debugArrayList
			                        .add("<br>User lockout total            : "
			                                + ulm.getUserLockoutTotalCount());
			            }
			            // Six counters in a fixed order: invalid login attempts, invalid login
			            // users high count, currently locked users, attempts while locked,
			            // unlocked users and total lockouts.
			            al_measures.add("WLServerSecurity:"
			                    + ulm.getInvalidLoginAttemptsTotalCount() + ","
			                    + ulm.getInvalidLoginUsersHighCount() + ","
			                    + ulm.getLockedUsersCurrentCount() + ","
			                    + ulm.getLoginAttemptsWhileLockedTotalCount()
			                    + "," + ulm.getUnlockedUsersTotalCount() + ","
			                    + ulm.getUserLockoutTotalCount());
			        }

			        // Header line that describes the per-user rows that follow.
			        al_measures
			                .add("LockoutInformation"
			                        + "#User:IsLocked(True|false):"
			                        + "LoginFailureCount(Number):"
			                        + "LastLoginFailure(InMilliSeconds) ");

			        //Get the user lockout manager of the default realm
			        UserLockoutManagerMBean ulmb = home.getActiveDomain().getSecurityConfiguration().getDefaultRealm().getUserLockoutManager();

			        // Reaches the default realm through the active domain rather than through the
			        // MBean found above, so the user listing does not depend on that MBean's type.
			        RealmMBean rmBean = home.getActiveDomain()
			                .getSecurityConfiguration().getDefaultRealm();
			        AuthenticationProviderMBean[] authenticationBeans = rmBean
			                .getAuthenticationProviders();

			        // Uses only the first authentication provider. If there is none, or it is not
			        // a DefaultAuthenticatorMBean, the array access or the cast throws, and the
			        // catch below discards the measures.
			        DefaultAuthenticatorMBean defaultAuthenticationMBean = (DefaultAuthenticatorMBean)authenticationBeans[0];
			        UserReaderMBean userReaderMBean = defaultAuthenticationMBean;
				 
			        // listUsers opens a cursor over names matching the wildcard *, with at most
			        // 100 asked for; haveCurrent, getCurrentName and advance walk it by its name.
			        String userCurName=userReaderMBean.listUsers("*", 100);
			        while(userReaderMBean.haveCurrent(userCurName))
			        {
					String user=userReaderMBean.getCurrentName(userCurName);
					// Each row is user:locked:failures:lastFailure; for example, a locked user u1
					// with 3 failures gives u1:true:3 followed by the time of the last failure in
					// milliseconds.
					al_measures.add(user + ":" + ulmb.isLockedOut(user) + ":"
						+ ulmb.getLoginFailureCount(user) + ":"
						+ ulmb.getLastLoginFailure(user));
					// Advancing the cursor lets the loop end once haveCurrent turns false.
					userReaderMBean.advance(userCurName);
			      }
			    }

			    home = null;
			    debugArrayList.add(closeContext());
			} catch (Exception e) {
			    if (debug) {
			        logMessage = entity
			                + ":getWLSecurityTest Exception thrown while processing MBeans<br>";
			        logMessage = printOutStackTrace(logMessage, e);
			        debugArrayList.add(logMessage);
			        logMessage = null;
			    }
			    debugArrayList.add(closeContext());
			    // Unlike the pool helper, a failure here discards the measures gathered so far.
			    outputArrayList.add(new ArrayList());
			    outputArrayList.add(debugArrayList);
			    done = true;
			    return;
			}

			// On success, a fresh list is filled before done is set, so the caller never reads it
			// half built.
			this.outputArrayList = new ArrayList();
			this.outputArrayList.add(al_measures);
			this.outputArrayList.add(debugArrayList);
			this.done = true;
    }

    // checkForTimeOut
    private ArrayList checkForTimeout(WLSecurityTestJSPHelper ct) {
        // Returns [1.0, worker's outputArrayList] when done is seen, or [0.0, timeout messages]
        // after stopping the worker; with a timeout of 5 seconds, it polls every 250 ms and gives
        // up after 20 polls.
        ArrayList debugList = new ArrayList();
        ArrayList mainList = new ArrayList();
        String logMessage = null;
        long totalSleepTime = 0;
        long sleepTime = 250; // 250 milli seconds
        // Overwrites the field with milliseconds, so this may run only once per object.
        timeout = timeout * 1000;
        while (true) {
            this.suspendForPeriod(sleepTime);
            // Done is checked before the deadline, so a worker that finishes within the last poll
            // still counts.
            if (ct.done) {
                mainList.add(new Double(1));
                mainList.add(ct.outputArrayList);
                return mainList;
            }
            totalSleepTime += sleepTime;
            if (totalSleepTime >= timeout) {
                logMessage = "Timed out and hence going to kill the thread :"
                        + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                // interrupt wakes a worker blocked in an interruptible call; the shared context is
                // then closed, and stop ends the thread by throwing ThreadDeath in it.
                ct.interrupt();
                Thread.yield();
                logMessage = " Timed out and killed the thread :"
                        + System.currentTimeMillis();
                debugList.add(logMessage);
                logMessage = "";
                ct.closeContext();
                ct.stop();
                mainList.add(new Double(0));
                mainList.add(debugList);
                return mainList;
            }
            // Limits the next poll to the time left before the deadline.
            long nextSleepTime = sleepTime;
            if ((timeout - totalSleepTime) < nextSleepTime) {
                nextSleepTime = timeout - totalSleepTime;
            }
            sleepTime = nextSleepTime;

            if (sleepTime <= 0) {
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
        }
    }

    /**
     * Sleeps until a fixed wall-clock instant; if sleep returns early, for example after 100 of
     * 250 ms, it sleeps the remaining 150. Exceptions are printed and never shorten the wait.
     */
    private void suspendForPeriod(long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        while (sleepPeriod > 0L) {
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
     * Returns the full stack trace of ex as text, or ex.toString() if writing the trace throws.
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
        } // ignore if get wrong in getting stack trace
        catch (Exception e2) {
            execptionMessage = ex.toString();
        }
        return execptionMessage;
    }
}
