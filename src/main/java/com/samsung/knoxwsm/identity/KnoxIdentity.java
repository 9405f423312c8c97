/*
 * Holds a key pair and a string identifier, both set once by the constructor and only read
 * afterwards through getters.
 */
package com.samsung.knoxwsm.identity;

import java.security.KeyPair;

public class KnoxIdentity {

    private KeyPair keyPair;
    private String identifier;

    public KnoxIdentity(KeyPair keyPair, String identifier) {
        this.keyPair = keyPair;
        this.identifier = identifier;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getIdentifier() {
        return identifier;
    }
}
