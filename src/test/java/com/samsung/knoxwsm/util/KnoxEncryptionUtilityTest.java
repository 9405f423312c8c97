/*
 * Checks that encrypting a short string with a new KnoxEncryptionUtility returns Base64 text that
 * decodes to exactly 256 bytes.
 */
package com.samsung.knoxwsm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class KnoxEncryptionUtilityTest
{
    @Test
    void encryptGivesBase64OfOneRsa2048Block() throws Exception
    {
        assertEquals(256, Base64.decodeBase64(new KnoxEncryptionUtility().encrypt("secret")).length);
    }
}
