/*
 * Exercises KnoxTokenUtility end to end with one generated RSA key pair. identity() wraps the pair
 * as identity JSON, and verify parses and signature-checks each produced JWT. The tests then
 * compare each token's claims and validity window with what each overload or builder sets. They
 * also cover the rejection paths for blank tokens, empty builders, out-of-range durations and an
 * identity with no private key.
 */
package com.samsung.knoxwsm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.samsung.knoxwsm.identity.KnoxIdentity;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class KnoxTokenUtilityTest
{
    /**
     * Generated once when the class loads and shared with KnoxHeaderUtilityTest, so every token in
     * both classes checks against this one public key.
     */
    static final KeyPair KEYS = generateKeys();
    static final String PUBLIC_KEY = Base64.encodeBase64String(KEYS.getPublic().getEncoded());

    private static KeyPair generateKeys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static InputStream identity()
    {
        // Builds the JSON shape generateKnoxIdentity reads: Public as Base64 X.509 bytes and
        // Private as Base64 PKCS#8 bytes. Each call returns a fresh stream because parsing reads
        // it to the end.
        String json = "{\"Public\":\"" + PUBLIC_KEY + "\",\"Private\":\""
                + Base64.encodeBase64String(KEYS.getPrivate().getEncoded()) + "\"}";
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Parses the token with the identity's public key, so a bad signature throws. */
    static Claims verify(String jwt)
    {
        return Jwts.parserBuilder().setSigningKey(KEYS.getPublic()).build().parseClaimsJws(jwt).getBody();
    }

    private static long validForMinutes(Claims claims)
    {
        // Integer division turns the milliseconds between iat and exp into whole minutes, for
        // example 1800000 / 60000 = 30. This works because build takes both dates from one
        // timestamp.
        return (claims.getExpiration().getTime() - claims.getIssuedAt().getTime()) / 60000;
    }

    @Test
    void accessTokenOverloadsCarryTokenAndPublicKeyForThirtyMinutes()
    {
        // The raw-key, KnoxIdentity and JSON-stream overloads must all give the same token claim,
        // public key claim, audience and 30 minute default.
        for (String jwt : Arrays.asList(
                KnoxTokenUtility.generateSignedAccessTokenJWT(KEYS.getPrivate(), KEYS.getPublic(), "T"),
                KnoxTokenUtility.generateSignedAccessTokenJWT(new KnoxIdentity(KEYS, null), "T"),
                KnoxTokenUtility.generateSignedAccessTokenJWT(identity(), "T")))
        {
            Claims claims = verify(jwt);
            assertEquals("T", claims.get("accessToken"));
            assertEquals(PUBLIC_KEY, claims.get("publicKey"));
            assertEquals("KnoxWSM", claims.getAudience());
            assertEquals(30, validForMinutes(claims));
        }
    }

    @Test
    void sessionTokenCarriesSessionTokenOnly()
    {
        Claims claims = verify(KnoxTokenUtility.generateSignedSessionTokenJWT(identity(), "S"));
        assertEquals("S", claims.get("sessionToken"));
        // The session path uses the access-token builder, but setSessionToken writes only the
        // sessionToken claim.
        assertFalse(claims.containsKey("accessToken"));
    }

    @Test
    void clientIdentifierTokenHasPublicKeyOnlyFromIdentity()
    {
        Claims fromKey = verify(KnoxTokenUtility.generateSignedClientIdentifierJWT(KEYS.getPrivate(), "C"));
        assertEquals("C", fromKey.get("clientIdentifier"));
        // The key-only overload never calls setKnoxIdentity or setPublicKeyBase64EncodedString, so
        // no publicKey claim appears. The stream overload below adds one.
        assertFalse(fromKey.containsKey("publicKey"));

        Claims fromIdentity = verify(KnoxTokenUtility.generateSignedClientIdentifierJWT(identity(), "C"));
        assertEquals("C", fromIdentity.get("clientIdentifier"));
        assertEquals(PUBLIC_KEY, fromIdentity.get("publicKey"));
    }

    @Test
    void clientIdentifierTokenWithIdpAccessTokenCarriesBoth()
    {
        Claims claims = verify(KnoxTokenUtility.generateSignedClientIdentifierJWTWithIdpAccessToken(identity(), "C", "IDP"));
        assertEquals("C", claims.get("clientIdentifier"));
        assertEquals("IDP", claims.get("delegatedSAToken"));
    }

    @Test
    void base64PublicKeyIsTheIdentitysPublicKey()
    {
        assertEquals(PUBLIC_KEY, KnoxTokenUtility.generateBase64EncodedStringPublicKey(identity()));
    }

    @Test
    void buildersHonourValidityAndSign()
    {
        String jwt = KnoxTokenUtility.signedAccessTokenBuilder().setKnoxIdentity(identity()).setToken("T")
                .setValidForMinutes(5).build();
        assertEquals(5, validForMinutes(verify(jwt)));

        KnoxTokenUtility.Builder builder = KnoxTokenUtility.signedClientIdentifierBuilder().setKnoxIdentity(identity())
                .setToken("C").setValidForMinutes(0);
        // A duration of 0 stores 0, which buildKnoxToken replaces with the 30 minute default.
        assertEquals(30, validForMinutes(verify(builder.buildKnoxToken().getJwt())));
        // The bounds are inclusive, so -1 and 31 are the nearest rejected values.
        assertThrows(IllegalArgumentException.class, () -> builder.setValidForMinutes(-1));
        assertThrows(IllegalArgumentException.class, () -> builder.setValidForMinutes(31));
    }

    @Test
    void rejectsBlankInputsEmptyBuildersAndIdentityWithoutPrivateKey()
    {
        assertThrows(IllegalArgumentException.class, () -> KnoxTokenUtility.generateSignedAccessTokenJWT(identity(), " "));
        assertThrows(IllegalArgumentException.class,
                () -> KnoxTokenUtility.generateSignedClientIdentifierJWTWithIdpAccessToken(identity(), "C", ""));
        // setSigningKey adds no claim, so build sees an empty claim map and throws.
        assertThrows(IllegalArgumentException.class,
                () -> KnoxTokenUtility.signedAccessTokenBuilder().setSigningKey(KEYS.getPrivate()).build());
        // No setter ran, so buildKnoxToken finds no claims and throws before signing.
        assertThrows(IllegalArgumentException.class,
                () -> KnoxTokenUtility.signedClientIdentifierBuilder().buildKnoxToken());
        assertThrows(IllegalArgumentException.class, () -> new KnoxEncryptionUtility().encrypt(" "));

        InputStream noPrivate = new ByteArrayInputStream(("{\"Public\":\"" + PUBLIC_KEY + "\"}").getBytes(StandardCharsets.UTF_8));
        // Without Private, get returns null and asText throws inside generateKnoxIdentity. The
        // check on the message confirms the wrapper there, not the key-construction one.
        RuntimeException e = assertThrows(RuntimeException.class, () -> KnoxTokenUtility.generateBase64EncodedStringPublicKey(noPrivate));
        assertEquals("Could not read contents of file.", e.getMessage());
    }
}
