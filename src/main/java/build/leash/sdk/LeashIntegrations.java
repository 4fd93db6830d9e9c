package build.leash.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Carries tool calls to the integration platform's server over HTTP.
 */
public class LeashIntegrations {

    // Null values are sent as JSON null, since the params' comments say those keys reach the call.
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .setStrictness(Strictness.STRICT)
            .create();

    private final HttpClient http = HttpClient.newHttpClient();
    private final String platformUrl;
    private final String apiKey;

    /**
     * The server's address and the key are the caller's settings.
     */
    public LeashIntegrations(String platformUrl, String apiKey) {
        this.platformUrl = platformUrl;
        this.apiKey = apiKey;
    }

    /**
     * Posts the params as a JSON object to the tool and returns its
     * answer as maps, lists, strings, doubles and booleans.
     */
    public Object call(String integration, String tool, Map<String, Object> params) throws LeashError {
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(platformUrl + "/integrations/" + integration + "/" + tool))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(params)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new LeashError("Cannot reach " + platformUrl + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LeashError("Interrupted while calling " + tool, e);
        }
        int status = response.statusCode();
        Object answer;
        try {
            answer = GSON.fromJson(response.body(), Object.class);
        } catch (JsonParseException e) {
            throw new LeashError(tool + " answered HTTP " + status + " with no JSON", e);
        }
        if (status / 100 != 2) {
            Object error = answer instanceof Map ? ((Map<?, ?>) answer).get("error") : null;
            throw new LeashError(error != null ? error.toString() : tool + " got HTTP " + status);
        }
        return answer;
    }
}
