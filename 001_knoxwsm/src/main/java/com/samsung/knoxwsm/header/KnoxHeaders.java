package com.samsung.knoxwsm.header;

/**
 * The request headers that KnoxHeaderUtility fills in; each is one shared object.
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

        private KnoxHeader(String name)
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
