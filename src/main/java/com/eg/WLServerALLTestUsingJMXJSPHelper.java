/*
 * Connects to the domain runtime MBean server and lists the name and state of every server it
 * reports, in one synchronous call. Each call builds new result lists. The connector field is the
 * only state kept on the object, and closeConnector runs on each path before the method returns.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLServerALLTestUsingJMXJSPHelper
{
  private String entity = getClass().getName();

  JMXConnector connector = null;

  protected void closeConnector()
  {
    if (this.connector != null) {
      try {
        this.connector.close();
      } catch (Exception e) {
      }
      this.connector = null;
    }
  }

  public static void main( String args[] )
  {
    WLServerALLTestUsingJMXJSPHelper obj= new WLServerALLTestUsingJMXJSPHelper();
    System.out.println(obj.getWLServerALLTestUsingJMX("203.0.113.10",7001,"weblogic","<password>","t3",true));
  }

  /**
   * Returns [measures, debug]; each measure looks like "WLServerALLTest:AdminServer#RUNNING". A
   * malformed service name gives [empty list, debug].
   */
  public ArrayList getWLServerALLTestUsingJMX(String host, int port, String s_user, String s_password,String s_protocol,boolean debug)
  {
    ArrayList outputArrayList = new ArrayList();
    ArrayList debugArrayList = new ArrayList();
    ArrayList al_measures = new ArrayList();
    ObjectName service;
    try {
      // A fixed service MBean name. Its ServerRuntimes attribute holds one ObjectName per server.
      service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
      if (debug)
        debugArrayList.add("<BR> Connected after authentication");
    }
    catch (MalformedObjectNameException e) {
      if (debug) {
        debugArrayList.add("<BR>zenreRo Exception: " + e.toString());
      }
      closeConnector();
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      return outputArrayList;
    } catch (Exception e) {
      if (debug) {
        debugArrayList.add("<BR>zenreRo Exception: . User name and password provided in test configuration may not be correct." + e.toString());
      }
      closeConnector();
      outputArrayList.add(new ArrayList());
      outputArrayList.add(debugArrayList);
      return outputArrayList;
    }
    try
    {
      closeConnector();

      String jndiroot = "/jndi/";

      String mserver = "weblogic.management.mbeanservers.domainruntime";
      JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot + mserver);

      Hashtable h = new Hashtable();

      h.put(Context.SECURITY_PRINCIPAL, s_user);
      h.put(Context.SECURITY_CREDENTIALS, s_password);
      h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");

      // No connect timeout is set, so this blocks for as long as JMXConnectorFactory.connect does.
      this.connector = JMXConnectorFactory.connect(serviceURL, h);
      MBeanServerConnection connection= this.connector.getMBeanServerConnection();
      if (debug)
        debugArrayList.add("<BR> This is after establishing the connection " + connection);
      ObjectName[] serverRT = (ObjectName[])connection.getAttribute(service, "ServerRuntimes");
      try {
        if (debug)
          debugArrayList.add("<BR> ServerRT is  " + serverRT);
        // One failed attribute read ends the loop, but entries added before it are kept.
        for (int i = 0; i < serverRT.length; i++) {
          if (debug)
            debugArrayList.add("<BR> Doamin name :  " + connection.getDefaultDomain());
          String name = (String)connection.getAttribute(serverRT[i], "Name");
          String state = (String)connection.getAttribute(serverRT[i], "State");

          String s_measures = "WLServerALLTest:" + name + "#" + state;
          al_measures.add(s_measures);
          if (debug)
            debugArrayList.add("Server name: " + name + ".   Server state: " + state);
        }
        closeConnector();
      }
      catch (Exception ex) {
        if (debug) {
          debugArrayList.add(" <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n" + ex.toString());
          // With debug on, the trace also goes to standard error.
          ex.printStackTrace();
        }
        closeConnector();
      }
    } catch (Exception e) {
      if (debug)
        debugArrayList.add("Zenrero exception  :" + e.toString());
      closeConnector();
    }
    // Always returns two entries, even when the connection or a read failed.
    outputArrayList.add(al_measures);
    outputArrayList.add(debugArrayList);
    return outputArrayList;
  }
}
