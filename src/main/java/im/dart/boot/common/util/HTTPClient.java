package im.dart.boot.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class HTTPClient {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The body, decoded with the charset of its Content-Type (UTF-8 when none), or null when the
     * request fails or the status is not 2xx.
     */
    public static String get(String url) {
        return Runner.safeRun(() -> {
            HttpResponse<String> res = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return res.statusCode() / 100 == 2 ? res.body() : null;
        });
    }
}
