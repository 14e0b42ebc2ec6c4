package com.zalnolia;

import com.selrerel.integrations.SecretServer;
import com.selrerel.jdbc.util.DelineaLogger;
import com.selrerel.model.AuthenticationModel;
import com.selrerel.service.AuthenticationService;
import com.selrerel.shadowed.org.apache.http.impl.client.CloseableHttpClient;
import com.selrerel.shadowed.org.apache.http.impl.client.HttpClients;

/**
 * Checks the server account with the driver's own login code before anything is written.
 */
public class Authentication {

    /**
     * True when the secret server grants a token to this username and password.
     */
    public static boolean validateUser(String url, String username, String password) {
        try {
            return new SecretServer(url, username, password, new DelineaLogger(), null, null, null).getAccessToken() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the platform, or else the secret server, grants a token to this account.
     */
    public static boolean isPlatformOrSS(String url, String username, String password) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            return new AuthenticationService(httpClient)
                    .authenticateAsync(new AuthenticationModel(username, password, url)).getToken() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
