/*
 * Checks both headers from KnoxHeaderUtility, built from the shared test identity. The
 * user-identifier value must equal the Base64 public key. Each access-token value must verify as a
 * JWT that holds its own token.
 */
package com.samsung.knoxwsm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.samsung.knoxwsm.header.KnoxHeaders;

import org.junit.jupiter.api.Test;

class KnoxHeaderUtilityTest
{
    @Test
    void userIdentifierHeaderHoldsThePublicKeyAndLeavesTheSharedHeaderAlone()
    {
        KnoxHeaders.KnoxHeader header = KnoxHeaderUtility.generateUserIdentifierHeader(KnoxTokenUtilityTest.identity());
        assertEquals("user-identifier", header.getName());
        assertEquals(KnoxTokenUtilityTest.PUBLIC_KEY, header.getValue());
        // The shared constant keeps a null value, so the returned header is a separate object.
        assertNull(KnoxHeaders.USER_IDENTIFIER_HEADER.getValue());
    }

    @Test
    void accessTokenHeaderHoldsItsOwnSignedAccessToken()
    {
        KnoxHeaders.KnoxHeader header = KnoxHeaderUtility.generateAccessTokenHeader(KnoxTokenUtilityTest.identity(), "T");
        KnoxHeaders.KnoxHeader other = KnoxHeaderUtility.generateAccessTokenHeader(KnoxTokenUtilityTest.identity(), "U");
        assertEquals("access-token", header.getName());
        // The second call, with U, must not overwrite the first header's T.
        assertEquals("T", KnoxTokenUtilityTest.verify(header.getValue()).get("accessToken"));
        assertEquals("U", KnoxTokenUtilityTest.verify(other.getValue()).get("accessToken"));
    }
}
