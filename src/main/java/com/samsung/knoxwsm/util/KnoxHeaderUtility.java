/*
 * Builds request header objects from an input stream. One carries the Base64 form of a public key
 * taken from the identity that KnoxTokenUtility derives from the stream. The other carries a
 * signed JWT built from the stream and a given access token.
 */
package com.samsung.knoxwsm.util;

import com.samsung.knoxwsm.header.KnoxHeaders;

import java.io.InputStream;
import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;

public class KnoxHeaderUtility
{
    public static KnoxHeaders.KnoxHeader generateUserIdentifierHeader(InputStream inputStream)
    {
        KnoxHeaders.KnoxHeader userIdentifier = new KnoxHeaders.KnoxHeader(KnoxHeaders.USER_IDENTIFIER_HEADER.getName());

        // Only the public half of the derived key pair goes into the header, so no private key
        // material leaves this method.
        PublicKey publicKey = KnoxTokenUtility.generateKnoxIdentity(inputStream).getKeyPair().getPublic();

        // The key's encoded bytes are Base64-encoded so they can travel as header text.
        userIdentifier.setValue(Base64.encodeBase64String(publicKey.getEncoded()));

        return userIdentifier;
    }

    public static KnoxHeaders.KnoxHeader generateAccessTokenHeader(InputStream inputStream, String accessToken)
    {
        KnoxHeaders.KnoxHeader accessTokenHeader = new KnoxHeaders.KnoxHeader(KnoxHeaders.ACCESS_TOKEN_HEADER.getName());

        accessTokenHeader.setValue(KnoxTokenUtility.generateSignedAccessTokenJWT(inputStream, accessToken));

        return accessTokenHeader;
    }

}
