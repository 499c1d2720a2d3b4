/*
 * Serves a domain holding only a sparse JTA MBean and a ServerConfiguration with no children, then
 * checks how WLAPIFactory_cf handles absent values and lookups that find nothing.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WLAPIFactory_cf against a domain whose JTA settings are mostly not there. */
class ConfigMissingValuesTest extends StandInTestBase {

    @BeforeAll
    static void sparseJta() throws Exception {
        // DomainConfiguration has only JTA, so the ServerRuntimes, AppDeployments,
        // DeploymentConfiguration and SelfTuning lookups all find nothing.
        server.addDomain("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                "DomainConfiguration", server.addDomain("com.bea:Name=mydomain,Type=Domain",
                        "JTA", server.addDomain("com.bea:Name=mydomain,Type=JTA",
                                "MaxTransactions", null, "TimeoutSeconds", 30, "Notes", "")));
        // ServerConfiguration is served with no attributes at all, so any server-level child such
        // as COM is missing.
        server.add("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean", null,
                "ServerConfiguration", server.add("com.bea:Name=AdminServer,Type=Server", null));
    }

    /** A missing attribute (Parent and most others), a null value and an empty string each give "-". */
    @Test
    void missingNullOrEmptyValueGivesDash() {
        // Seventeen lines, one per JTA attribute in output order. Only Name (index 0), Type (2)
        // and TimeoutSeconds (14) have values, so MaxTransactions (9, null) and Notes (16, empty)
        // fall to "-" along with the unserved rest.
        List<String> expected = new ArrayList<String>(Collections.nCopies(17, "[eG_Measure]-"));
        expected.set(0, "[eG_Measure]mydomain");
        expected.set(2, "[eG_Measure]JTA");
        expected.set(14, "[eG_Measure]30");
        assertEquals(expected, new WLAPIFactory_cf().getWLJTADetails_cf(HOST, "" + port, USER, PASSWORD, "t3"));
    }

    /** Each lookup shape, when an attribute it looks up is not there after connecting, gives an empty list. */
    @Test
    void failedLookupGivesAnEmptyList() {
        assertEquals(List.of(), new WLAPIFactory_cf().getWLServerRuntimes_cf(HOST, "" + port, USER, PASSWORD, "t3"));
        assertEquals(List.of(), new WLAPIFactory_cf().getWLAppDeployments_cf(HOST, "" + port, USER, PASSWORD, "t3"));
        assertEquals(List.of(), new WLAPIFactory_cf().getWLCom_cf(HOST, "" + port, USER, PASSWORD, "t3"));
        assertEquals(List.of(), new WLAPIFactory_cf().getWLDeploymentConfig_cf(HOST, "" + port, USER, PASSWORD, "t3"));
        assertEquals(List.of(), new WLAPIFactory_cf().getWLWorkManager_cf(HOST, "" + port, USER, PASSWORD, "t3"));
    }
}
