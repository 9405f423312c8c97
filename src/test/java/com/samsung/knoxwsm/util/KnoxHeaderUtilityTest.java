package com.samsung.knoxwsm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.samsung.knoxwsm.header.KnoxHeaders;

import org.junit.jupiter.api.Test;

class KnoxHeaderUtilityTest
{
    @Test
    void userIdentifierHeaderHoldsThePublicKey()
    {
        KnoxHeaders.KnoxHeader header = KnoxHeaderUtility.generateUserIdentifierHeader(KnoxTokenUtilityTest.identity());
        assertSame(KnoxHeaders.USER_IDENTIFIER_HEADER, header);
        assertEquals(KnoxTokenUtilityTest.PUBLIC_KEY, header.getValue());
    }

    @Test
    void accessTokenHeaderHoldsASignedAccessToken()
    {
        KnoxHeaders.KnoxHeader header = KnoxHeaderUtility.generateAccessTokenHeader(KnoxTokenUtilityTest.identity(), "T");
        assertSame(KnoxHeaders.ACCESS_TOKEN_HEADER, header);
        assertEquals("T", KnoxTokenUtilityTest.verify(header.getValue()).get("accessToken"));
    }
}
