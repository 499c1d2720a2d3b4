package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInMBean;

/**
 * WLAPIFactory_cf: every configuration reader, grouped by the WLConfigBase lookup it rests on,
 * against configuration MBeans on the stand-in's domain runtime and runtime servers.
 */
class ConfigJobsTest extends StandInTestBase {
    /**
     * Used both as the domain MBean's name and, turned into an ObjectName, as DomainConfiguration
     * and as app1's Parent.
     */
    static final String DOMAIN = "com.bea:Name=mydomain,Type=Domain";
    static final String SERVER_CONFIG = "com.bea:Name=AdminServer,Type=Server";

    // The attribute names each reader asks for, in output order.
    static final String RUNTIMES = "Type AdministrationPort AdministrationPortEnabled ListenAddress ListenPort ListenPortEnabled ServerClasspath SocketsOpenedTotalCount SSLListenAddress SSLListenPort SSLListenPortEnabled State StateVal WeblogicVersion";
    /**
     * The entries of one list share a constant, so they differ only in their generated values and
     * in the pairs given to serve.
     */
    static final String APPS = "ApplicationName Parent Type AbsoluteInstallDir AbsolutePlanDir AbsolutePlanPath AbsoluteSourcePath ApplicationIdentifier CompatibilityName DeploymentOrder InstallDir ModuleType PlanDir PlanPath SecurityDDModel SourcePath StagingMode ValidateDDSecurityData VersionIdentifier Notes";
    static final String CUSTOM = "Parent Type CompatibilityName DeploymentOrder DescriptorBeanClass DescriptorFileName ModuleType ResourceClass SourcePath Notes";
    static final String PROXY = "Name Parent Type CachingDisabled DeploymentOrder HealthCheckInterval InitialConnections MaxConnections MaxHealthCheckInterval MaxRetries MBeanInfo ObjectName Registered ServerList Notes";
    static final String JDBC_STORE = "Parent Type DeletesPerBatchMaximum DeletesPerStatementMaximum DeploymentOrder InsertsPerBatchMaximum LogicalName XAResourceName ApplicationPassword ApplicationPasswordEncrypted FailoverAddresses MaximumPoolSize MinimumPoolSize PrimaryAddresses RecvTimeout SecurityContextEnabled UserName UserPassword UserPasswordEncrypted UserRole Notes";
    static final String JDBC_RESOURCE = "Parent Type CompatibilityName DeploymentOrder DeploymentPrincipalName DescriptorFileName ModuleType SourcePath Notes";
    static final String LIBRARY = "Name Parent Type ObjectName AbsoluteInstallDir AbsolutePlanDir AbsolutePlanPath AbsoluteSourcePath ApplicationIdentifier ApplicationName CachingDisabled CompatibilityName DeploymentOrder InstallDir MBeanInfo ModuleType PlanDir PlanPath Registered SecurityDDModel SourcePath StagingMode ValidateDDSecurityData VersionIdentifier Notes";
    static final String MAIL = "Parent Type DeploymentOrder JNDIName Properties Notes";
    static final String BRIDGE = "Parent Type AsyncEnabled BatchInterval BatchSize DeploymentOrder DurabilityEnabled IdleTimeMaximum PreserveMsgProperty QOSDegradationAllowed QualityOfService ReconnectDelayIncrease ReconnectDelayMaximum ReconnectDelayMinimum Selector Started TransactionTimeout Notes";
    static final String SAF = "Parent Type AcknowledgeInterval BytesMaximum BytesThresholdHigh BytesThresholdLow ConversationIdleTimeMaximum DefaultRetryDelayBase DefaultRetryDelayMaximum DefaultRetryDelayMultiplier DefaultTimeToLive DeploymentOrder ForwardingPausedAtStartup IncomingPausedAtStartup LoggingEnabled MaximumMessageSize MessageBufferSize MessagesMaximum MessagesThresholdHigh MessagesThresholdLow PagingDirectory ReceivingPausedAtStartup ServiceType WindowInterval WindowSize Notes";
    static final String JMS_SERVER = "Name Parent Type AllowsPersistentDowngrade BlockingSendPolicy BytesMaximum BytesThresholdHigh BytesThresholdLow ConsumptionPausedAtStartup DeploymentOrder ExpirationScanInterval HostingTemporaryDestinations InsertionPausedAtStartup MaximumMessageSize MessageBufferSize MessagesMaximum MessagesThresholdHigh MessagesThresholdLow PagingDirectory ProductionPausedAtStartup StoreEnabled TemporaryTemplateName TemporaryTemplateResource Notes";
    static final String FILE_STORE = "Name Parent Type XAResourceName DeploymentOrder LogicalName Notes";
    static final String CLUSTER = "Name Parent Type AdditionalAutoMigrationAttempts AutoMigrationTableName ClientCertProxyEnabled ClusterAddress ClusterType DefaultLoadAlgorithm FencingGracePeriodMillis FrontendHost FrontendHTTPPort FrontendHTTPSPort HealthCheckIntervalMillis HealthCheckPeriodsUntilFencing HttpTraceSupportEnabled IdlePeriodsUntilTimeout InterClusterCommLinkHealthCheckInterval JobSchedulerTableName MemberWarmupTimeoutSeconds MigrationBasis MillisToSleepBetweenAutoMigrationAttempts MulticastAddress MulticastBufferSize MulticastDataEncryption MulticastPort MulticastSendDelay MulticastTTL NumberOfServersInClusterAddress PersistSessionsOnShutdown RemoteClusterAddress ReplicationChannel ReplicationTimeoutEnabled SecureReplicationEnabled ServiceAgeThresholdSeconds SessionFlushInterval SessionFlushThreshold WeblogicPluginEnabled Notes";
    static final String COM = "Name Parent Type ApartmentThreaded MemoryLoggingEnabled NativeModeEnabled NTAuthHost PrefetchEnums VerboseLoggingEnabled Notes";
    static final String IIOP = "Name Parent Type CompleteMessageTimeout DefaultCharCodeset DefaultMinorVersion DefaultWideCharCodeset EnableIORServlet IdleConnectionTimeout MaxMessageSize SystemSecurity TxMechanism UseFullRepositoryIdList UseJavaSerialization UseSerialFormatVersion2 UseStatefulAuthentication Notes";
    static final String JTA_MIGRATABLE = "Name Parent Type AdditionalMigrationAttempts CurrentServerRunning DestinationServerRunning MillisToSleepBetweenAttempts PreScript Notes";
    static final String MACHINE = "Name Parent Type Addresses Notes";
    static final String SERVER_START = "Name Parent Type Arguments BeaHome ClassPath JavaHome JavaVendor RootDirectory SecurityPolicyFile Username Notes";
    static final String SSL = "Name Parent Type CertAuthenticator Ciphersuites ClientCertificateEnforced Enabled ExportKeyLifespan HostnameVerificationIgnored HostnameVerifier IdentityAndTrustLocations InboundCertificateValidation ListenPort LoginTimeoutMillis OutboundCertificateValidation PeerValidationEnforced ServerCertificateChainFileName ServerCertificateFileName ServerKeyFileName ServerPrivateKeyAlias SSLRejectionLoggingEnabled TrustedCAFileName TwoWaySSLEnabled Notes";
    static final String WEB_SERVER = "Name Parent Type AcceptContextPathInGetRealPath AuthCookieEnabled Charsets ChunkedTransferDisabled DebugEnabled DefaultWebAppContextRoot DeploymentOrder FrontendHost FrontendHTTPPort FrontendHTTPSPort HttpsKeepAliveSecs KeepAliveEnabled KeepAliveSecs LogFileBufferKBytes LogFileCount LogFileFlushSecs LogFileFormat LogFileLimitEnabled LogFileName LoggingEnabled LogRotationPeriodMins LogRotationTimeBegin LogRotationType LogTimeInGMT MaxLogFileSizeKBytes MaxPostSize MaxPostTimeSecs OverloadResponseCode PostTimeoutSecs SendServerHeaderEnabled SingleSignonDisabled URLResource UseHeaderEncoding UseHighestCompatibleHTTPVersion WAPEnabled WriteChunkBytes Notes";
    static final String WEB_SERVICE = "Name Parent Type CallbackQueue JmsConnectionFactory MessagingQueue Notes";
    static final String DIAGNOSTIC = "Name Parent Type DiagnosticContextEnabled DiagnosticDataArchiveType DiagnosticStoreDir EventPersistenceInterval EventsImageCaptureInterval ImageDir ImageTimeout SynchronousEventPersistenceEnabled Notes";
    static final String XML_REGISTRY = "Name Parent Type DocumentBuilderFactory SAXParserFactory TransformerFactory WhenToCache Notes";
    static final String DEPLOYMENT_CONFIG = "Name Parent Type RemoteDeployerEJBEnabled RestageOnlyOnRedeploy Notes";
    static final String JTA = "Name Parent Type AbandonTimeoutSeconds BeforeCompletionIterationLimit CheckpointIntervalSeconds ForgetHeuristics MaxResourceRequestsOnServer MaxResourceUnavailableMillis MaxTransactions MaxUniqueNameStatistics MaxXACallMillis SecurityInteropMode SerializeEnlistmentsGCIntervalMillis TimeoutSeconds UnregisterResourceGracePeriod Notes";
    static final String SECURITY = "Name Parent Type AnonymousAdminLookupEnabled CompatibilityConnectionFiltersEnabled ConnectionFilter ConnectionLoggerEnabled ConsoleFullDelegationEnabled Credential DowngradeUntrustedPrincipals EnforceStrictURLPattern EnforceValidBasicAuthCredentials NodeManagerPassword NodeManagerUsername WebAppFilesCaseInsensitive Notes";
    static final String SNMP = "Name Parent Type CommunityPrefix DebugLevel Enabled MibDataRefreshInterval SendAutomaticTrapsEnabled ServerStatusCheckIntervalFactor SNMPPort SNMPTrapVersion Notes";
    static final String WEB_APP_CONTAINER = "Name Parent Type AllowAllRoles AuthCookieEnabled ClientCertProxyEnabled FilterDispatchedRequestsEnabled HttpTraceSupportEnabled JSPCompilerBackwardsCompatible MaxPostSize MaxPostTimeSecs MimeMappingFile OptimisticSerialization OverloadProtectionEnabled P3PHeaderValue PostTimeoutSecs ReloginEnabled RetainOriginalURL RtexprvalueJspParamName ServletAuthenticationFormURL ServletReloadCheckSecs WAPEnabled WeblogicPluginEnabled WorkContextPropagationEnabled XPoweredByHeaderLevel Notes";
    static final String MAX_THREADS = "Parent Type DeploymentOrder ConnectionPoolName Count Notes";
    static final String WORK_MANAGER = "Parent Type DeploymentOrder IgnoreStuckThreads Notes";
    /**
     * Starts with Name, which the queue and topic readers write as each destination's [eG_Info]
     * line; unlike most lists it has no Parent or Type.
     */
    static final String DESTINATION = "Name AttachSender ConsumptionPausedAtStartup DefaultTargetingEnabled DefaultUnitOfOrder DestinationKeys IncompleteWorkExpirationTime InsertionPausedAtStartup JMSCreateDestinationIdentifier JNDIName LocalJNDIName MaximumMessageSize MessagingPerformancePreference ProductionPausedAtStartup SAFExportPolicy SubDeploymentName UnitOfWorkHandlingPolicy Notes";

    /** The attribute values given to the stand-in, by ObjectName. */
    static final Map<String, Map<String, Object>> VALUES = new HashMap<String, Map<String, Object>>();

    /**
     * Builds the tree bottom-up: each serve or addDomain call returns its ObjectName, which
     * becomes an attribute value of the parent registered around it, so every child exists before
     * the MBean that points at it. A list attribute holds an ObjectName[] from list, and a single
     * child holds one ObjectName. The few trailing pairs (ports, counts, a Parent, arrays, a
     * boolean) replace the generated "<Name>.<attribute>" values, so non-string and array values
     * are covered too.
     */
    @BeforeAll
    static void configuration() throws Exception {
        MBeanServer dom = server.domainRuntime;
        MBeanServer rt = server.runtime;
        ObjectName domain = new ObjectName(DOMAIN);
        // ServerRuntimes lists two runtimes: AdminServer gets State "RUNNING" and keeps the
        // generated "AdminServer.StateVal", while ms1 gets StateVal 2 and keeps "ms1.State".
        server.addDomain("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                "DomainConfiguration", domain,
                "ServerRuntimes", list(
                        serve(dom, "com.bea:Name=AdminServer,Location=AdminServer,Type=ServerRuntime", RUNTIMES, "ListenPort", 7001, "State", "RUNNING"),
                        serve(dom, "com.bea:Name=ms1,Location=ms1,Type=ServerRuntime", RUNTIMES, "ListenPort", 7003, "StateVal", 2)));
        // Every domain-level list and child the readers walk hangs off this one domain MBean;
        // jmsserver2's BytesMaximum of -1L puts a negative long among the expected measures.
        server.addDomain(DOMAIN,
                "AppDeployments", list(serve(dom, "com.bea:Name=app1,Type=AppDeployment", APPS, "Parent", domain, "DeploymentOrder", 100),
                        serve(dom, "com.bea:Name=app2,Type=AppDeployment", APPS)),
                "SystemResources", list(serve(dom, "com.bea:Name=custom1,Type=CustomResource", CUSTOM)),
                "Deployments", list(serve(dom, "com.bea:Name=proxy1,Type=WebAppComponent", PROXY, "MaxRetries", 4)),
                "JDBCStores", list(serve(dom, "com.bea:Name=jdbcstore1,Type=JDBCStore", JDBC_STORE)),
                "JDBCSystemResources", list(serve(dom, "com.bea:Name=ds1,Type=JDBCSystemResource", JDBC_RESOURCE)),
                "Libraries", list(serve(dom, "com.bea:Name=lib1,Type=Library", LIBRARY, "Registered", true)),
                "MailSessions", list(serve(dom, "com.bea:Name=mail1,Type=MailSession", MAIL)),
                "MessagingBridges", list(serve(dom, "com.bea:Name=bridge1,Type=MessagingBridge", BRIDGE)),
                "SAFAgents", list(serve(dom, "com.bea:Name=saf1,Type=SAFAgent", SAF, "WindowSize", 10)),
                "JMSServers", list(serve(dom, "com.bea:Name=jmsserver1,Type=JMSServer", JMS_SERVER),
                        serve(dom, "com.bea:Name=jmsserver2,Type=JMSServer", JMS_SERVER, "BytesMaximum", -1L)),
                "FileStores", list(serve(dom, "com.bea:Name=filestore1,Type=FileStore", FILE_STORE)),
                "JMSSystemResources", list(
                        server.addDomain("com.bea:Name=jmsmod1,Type=JMSSystemResource", "JMSResource",
                                server.addDomain("com.bea:Name=jmsmod1,Type=JMSBean",
                                        "Queues", list(serve(dom, "com.bea:Name=q1,Type=Queue", DESTINATION,
                                                        "DestinationKeys", new String[] {"JMSPriority", "JMSTimestamp"}, "MaximumMessageSize", 65536),
                                                serve(dom, "com.bea:Name=q2,Type=Queue", DESTINATION, "DestinationKeys", new String[0])),
                                        "Topics", list(serve(dom, "com.bea:Name=t1,Type=Topic", DESTINATION,
                                                "DestinationKeys", new String[] {"JMSMessageID"})))),
                        server.addDomain("com.bea:Name=jmsmod2,Type=JMSSystemResource", "JMSResource",
                                server.addDomain("com.bea:Name=jmsmod2,Type=JMSBean", "Queues", list(),
                                        "Topics", list(serve(dom, "com.bea:Name=t2,Type=Topic", DESTINATION,
                                                "DestinationKeys", new String[] {"JMSType"}))))),
                "DeploymentConfiguration", serve(dom, "com.bea:Name=mydomain,Type=DeploymentConfiguration", DEPLOYMENT_CONFIG),
                "JTA", serve(dom, "com.bea:Name=mydomain,Type=JTA", JTA, "TimeoutSeconds", 30),
                "SecurityConfiguration", serve(dom, "com.bea:Name=mydomain,Type=SecurityConfiguration", SECURITY),
                "SNMPAgent", serve(dom, "com.bea:Name=mydomain,Type=SNMPAgent", SNMP, "SNMPPort", 161),
                "WebAppContainer", serve(dom, "com.bea:Name=mydomain,Type=WebAppContainer", WEB_APP_CONTAINER),
                "SelfTuning", server.addDomain("com.bea:Name=mydomain,Type=SelfTuning",
                        "MaxThreadsConstraints", list(serve(dom, "com.bea:Name=mtc1,Type=MaxThreadsConstraint", MAX_THREADS, "Count", 8)),
                        "WorkManagers", list(serve(dom, "com.bea:Name=wm1,Type=WorkManager", WORK_MANAGER),
                                serve(dom, "com.bea:Name=wm2,Type=WorkManager", WORK_MANAGER, "IgnoreStuckThreads", false))));

        server.add("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean", null,
                "ServerConfiguration", server.add(SERVER_CONFIG, null,
                        "Cluster", serve(rt, "com.bea:Name=cluster1,Type=Cluster", CLUSTER, "MulticastPort", 7777),
                        "COM", serve(rt, "com.bea:Name=AdminServer,Type=COM", COM),
                        "IIOP", serve(rt, "com.bea:Name=AdminServer,Type=IIOP", IIOP),
                        "JTAMigratableTarget", serve(rt, "com.bea:Name=AdminServer (migratable),Type=JTAMigratableTarget", JTA_MIGRATABLE),
                        "Machine", serve(rt, "com.bea:Name=machine1,Type=Machine", MACHINE,
                                "Addresses", new String[] {"10.0.0.1", "10.0.0.2"}),
                        "ServerStart", serve(rt, "com.bea:Name=AdminServer,Type=ServerStart", SERVER_START),
                        "SSL", serve(rt, "com.bea:Name=AdminServer,Type=SSL", SSL, "Ciphersuites",
                                new String[] {"TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384"}, "ListenPort", 7002),
                        "WebServer", serve(rt, "com.bea:Name=AdminServer,Type=WebServer", WEB_SERVER),
                        "WebService", serve(rt, "com.bea:Name=AdminServer,Type=WebService", WEB_SERVICE),
                        "ServerDiagnosticConfig", serve(rt, "com.bea:Name=AdminServer,Type=WLDFServerDiagnostic", DIAGNOSTIC),
                        "XMLRegistry", serve(rt, "com.bea:Name=registry1,Type=XMLRegistry", XML_REGISTRY)));
    }

    /**
     * The varargs collect the children into the ObjectName[] a list attribute holds; list() with
     * no arguments gives an empty array, as for jmsmod2's Queues.
     */
    static ObjectName[] list(ObjectName... names) {
        return names;
    }

    /**
     * Serves the MBean name with its keys as Name and Type and a distinct value "<Name>.<attribute>"
     * for each other one of the space-separated attrs, then the given pairs in their place.
     */
    static ObjectName serve(MBeanServer on, String name, String attrs, Object... pairs) throws Exception {
        ObjectName n = new ObjectName(name);
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        // Name and Type come from the ObjectName's keys and are put first, so an attrs list that
        // also names them keeps the key values; e.g. "com.bea:Name=saf1,Type=SAFAgent" gives Name
        // "saf1" and Type "SAFAgent".
        values.put("Name", n.getKeyProperty("Name"));
        values.put("Type", n.getKeyProperty("Type"));
        // Every other attribute gets a value unique to object and attribute, such as
        // "saf1.AcknowledgeInterval", so a measure written from the wrong attribute or the wrong
        // object shows up as a mismatch; names repeated in attrs are skipped.
        for (String a : attrs.split(" ")) {
            if (!values.containsKey(a)) {
                values.put(a, n.getKeyProperty("Name") + "." + a);
            }
        }
        // Pairs alternate name and value, so their count must be even or the i + 1 read goes past
        // the end. Re-putting an existing key keeps its place in the LinkedHashMap, so an override
        // such as WindowSize 10 stays in output order, while a name not in attrs is appended at
        // the end.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        // Recorded under the exact text given, so lines and group must be called with the same
        // string, keys in the same order.
        VALUES.put(name, values);
        List<Object> flat = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            flat.add(e.getKey());
            flat.add(e.getValue());
        }
        // Registers on the given server, domain runtime or runtime, and returns the ObjectName the
        // parent then stores as its attribute.
        return server.register(on, new StandInMBean(name, null, flat.toArray()));
    }

    /**
     * The lines a reader writes for the MBean name when it asks for attrs: one [eG_Measure] per
     * name with the value given, "-" for one not served, String[] joined with ", "; when named,
     * the Name becomes the [eG_Info] line.
     */
    static List<String> lines(String name, String attrs, boolean named) {
        // For a name serve never saw this is null and the loop throws, instead of producing lines.
        Map<String, Object> values = VALUES.get(name);
        List<String> lines = new ArrayList<String>();
        for (String a : attrs.split(" ")) {
            Object v = values.get(a);
            // An attribute absent from the record gives "-". A String[] is joined, so
            // DestinationKeys {"JMSPriority", "JMSTimestamp"} gives "JMSPriority, JMSTimestamp"
            // and an empty array gives an empty measure. Anything else goes through
            // String.valueOf, e.g. the Integer 7001 becomes "7001".
            String s = !values.containsKey(a) ? "-" : v instanceof String[] ? String.join(", ", (String[]) v) : String.valueOf(v);
            // With named set, only the Name attribute is tagged [eG_Info], and it stays in its
            // place, so for DESTINATION it is the first line of each destination.
            lines.add((named && a.equals("Name") ? "[eG_Info]" : "[eG_Measure]") + s);
        }
        return lines;
    }

    /** One object's measures, after the [eG_Info] line with the Name of its ObjectName. */
    static List<String> group(String name, String attrs) {
        List<String> lines = new ArrayList<String>();
        // The [eG_Info] line carries the Name kept by serve, and lines runs unnamed, so an attrs
        // list starting with Name, such as PROXY, yields it twice: [eG_Info]proxy1 then
        // [eG_Measure]proxy1.
        lines.add("[eG_Info]" + VALUES.get(name).get("Name"));
        lines.addAll(lines(name, attrs, false));
        return lines;
    }

    @SafeVarargs
    static List<String> concat(List<String>... parts) {
        // Joins the expected lines of several objects in the order the reader should visit them.
        List<String> all = new ArrayList<String>();
        for (List<String> p : parts) {
            all.addAll(p);
        }
        return all;
    }

    /**
     * Shaped so each WLAPIFactory_cf reader can be passed as an unbound method reference, the
     * factory object becoming the first argument.
     */
    interface Reader {
        ArrayList read(WLAPIFactory_cf cf, String host, String port, String user, String password, String protocol);
    }

    /** A reader's result, called on a new object as a JSP calls it. */
    static ArrayList read(Reader reader, String password) {
        // The password is passed through as given, so a test can send a wrong or an encoded one;
        // the port goes in as text.
        return reader.read(new WLAPIFactory_cf(), HOST, "" + port, USER, password, "t3");
    }

    static ArrayList read(Reader reader) {
        return read(reader, PASSWORD);
    }

    @Test
    void domainRuntimeServiceList() {
        // Each runtime in the ServerRuntimes list is written as its own group, in list order.
        assertEquals(concat(group("com.bea:Name=AdminServer,Location=AdminServer,Type=ServerRuntime", RUNTIMES),
                group("com.bea:Name=ms1,Location=ms1,Type=ServerRuntime", RUNTIMES)),
                read(WLAPIFactory_cf::getWLServerRuntimes_cf));
    }

    @Test
    void listsUnderDomainConfiguration() {
        // The list readers write one group per entry; app1's Parent is its domain ObjectName,
        // app2's the generated "app2.Parent".
        assertEquals(concat(group("com.bea:Name=app1,Type=AppDeployment", APPS), group("com.bea:Name=app2,Type=AppDeployment", APPS)),
                read(WLAPIFactory_cf::getWLAppDeployments_cf));
        // Each of these lists holds a single entry, so the expected output is one group.
        assertEquals(group("com.bea:Name=custom1,Type=CustomResource", CUSTOM), read(WLAPIFactory_cf::getWLCustomResource_cf));
        assertEquals(group("com.bea:Name=proxy1,Type=WebAppComponent", PROXY), read(WLAPIFactory_cf::getWLHTTPProxyDetails_cf));
        assertEquals(group("com.bea:Name=jdbcstore1,Type=JDBCStore", JDBC_STORE), read(WLAPIFactory_cf::getWLJDBCStoreDetails_cf));
        assertEquals(group("com.bea:Name=ds1,Type=JDBCSystemResource", JDBC_RESOURCE), read(WLAPIFactory_cf::getWLJDBCSystemResources_cf));
        assertEquals(group("com.bea:Name=lib1,Type=Library", LIBRARY), read(WLAPIFactory_cf::getWLLibraryDetails_cf));
        assertEquals(group("com.bea:Name=mail1,Type=MailSession", MAIL), read(WLAPIFactory_cf::getWLMailSession_cf));
        assertEquals(group("com.bea:Name=bridge1,Type=MessagingBridge", BRIDGE), read(WLAPIFactory_cf::getWLMsgingBridgeDetails_cf));
        assertEquals(group("com.bea:Name=saf1,Type=SAFAgent", SAF), read(WLAPIFactory_cf::getWLSAFAgentDetails_cf));
        // JMS servers and file stores have no separate info line: the Name attribute, first in
        // their lists, becomes the [eG_Info] line in place.
        assertEquals(concat(lines("com.bea:Name=jmsserver1,Type=JMSServer", JMS_SERVER, true),
                lines("com.bea:Name=jmsserver2,Type=JMSServer", JMS_SERVER, true)), read(WLAPIFactory_cf::getWLJMSServer_cf));
        assertEquals(lines("com.bea:Name=filestore1,Type=FileStore", FILE_STORE, true), read(WLAPIFactory_cf::getWLFileStore_cf));
    }

    @Test
    void childrenOfServerConfiguration() {
        // Single children of ServerConfiguration come out as plain measures with no [eG_Info] line
        // at all, the Name being just the first measure.
        assertEquals(lines("com.bea:Name=cluster1,Type=Cluster", CLUSTER, false), read(WLAPIFactory_cf::getWLCluster_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=COM", COM, false), read(WLAPIFactory_cf::getWLCom_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=IIOP", IIOP, false), read(WLAPIFactory_cf::getWLIIOPDetails_cf));
        assertEquals(lines("com.bea:Name=AdminServer (migratable),Type=JTAMigratableTarget", JTA_MIGRATABLE, false),
                read(WLAPIFactory_cf::getWLJTAMigratableDetails_cf));
        assertEquals(lines("com.bea:Name=machine1,Type=Machine", MACHINE, false), read(WLAPIFactory_cf::getWLMachineDetails_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=ServerStart", SERVER_START, false),
                read(WLAPIFactory_cf::getWLServerStartDetails_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=SSL", SSL, false), read(WLAPIFactory_cf::getWLSSLDetails_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=WebServer", WEB_SERVER, false), read(WLAPIFactory_cf::getWLWebServer_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=WebService", WEB_SERVICE, false), read(WLAPIFactory_cf::getWLWebService_cf));
        assertEquals(lines("com.bea:Name=AdminServer,Type=WLDFServerDiagnostic", DIAGNOSTIC, false),
                read(WLAPIFactory_cf::getWLDFServerDiagnostic_cf));
        assertEquals(lines("com.bea:Name=registry1,Type=XMLRegistry", XML_REGISTRY, false), read(WLAPIFactory_cf::getWLXMLRegistry_cf));
    }

    @Test
    void childrenOfDomainConfiguration() {
        // The same single-child shape, but under DomainConfiguration rather than
        // ServerConfiguration.
        assertEquals(lines("com.bea:Name=mydomain,Type=DeploymentConfiguration", DEPLOYMENT_CONFIG, false),
                read(WLAPIFactory_cf::getWLDeploymentConfig_cf));
        assertEquals(lines("com.bea:Name=mydomain,Type=JTA", JTA, false), read(WLAPIFactory_cf::getWLJTADetails_cf));
        assertEquals(lines("com.bea:Name=mydomain,Type=SecurityConfiguration", SECURITY, false),
                read(WLAPIFactory_cf::getWLSecurityConfiguration_cf));
        assertEquals(lines("com.bea:Name=mydomain,Type=SNMPAgent", SNMP, false), read(WLAPIFactory_cf::getWLSNMPAgentDetails_cf));
        assertEquals(lines("com.bea:Name=mydomain,Type=WebAppContainer", WEB_APP_CONTAINER, false),
                read(WLAPIFactory_cf::getWLWebAppContainer_cf));
    }

    @Test
    void selfTuningLists() {
        // MaxThreadsConstraints and WorkManagers sit under the domain's SelfTuning MBean; wm2's
        // IgnoreStuckThreads of false puts a Boolean among the expected measures.
        assertEquals(group("com.bea:Name=mtc1,Type=MaxThreadsConstraint", MAX_THREADS), read(WLAPIFactory_cf::getWLMaxThreadsConstraints_cf));
        assertEquals(concat(group("com.bea:Name=wm1,Type=WorkManager", WORK_MANAGER), group("com.bea:Name=wm2,Type=WorkManager", WORK_MANAGER)),
                read(WLAPIFactory_cf::getWLWorkManager_cf));
    }

    /** Queues and topics of every JMS module in turn; an empty DestinationKeys gives an empty measure. */
    @Test
    void jmsQueueAndTopicWalk() {
        // jmsmod2's empty Queues adds nothing, so queues come only from jmsmod1, while topics come
        // from both modules, t1 then t2.
        assertEquals(concat(lines("com.bea:Name=q1,Type=Queue", DESTINATION, true), lines("com.bea:Name=q2,Type=Queue", DESTINATION, true)),
                read(WLAPIFactory_cf::getWLJMSQueues_cf));
        assertEquals(concat(lines("com.bea:Name=t1,Type=Topic", DESTINATION, true), lines("com.bea:Name=t2,Type=Topic", DESTINATION, true)),
                read(WLAPIFactory_cf::getWLJMSTopics_cf));
    }

    /** Every lookup shape gives an empty list at once when the stand-in refuses the login. */
    @Test
    void wrongCredentialsGiveAnEmptyList() {
        // One call per lookup shape: the DomainRuntimeService list, a domain list, a
        // ServerConfiguration child, a DomainConfiguration child and a SelfTuning list.
        assertEquals(List.of(), read(WLAPIFactory_cf::getWLServerRuntimes_cf, "wrong"));
        assertEquals(List.of(), read(WLAPIFactory_cf::getWLAppDeployments_cf, "wrong"));
        assertEquals(List.of(), read(WLAPIFactory_cf::getWLCluster_cf, "wrong"));
        assertEquals(List.of(), read(WLAPIFactory_cf::getWLJTADetails_cf, "wrong"));
        assertEquals(List.of(), read(WLAPIFactory_cf::getWLWorkManager_cf, "wrong"));
    }

    /** The colon-separated codes that decrypt turns back into text. */
    static String encode(String text) {
        StringBuilder codes = new StringBuilder();
        // Works from the last character back, so the codes are written last position first with
        // ":" between them; for "hu", p = 1 gives 124 + 3 - 117 = 10 and p = 0 gives 124 - 104 =
        // 20, i.e. "10:20".
        for (int p = text.length() - 1; p >= 0; p--) {
            codes.append(124 + 3 * p - text.charAt(p)).append(p > 0 ? ":" : "");
        }
        return codes.toString();
    }

    @Test
    void passwordIsDecodedFirst() {
        // The same "10:20" that encode gives for "hu", read back; the helper's decrypt must agree
        // with WLConfigBase's.
        assertEquals("hu", new WLConfigBase().decrypt("10:20"));
        assertEquals(new DisableJDBCProfilingForDDJSPHelper().decrypt("10:20"), new WLConfigBase().decrypt("10:20"));
        // A password not in the coded form comes back unchanged.
        assertEquals(PASSWORD, new WLConfigBase().decrypt(PASSWORD));
        // An encoded password still logs in and reads JTA, so the reader turns it back into text
        // before connecting.
        assertEquals(lines("com.bea:Name=mydomain,Type=JTA", JTA, false), read(WLAPIFactory_cf::getWLJTADetails_cf, encode(PASSWORD)));
    }

    /** The name after the first key of an ObjectName's text; a name with no key comes back unchanged. */
    @Test
    void serverNameOfAnObjectName() {
        assertEquals("app1", new WLConfigBase().getServer("com.bea:Name=app1,Type=AppDeployment"));
        assertEquals("AdminServer", new WLConfigBase().getServer("AdminServer"));
    }
}
