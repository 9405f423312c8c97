package com.samsung.knoxwsm.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * This externalizes the methods for encryption.
 *
 */
public class KnoxEncryptionUtility {

  //public key used to encrypt text
  private static final String ENCRYPTION_PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu4NECyudg9kYyLqdcfaOiRY+ImD3PYpnMXItzWR9YL1BeJOt1lwLG32aIix2SvED+5w8q0aLINeS8zDiJ28gsz5waUSIZHDzuPg9GOaDumua6FWcXxqI1i209lPF7rzbtHWU/2AngPX/hb5a/L7nYuTpDTNFMvQ1k1xw3fghtUb5lP+tRPYIgdKjRdS5WCRCR3I8ppyKABFisYHn1jm0op16AyIyX6lbCTb7HppkfDU2V0tdPBqTT5C1qNJKkPVLQzqN3lKQdY0bx+Ebf9zA+QPeorTTGurmnAe4JuNYO3G26WtFZ91RaMaKXogT1l+2++oaoSGZk1fm6z2ojLdz4wIDAQAB";
  
  private static final String ALGORITHM = "RSA";
  
  private PublicKey publicKey;
  private Cipher encryptionCipher;
  
  private static final String EXCEPTION_MESSAGE = "Exception encountered while encrypting text.";
  
  /**
   * Builds the key and the cipher once, so each encrypt call can reuse them. Any failure is
   * rethrown as a plain Exception that carries only EXCEPTION_MESSAGE.
   */
  public KnoxEncryptionUtility() throws Exception {
    try {
      publicKey = getPublicKey();
      encryptionCipher  = Cipher.getInstance(ALGORITHM);
      encryptionCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    } catch (Exception ex) {
      throw new Exception(EXCEPTION_MESSAGE);
    }
  }
  
  /**
   * ENCRYPTION_PUBLIC_KEY must be Base64 text of an X.509 SubjectPublicKeyInfo structure for an
   * RSA key, or generatePublic throws.
   */
  private static PublicKey getPublicKey() throws Exception {
    byte[] publicKeyBytes = Base64.decodeBase64(ENCRYPTION_PUBLIC_KEY);
    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
    KeyFactory publicKeyFactory = KeyFactory.getInstance(ALGORITHM);
    return publicKeyFactory.generatePublic(publicKeySpec);
  }
  
  /**
   * Given a text string, method will encrypt the text using the public key and return it Base64 encoded
   * 
   * @param text String to encrypt
   * @return Base64 encoded encrypted string
   * @throws Exception if the text could not be encrypted
   */
  public String encrypt(String text) throws Exception {
    String result = null;
    // Whitespace-only text is rejected too. This check sits outside the try, so callers get the
    // IllegalArgumentException itself, not EXCEPTION_MESSAGE.
    if (text == null || text.trim().length() == 0) {
      throw new IllegalArgumentException("Text cannot be null or empty.");
    }
    try {
      // Rebuilds the cipher from the stored publicKey if it is absent.
      if (encryptionCipher == null) {
        encryptionCipher  = Cipher.getInstance(ALGORITHM);
        encryptionCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
      }
      // doFinal returns the cipher to its initialized state, so the same instance serves the next
      // call.
      byte[] cipherText = encryptionCipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      result = Base64.encodeBase64String(cipherText);
    } catch (Exception ex) {
      throw new Exception(EXCEPTION_MESSAGE);
    }
    return result;
  }
}
