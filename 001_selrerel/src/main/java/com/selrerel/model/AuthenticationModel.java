/*
 * Carries one login through AuthenticationService. The account fields are fixed at construction.
 * The service fills in the token, expiry, platform flag and vault URL on the same object, so those
 * stay null or false until authenticateAsync returns.
 */
package com.selrerel.model;

import java.time.ZonedDateTime;

/**
 * The account to log in with, and what the login gave: the token, its expiry, whether the server
 * is a platform, and the platform's vault URL.
 */
public class AuthenticationModel {
    private final String username;
    private final String password;
    private final String address;
    private String token;
    private ZonedDateTime tokenExpiration;
    /**
     * Left false for a secret server login, and set true only when the platform grant gives a
     * token.
     */
    private boolean platformLogin;
    /**
     * Stays null unless the login was a platform one.
     */
    private String vaultURL;

    public AuthenticationModel(String username, String password, String address) {
        this.username = username;
        this.password = password;
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAddress() {
        return address;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ZonedDateTime getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(ZonedDateTime tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public boolean isPlatformLogin() {
        return platformLogin;
    }

    public void setPlatformLogin(boolean platformLogin) {
        this.platformLogin = platformLogin;
    }

    public String getVaultURL() {
        return vaultURL;
    }

    public void setVaultURL(String vaultURL) {
        this.vaultURL = vaultURL;
    }
}
