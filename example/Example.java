import com.samsung.knoxwsm.header.KnoxHeaders;
import com.samsung.knoxwsm.util.KnoxEncryptionUtility;
import com.samsung.knoxwsm.util.KnoxHeaderUtility;
import com.samsung.knoxwsm.util.KnoxTokenUtility;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Usage: Example identity.json TOKEN. Prints the two headers, the signed session and client
 * identifier tokens for TOKEN, and TOKEN encrypted.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String identity = args[0];
        String token = args[1];
        // Each call reads the identity stream to its end, so each gets its own.
        try (InputStream in = new FileInputStream(identity))
        {
            print(KnoxHeaderUtility.generateUserIdentifierHeader(in));
        }
        try (InputStream in = new FileInputStream(identity))
        {
            print(KnoxHeaderUtility.generateAccessTokenHeader(in, token));
        }
        try (InputStream in = new FileInputStream(identity))
        {
            System.out.println(KnoxTokenUtility.generateSignedSessionTokenJWT(in, token));
        }
        try (InputStream in = new FileInputStream(identity))
        {
            System.out.println(KnoxTokenUtility.generateSignedClientIdentifierJWT(in, token));
        }
        System.out.println(new KnoxEncryptionUtility().encrypt(token));
    }

    private static void print(KnoxHeaders.KnoxHeader header)
    {
        System.out.println(header.getName() + ": " + header.getValue());
    }
}
