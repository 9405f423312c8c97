package com.samsung.knoxwsm.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.knoxwsm.identity.KnoxIdentity;
import com.samsung.knoxwsm.identity.KnoxToken;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

public class KnoxTokenUtility
{
    private final static String JSON_PRIVATE_KEY_NAME = "Private";
    private final static String JSON_PUBLIC_KEY_NAME = "Public";
    private final static String JSON_ID_NAME = "Identifier";

    private final static String ALGORITHM = "RSA";

    private KnoxTokenUtility()
    {
    }

    public static Builder signedAccessTokenBuilder()
    {
        return new AccessTokenBuilder();
    }

    public static Builder signedClientIdentifierBuilder()
    {
        return new ClientIdentifierTokenBuilder();
    }

    // Builder has a private constructor, so instances are obtained through the KnoxTokenUtility factory methods
    public static class Builder
    {
        // Period of time (in MINUTES) for which the token should be valid
        private static final int DURATION_TOKEN_VALID = 30;

        // Private Key to use for signing JWT
        private PrivateKey privateKey;
        private PublicKey publicKey;
        private KnoxIdentity knoxIdentity;
        private static final String AUDIENCE = "KnoxWSM";
        /**
         * One builder can be built repeatedly; each build gets a new ID and timestamps. Setters
         * put into this map, so the last value written for a claim wins.
         */
        private Map<String, Object> claims = new HashMap<String, Object>();
        private static final String CLAIM_ACCESS_TOKEN = "accessToken";
        private static final String CLAIM_CLIENT_IDENTIFIER = "clientIdentifier";
        private static final String CLAIM_PUBLIC_KEY = "publicKey";
        private long durationValidForInMilliseconds;
        /**
         * 30 * 60 * 1000 = 1,800,000 ms. This is used whenever no duration was set, or it was set
         * to 0.
         */
        private static final long DURATION_VALID_MILLISECONDS = DURATION_TOKEN_VALID * 60 * 1000;

        /**
         * Only the two private subclasses are ever created, so setToken always finds a matching
         * claim.
         */
        private Builder()
        {
        }

        public Builder setSigningKey(PrivateKey privateKey)
        {
            this.privateKey = privateKey;
            return this;
        }

        public Builder setPublicKeyBase64EncodedString(PublicKey publicKey)
        {
            this.publicKey = publicKey;
            claims.put(CLAIM_PUBLIC_KEY, Base64.encodeBase64String(publicKey.getEncoded()));
            return this;
        }

        /**
         * This replaces any earlier signing key or publicKey claim. The public and private keys
         * are read separately; nothing checks that they form a pair.
         */
        public Builder setKnoxIdentity(InputStream knoxIdentityInputStream)
        {
            // Set privateKey and publicKey from the KnoxIdentity; the knoxIdentity itself is used to complete the KnoxToken in the buildKnoxToken() method
            this.knoxIdentity = generateKnoxIdentity(knoxIdentityInputStream);
            this.privateKey = knoxIdentity.getKeyPair().getPrivate();
            this.publicKey = knoxIdentity.getKeyPair().getPublic();
            claims.put(CLAIM_PUBLIC_KEY, Base64.encodeBase64String(publicKey.getEncoded()));
            return this;
        }

        public Builder setToken(String token)
        {
            // Depending on the type of the builder we include a particular claim
            if (this instanceof AccessTokenBuilder)
            {
                claims.put(CLAIM_ACCESS_TOKEN, token);
            }
            else if (this instanceof ClientIdentifierTokenBuilder)
            {
                claims.put(CLAIM_CLIENT_IDENTIFIER, token);
            }
            return this;
        }

        /**
         * Accepts 0 to 30. Because build treats 0 as unset, 0 gives the 30-minute default, not an
         * expired token. Example: 5 gives 300,000 ms; at most 1,800,000, so the int product cannot
         * overflow.
         */
        public Builder setValidForMinutes(int duration)
        {
            if (duration < 0 || duration > DURATION_TOKEN_VALID)
            {
                throw new IllegalArgumentException("Invalid duration provided. Duration must be >= 0 and <= 30");
            }

            durationValidForInMilliseconds = duration * 60 * 1000;
            return this;
        }

        public String build()
        {
            // The map is empty only if neither a token nor a public key was set.
            if (claims == null || claims.isEmpty())
            {
                throw new IllegalArgumentException("Cannot create empty token. Please provide value for token");
            }

            Date nowDate = new Date();

            // setClaims replaces the whole claims body, so it must come before the ID, times and
            // audience, or they would be lost.
            return Jwts.builder().setClaims(claims)
                    .setId(UUID.randomUUID().toString() + UUID.randomUUID().toString())
                    .setIssuedAt(nowDate)
                    .setExpiration(new Date(nowDate.getTime() + (durationValidForInMilliseconds == 0 ? DURATION_VALID_MILLISECONDS : durationValidForInMilliseconds)))
                    .setAudience(AUDIENCE)
                    .signWith(SignatureAlgorithm.RS256, privateKey)
                    .compact();
        }

        public KnoxToken buildKnoxToken()
        {
            if (claims == null || claims.isEmpty())
            {
                throw new IllegalArgumentException("Cannot create empty token. Please provide value for token");
            }

            Date nowDate = new Date();

            String jwt = Jwts.builder().setClaims(claims)
                    .setId(UUID.randomUUID().toString() + UUID.randomUUID().toString())
                    .setIssuedAt(nowDate)
                    .setExpiration(new Date(nowDate.getTime() + (durationValidForInMilliseconds == 0 ? DURATION_VALID_MILLISECONDS : durationValidForInMilliseconds)))
                    .setAudience(AUDIENCE)
                    .signWith(SignatureAlgorithm.RS256, privateKey)
                    .compact();

            // Null when the keys came from setSigningKey instead of setKnoxIdentity.
            String identifier = knoxIdentity != null ? knoxIdentity.getIdentifier() : null;

            return new KnoxToken(identifier, jwt);
        }
    }

    // Builder whose setToken() stores the token in the access token claim
    private static class AccessTokenBuilder extends Builder
    {
        private AccessTokenBuilder()
        {
        }
    }

    // Builder whose setToken() stores the token in the client identifier claim
    private static class ClientIdentifierTokenBuilder extends Builder
    {
        private ClientIdentifierTokenBuilder()
        {
        }
    }

    public static String generateSignedAccessTokenJWT(PrivateKey privateKey, PublicKey publicKey, String token)
    {
        return signedAccessTokenBuilder().setSigningKey(privateKey)
                .setPublicKeyBase64EncodedString(publicKey)
                .setToken(token)
                .build();
    }

    public static String generateSignedAccessTokenJWT(KnoxIdentity knoxIdentity, String token)
    {
        return signedAccessTokenBuilder().setSigningKey(knoxIdentity.getKeyPair().getPrivate())
                .setPublicKeyBase64EncodedString(knoxIdentity.getKeyPair().getPublic())
                .setToken(token)
                .build();
    }

    public static String generateSignedAccessTokenJWT(InputStream knoxIdentityInputStream, String token)
    {
        return signedAccessTokenBuilder().setKnoxIdentity(knoxIdentityInputStream)
                .setToken(token)
                .build();
    }

    /**
     * No public key claim is added here, so the token carries only the client identifier claim.
     */
    public static String generateSignedClientIdentifierJWT(PrivateKey privateKey, String token)
    {
        return signedClientIdentifierBuilder().setSigningKey(privateKey)
                .setToken(token)
                .build();
    }

    public static String generateSignedClientIdentifierJWT(KnoxIdentity knoxIdentity, String token)
    {
        return signedClientIdentifierBuilder().setSigningKey(knoxIdentity.getKeyPair().getPrivate())
                .setToken(token)
                .build();
    }

    public static String generateSignedClientIdentifierJWT(InputStream knoxIdentityInputStream, String token)
    {
        return signedClientIdentifierBuilder().setKnoxIdentity(knoxIdentityInputStream)
                .setToken(token)
                .build();
    }

    public static String generateBase64EncodedStringPublicKey(InputStream knoxIdentityInputStream)
    {
        return Base64.encodeBase64String(generateKnoxIdentity(knoxIdentityInputStream).getKeyPair().getPublic().getEncoded());
    }

    private static PrivateKey createPrivateKey(String pkcs8FormatStringPrivateKeyEncoded)
    {
        if (pkcs8FormatStringPrivateKeyEncoded == null || pkcs8FormatStringPrivateKeyEncoded.length() == 0)
        {
            throw new IllegalArgumentException("Cannot create private key from empty string");
        }

        try
        {
            byte[] bytes = Base64.decodeBase64(pkcs8FormatStringPrivateKeyEncoded);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            return keyFactory.generatePrivate(keySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Could not construct private key");
        }
        catch (InvalidKeySpecException e)
        {
            throw new IllegalArgumentException("Could not construct private key");
        }
    }

    /**
     * Expects JSON whose "Private" field holds Base64 PKCS#8 and whose "Public" field holds Base64
     * X.509. A missing field, bad JSON or a bad key all end as one RuntimeException with the cause
     * attached.
     */
    static KnoxIdentity generateKnoxIdentity(InputStream inputStream)
    {
        Key privateKey = null;
        Key publicKey = null;
        String identifier = null;

        try
        {
            JsonNode jsonNode = new ObjectMapper().readTree(inputStream);
            privateKey = constructKey(JSON_PRIVATE_KEY_NAME, jsonNode.get(JSON_PRIVATE_KEY_NAME).asText());
            publicKey = constructKey(JSON_PUBLIC_KEY_NAME, jsonNode.get(JSON_PUBLIC_KEY_NAME).asText());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not read contents of file.", e);
        }

        // Nothing here assigns identifier, so it is passed on unchanged from its initial value.
        return new KnoxIdentity(new KeyPair((PublicKey) publicKey, (PrivateKey) privateKey), identifier);
    }

    /**
     * keyType must be one of the two JSON field names; any other value throws.
     */
    private static Key constructKey(String keyType, String value)
    {
        Key key = null;

        try
        {
            if (JSON_PRIVATE_KEY_NAME.equals(keyType))
            {
                byte[] bytes = Base64.decodeBase64(value);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
                KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
                key = keyFactory.generatePrivate(keySpec);
            }
            else if (JSON_PUBLIC_KEY_NAME.equals(keyType))
            {
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(value));
                key = KeyFactory.getInstance(ALGORITHM).generatePublic(x509EncodedKeySpec);
            }
            else
            {
                throw new RuntimeException();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not construct KeyPair from provided File", e);
        }

        return key;
    }
}
