/*
 * Gets an access token over HTTP for the account in an AuthenticationModel and records it on that
 * model. authenticateAsync tries the platform client-credentials grant first and falls back to the
 * secret server password grant; a platform token is also used to look up the default vault. post
 * form-encodes name and value pairs, and execute sends any request. execute turns a non-200 answer
 * into null, so the caller picks the next step instead of catching an exception. The injected HTTP
 * client is shared across calls and is not closed here.
 */
package com.selrerel.service;

import com.selrerel.jdbc.util.DelineaLoggerFactory;
import com.selrerel.model.AuthenticationModel;
import com.selrerel.shadowed.gson.JsonElement;
import com.selrerel.shadowed.gson.JsonObject;
import com.selrerel.shadowed.gson.JsonParser;
import com.selrerel.shadowed.org.apache.http.HttpStatus;
import com.selrerel.shadowed.org.apache.http.NameValuePair;
import com.selrerel.shadowed.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.selrerel.shadowed.org.apache.http.client.methods.CloseableHttpResponse;
import com.selrerel.shadowed.org.apache.http.client.methods.HttpGet;
import com.selrerel.shadowed.org.apache.http.client.methods.HttpPost;
import com.selrerel.shadowed.org.apache.http.client.methods.HttpUriRequest;
import com.selrerel.shadowed.org.apache.http.impl.client.CloseableHttpClient;
import com.selrerel.shadowed.org.apache.http.message.BasicNameValuePair;
import com.selrerel.shadowed.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs in to the server at the model's address: first as a platform client, and when the platform
 * grants no token, as a secret server user.
 */
public class AuthenticationService {
    /**
     * Supplied by the caller; execute closes each response, but the client itself stays open.
     */
    private final CloseableHttpClient httpClient;

    public AuthenticationService(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Fills in the model's token and its expiry (now plus expires_in), and for a platform login the
     * flag and the default vault's URL. Throws IOException when neither login accepts the account.
     */
    public AuthenticationModel authenticateAsync(AuthenticationModel model) throws IOException {
        String address = model.getAddress();
        // A refused platform grant comes back as null rather than an exception, which is what lets
        // the else branch try the secret server.
        JsonObject grant = post(address + "/identity/api/oauth2/token/xpmplatform",
                "grant_type", "client_credentials", "client_id", model.getUsername(),
                "client_secret", model.getPassword(), "scope", "xpmheadless");
        if (grant != null && grant.has("access_token")) {
            model.setPlatformLogin(true);
            // Runs before the token is stored, so a platform login whose vault lookup fails throws
            // and leaves the model without a token.
            model.setVaultURL(getDefaultVaultURL(address, grant.get("access_token").getAsString()));
            DelineaLoggerFactory.getLogger().LogInfo("AuthenticationService: Platform login successful");
        } else {
            // grant is reassigned so the shared lines after the if read the token from whichever
            // login succeeded.
            grant = post(address + "/oauth2/token", "username", model.getUsername(),
                    "password", model.getPassword(), "grant_type", "password");
            if (grant == null || !grant.has("access_token")) {
                DelineaLoggerFactory.getLogger().LogInfo("AuthenticationService: Platform and Secret Server login refused");
                throw new IOException("AuthenticationService: Authentication failed");
            }
            DelineaLoggerFactory.getLogger().LogInfo("AuthenticationService: Secret Server login successful");
        }
        model.setToken(grant.get("access_token").getAsString());
        // expires_in is taken as seconds: 1200 at 10:00:00 gives an expiry of 10:20:00. A 200
        // answer without expires_in makes get return null, and the call on it throws.
        model.setTokenExpiration(ZonedDateTime.now().plusSeconds(grant.get("expires_in").getAsLong()));
        return model;
    }

    private String getDefaultVaultURL(String address, String token) throws IOException {
        HttpGet get = new HttpGet(address + "/vaultbroker/api/vaults");
        get.addHeader("Authorization", "Bearer " + token);
        JsonObject answer = execute(get);
        // The first vault flagged isDefault wins. A non-200 answer, a missing vaults list or no
        // default vault all end in the IOException below.
        if (answer != null && answer.has("vaults")) {
            for (JsonElement vault : answer.getAsJsonArray("vaults")) {
                JsonObject v = vault.getAsJsonObject();
                if (v.has("isDefault") && v.get("isDefault").getAsBoolean()) {
                    return v.getAsJsonObject("connection").get("url").getAsString();
                }
            }
        }
        throw new IOException("AuthenticationService: No default vault found for the platform login");
    }

    private JsonObject post(String url, String... form) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        // form alternates names and values, so ("a","1","b","2") gives a=1 and b=2; callers pass
        // an even count.
        for (int i = 0; i < form.length; i += 2) {
            params.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return execute(post);
    }

    /**
     * Returns the JSON object of a 200 answer, and null for any other status.
     */
    private JsonObject execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The body is read inside the try-with-resources, while the response is still open.
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                DelineaLoggerFactory.getLogger().LogDebug("AuthenticationService: " + request.getURI() + " answered status "
                        + response.getStatusLine().getStatusCode());
                return null;
            }
            // A 200 body that is not a JSON object makes getAsJsonObject throw instead of
            // returning null.
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }
}
