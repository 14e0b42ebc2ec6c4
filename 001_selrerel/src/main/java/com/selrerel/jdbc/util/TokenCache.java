package com.selrerel.jdbc.util;

import java.time.ZonedDateTime;

/**
 * Immutable token cache holder.
 * This class encapsulates the token, expiration time, platform login flag, and vault URL
 * as a single unit.
 */
public final class TokenCache {
    private final String token;
    private final ZonedDateTime expirationTime;
    private final boolean isPlatformLogin;
    private final String vaultURL;

    /**
     * Constructs an immutable token cache entry.
     *
     * @param token The authentication token
     * @param expirationTime The token expiration time
     * @param isPlatformLogin Whether this is a platform login
     * @param vaultURL The vault URL
     */
    public TokenCache(String token, ZonedDateTime expirationTime, boolean isPlatformLogin, String vaultURL) {
        this.token = token;
        this.expirationTime = expirationTime;
        this.isPlatformLogin = isPlatformLogin;
        this.vaultURL = vaultURL;
    }

    public String getToken() {
        return token;
    }

    public ZonedDateTime getExpirationTime() {
        return expirationTime;
    }

    public boolean isPlatformLogin() {
        return isPlatformLogin;
    }

    public String getVaultURL() {
        return vaultURL;
    }

    /**
     * Checks if the token is still valid with a default 10 second buffer.
     *
     * @return true if token exists and won't expire within the next 10 seconds
     */
    public boolean isValid() {
        return isValid(10);
    }

    /**
     * Checks if the token is still valid with custom buffer time.
     *
     * @param bufferSeconds Buffer time in seconds before actual expiration
     * @return true if token exists and won't expire within the buffer period
     */
    public boolean isValid(int bufferSeconds) {
        // A missing token or expiry counts as invalid, which forces reauthentication.
        if (token == null || expirationTime == null) {
            return false;
        }
        // Example: with expiry at 12:00:00 and a 10-second buffer, the token is valid only before
        // 11:59:50.
        ZonedDateTime bufferTime = expirationTime.minusSeconds(bufferSeconds);
        return ZonedDateTime.now().isBefore(bufferTime);
    }
}
