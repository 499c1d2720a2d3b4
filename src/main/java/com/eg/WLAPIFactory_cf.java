/*
 * Reads application-server configuration and runtime attributes over a JMX MBeanServerConnection
 * and flattens them into ArrayLists of tagged strings. Each public method first passes its
 * connection arguments to setArgs. It then opens a connection for one bean area or group and reads
 * a fixed list of attribute names, either from the single bean in the inherited serverRT field or
 * from each bean in the inherited serverRT1 array. It calls closeConnector before returning.
 * Entries are prefixed "[eG_Info]" for a record label and "[eG_Measure]" for a value, and "-"
 * stands in for empty or unreadable values. Every method follows the same order: setArgs, then its
 * own connection call, then reads of serverRT or serverRT1, then closeConnector.
 */
package com.eg;

import java.util.ArrayList;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Declares no fields of its own; every method works through setArgs, the connection helpers,
 * getServer, closeConnector and the serverRT and serverRT1 fields inherited from WLConfigBase.
 */
public class WLAPIFactory_cf extends WLConfigBase {

	/**
	 * Builds one record per bean in serverRT1: an "[eG_Info]" entry holding the label from
	 * getServer, then one "[eG_Measure]" entry per name in attributeNames, in array order. With
	 * these 20 names and two beans the list holds 2 × (1 + 20) = 42 entries. With a null
	 * connection it is empty.
	 */
	public ArrayList getWLAppDeployments_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		// No entry carries its attribute name, so position is the only link between a value and
		// its name. Inserting, removing or reordering a name here shifts every later column of
		// every record.
		String[] attributeNames= new String[]{"ApplicationName","Parent","Type","AbsoluteInstallDir","AbsolutePlanDir","AbsolutePlanPath",
				"AbsoluteSourcePath","ApplicationIdentifier","CompatibilityName","DeploymentOrder","InstallDir","ModuleType","PlanDir",
				"PlanPath","SecurityDDModel","SourcePath","StagingMode","ValidateDDSecurityData","VersionIdentifier","Notes"};
		
		// Comes before the connection call because that call takes no host, port or credential
		// arguments of its own; the five parameters are passed through unchanged.
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		// The two-string helper is given a configuration area and a bean group. The loop below
		// walks serverRT1 rather than serverRT, so this method depends on serverRT1 holding the
		// beans of this group once the call returns.
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","AppDeployments");
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		// A null connection skips every read and leaves the list empty, but closeConnector still
		// runs below.
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				// The ObjectName's string form is handed to getServer, and its result becomes the
				// record's label.
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						// A null attribute value makes toString throw a NullPointerException. The
						// catch below turns that into "-", exactly as it does for an unknown
						// attribute or a remote failure.
						measure=MBSConn.getAttribute(serverRT1[i],attributeNames[j]).toString();
							// Empty strings become "-" so that every measure entry has visible
							// text after its prefix.
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
						
					}
					catch(Exception e)
					{
						// Adding a placeholder on failure keeps each record at exactly one entry
						// per attribute name, so one unreadable attribute cannot shift the columns
						// after it.
						valueList.add("[eG_Measure]"+"-");
					}	
				}
			}
		}
		// Reached on both the connected and the null-connection path, so each call pairs its one
		// connection call with one closeConnector.
		closeConnector();
		return(valueList);
		
	}

	
	/**
	 * Reads the single bean held in serverRT and returns its values as "[eG_Measure]" entries
	 * only, with no "[eG_Info]" label. The list is empty when no connection is obtained and
	 * otherwise holds exactly six entries, one per name.
	 */
	public ArrayList getWLDeploymentConfig_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","RemoteDeployerEJBEnabled","RestageOnlyOnRedeploy","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		// Uses the two-string helper with a trailing boolean and then reads serverRT instead of
		// serverRT1. There is no serverRT check here, so every read still goes through the try,
		// and any exception becomes "-".
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","DeploymentConfiguration",true);
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			for(int j=0;j<attributeNames.length;j++)
			{
				try
				{
					measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
					if(measure==null||"".equals(measure))
					{
						measure="-";
					}
					valueList.add("[eG_Measure]"+measure);
				}
				catch(Exception e)
				{
					valueList.add("[eG_Measure]"+"-");
				}
			}
		}	
		closeConnector();
		return(valueList);		
	}	
	
	/**
	 * Single-bean read of serverRT after the three-string helper, emitting measures only. If a
	 * connection exists but serverRT is null, the result is an empty list rather than a row of
	 * dashes.
	 */
	public ArrayList getWLCluster_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AdditionalAutoMigrationAttempts","AutoMigrationTableName",
				"ClientCertProxyEnabled","ClusterAddress","ClusterType","DefaultLoadAlgorithm","FencingGracePeriodMillis",
				"FrontendHost","FrontendHTTPPort","FrontendHTTPSPort","HealthCheckIntervalMillis","HealthCheckPeriodsUntilFencing",
				"HttpTraceSupportEnabled","IdlePeriodsUntilTimeout","InterClusterCommLinkHealthCheckInterval","JobSchedulerTableName",
				"MemberWarmupTimeoutSeconds","MigrationBasis","MillisToSleepBetweenAutoMigrationAttempts",
				"MulticastAddress","MulticastBufferSize","MulticastDataEncryption","MulticastPort","MulticastSendDelay","MulticastTTL",
				"NumberOfServersInClusterAddress","PersistSessionsOnShutdown","RemoteClusterAddress","ReplicationChannel",
				"ReplicationTimeoutEnabled","SecureReplicationEnabled","ServiceAgeThresholdSeconds","SessionFlushInterval",
				"SessionFlushThreshold","WeblogicPluginEnabled","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		// This three-string form with "server" last is shared by the COM, IIOP, JTA migratable,
		// machine, server start, SSL, web server, web service, diagnostic and XML registry
		// methods. Each of them reads serverRT and skips all reads when it is null.
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","Cluster","server");
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Per-bean records over serverRT1 for the "SystemResources" group, laid out like the
	 * application deployment records: one label, then ten measures. The list has no "Name" entry,
	 * so the getServer label is the only identifier in each record.
	 */
	public ArrayList getWLCustomResource_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","CompatibilityName","DeploymentOrder","DescriptorBeanClass",
				"DescriptorFileName","ModuleType","ResourceClass","SourcePath","Notes"};		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration", "SystemResources");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							// An exception on one attribute only affects that position; the loop
							// moves on to the next name for the same bean.
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}	
				}
			}
		}
		closeConnector();
		return(valueList);	
		
	}
	
	
	/**
	 * Single-bean read of serverRT giving ten measures and no label. The list is empty when either
	 * the connection or serverRT is null.
	 */
	public ArrayList getWLCom_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","ApartmentThreaded","MemoryLoggingEnabled","NativeModeEnabled",
				"NTAuthHost","PrefetchEnums","VerboseLoggingEnabled","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","COM","server");
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
		}
		closeConnector();
		return(valueList);	
	}
	

	/**
	 * Per-bean records over the "Deployments" group: one label plus 15 measures per bean.
	 * "MBeanInfo" and "ObjectName" are requested like any other attribute, so their entries hold
	 * whatever toString returns for those values.
	 */
	public ArrayList getWLHTTPProxyDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","CachingDisabled","DeploymentOrder",
				"HealthCheckInterval","InitialConnections","MaxConnections","MaxHealthCheckInterval","MaxRetries","MBeanInfo","ObjectName",
				"Registered","ServerList","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
	    MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","Deployments");	
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							// Every bean in the group is asked for the full list. A bean lacking
							// one of these attributes yields "-" at that position rather than a
							// shorter record.
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}	
				}
			}
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Single-bean read of serverRT. Its 17 names give 17 measures whenever a connection exists and
	 * serverRT is set.
	 */
	public ArrayList getWLIIOPDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","CompleteMessageTimeout","DefaultCharCodeset","DefaultMinorVersion",
				"DefaultWideCharCodeset","EnableIORServlet","IdleConnectionTimeout","MaxMessageSize","SystemSecurity","TxMechanism",
				"UseFullRepositoryIdList","UseJavaSerialization","UseSerialFormatVersion2","UseStatefulAuthentication","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","IIOP","server");
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Per-bean records over the "JDBCStores" group. Each record is a getServer label followed by
	 * 21 measures, in the order of the names below.
	 */
	public ArrayList getWLJDBCStoreDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","DeletesPerBatchMaximum","DeletesPerStatementMaximum",
				"DeploymentOrder","InsertsPerBatchMaximum","LogicalName","XAResourceName","ApplicationPassword",
				"ApplicationPasswordEncrypted","FailoverAddresses","MaximumPoolSize","MinimumPoolSize","PrimaryAddresses",
				"RecvTimeout","SecurityContextEnabled","UserName","UserPassword","UserPasswordEncrypted","UserRole","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","JDBCStores");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);	
		
	}
	
	/**
	 * Per-bean records over the "JDBCSystemResources" group: one label, then nine measures for
	 * each bean in serverRT1.
	 */
	public ArrayList getWLJDBCSystemResources_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","CompatibilityName","DeploymentOrder","DeploymentPrincipalName",
				"DescriptorFileName","ModuleType","SourcePath","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","JDBCSystemResources");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Uses the boolean form of the two-string helper for the "JTA" bean, then reads the single
	 * serverRT bean, guarded against null. The result is 17 measures or an empty list.
	 */
	public ArrayList getWLJTADetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AbandonTimeoutSeconds","BeforeCompletionIterationLimit","CheckpointIntervalSeconds",
				"ForgetHeuristics","MaxResourceRequestsOnServer","MaxResourceUnavailableMillis","MaxTransactions","MaxUniqueNameStatistics",
				"MaxXACallMillis","SecurityInteropMode","SerializeEnlistmentsGCIntervalMillis","TimeoutSeconds","UnregisterResourceGracePeriod",
				"Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration", "JTA",true);
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Single-bean read of serverRT with nine names, giving nine measures and no label.
	 */
	public ArrayList getWLJTAMigratableDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AdditionalMigrationAttempts","CurrentServerRunning",
				"DestinationServerRunning","MillisToSleepBetweenAttempts","PreScript","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","JTAMigratableTarget","server");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
			
		}
		closeConnector();
		return(valueList);	
		
	}
	

	/**
	 * Per-bean records over the "Libraries" group, each a getServer label followed by 25 measures.
	 * "ObjectName", "MBeanInfo" and "Registered" are read like ordinary attributes.
	 */
	public ArrayList getWLLibraryDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","ObjectName","AbsoluteInstallDir","AbsolutePlanDir",
				"AbsolutePlanPath","AbsoluteSourcePath","ApplicationIdentifier","ApplicationName","CachingDisabled","CompatibilityName",
				"DeploymentOrder","InstallDir","MBeanInfo","ModuleType","PlanDir","PlanPath","Registered","SecurityDDModel",
				"SourcePath","StagingMode","ValidateDDSecurityData","VersionIdentifier","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","Libraries");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Single-bean read of serverRT with five names. "Addresses" is the one attribute handled as an
	 * array instead of through toString.
	 */
	public ArrayList getWLMachineDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","Addresses","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","Machine","server");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						if(attributeNames[j].equalsIgnoreCase("Addresses"))
						{
							// join the addresses into one comma-separated value
							measure="";
							// If the attribute is not a String array, the cast throws a
							// ClassCastException, which is caught and reported as "-". A null
							// array fails at strMeasure.length and is reported the same way.
							String[] strMeasure=(String[])MBSConn.getAttribute(serverRT,attributeNames[j]);
							for(int i=0;i<strMeasure.length;i++)
							{
								measure=measure+strMeasure[i]+", ";
							}
							// For {"a","b"} the loop yields "a, b, ". Trimming drops the trailing
							// space, and cutting at the last comma leaves "a, b". An empty array
							// leaves "" with no comma, so this step is skipped.
							if(measure.indexOf(",")!=-1)
							{	
								measure=measure.trim();
								measure=measure.substring(0,measure.lastIndexOf(","));
							}
						}
						else
						{
							measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						}
							// Runs after both branches, so an empty address list is reported as
							// "-".
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}
	

	/**
	 * Per-bean records over the "MailSessions" group: one label, then six measures per bean.
	 */
	public ArrayList getWLMailSession_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","DeploymentOrder","JNDIName","Properties","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","MailSessions");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Connects through the three-string domain helper, naming the "SelfTuning" area and the
	 * "MaxThreadsConstraints" group. It then lays out per-bean records over serverRT1 like the
	 * other group methods: a label plus six measures.
	 */
	public ArrayList getWLMaxThreadsConstraints_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","DeploymentOrder","ConnectionPoolName","Count","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnectionForDomain("DomainConfiguration","SelfTuning","MaxThreadsConstraints");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							// Read failures and null values both become "-", so each constraint
							// record stays at seven entries including its label.
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}
	

	/**
	 * Per-bean records over the "MessagingBridges" group: a getServer label followed by 18
	 * measures per bridge.
	 */
	public ArrayList getWLMsgingBridgeDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","AsyncEnabled","BatchInterval","BatchSize","DeploymentOrder",
				"DurabilityEnabled","IdleTimeMaximum","PreserveMsgProperty","QOSDegradationAllowed","QualityOfService",
				"ReconnectDelayIncrease","ReconnectDelayMaximum","ReconnectDelayMinimum","Selector","Started","TransactionTimeout",
				"Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","MessagingBridges");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Per-bean records over the "SAFAgents" group: a getServer label followed by 26 measures per
	 * agent.
	 */
	public ArrayList getWLSAFAgentDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","AcknowledgeInterval","BytesMaximum","BytesThresholdHigh","BytesThresholdLow",
				"ConversationIdleTimeMaximum","DefaultRetryDelayBase","DefaultRetryDelayMaximum","DefaultRetryDelayMultiplier",
				"DefaultTimeToLive","DeploymentOrder","ForwardingPausedAtStartup","IncomingPausedAtStartup","LoggingEnabled",
				"MaximumMessageSize","MessageBufferSize","MessagesMaximum","MessagesThresholdHigh","MessagesThresholdLow",
				"PagingDirectory","ReceivingPausedAtStartup","ServiceType","WindowInterval","WindowSize","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","SAFAgents");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Uses the boolean form of the two-string helper for the "SecurityConfiguration" bean. It then
	 * reads the single serverRT bean, giving 16 measures or an empty list.
	 */
	public ArrayList getWLSecurityConfiguration_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AnonymousAdminLookupEnabled","CompatibilityConnectionFiltersEnabled",
				"ConnectionFilter","ConnectionLoggerEnabled","ConsoleFullDelegationEnabled","Credential","DowngradeUntrustedPrincipals",
				"EnforceStrictURLPattern","EnforceValidBasicAuthCredentials","NodeManagerPassword","NodeManagerUsername",
				"WebAppFilesCaseInsensitive","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","SecurityConfiguration",true);
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}

	/**
	 * Uses the one-string helper with a boolean for the "ServerRuntimes" group and builds one
	 * record per bean in serverRT1. Each record is a label plus 14 measures. The list has no
	 * "Name", so the getServer label is the only server identifier in each record.
	 */
	public ArrayList getWLServerRuntimes_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Type","AdministrationPort","AdministrationPortEnabled","ListenAddress","ListenPort",
				"ListenPortEnabled","ServerClasspath","SocketsOpenedTotalCount","SSLListenAddress","SSLListenPort",
				"SSLListenPortEnabled","State","StateVal","WeblogicVersion"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerRuntimes",true);

		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Single-bean read of serverRT with 12 names, giving 12 measures and no label.
	 */
	public ArrayList getWLServerStartDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","Arguments","BeaHome","ClassPath","JavaHome","JavaVendor",
				"RootDirectory","SecurityPolicyFile","Username","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","ServerStart","server");
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
			
		}
		closeConnector();
		return(valueList);
		
	}
	

	/**
	 * Uses the boolean form of the two-string helper for the "SNMPAgent" bean. It then reads the
	 * single serverRT bean, giving 12 measures or an empty list.
	 */
	public ArrayList getWLSNMPAgentDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","CommunityPrefix","DebugLevel","Enabled","MibDataRefreshInterval",
				"SendAutomaticTrapsEnabled","ServerStatusCheckIntervalFactor","SNMPPort","SNMPTrapVersion","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","SNMPAgent",true);
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
			
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Single-bean read of serverRT. "Ciphersuites" is the one attribute joined from a String
	 * array, and every other name goes through toString.
	 */
	public ArrayList getWLSSLDetails_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","CertAuthenticator","Ciphersuites","ClientCertificateEnforced","Enabled",
				"ExportKeyLifespan","HostnameVerificationIgnored","HostnameVerifier","IdentityAndTrustLocations","InboundCertificateValidation",
				"ListenPort","LoginTimeoutMillis","OutboundCertificateValidation","PeerValidationEnforced","ServerCertificateChainFileName",
				"ServerCertificateFileName","ServerKeyFileName","ServerPrivateKeyAlias","SSLRejectionLoggingEnabled","TrustedCAFileName",
				"TwoWaySSLEnabled","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","SSL","server");
		
	
		ArrayList valueList=new ArrayList();
		String measure=null;
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						// The join works as in the machine method: {"x","y"} becomes "x, y". An
						// empty array leaves "", which the check below turns into "-". A value
						// that is not a String array fails the cast and becomes "-" in the catch.
						if(attributeNames[j].equalsIgnoreCase("Ciphersuites"))
						{
							// join the cipher suites into one comma-separated value
							measure="";
							String[] strMeasure=(String[])MBSConn.getAttribute(serverRT,attributeNames[j]);
							for(int i=0;i<strMeasure.length;i++)
							{
								measure=measure+strMeasure[i]+", ";
							}
							if(measure.indexOf(",")!=-1)
							{	
								measure=measure.trim();
								measure=measure.substring(0,measure.lastIndexOf(","));
							}
						}
						else
						{
							measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						}
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}	
		}
		closeConnector();
		return(valueList);
		
	}

	/**
	 * Uses the boolean form of the two-string helper for the "WebAppContainer" bean, then reads
	 * the single serverRT bean. Each of the 26 names gives one measure.
	 */
	public ArrayList getWLWebAppContainer_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AllowAllRoles","AuthCookieEnabled","ClientCertProxyEnabled",
				"FilterDispatchedRequestsEnabled","HttpTraceSupportEnabled","JSPCompilerBackwardsCompatible","MaxPostSize","MaxPostTimeSecs",
				"MimeMappingFile","OptimisticSerialization","OverloadProtectionEnabled","P3PHeaderValue","PostTimeoutSecs","ReloginEnabled",
				"RetainOriginalURL","RtexprvalueJspParamName","ServletAuthenticationFormURL","ServletReloadCheckSecs","WAPEnabled",
				"WeblogicPluginEnabled","WorkContextPropagationEnabled","XPoweredByHeaderLevel","Notes"};
		
		setArgs(host,s_port,s_user,s_password,s_protocol);
		
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","WebAppContainer",true);
		
	
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
			
		}
		closeConnector();
		return(valueList);
		
	}

	/**
	 * Single-bean read of serverRT after the three-string helper. Every attribute, whatever its
	 * type, is reported through its toString form.
	 */
	public ArrayList getWLWebServer_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AcceptContextPathInGetRealPath","AuthCookieEnabled","Charsets",
				"ChunkedTransferDisabled","DebugEnabled","DefaultWebAppContextRoot","DeploymentOrder","FrontendHost","FrontendHTTPPort",
				"FrontendHTTPSPort","HttpsKeepAliveSecs","KeepAliveEnabled","KeepAliveSecs","LogFileBufferKBytes","LogFileCount",
				"LogFileFlushSecs","LogFileFormat","LogFileLimitEnabled","LogFileName","LoggingEnabled","LogRotationPeriodMins",
				"LogRotationTimeBegin","LogRotationType","LogTimeInGMT","MaxLogFileSizeKBytes","MaxPostSize","MaxPostTimeSecs",
				"OverloadResponseCode","PostTimeoutSecs","SendServerHeaderEnabled","SingleSignonDisabled","URLResource",
				"UseHeaderEncoding","UseHighestCompatibleHTTPVersion","WAPEnabled","WriteChunkBytes","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","WebServer","server");
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
									measure="-";
							}
								valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Single-bean read of serverRT with seven names, giving seven measures or an empty list.
	 */
	public ArrayList getWLWebService_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","CallbackQueue","JmsConnectionFactory","MessagingQueue","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","WebService","server");
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
									measure="-";
							}
								valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
			
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Single-bean read of the "ServerDiagnosticConfig" bean in serverRT: 12 names, 12 measures.
	 */
	public ArrayList getWLDFServerDiagnostic_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","DiagnosticContextEnabled","DiagnosticDataArchiveType",
				"DiagnosticStoreDir","EventPersistenceInterval","EventsImageCaptureInterval","ImageDir","ImageTimeout",
				"SynchronousEventPersistenceEnabled","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","ServerDiagnosticConfig","server");
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
			
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Like the max-threads method, connects through the domain helper under "SelfTuning", here for
	 * "WorkManagers". It emits per-bean records of one label plus five measures.
	 */
	public ArrayList getWLWorkManager_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Parent","Type","DeploymentOrder","IgnoreStuckThreads","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnectionForDomain("DomainConfiguration","SelfTuning","WorkManagers");
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				String serverName=serverRT1[i].toString();
				serverName=getServer(serverName);
				valueList.add("[eG_Info]"+serverName);
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}	
				}
			}
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Single-bean read of serverRT with eight names, giving eight measures or an empty list.
	 */
	public ArrayList getWLXMLRegistry_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","DocumentBuilderFactory","SAXParserFactory","TransformerFactory","WhenToCache","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("ServerConfiguration","XMLRegistry","server");
		String measure=null;
		ArrayList valueList=new ArrayList();
		if(MBSConn!=null)
		{
			if(serverRT!=null)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT,attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);		
	}

	/**
	 * Walks two levels. For each bean in serverRT1 from the "JMSSystemResources" group, its
	 * "JMSResource" attribute names a resource bean, and that bean's "Queues" attribute lists the
	 * queue beans. Each queue gives one record of 18 entries. The first, from "Name", is tagged
	 * "[eG_Info]" and the rest "[eG_Measure]". No getServer label is added, so a resource with two
	 * queues adds 36 entries and one with no queues adds none.
	 */
	public ArrayList getWLJMSQueues_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","AttachSender","ConsumptionPausedAtStartup","DefaultTargetingEnabled","DefaultUnitOfOrder",
				"DestinationKeys","IncompleteWorkExpirationTime","InsertionPausedAtStartup","JMSCreateDestinationIdentifier","JNDIName",
				"LocalJNDIName","MaximumMessageSize","MessagingPerformancePreference","ProductionPausedAtStartup","SAFExportPolicy",
				"SubDeploymentName","UnitOfWorkHandlingPolicy","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","JMSSystemResources");
		ArrayList valueList=new ArrayList();
		String measure=null;
		// This guard also checks serverRT1 for null and for zero length before looping.
		if((MBSConn!=null)&&(serverRT1!=null)&&(serverRT1.length>0))
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				// Reset on every pass so that a failed lookup for one resource cannot reuse the
				// queues found for the previous one.
				ObjectName jmsResource=null;
				ObjectName[] jmsQueues=null;
				try
				{
					jmsResource=(ObjectName)MBSConn.getAttribute(serverRT1[i],"JMSResource");
					jmsQueues=(ObjectName[])MBSConn.getAttribute(jmsResource,"Queues");
				}
				catch(Exception e)
				{
					// A failed lookup only prints the stack trace. jmsQueues stays null, the check
					// below skips this resource, and it contributes no entries rather than dashes.
					e.printStackTrace();
				}
				if(jmsQueues!=null&&jmsQueues.length>0)
				{
					for(int j=0;j<jmsQueues.length;j++)
					{
						for(int k=0;k<attributeNames.length;k++)
						{
			
							try
							{
								// DestinationKeys is read as a String[] and joined with ", " the
								// same way as the machine addresses. A value that is not an array
								// fails the cast and becomes "-" in the catch.
								if(attributeNames[k].equalsIgnoreCase("DestinationKeys"))
								{
									measure="";
									String[] strMeasure=(String[])MBSConn.getAttribute(jmsQueues[j],attributeNames[k]);
									for(int L=0;L<strMeasure.length;L++)
									{
										measure=measure+strMeasure[L]+", ";
									}
									if(measure.indexOf(",")!=-1)
									{	
										measure=measure.trim();
										measure=measure.substring(0,measure.lastIndexOf(","));
									}
								}
								else
								{
									measure=MBSConn.getAttribute(jmsQueues[j],attributeNames[k]).toString();
									
										// The dash substitution sits in this branch, so it applies
										// to every attribute other than DestinationKeys.
										if(measure==null||"".equals(measure))
										{
											measure="-";
										}
								}
								// the queue name is reported as info, everything else as a measure
								if(attributeNames[k].equalsIgnoreCase("Name"))
								valueList.add("[eG_Info]"+measure);				
								else
									valueList.add("[eG_Measure]"+measure);
							}
							catch(Exception e)
							{
								// A failure on "Name" also lands here, so that queue's record then
								// opens with a measure entry instead of an info entry.
								valueList.add("[eG_Measure]"+"-");
							}	
						}
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}
	
	/**
	 * Follows the same two-level walk as the queue method, but reads the resource bean's "Topics"
	 * attribute instead of "Queues". It uses the same 18 names, tagging and failure handling.
	 */
	public ArrayList getWLJMSTopics_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","AttachSender","ConsumptionPausedAtStartup","DefaultTargetingEnabled","DefaultUnitOfOrder",
				"DestinationKeys","IncompleteWorkExpirationTime","InsertionPausedAtStartup","JMSCreateDestinationIdentifier","JNDIName",
				"LocalJNDIName","MaximumMessageSize","MessagingPerformancePreference","ProductionPausedAtStartup","SAFExportPolicy",
				"SubDeploymentName","UnitOfWorkHandlingPolicy","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","JMSSystemResources");
		ArrayList valueList=new ArrayList();
		String measure=null;
		if((MBSConn!=null)&&(serverRT1!=null)&&(serverRT1.length>0))
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				ObjectName jmsResource=null;
				// Reset per resource for the same reason as in the queue method: a failed lookup
				// must not reuse the previous resource's topics.
				ObjectName[] jmsTopics=null;
				try
				{
					jmsResource=(ObjectName)MBSConn.getAttribute(serverRT1[i],"JMSResource");
					jmsTopics=(ObjectName[])MBSConn.getAttribute(jmsResource,"Topics");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(jmsTopics!=null&&jmsTopics.length>0)
				{
					for(int j=0;j<jmsTopics.length;j++)
					{
						for(int k=0;k<attributeNames.length;k++)
						{
			
							try
							{
								if(attributeNames[k].equalsIgnoreCase("DestinationKeys"))
								{
									measure="";
									String[] strMeasure=(String[])MBSConn.getAttribute(jmsTopics[j],attributeNames[k]);
									for(int L=0;L<strMeasure.length;L++)
									{
										measure=measure+strMeasure[L]+", ";
									}	 
									if(measure.indexOf(",")!=-1)
									{	
										measure=measure.trim();
										measure=measure.substring(0,measure.lastIndexOf(","));
									}
								}
								else
								{
									measure=MBSConn.getAttribute(jmsTopics[j],attributeNames[k]).toString();
									
										if(measure==null||"".equals(measure))
										{
											measure="-";
										}
								}
								// Only the "Name" entry is tagged as info, so each topic record
								// opens with its name followed by 17 measures.
								if(attributeNames[k].equalsIgnoreCase("Name"))
								valueList.add("[eG_Info]"+measure);				
								else
									valueList.add("[eG_Measure]"+measure);
							}
							catch(Exception e)
							{
								valueList.add("[eG_Measure]"+"-");
							}	
						}
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}
	
	/**
	 * Reads each bean in serverRT1 from the "JMSServers" group directly, with no getServer label.
	 * The "Name" attribute is read first and tagged "[eG_Info]", so it serves as the record label,
	 * followed by 23 measures.
	 */
	public ArrayList getWLJMSServer_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","AllowsPersistentDowngrade","BlockingSendPolicy","BytesMaximum",
				"BytesThresholdHigh","BytesThresholdLow","ConsumptionPausedAtStartup","DeploymentOrder","ExpirationScanInterval",
				"HostingTemporaryDestinations","InsertionPausedAtStartup","MaximumMessageSize","MessageBufferSize","MessagesMaximum",
				"MessagesThresholdHigh","MessagesThresholdLow","PagingDirectory","ProductionPausedAtStartup","StoreEnabled",
				"TemporaryTemplateName","TemporaryTemplateResource","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","JMSServers");
		ArrayList valueList=new ArrayList();
		String measure=null;
		if((MBSConn!=null)&&(serverRT1!=null)&&(serverRT1.length>0))
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
							measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
							if(measure==null||"".equals(measure))
							{
								measure="-";
							}
							// Tagging depends on the attribute name, not its position, so moving
							// "Name" within the array would move the label to the middle of each
							// record.
							if(attributeNames[j].equalsIgnoreCase("Name"))
							valueList.add("[eG_Info]"+measure);				
							else
								valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						// A failed Name read is tagged as a measure, which leaves that record
						// without an info entry.
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);
		
	}	

	/**
	 * Same layout as the JMS server method, for the "FileStores" group: "Name" as the info entry,
	 * then six measures per store.
	 */
	public ArrayList getWLFileStore_cf(String host, String s_port, String s_user, String s_password, String s_protocol) {
		String[] attributeNames= new String[]{"Name","Parent","Type","XAResourceName","DeploymentOrder","LogicalName","Notes"};
		setArgs(host,s_port,s_user,s_password,s_protocol);
		MBeanServerConnection MBSConn=getMBeanServerConnection("DomainConfiguration","FileStores");
		ArrayList valueList=new ArrayList();
		String measure=null;
		if((MBSConn!=null)&&(serverRT1!=null)&&(serverRT1.length>0))
		{
			for(int i=0;i<serverRT1.length;i++)
			{
				for(int j=0;j<attributeNames.length;j++)
				{
					try
					{
						measure=MBSConn.getAttribute(serverRT1[i], attributeNames[j]).toString();
						if(measure==null||"".equals(measure))
						{
							measure="-";
						}
						if(attributeNames[j].equalsIgnoreCase("Name"))
						valueList.add("[eG_Info]"+measure);				
						else
							valueList.add("[eG_Measure]"+measure);
					}
					catch(Exception e)
					{
						// A placeholder keeps each store record at seven entries even when one
						// attribute cannot be read.
						valueList.add("[eG_Measure]"+"-");
					}
				}
			}
		}
		closeConnector();
		return(valueList);	
	}	
}
