package fakefacebook;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the network path to Facebook's Graph API: a Robolectric shadow of the SDK's
 * Request.createConnection that opens the same path and query on FakeFacebook's server, without
 * the chunked mode that the JDK refuses on a GET.
 */
@Implements(Request.class)
public class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Keeps only the URL's path and query, where the SDK opens the given URL itself.
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", FakeFacebook.port(), url.getFile()).openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
