/*
 * Holds WebLogic connection settings and opens JMX connections to a server's domain-runtime or
 * runtime MBean server, then walks a chain of MBean attributes from the service MBean to reach
 * target object names. setArgs must be called first, since every connect method reads the host,
 * port, protocol and credentials it stores, and the password passes through decrypt on the way in.
 * Each connect method first closes any earlier connector, so one instance holds at most one open
 * connector, and leaves the names it reaches in serverRT or serverRT1 for the caller or a subclass
 * to read. Failures are printed and reported as a null return.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLConfigBase{

	/**
	 * Connection settings filled by setArgs; sPort is kept as text and parsed on every connect, so
	 * a non-numeric port only shows up later as a null connection.
	 */
	String sPort = null, host = null,wlUser = null , wlPassword = null, protocol = null;
	/**
	 * Last single MBean name reached by an attribute walk, overwritten by each connect method that
	 * walks to a single name.
	 */
	ObjectName serverRT = null;
	/**
	 * Array of MBean names read at the end of some attribute walks; it keeps its previous value
	 * when a walk fails before reaching it.
	 */
	ObjectName serverRT1[] = null;
	/**
	 * The one open JMX connector; closeConnector closes and clears it, and every connect method
	 * calls that first.
	 */
	protected JMXConnector connector = null;

	public void setArgs(String trgthost, String s_port,String s_user,String s_password,String s_protocol){
		this.sPort = s_port;
		this.host = trgthost;
		this.wlUser = s_user;
		// The stored password is the decrypt result, so see decrypt for which inputs pass through
		// unchanged.
		this.wlPassword = decrypt(s_password);
		this.protocol = s_protocol;	
	}
	final int j=124;
		/**
		 * Turns a colon-separated list of integers into bytes: with s tokens, the token at index i
		 * gives (124 - value) + 3*(s-1-i) and lands at position s-1-i, so the list fills the array
		 * back to front. Example "10:20": s=2; token 10 gives 124-10+3=117 at b[1], token 20 gives
		 * 124-20+0=104 at b[0]. Strings shorter than two characters, strings with no colon, and
		 * any list with a non-integer token, including an empty one from "::", come back
		 * unchanged; null comes back as null.
		 */
		public String decrypt(String str){
		if ( (str != null) && (str.length() < 2) ){
			return str;
		}

		if ( (str != null) && (str.indexOf(":")==-1))
			return str;
		else{
			ArrayList tokens = myTokenizer(str, ":");
			if (tokens == null || tokens.size() == 0){
					return null;
			}
			else {
				int I, ch, s=tokens.size(), t=s-1;
				byte b[]=new byte[s];
				String tock=null;
				for(I=0;I<tokens.size();I++){
					int In=0;
					tock=(String)tokens.get(I);
					try {
						In = Integer.parseInt(tock);
					}catch(Exception e){
						return str;
					}
					// The cast to byte keeps only the low eight bits, so results outside -128..127
					// wrap.
					ch=(j-In)+(t*3);
					t--;
					s--;
					b[s]=(byte)ch;
				}
				// The bytes are read with the platform default charset.
				return (new String(b));
			}
		}
	}
	/**
	 * Splits on every occurrence of delim and, unlike StringTokenizer, keeps empty pieces: "1::2"
	 * gives ["1","","2"] and "1:" gives ["1",""]. Returns null for null or empty input.
	 */
	private ArrayList myTokenizer(String str, String delim)
	{
		if (str == null || str.length() == 0)
		{
			return null;
		}
		ArrayList v = new ArrayList();
		String subStr = null;

		// Get first position of delim in str
		int pos = str.indexOf(delim);
		int index = 0;
		while (pos >= 0)
		{
			subStr = str.substring(index, pos);
			v.add(subStr);
			// Moves one character past the match, so delim must be a single character.
			index = pos + 1;
			pos = str.indexOf(delim, index);
		}
		
		subStr = str.substring(index);
		v.add( subStr);
		return v;
	}

	/**
	 * Errors while closing are only printed; the field is cleared either way so the next connect
	 * starts fresh.
	 */
	protected void closeConnector() {
		if ( connector != null ){
         try {
             connector.close();
         } catch(Exception e) {
            System.out.println("[WLConfigBase] connector closed Exception");
         }
			connector = null;
		}
	}

	/**
	 * Connects to the domain-runtime MBean server and reads the configTest attribute of the
	 * DomainRuntimeService MBean as an array of names into serverRT1. Returns the open connection,
	 * or null after closing the connector on any failure, such as an unparseable port, a refused
	 * login or an attribute of the wrong type.
	 */
	public MBeanServerConnection getMBeanServerConnection(String configTest, boolean layer){
		MBeanServerConnection connection = null;
		ObjectName service = null;
	  try {
		service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
     }catch( MalformedObjectNameException e) {
           closeConnector();
        e.printStackTrace();
     }catch ( Exception e) {
		closeConnector();
        e.printStackTrace();
	 }
       
     try {
		// Drops any connector left from an earlier call so only one stays open per instance.
		closeConnector();
        int    Port         = Integer.parseInt(sPort);
        String jndiroot     = "/jndi/";
        String mserver      = "weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL  serviceURL = new JMXServiceURL(protocol,host,Port,jndiroot + mserver);
        Hashtable    h            = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, wlUser      );
        h.put(Context.SECURITY_CREDENTIALS, wlPassword );        
        // The provider package lets JMXConnectorFactory find the WebLogic protocol client for the
        // given protocol.
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
        connector = JMXConnectorFactory.connect(serviceURL,h);
        connection = connector.getMBeanServerConnection();

        serverRT1 = (ObjectName[])connection.getAttribute(service, configTest);
      } catch (Exception e) {
		closeConnector();
		e.printStackTrace();
		connection = null;
      } 
      return connection;
	}

	/**
	 * Two-step walk: the service MBean's configDomainTest attribute gives one name, stored in
	 * serverRT, and that MBean's configTest attribute gives the array stored in serverRT1.
	 */
	public MBeanServerConnection getMBeanServerConnection(String configDomainTest, String configTest){
		MBeanServerConnection connection = null;
		ObjectName service = null;
	  try {
		service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
     }catch( MalformedObjectNameException e) {
           closeConnector();
        e.printStackTrace();
     }catch ( Exception e) {
      closeConnector();
		e.printStackTrace();
	 }
       
     try {
      closeConnector();
        int    Port         = Integer.parseInt(sPort);
        String jndiroot     = "/jndi/";
        String mserver      = "weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL  serviceURL = new JMXServiceURL(protocol,host,Port,jndiroot + mserver);
        Hashtable    h            = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, wlUser      );
        h.put(Context.SECURITY_CREDENTIALS, wlPassword );
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
        connector = JMXConnectorFactory.connect(serviceURL,h);
        connection = connector.getMBeanServerConnection();
        serverRT = (ObjectName)connection.getAttribute(service, configDomainTest);
        serverRT1 = (ObjectName[])connection.getAttribute(serverRT, configTest);
      } catch (Exception e) {
        closeConnector();
        e.printStackTrace();
        connection = null;
      }	
        return connection;
	}

	/**
	 * Same two-step walk against the runtime MBean server and its RuntimeService MBean, but both
	 * steps yield single names, so the result ends in serverRT and serverRT1 is left untouched.
	 */
	public MBeanServerConnection getMBeanServerConnection(String configDomainTest, String configTest,String runTime){
		MBeanServerConnection connection = null;
		ObjectName service = null;
	  try {
		service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
     }catch( MalformedObjectNameException e) {
        closeConnector();
        e.printStackTrace();
     }catch ( Exception e) {
	  closeConnector();
      e.printStackTrace();
	 }
       
     try {
	  closeConnector();
        int    Port         = Integer.parseInt(sPort);
        String jndiroot     = "/jndi/";
        String mserver      = "weblogic.management.mbeanservers.runtime";
        JMXServiceURL  serviceURL = new JMXServiceURL(protocol,host,Port,jndiroot + mserver);
        Hashtable    h            = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, wlUser      );
        h.put(Context.SECURITY_CREDENTIALS, wlPassword );        
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
        connector = JMXConnectorFactory.connect(serviceURL,h);
        connection = connector.getMBeanServerConnection();
        serverRT = (ObjectName)connection.getAttribute(service, configDomainTest);

        // serverRT is both the source and the result here, so afterwards it holds the second-level
        // name.
        serverRT = (ObjectName)connection.getAttribute(serverRT, configTest);
      } catch (Exception e) {
		closeConnector();
		e.printStackTrace();
		connection = null;
      }
      return connection;
	}

	/**
	 * Domain-runtime form of the two single-name walk; the final name ends up in serverRT.
	 */
	public MBeanServerConnection getMBeanServerConnection(String configDomainTest, String configTest, boolean layer){
		MBeanServerConnection connection = null;
		ObjectName service = null;
	  try {
		service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
     }catch( MalformedObjectNameException e) {
        closeConnector();
        e.printStackTrace();
     }catch ( Exception e) {
		closeConnector();
      e.printStackTrace();
	 }
       
     try {
		closeConnector();
        int    Port         = Integer.parseInt(sPort);
        String jndiroot     = "/jndi/";
        String mserver      = "weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL  serviceURL = new JMXServiceURL(protocol,host,Port,jndiroot + mserver);
        Hashtable    h            = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, wlUser      );
        h.put(Context.SECURITY_CREDENTIALS, wlPassword );        
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
        connector = JMXConnectorFactory.connect(serviceURL,h);
        connection = connector.getMBeanServerConnection();
        serverRT = (ObjectName)connection.getAttribute(service, configDomainTest);
        serverRT = (ObjectName)connection.getAttribute(serverRT, configTest); 
      } catch (Exception e) {
		closeConnector();
		e.printStackTrace();
		connection = null;
      }
      return connection;
	}	
	/*
    * Return the server name: the value of the first key=value pair
    * of a comma-separated name, or the name unchanged.
    */
    public String getServer(String serverName)
    {
        if (serverName != null)
        {
            StringTokenizer st = new StringTokenizer(serverName, ",");
            if (st.hasMoreTokens())
            {
                serverName = st.nextToken();

                st = new StringTokenizer(serverName, "=");
                // Only a piece with an equals sign is split: "Name=Server1" gives "Server1", while
                // "a=b=c" gives "b" because just the second token is taken.
                if (st.countTokens() > 1)
                {
                    st.nextToken(); // leaving the key
                    serverName = st.nextToken();
                }
            }
        }
        return serverName;
    }

	/**
	 * Three-step walk on the domain-runtime server: parentNode and childNode each lead to a single
	 * name in serverRT, and childSubNode then yields the array stored in serverRT1.
	 */
	public MBeanServerConnection getMBeanServerConnectionForDomain(String parentNode  ,String childNode ,String childSubNode){
		MBeanServerConnection connection = null; 
		ObjectName service = null;
	  try{
        service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
     }catch( MalformedObjectNameException e) {
        closeConnector();
        e.printStackTrace();
     }catch ( Exception e) {
		closeConnector();
      e.printStackTrace();
	 }
       
     try {
		closeConnector();
        int    Port =  Integer.parseInt(sPort);
        String jndiroot = "/jndi/";
        String mserver= "weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL  serviceURL	= new JMXServiceURL(protocol,host,Port,jndiroot + mserver);
        Hashtable    h            = new Hashtable();
        h.put(Context.SECURITY_PRINCIPAL, wlUser      );
        h.put(Context.SECURITY_CREDENTIALS, wlPassword );
        h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,"weblogic.management.remote");
        connector = JMXConnectorFactory.connect(serviceURL,h);
        connection = connector.getMBeanServerConnection();

        serverRT = (ObjectName)connection.getAttribute(service, parentNode);
        serverRT = (ObjectName)connection.getAttribute(serverRT, childNode); 
        serverRT1 = (ObjectName[])connection.getAttribute(serverRT, childSubNode);
      } catch (Exception e) {
		closeConnector();
		e.printStackTrace();
		connection = null;
      }
      return connection;
	}

}
