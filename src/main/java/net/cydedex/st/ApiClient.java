package net.cydedex.st;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON requests to the account server's /api. */
public final class ApiClient {
    /** The server refused the credentials: 401 or 403. */
    public static final class AuthRequired extends IOException {
        public final int status;

        AuthRequired(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** "scheme://host[:port]" in lower case, so that differently written origins compare equal. */
    public static String origin(String url) throws URISyntaxException {
        URI uri = new URI(url.trim());
        // A string with no scheme, such as "bank.example", parses as a relative URI with a null
        // scheme, so it is refused here.
        if (uri.getScheme() == null || uri.getHost() == null) throw new URISyntaxException(url, "no origin");
        return (uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort())).toLowerCase(Locale.ROOT);
    }

    /** A GET when body is null, else a POST of it; a token is sent as Bearer, else user:password as Basic. */
    public static JSONObject request(String origin, String action, JSONObject body,
                                     String user, String password, String token)
            throws IOException, JSONException {
        HttpURLConnection http = (HttpURLConnection) new URL(origin + "/api?action=" + action).openConnection();
        try {
            // 15 s each for connecting and reading, so a silent server ends in an exception rather
            // than a hang.
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            // A non-null token takes precedence, and user and password are then ignored.
            http.setRequestProperty("Authorization", token != null ? "Bearer " + token : "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                // Enabling output turns the request into a POST.
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = http.getResponseCode();
            if (status == 401 || status == 403) throw new AuthRequired(status);
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } finally {
            http.disconnect();
        }
    }
}
