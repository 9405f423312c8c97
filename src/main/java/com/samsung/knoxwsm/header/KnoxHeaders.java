package com.samsung.knoxwsm.header;

/**
 * The request headers that KnoxHeaderUtility fills in; it hands out a new header of the same name on each call.
 */
public class KnoxHeaders
{
    public static final KnoxHeader USER_IDENTIFIER_HEADER = new KnoxHeader("user-identifier");
    public static final KnoxHeader ACCESS_TOKEN_HEADER = new KnoxHeader("access-token");

    /**
     * One HTTP header: a name and a value.
     */
    public static class KnoxHeader
    {
        private String name;
        private String value;

        public KnoxHeader(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }
}
