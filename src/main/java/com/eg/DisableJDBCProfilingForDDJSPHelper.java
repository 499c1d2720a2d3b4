/*
 * Resets the JDBC statement profile on chosen WebLogic connection pools of one server, doing the
 * remote work on a worker thread that the caller waits on for a bounded time.
 * getDisableJDBCProfilingForDD stores its arguments in fields, starts the thread and then polls
 * the volatile done flag in checkForTimeout. run decodes the password, opens a JNDI context, finds
 * the server's MBeanHome and calls resetStatementProfile on the pools named in poolNames. If the
 * wait runs out, the caller interrupts and stops the worker, closes the shared context itself and
 * merges its own timeout messages into the result.
 */
package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.JDBCConnectionPoolRuntimeMBean;

/**
 * Runs the pool lookup on its own thread while the caller waits in checkForTimeout. Results land
 * in outputArrayList as two entries: the measures list, then the debug messages. Every error path
 * fills the two entries and sets done as a successful run does, so the caller returns at once.
 */
public class DisableJDBCProfilingForDDJSPHelper extends Thread {

	/**
	 * Opened by run and closed by closeContext, which may be called from either the worker or,
	 * after a timeout, the waiting caller.
	 */
	public Context ctx = null;
	private String entity = this.getClass().getName();
    Set runtimes = null;
	ArrayList outputArrayList = new ArrayList();
	ArrayList debugArrayList  = new ArrayList();
	ArrayList al_measures = new ArrayList();
	/**
	 * Volatile so that the polling caller sees the flag, and the lists written before it, once the
	 * worker sets it.
	 */
	public volatile boolean	done	= false;
	String host = null;
	String port = "";
	String s_server = null;
	String s_user   = null;
    String s_password = null;
	String s_protocol = null;
	boolean debug	= false;
    String logMessage = null;
	String poolNames = null;
	/**
	 * Given in seconds; checkForTimeout rewrites it in place to milliseconds.
	 */
	long timeout;

	/**
	 * Builds a WebLogic Environment from the provider URL and credentials; failures surface as
	 * NamingException subclasses that run's catch blocks tell apart.
	 */
	protected Context getInitialContext (String url, String s_user, String s_pass) throws NamingException {
		Environment env = new Environment();
		env.setProviderUrl(url);
		env.setSecurityPrincipal(s_user);
		env.setSecurityCredentials(s_pass);
		return env.getInitialContext();
	}

	private static final int DECRYPT_OFFSET = 124;

	/**
	 * Input holding a colon is read as colon-separated integers, one per output byte; anything
	 * else comes back unchanged.
	 */
	protected String decrypt(String input) {

		// If 1 or 0 characters needn't try to decrypt
		if (input != null && input.length() < 2)
			return input;

		// If it has no delimeter then it isn't encrypted
		if (input != null && input.indexOf(":") == -1)
			return input;

		ArrayList tokens = myTokenizer(input, ":");
		if (tokens == null || tokens.size() == 0)
			return null;

		// Otherwise count how many characters in encrypted string
		int count = tokens.size();
		int c = count;
		byte[] b = new byte[count];

		String s = null;
		int x = 0;
		int k = 0;
		int i = count - 1;
		// Tokens are read front to back but written back to front, so byte p gets 124 minus token
		// (count-1-p) plus 3p; for "10:20", b[1] = 124-10+3 = 117 and b[0] = 124-20+0 = 104.
		for (int r = 0; r < c; r++) {

			// Next char
			s = (String) tokens.get(r);
			x = 0;

			// Convert to integer
			try {
				x = Integer.parseInt(s);
			} catch (Exception e) {
				// An empty token from a doubled or trailing colon also fails to parse, so the
				// input is returned as given.
				return input;
			}

			// Decrypt using decoding algorithm
			k = DECRYPT_OFFSET - x + (i * 3);
			i--;

			// The cast keeps only the low 8 bits, and new String(byte[]) decodes with the platform
			// default charset.
			b[count - 1] = (byte) k;
			count--;
		}

		String decStr = new String(b);
		return decStr;
	}

	/**
	 * Splits at every match and keeps empty pieces: "a::b" gives a, empty, b and "a:" gives a,
	 * empty; null or empty input gives null. It steps one character past each match, which fits
	 * the single ':' used by decrypt.
	 */
	protected ArrayList myTokenizer (String input, String delimiter) {
		if (input == null || input.length() == 0)
			return null;

		ArrayList a = new ArrayList();

		String sub = null;
		int j = 0;
		int i = 0;
		j = input.indexOf(delimiter);

		while (j >= 0) {
			sub = input.substring(i, j);
			a.add(sub);
			i = j + 1;
			j = input.indexOf(delimiter, i);
		}
		sub = input.substring(i);
		a.add(sub);

		return a;
	}

    /**
     * Returns an empty string when there is no context or it closed; on a close failure it returns
     * a message and leaves ctx set. Callers append the result to the debug list, so an entry is
     * added even with debug off.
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
        return("");
    }

	public static void main (String[] args) {
		for (int i = 0; i < 2; i++) {
			// A Thread can be started only once, so each run needs a fresh helper.
			DisableJDBCProfilingForDDJSPHelper obj = new DisableJDBCProfilingForDDJSPHelper();
			obj.getDisableJDBCProfilingForDD("203.0.113.10","7001","weblogic","<password>","AdminServer","t3",true,"",120);
		}

	}

	/**
	 * Fields are set before start() so run sees them; the call then blocks in checkForTimeout and
	 * returns a two-entry list of measures and debug messages.
	 */
	public ArrayList getDisableJDBCProfilingForDD(String host,String s_port,String s_user,String s_password,String s_server,String s_protocol,boolean debug,String poolNames,long timeout) {
		this.host       = host;
		this.port       = s_port;
		this.s_server   = s_server;
		this.s_user     = s_user;
		this.s_password = s_password;
		this.s_protocol = s_protocol;
		this.debug      = debug;
		this.poolNames  = poolNames;
		this.timeout	= timeout;
		start();
		ArrayList outputList  = new ArrayList();
		ArrayList al = null;
		ArrayList alLst = null;
		double d =0.0;
		int code = 0;
	    ArrayList outList = null;
		outList = checkForTimeout(this);
		if (outList!=null && !outList.isEmpty() && outList.size()>0) {
			d = ((Double) outList.get(0)).doubleValue();
		    // 1.0 means the worker finished, so its own list is returned as is.
		    if (d == 1.0) {
				outputList = outputArrayList;
			}
			else if (d==0.0) {
				al = (ArrayList) outList.get(1);
				outputList = outputArrayList;
			 if (outputList !=null && !outputList.isEmpty() && outputList.size()>0) {
				 if (outputList.size()==2) {
					 if (debug) {
						 alLst = (ArrayList) outputList.get(1);
	 					 alLst.addAll(al);
	 					}
				 }
			 }
			 else {
				outputList.add(new ArrayList());
				outputList.add(al);
				}
 			}
 		}
		return outputList;
	}

	public void run() {
		MBeanHome home = null;
		if (s_server==null || s_server.equals("")) {
			s_server="localhome";
		}
		try {
			s_password = decrypt(s_password);
		    ctx = getInitialContext( s_protocol + "://" +  host + ":"+ port,s_user,s_password);
			if (debug) {
			debugArrayList.add(entity + ":getDisableJDBCProfilingForDD: context lookup created");
			}

			home = (MBeanHome) ctx.lookup("weblogic.management.home." + s_server);
            runtimes = home.getMBeansByType("JTARuntime");
            if (runtimes == null || runtimes.size() == 0) {
            	if (debug) {
                  debugArrayList.add(entity + ":getDisableJDBCProfilingForDD: <BR>" +
                 	" no JTARuntime configured " + "<BR>");
               }
                 debugArrayList.add(closeContext());
                 outputArrayList.add(new ArrayList());
                 outputArrayList.add(debugArrayList);
                 done = true;
                 return;
            }
			if (debug) {
				debugArrayList.add(entity + ":getDisableJDBCProfilingForDD: context lookup created");
			}
		} catch (NoPermissionException npe) {
			if (debug) {
				logMessage = entity + ":getDisableJDBCProfilingForDD  Exception: User may not have sufficient permission ";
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
				logMessage = entity + ":getDisableJDBCProfilingForDD: Please check the URL. Server name <b>" + s_server + "</b> is not found :";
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
			 logMessage = entity + ":getDisableJDBCProfilingForDD: There is no server running at :" + s_protocol + "//" +host+":" + port+" : ";
			 logMessage = printOutStackTrace(logMessage, ce);
			 debugArrayList.add(logMessage);
			 logMessage = null;
			}
			 ce.printStackTrace();
			 debugArrayList.add(closeContext());
             outputArrayList.add(new ArrayList());
             outputArrayList.add(debugArrayList);
             done = true;
             return;

		} catch (Exception e) {
			if (debug) {
				logMessage = entity + ":getDisableJDBCProfilingForDD: Exception thrown while creating the Weblogic Context ";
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
			Set jdbcRuntimes = home.getMBeansByType("JDBCConnectionPoolRuntime");
			if (jdbcRuntimes.size() == 0 || jdbcRuntimes==null) {
		    	if (debug) {
					debugArrayList.add(("<br>WLJDBCTest.jsp : " + s_server + " has no JDBC pools"));
				}
				debugArrayList.add(closeContext());
		        outputArrayList.add(new ArrayList());
	            outputArrayList.add(debugArrayList);
	            done = true;
	            return;
		    }
		    int tmp = 0;
		    Hashtable connectionPoolsList = new Hashtable();
		    // Each pool name must be followed by a comma to be collected: "a,b," gives keys a and
		    // b, text after the last comma is ignored, and a null poolNames throws into the catch
		    // below. Only key presence matters.
		    tmp = poolNames.indexOf(",");
		    while (tmp >-1) {
		 	   connectionPoolsList.put(poolNames.substring(0,tmp), "dummy");
	 		   poolNames = poolNames.substring(tmp+1);
			   tmp = poolNames.indexOf(",");
	 		}
		    // Pools whose names match a key exactly get their statement profile reset; all others
		    // are left untouched.
		    for (Iterator i = jdbcRuntimes.iterator(); i.hasNext();) {
		       JDBCConnectionPoolRuntimeMBean jcp = (JDBCConnectionPoolRuntimeMBean)i.next();
			   if (connectionPoolsList.containsKey(jcp.getName())) {
				   jcp.resetStatementProfile();
	   			}
		    }
		    home = null;
		    debugArrayList.add(closeContext());
		}
		catch (Exception e) {

			if (debug) {
				logMessage = entity + ":getDisableJDBCProfilingForDD: Exception thrown while processing MBeans<br>";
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

		// al_measures is never filled here, so a successful run returns an empty measures list
		// followed by the debug list.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);
		done = true;
		return;
	}

	/**
	 * Polls done every 250 ms and returns 1.0 with the worker's list, or 0.0 with its own messages
	 * once the timeout passes; a timeout of 120 becomes 120000 ms, so at most 480 polls.
	 */
	private ArrayList checkForTimeout(DisableJDBCProfilingForDDJSPHelper ct) {

	    ArrayList debugList = new ArrayList();
		ArrayList mainList  = new ArrayList();

	    String logMessage = null;

		long l = 0l;
		long sleepTime = 250;

		// Scales the field in place, so this runs once per instance.
		timeout = timeout * 1000;
		do {

			suspendForPeriod(sleepTime);

			if (ct.done) {
				mainList.add(new Double(1.0));
				mainList.add(ct.outputArrayList);
				return mainList;
			}

			l += sleepTime;
			// Elapsed time is summed from the requested sleeps, not the clock; a timeout of zero
			// or less ends the wait after the first 250 ms poll.
			if (l >= timeout) {

				// This will only happen if thread is hanging somehow
				logMessage ="Timed out and hence going to kill the thread :" + System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";

				// Interrupt, yield, close the shared context, then stop the worker, so the caller
				// can return even while the worker is blocked in a remote call.
				ct.interrupt();

				// Wait for thread interrupt to take effect
				Thread.yield();
				logMessage =" Timed out and killed the thread :"+ System.currentTimeMillis();
				debugList.add(logMessage);
				logMessage = "";
				ct.closeContext();
				ct.stop();
				mainList.add(new Double(0.0));
				mainList.add(debugList);
			 	return mainList;
			}

			// Calculate the sleep time remaining
			long nextSleepTime = sleepTime;
			// Shortens the last sleep to what remains, e.g. 100 ms left gives a 100 ms sleep.
			if (timeout - l < nextSleepTime)
				nextSleepTime = timeout - l;

			sleepTime = nextSleepTime;
		}
		while (sleepTime > 0);

		logMessage =" sleepTime less than zero in checkForTimeout :" + System.currentTimeMillis();
		debugList.add(logMessage);
		logMessage = "";

		ct.interrupt();

		// Wait for thread interrupt to take effect
		Thread.yield();

		ct.closeContext();
		ct.stop();
		mainList.add(new Double(0.0));
		mainList.add(debugList);
		return mainList;
	}

	/**
	 * Sleeps until a wall-clock deadline; an early wake-up, such as an interrupt after 100 of 250
	 * ms, sleeps the remaining 150 ms, and the interrupt is printed rather than passed on.
	 */
	private void suspendForPeriod(long sleepPeriod) {

		long currentTime;
		long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
		while (sleepPeriod > 0) {

			try {
				Thread.sleep(sleepPeriod);
			} catch (Exception e) {
				System.out.println(e);
			}

			// Recalculate sleep and then
			// call sleep again to ensure
			// that sleep for entire period
			currentTime = System.currentTimeMillis();
			sleepPeriod = nextMeasureTime - currentTime;
		}
		return;
	}

	/**
	 * Returns the full stack trace text captured through a StringWriter, or the exception's
	 * toString if that capture fails.
	 */
	public String printOutStackTrace (String userMessage, Exception ex) {
	    String execptionMessage = "";
	    String newLine = "[StackTrace] :";
	    StringWriter sw = null;
	    PrintWriter pw  = null;
	    newLine += String.valueOf(userMessage);
	    newLine += " :";
	    try {
	    	sw = new StringWriter();
	        pw = new PrintWriter(sw);
	        ex.printStackTrace(pw);
	        execptionMessage = sw.toString( );
	        pw.close();
	    } catch (Exception e) {
		   	 execptionMessage = ((Exception)ex).toString();
	    }
    return execptionMessage;
	}

}
