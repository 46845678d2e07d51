package fakefacebook;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for Facebook's servers, for one user: the web pages behind the SDK's dialogs (login,
 * requests, feed), which answer the dialog on screen as Facebook's page would, and the Graph API
 * on 127.0.0.1 ("me", "me/friends", "me/permissions" and the batch), which serves the profile and
 * friends that its caller gives for the tokens that the login page issued.
 */
public class FakeFacebook {
    public static JSONObject profile = new JSONObject();
    public static JSONArray friends = new JSONArray();
    public static final Set<String> tokens = new HashSet<>();
    public static final Set<String> granted = new LinkedHashSet<>();
    private static int issued;
    private static HttpServer server;

    /**
     * Answers the dialog on screen: accept sends, posts or signs in; otherwise the user closes the
     * page. Returns the page's URL.
     */
    public static String answerDialog(boolean accept) {
        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        Uri page = Uri.parse(url);
        String id = String.valueOf(++issued);
        String answer = "fbconnect://cancel";
        if (accept && page.getPath().endsWith("/oauth")) {
            for (String scope : page.getQueryParameter("scope").split(",")) {
                granted.add(scope);
            }
            tokens.add("token" + id);
            // Every scope asked for is granted on accept, where Facebook's login page lets the
            // user decline single permissions.
            answer = "fbconnect://success#access_token=token" + id + "&expires_in=5183999&granted_scopes="
                    + String.join(",", granted);
        } else if (accept && page.getPath().endsWith("/apprequests")) {
            answer = "fbconnect://success?request=" + id;
            String to = page.getQueryParameter("to");
            String[] recipients = to == null ? new String[0] : to.split(",");
            for (int i = 0; i < recipients.length; i++) {
                answer += "&to%5B" + i + "%5D=" + recipients[i];
            }
        } else if (accept) {
            answer = "fbconnect://success?post_id=" + id;
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer);
        return url;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Graph server's port; the server starts on a free one at the first call. */
    public static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", FakeFacebook::serve);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String answer;
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                InputStream in = new ByteArrayInputStream(body);
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                answer = batch(new JSONArray(query(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("batch")));
            } else {
                answer = graph(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (IllegalArgumentException | JSONException e) {
            code = 400;
            answer = error(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String batch(JSONArray requests) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            String[] url = requests.getJSONObject(i).getString("relative_url").split("\\?", 2);
            JSONObject answer = new JSONObject().put("code", 200);
            try {
                // Each batch item carries only code and body, without the headers list that
                // Graph's batch answers include.
                answer.put("body", graph(url[0], query(url.length > 1 ? url[1] : null)));
            } catch (IllegalArgumentException e) {
                answer.put("code", 400).put("body", error(e.getMessage()));
            }
            answers.put(answer);
        }
        return answers.toString();
    }

    private static String graph(String path, Map<String, String> query) throws JSONException {
        if (!tokens.contains(query.get("access_token"))) {
            throw new IllegalArgumentException("Invalid OAuth access token.");
        }
        String[] fields = query.getOrDefault("fields", "").split(",");
        switch (path.replaceFirst("^/?v[0-9.]+/", "")) {
            case "me":
                return pick(profile, fields).toString();
            case "me/friends":
                // All friends come in one answer with no paging cursors, unlike Graph, which pages
                // friend lists.
                JSONArray data = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    data.put(pick(friends.getJSONObject(i), fields));
                }
                return new JSONObject().put("data", data).toString();
            case "me/permissions":
                // Only granted permissions are listed, while Graph also lists declined ones with
                // status declined.
                JSONArray permissions = new JSONArray();
                for (String permission : granted) {
                    permissions.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return new JSONObject().put("data", permissions).toString();
            default:
                throw new IllegalArgumentException("Unknown path components: " + path);
        }
    }

    // Copies the asked fields that the object has; "picture.type(normal)" asks for "picture".
    private static JSONObject pick(JSONObject from, String[] fields) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String field : fields) {
            String name = field.trim().split("\\.")[0];
            if (from.has(name)) {
                picked.put(name, from.get(name));
            }
        }
        return picked;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String error(String message) {
        // Every error gets code 190, the code Graph gives for a bad access token, including an
        // unknown path, for which Graph gives a different code.
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\",\"code\":190}}";
    }
}
