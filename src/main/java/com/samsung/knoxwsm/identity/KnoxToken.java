/*
 * Pairs an identifier with a JWT string; neither value changes after construction, and there are
 * no setters.
 */
package com.samsung.knoxwsm.identity;

public class KnoxToken
{
    private String identifier;
    private String jwt;

    public KnoxToken(String identifier, String jwt)
    {
        this.identifier = identifier;
        this.jwt = jwt;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getJwt()
    {
        return jwt;
    }
}
