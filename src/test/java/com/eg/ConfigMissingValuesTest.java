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
        server.addDomain("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                "DomainConfiguration", server.addDomain("com.bea:Name=mydomain,Type=Domain",
                        "JTA", server.addDomain("com.bea:Name=mydomain,Type=JTA",
                                "MaxTransactions", null, "TimeoutSeconds", 30, "Notes", "")));
    }

    /** A missing attribute (Parent and most others), a null value and an empty string each give "-". */
    @Test
    void missingNullOrEmptyValueGivesDash() {
        List<String> expected = new ArrayList<String>(Collections.nCopies(17, "[eG_Measure]-"));
        expected.set(0, "[eG_Measure]mydomain");
        expected.set(2, "[eG_Measure]JTA");
        expected.set(14, "[eG_Measure]30");
        assertEquals(expected, new WLAPIFactory_cf().getWLJTADetails_cf(HOST, "" + port, USER, PASSWORD, "t3"));
    }
}
