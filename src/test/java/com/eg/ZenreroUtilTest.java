/*
 * Checks that getServerNameFromEnv replaces EG_ENV_ followed by the name of a set variable with
 * that variable's value, and returns every other name, and null, unchanged.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ZenreroUtilTest {

    @Test
    void envNameResolvesToTheVariable() {
        assertEquals(System.getenv("PATH"), ZenreroUtil.getServerNameFromEnv("EG_ENV_PATH"));
    }

    @Test
    void otherNamesStayAsTheyAre() {
        assertEquals("AdminServer", ZenreroUtil.getServerNameFromEnv("AdminServer"));
        assertEquals("EG_ENV_X", ZenreroUtil.getServerNameFromEnv("EG_ENV_X"));
        assertEquals("EG_ENV_NO_SUCH_VARIABLE_SET", ZenreroUtil.getServerNameFromEnv("EG_ENV_NO_SUCH_VARIABLE_SET"));
        assertNull(ZenreroUtil.getServerNameFromEnv(null));
    }
}
