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

/**
 * 
 * This externalizes all the methods for generating signed access token for the client.
 *
 */
public class KnoxTokenUtility {

  // json tag names for Knox Identity Key Object
  private static final String JSON_PRIVATE_KEY_NAME = "Private";
  private static final String JSON_PUBLIC_KEY_NAME = "Public";
  // json tag name for Knox Identity identifier
  private static final String JSON_ID_NAME = "Identifier";
  // algorithm name expected for json object
  private static final String ALGORITHM = "RSA";

  private KnoxTokenUtility() {
    // static utility class, not to be instantiated
  }
  
  /**
   * To create a signedAccessTokenBuilder
   * @return signedAccessTokenBuilder 
   */
  public static Builder signedAccessTokenBuilder() {
    return new AccessTokenBuilder();
  }
  
  /**
   * To create a signedClientIdentifierBuilder
   * @return signedClientIdentifierBuilder
   */
  public static Builder signedClientIdentifierBuilder() {
    return new ClientIdentifierTokenBuilder();
  }

  /**
   * Builder for signed JWT tokens.
   */
  public static class Builder {
    // maximum token validity in minutes
    private static final int DURATION_TOKEN_VALID = 30;

    /**
     * Set only by setKnoxIdentity. buildKnoxToken reads its identifier.
     */
    private KnoxIdentity knoxIdentity;
    // Cache these references for accessing later
    private PrivateKey privateKey;
    private PublicKey publicKey;

    // claims meta data fields set within the encoded token
    private static final String AUDIENCE = "KnoxWSM";
    // Custom claims present in JWT tokens
    private static final String CLAIM_ACCESS_TOKEN = "accessToken";
    private static final String CLAIM_SESSION_TOKEN = "sessionToken";
    private static final String CLAIM_CLIENT_IDENTIFIER = "clientIdentifier";
    private static final String CLAIM_PUBLIC_KEY = "publicKey";
    private static final String CLAIM_DELEGATED_SA_TOKEN = "delegatedSAToken";
    // 30 min in milliseconds
    private static final long DURATION_VALID_MILLISECONDS = DURATION_TOKEN_VALID * 60 * 1000;
    // all json claims to be set in the token
    private Map<String, Object> claims;
    // to store the validFor token
    private long durationValidForInMilliseconds;

    /**
     * The constructor is private, so builders come only from the factory methods.
     * durationValidForInMilliseconds starts at 0, which means the 30 minute default.
     */
    private Builder() {
      claims = new HashMap<String, Object>();
    }

    /**
     * @param signingKey signing key from your generated Knox Client Identity
     * @return builder
     */
    public Builder setSigningKey(PrivateKey signingKey) {
      privateKey = signingKey;
      return this;
    }

    /**
     * @param publicKey public key from your generated Knox Client Identity
     * @return builder
     */
    public Builder setPublicKeyBase64EncodedString(PublicKey publicKey) {
      // Stores the key as Base64 of its X.509 encoding in the publicKey claim. A null key throws
      // from getEncoded.
      this.publicKey = publicKey;
      claims.put(CLAIM_PUBLIC_KEY, Base64.encodeBase64String(publicKey.getEncoded()));
      return this;
    }

    /**
     * Use this method to fill in the signing key and the Base64 encoded public key from the Knox
     * identity object
     * 
     * @param inputStream json containing the Knox identity
     * @return builder
     */
    public Builder setKnoxIdentity(InputStream inputStream) {
      // Replaces any signing key or public key claim set earlier with the keys read from the
      // stream.
      knoxIdentity = generateKnoxIdentity(inputStream);
      privateKey = knoxIdentity.getKeyPair().getPrivate();
      publicKey = knoxIdentity.getKeyPair().getPublic();
      claims.put(CLAIM_PUBLIC_KEY, Base64.encodeBase64String(publicKey.getEncoded()));
      return this;
    }

    /**
     * To set a token to the claim object
     * @param token
     * @return builder
     */
    public Builder setToken(String token) {
      // The subclass type alone picks the claim name. The factory methods only return these two
      // subclasses, so one branch applies to every builder they create.
      if (this instanceof AccessTokenBuilder) {
        claims.put(CLAIM_ACCESS_TOKEN, token);
      } else if (this instanceof ClientIdentifierTokenBuilder) {
        claims.put(CLAIM_CLIENT_IDENTIFIER, token);
      }
      return this;
    }

    /**
     * Use this method to set a delegated token from an Identity Provider.
     *
     * @param idpAccessToken the Identity provider token
     * @return builder
     */
    public Builder setIdpToken(String idpAccessToken) {
      // The value is not checked here. generateSignedClientIdentifierJWTWithIdpAccessToken rejects
      // blank values before calling this.
      claims.put(CLAIM_DELEGATED_SA_TOKEN, idpAccessToken);
      return this;
    }
    
    /**
     * To set a session token to the claim object
     * @param sessionToken
     * @return builder
     */
    public Builder setSessionToken(String sessionToken) {
      claims.put(CLAIM_SESSION_TOKEN, sessionToken);
      return this;
    }

    /**
     * @param duration number of minutes for which the token is valid for. Allowed values are
     *        [0,30].
     * @return builder
     */
    public Builder setValidForMinutes(int duration) {
      // The bounds are inclusive, for example 15 gives 900000 ms. The largest value, 30, gives
      // 1800000, which fits in an int. A value of 0 stores 0, which build treats as the 30 minute
      // default, so 0 and 30 give the same expiry.
      if (duration >= 0 && duration <= DURATION_TOKEN_VALID) {
        this.durationValidForInMilliseconds = duration * 60 * 1000;
      } else {
        throw new IllegalArgumentException(
          "Invalid duration provided. Duration must be >= 0 and <= 30");
      }
      return this;
    }

    /**
     * Generates a signed access token.
     * @return signed access token string
     */
    public String build() {
      String token = null;
      // claims is never null after construction. It is empty when no claim setter ran.
      // setSigningKey alone adds no claim, so such a builder fails here.
      if (claims != null && !claims.isEmpty()) {
        // One timestamp feeds both iat and exp, so exp is exactly the chosen duration after issue.
        // The jti is two random UUIDs joined, 72 characters. setClaims comes first in the chain
        // because it replaces the claim map, and jti, iat, exp and aud are added on top of it.
        // RS256 needs privateKey to be an RSA private key.
        Date nowDate = new Date();
        // Prepare signed JavaWebToken..
        token =
          Jwts
            .builder()
            .setClaims(claims)
            .setId(UUID.randomUUID().toString() + UUID.randomUUID().toString())
            .setIssuedAt(nowDate)
            .setExpiration(
              new Date(nowDate.getTime()
                + (this.durationValidForInMilliseconds == 0 ? DURATION_VALID_MILLISECONDS
                  : this.durationValidForInMilliseconds))).setAudience(AUDIENCE)
            .signWith(SignatureAlgorithm.RS256, this.privateKey).compact();
      } else {
        throw new IllegalArgumentException(
          "Cannot create empty token. Please provide value for token");
      }
      return token;
    }
    
    /**
     * Generates a signed token together with the identity identifier.
     * @return an access token object
     */
    public KnoxToken buildKnoxToken() {
      // Signs exactly as build does, then pairs the token with the identity identifier.
      if (claims != null && !claims.isEmpty()) {
        Date nowDate = new Date();

        // Prepare signed JavaWebToken..
        String token =
          Jwts.builder().setClaims(claims)
            .setId(UUID.randomUUID().toString() + UUID.randomUUID().toString())
            .setIssuedAt(nowDate).setExpiration(
              new Date(nowDate.getTime()
                +  (this.durationValidForInMilliseconds == 0 ? DURATION_VALID_MILLISECONDS
                  : this.durationValidForInMilliseconds))).setAudience(AUDIENCE)
            .signWith(SignatureAlgorithm.RS256, this.privateKey).compact();

        // generateKnoxIdentity always creates identities with a null identifier, so this stays
        // null on every path shown here.
        String identifier = null;
        if (this.knoxIdentity != null) {
          identifier = this.knoxIdentity.getIdentifier();
        }

        return new KnoxToken(identifier, token);
      } else {
        throw new IllegalArgumentException(
          "Cannot create empty token. Please provide value for token");
      }
    }
  }
  
  /**
   * This subclass has no behaviour of its own. Its type makes setToken write the accessToken
   * claim.
   */
  private static class AccessTokenBuilder extends Builder {
    private AccessTokenBuilder() {
      super();
    }
  }
  
  /**
   * This subclass has no behaviour of its own. Its type makes setToken write the clientIdentifier
   * claim.
   */
  private static class ClientIdentifierTokenBuilder extends Builder {
    private ClientIdentifierTokenBuilder() {
      super();
    }
  }

  /**
   * Generates a signed access token for the Knox client
   *
   * @param signingKey signing key from your generated Knox Client Identity
   * @param publicKey public key from your generated Knox Client Identity
   * @param token JSON Web token generated by the user
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedAccessTokenJWT(PrivateKey signingKey, PublicKey publicKey,
    String token) {
    // Rejects blank tokens, including whitespace only, before any builder work.
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    return signedAccessTokenBuilder().setSigningKey(signingKey)
      .setPublicKeyBase64EncodedString(publicKey).setToken(token).build();
  }

  /**
   * Generates a signed access token for the Knox client
   * 
   * @param knoxIdentity the Knox client identity
   * @param token JSON Web token generated by the user
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedAccessTokenJWT(KnoxIdentity knoxIdentity, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    // A null knoxIdentity throws NullPointerException here.
    return signedAccessTokenBuilder().setSigningKey(knoxIdentity.getKeyPair().getPrivate())
      .setPublicKeyBase64EncodedString(knoxIdentity.getKeyPair().getPublic()).setToken(token)
      .build();
  }
  
  /**
   * Generates a signed access token for the Knox client
   * 
   * @param inputStream json containing the Knox identity
   * @param token JSON Web token generated by the user
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedAccessTokenJWT(InputStream inputStream, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    return signedAccessTokenBuilder().setKnoxIdentity(inputStream).setToken(token).build();
  }

  /**
   * Generates a signed session token for the Knox client
   * 
   * @param inputStream json containing the Knox identity
   * @param token session token to be set in the signed token
   * @return signedSessionToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedSessionTokenJWT(InputStream inputStream, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    // Uses the access-token builder but sets only sessionToken. The result carries the
    // sessionToken and publicKey claims, not accessToken.
    return signedAccessTokenBuilder().setKnoxIdentity(inputStream).setSessionToken(token).build();
  }

  /**
   * Generates a signed client identifier token for the Knox client
   * 
   * @param signingKey signing key from your generated Knox Client Identity
   * @param token JSON Web token generated by the user which encapsulates user identifier
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedClientIdentifierJWT(PrivateKey signingKey, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    // This token carries only the clientIdentifier claim, with no publicKey claim.
    return signedClientIdentifierBuilder().setSigningKey(signingKey).setToken(token).build();
  }

  /**
   * Generates a signed client identifier token for the Knox client
   * 
   * @param knoxIdentity the Knox client identity
   * @param token JSON Web token generated by the user which encapsulates user identifier
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedClientIdentifierJWT(KnoxIdentity knoxIdentity, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    return signedClientIdentifierBuilder().setSigningKey(knoxIdentity.getKeyPair().getPrivate()).setToken(token).build();
  }
  
  /**
   * Generates a signed client identifier token for the Knox client
   * 
   * @param inputStream json containing the Knox identity
   * @param token JSON Web token generated by the user which encapsulates user identifier
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedClientIdentifierJWT(InputStream inputStream, String token) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    // Unlike the key-based overloads, this adds a publicKey claim taken from the identity.
    return signedClientIdentifierBuilder().setKnoxIdentity(inputStream).setToken(token).build();
  }

  /**
   * Generates a signed client identifier token for the Knox client
   * 
   * @param inputStream json containing the Knox identity
   * @param token JSON Web token generated by the user which encapsulates user identifier
   * @param idpAccessToken access token from an identity provider
   * @return signedAccessToken single, self-contained, and URL-safe verifiable string that contains
   *         signed information.
   */
  public static String generateSignedClientIdentifierJWTWithIdpAccessToken(InputStream inputStream, String token,  String idpAccessToken) {
    if (token == null || token.trim().length() == 0) {
      throw new IllegalArgumentException("Token cannot be null or empty.");
    }
    if (idpAccessToken == null || idpAccessToken.trim().length() == 0) {
      throw new IllegalArgumentException("UserId cannot be null or empty.");
    }
    // The result carries the clientIdentifier, publicKey and delegatedSAToken claims.
    return signedClientIdentifierBuilder().setKnoxIdentity(inputStream).setToken(token).setIdpToken(idpAccessToken).build();
  }

  /**
   * Creates a Base64 String-encoded representation of the public key object present within the Knox
   * Identity specified.
   * 
   * @param inputStream json containing the Knox identity
   * @return Base64 String-encoded public key
   */
  public static String generateBase64EncodedStringPublicKey(InputStream inputStream) {
    // Parses the whole identity, including the private key, so a bad Private field fails this call
    // too.
    return Base64.encodeBase64String(generateKnoxIdentity(inputStream).getKeyPair().getPublic()
      .getEncoded());
  }

  /**
   * It creates a private key from the pkcs8FormatStringPrivateKeyEncoded string
   *
   * @param pkcs8FormatStringPrivateKeyEncoded pkcs#8 format
   * @return created private key
   */
  private static PrivateKey createPrivateKey(String pkcs8FormatStringPrivateKeyEncoded) {
    // Only null and zero length are rejected here. Malformed content fails in generatePrivate.
    if(pkcs8FormatStringPrivateKeyEncoded == null || pkcs8FormatStringPrivateKeyEncoded.length() == 0) {
      throw new IllegalArgumentException("Cannot create private key from empty string");
    }
    
    try {
      byte[] bytes = Base64.decodeBase64(pkcs8FormatStringPrivateKeyEncoded);
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
      KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
      return keyFactory.generatePrivate(keySpec);
      
    } catch (NoSuchAlgorithmException e) {
      // A missing RSA provider is reported as RuntimeException, while bad key bytes below give
      // IllegalArgumentException.
      throw new RuntimeException("Could not construct private key");
    }
    catch(InvalidKeySpecException e) {
      throw new IllegalArgumentException("Could not construct private key");
    }
  }

  /**
   * To generate a KnoxIdentity from the json file that has the following format
   * Note that the private key must be in pkcs#8 format
  {
   "Public": "MIG...AB", 
   "Private": "MIIC...VpQ" 
  }
   *
   * @param inputStream json file containing the Knox identity 
   * @return KnoxIdentity
   */
  static KnoxIdentity generateKnoxIdentity(InputStream inputStream) {
    // initialize private and public keys
    Key privateKey = null;
    Key publicKey = null;
    // we do not use identifier for client
    String identifier = null;
    // A missing Public or Private field makes get return null, and asText then throws. That error,
    // a parse error, or a key error all surface as one RuntimeException with the cause attached.
    // The private key is decoded before the public key.
    try {
      // convert input stream to json object
      JsonNode jsonNode = new ObjectMapper().readTree(inputStream);
      // construct keys based on json values
      privateKey = constructKey(JSON_PRIVATE_KEY_NAME, jsonNode.get(JSON_PRIVATE_KEY_NAME).asText());
      publicKey = constructKey(JSON_PUBLIC_KEY_NAME, jsonNode.get(JSON_PUBLIC_KEY_NAME).asText());
    } catch (Exception ex) {
      throw new RuntimeException("Could not read contents of file.", ex);
    }
    // These casts hold because constructKey returns generatePublic or generatePrivate output for
    // these two names.
    return new KnoxIdentity(new KeyPair((PublicKey)publicKey, (PrivateKey)privateKey),
      identifier);
  }
  
  /**
   * To construct a Key object with the given private or public key encoding
   * @param privateOrPublicKeyName
   * @param key
   * @return Key object
   */
  private static Key constructKey(String privateOrPublicKeyName, String key) {
    Key result = null;
    try {
      // The name picks the encoding: PKCS#8 for Private, X.509 for Public. Any other name throws.
      if (JSON_PRIVATE_KEY_NAME.equals(privateOrPublicKeyName)) {
        // decode private key pkcs#8 format
        byte[] bytes = Base64.decodeBase64(key);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        result = keyFactory.generatePrivate(keySpec);
      } else if (JSON_PUBLIC_KEY_NAME.equals(privateOrPublicKeyName)) {
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(key));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        result = keyFactory.generatePublic(x509EncodedKeySpec);
      } else {
        // This exception is caught just below and rewrapped with the shared message.
        throw new RuntimeException();
      }
    } catch (Exception ex) {
      throw new RuntimeException("Could not construct KeyPair from provided File", ex);
    }
    return result;
  }
}
