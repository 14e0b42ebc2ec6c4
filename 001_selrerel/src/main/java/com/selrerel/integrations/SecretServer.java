/*
 * Fetches secrets over HTTP, either directly from a Secret Server style API or through a separate
 * cache service at baseUrl. getSecret gets a bearer token from getAccessToken or from
 * DelineaDriverHelper's cached platform token, chosen by the static isPlatformLogin flag, then
 * GETs /api/v1/secrets/{id} from URL or vaultURL. getSecretFromCache gets its token from
 * getAccessTokenWithBaseURL, then GETs /api/credential/{id} from baseUrl. That token lives in
 * static fields guarded by one lock and shared by every instance. Both secret reads append the
 * URL-encoded autoComment when it is set, and decode the JSON body into Secret through readObject.
 */
package com.selrerel.integrations;

import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLogger;
import com.selrerel.shadowed.gson.Gson;
import com.selrerel.shadowed.gson.JsonElement;
import com.selrerel.shadowed.gson.JsonObject;
import com.selrerel.shadowed.gson.JsonParser;
import com.selrerel.shadowed.gson.annotations.SerializedName;
import com.selrerel.shadowed.org.apache.http.client.methods.CloseableHttpResponse;
import com.selrerel.shadowed.org.apache.http.client.methods.HttpPost;
import com.selrerel.shadowed.org.apache.http.entity.StringEntity;
import com.selrerel.shadowed.org.apache.http.impl.client.CloseableHttpClient;
import com.selrerel.shadowed.org.apache.http.impl.client.HttpClients;
import com.selrerel.shadowed.org.apache.http.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds per-instance connection settings and credentials, while the token cache below is static
 * and so shared across all instances.
 */
public class SecretServer {
	/**
	 * Base for the password-grant token endpoint and, when platform login is off, for secret
	 * reads; it is also sent to the cache service as the baseUrl form field.
	 */
	private String URL;
	private String username;
	private String password;
	/**
	 * Read only by getTokenEndpoint, where any non-null value makes it throw; the constructor
	 * leaves it null.
	 */
	private String tenant;
	private DelineaLogger logger;
	private Gson gson;
	/**
	 * Root of the cache service used by getSecretFromCache and getAccessTokenWithBaseURL.
	 */
	private String baseUrl;
	/**
	 * Secret endpoint base used in place of URL when platform login is on.
	 */
	private String vaultURL;
	/**
	 * When non-empty, sent URL-encoded as an autoComment query parameter on both kinds of secret
	 * read.
	 */
	private String autoComment;

	// Static fields to store the cached token and its expiration time
	private static volatile String cachedToken = null;
	/**
	 * Both cache fields are written only inside cacheTokenLock by getAccessTokenWithBaseURL and
	 * are reused until isCacheTokenValid says otherwise.
	 */
	private static volatile Instant cachedTokenExpirationTime = null;
	private static final Object cacheTokenLock = new Object();
	/**
	 * A token expiring 25 seconds from now is reused, but one expiring 8 seconds from now counts
	 * as expired and is fetched again.
	 */
	private static final long TOKEN_EXPIRY_SKEW_SECONDS = 10;

	/**
	 * Gson target for the token response, with SerializedName mapping the snake_case keys;
	 * getAccessToken reads only accessToken.
	 */
	static class AccessGrant {
		@SerializedName(value = "access_token")
		String accessToken;

		@SerializedName(value = "refresh_token")
		String refreshToken;

		@SerializedName(value = "token_type")
		String tokenType;

		@SerializedName(value = "expires_in")
		int expiresIn;
	}

	/**
	 * Only stores settings and builds one Gson; no request is made until a token or secret method
	 * runs.
	 */
	public SecretServer(String URL, String username, String password, DelineaLogger logger, String baseurl,
			String vaultURL, String autoComment) {
		this.URL = URL;
		this.username = username;
		this.password = password;
		this.logger = logger;
		this.gson = new Gson();
		this.baseUrl = baseurl;
		this.vaultURL = vaultURL;
		this.autoComment = autoComment;
	}

	/**
	 * Form-encodes a field for the request bodies, e.g. p@ss&1 becomes p%40ss%261, so an ampersand
	 * in a password cannot split the form.
	 */
	private String encodeValue(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
	}

	/**
	 * Drains the stream to its end through a buffer, decodes the bytes as UTF-8, and lets Gson map
	 * the text onto clazz; an empty body gives null. The stream is not closed here, because
	 * callers close it in their finally blocks.
	 */
	private <T> T readObject(InputStream is, Class<T> clazz) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while (result != -1) {
			buf.write(result);
			result = bis.read();
		}
		String text = buf.toString("UTF-8");
		return gson.fromJson(text, clazz);
	}

	/**
	 * Returns URL plus /oauth2/token while tenant is null; any other tenant ends in a
	 * RuntimeException before a connection opens.
	 */
	private String getTokenEndpoint() {
		if (tenant == null) {
			return URL + "/oauth2/token";
		}

		throw new RuntimeException("Please check URL");
	}

	/**
	 * Picks URL or vaultURL by the flag, then appends the secret path and optional comment; e.g.
	 * base B, id 42, autoComment "db login" gives B/api/v1/secrets/42?autoComment=db+login.
	 */
	private String getSecretEndpoint(String secretId, boolean isPlatformLogin) throws UnsupportedEncodingException {
		String url;

		if (!isPlatformLogin) {
			url = URL;
		} else {
			url = vaultURL;
		}
		url += "/api/v1/secrets/" + secretId;

		if (autoComment != null && !autoComment.isEmpty()) {
			String encodedAutoComment = URLEncoder.encode(autoComment, StandardCharsets.UTF_8.toString());
			url += "?autoComment=" + encodedAutoComment;
		}

		return url;
	}

	/**
	 * Turns off certificate and host name checks for this one connection only; other HTTPS
	 * connections of the JVM keep theirs.
	 */
	private void disableSslVerification(HttpURLConnection connection) {
		if (!(connection instanceof HttpsURLConnection))
			return;

		try {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			} };

			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, trustAllCerts, new SecureRandom());
			((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());

			// Create all-trusting host name verifier
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

			// Install the host name verifier
			((HttpsURLConnection) connection).setHostnameVerifier(allHostsValid);
		} catch (NoSuchAlgorithmException e) {
			logger.LogInfo("SecretServer - disableSslVerification:" + e.toString());
		} catch (KeyManagementException e) {
			logger.LogError("SecretServer - disableSslVerification:" + e.toString());
		}
	}

	/**
	 * Sends a password-grant form POST and returns access_token from the JSON reply. Nothing is
	 * cached, so every call makes a new request. A non-200 status throws RuntimeException.
	 */
	public String getAccessToken() throws Exception {
		StringBuffer content = new StringBuffer();
		content.append("username=" + encodeValue(username));
		content.append("&");
		content.append("password=" + encodeValue(password));
		content.append("&");
		content.append("grant_type=password");

		URL url = new URL(getTokenEndpoint());
		HttpURLConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			// create connection
			connection = (HttpURLConnection) url.openConnection();
			if (DelineaDriverHelper.trustAllCertificate)
				disableSslVerification(connection);
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx reply is seen as a non-200 status and fails
			// authentication.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// The body must be written before getResponseCode, which is what sends the request and
			// waits for the reply.
			os = connection.getOutputStream();
			os.write(content.toString().getBytes());
			os.flush();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.LogInfo("SecretServer - getAccessToken: error getting access token, status: " + status);
				throw new RuntimeException("Authentication failed");
			}

			is = connection.getInputStream();
			// A 200 reply lacking access_token leaves accessToken null, which getSecret treats as
			// no token.
			AccessGrant accessGrant = readObject(is, AccessGrant.class);

			logger.LogInfo("SecretServer - getAccessToken: success");
			return accessGrant.accessToken;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.LogDebug("Error closing InputStream: " + e.getMessage());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					logger.LogDebug("Error closing OutputStream: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.LogDebug("Error disconnecting connection: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns null when no token is available or the server answers with a status other than 200.
	 * Transport and parse errors are logged and rethrown.
	 */
	public Secret getSecret(String secretId) throws Exception {
		URL url = null;
		String accessToken;
		// Without platform login, a new password-grant token is fetched on every call.
		if (!DelineaDriverHelper.isPlatformLogin) {
			logger.LogInfo("SecretServer - getSecret: getting Secret Server access token");
			accessToken = getAccessToken();
			if (accessToken == null)
				return null;

		} else {
			logger.LogInfo("SecretServer - getSecret: getting Platform access token");
			// The platform token comes from DelineaDriverHelper's cache rather than from this
			// class, and null means it is missing or expired.
			accessToken = DelineaDriverHelper.getCachedPlatformToken();

			if (accessToken == null) {
				logger.LogError("SecretServer - getSecret: Platform token is null or expired");
				return null;
			}

		}
		url = new URL(getSecretEndpoint(secretId, DelineaDriverHelper.isPlatformLogin));
		logger.LogInfo("SecretServer - getSecret: request secret id: " + secretId);
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			// create connection
			connection = (HttpURLConnection) url.openConnection();
			if (DelineaDriverHelper.trustAllCertificate)
				disableSslVerification(connection);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			// Produces the header value "Bearer <token>".
			connection.setRequestProperty("Authorization", String.format("%s %s", "Bearer", accessToken));

			// Any status other than 200, including redirects, which are not followed, returns null
			// instead of throwing.
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				Secret secret = readObject(is, Secret.class);
				logger.LogInfo("SecretServer - getSecret: success");
				return secret;
			} else {
				logger.LogInfo("SecretServer - getSecret: error getting secret, status: " + status);
				return null;
			}
		} catch (Exception e) {
			logger.LogInfo("SecretServer - getSecret: error=" + e.toString());
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.LogDebug("Error closing InputStream: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.LogDebug("Error disconnecting connection: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same flow as getSecret, but against the cache service with the shared cached token;
	 * exceptions are logged at error level and rethrown.
	 */
	public Secret getSecretFromCache(String secretId) throws Exception {
		// Get the access token
		String accessToken = getAccessTokenWithBaseURL();
		if (accessToken == null) {
			return null;
		}

		logger.LogInfo("DelineaCache - getSecret: request secret id: " + secretId);

		String cacheUrl = baseUrl + "/api/credential/" + secretId;

		if (autoComment != null && !autoComment.isEmpty()) {
			String encodedAutoComment = URLEncoder.encode(autoComment, StandardCharsets.UTF_8.toString());
			cacheUrl += "?autoComment=" + encodedAutoComment;
		}

		// Prepare the request
		URL url = new URL(cacheUrl);
		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			// Setup connection
			connection = (HttpURLConnection) url.openConnection();
			if (DelineaDriverHelper.trustAllCertificate)
				disableSslVerification(connection);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", String.format("%s %s", "Bearer", accessToken));

			// Execute the request
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) // 200
			{
				is = connection.getInputStream();
				Secret secret = readObject(is, Secret.class);
				logger.LogInfo("DelineaCache - getSecret: success");
				return secret;
			} else {
				logger.LogInfo("DelineaCache - getSecret: error getting secret, status: " + status);
				return null;
			}
		} catch (Exception e) {
			logger.LogError("DelineaCache - getSecret: error=" + e.toString());
			throw e;
		} finally {
			// Ensure resources are closed
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.LogDebug("Error closing InputStream: " + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.LogDebug("Error disconnecting connection: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Holding cacheTokenLock across both the validity check and the refresh makes concurrent
	 * callers wait for one request instead of each fetching a token. The lock stays held during
	 * the network call.
	 */
	public String getAccessTokenWithBaseURL() throws Exception {
		// Synchronize the token generation section to ensure only one thread refreshes
		// the token
		synchronized (cacheTokenLock) {
			// Check if the cached token is still valid
			if (isCacheTokenValid()) {
				logger.LogInfo("DelineaCache - Token expiry time is valid. Return cached token");
				return cachedToken;
			}

			logger.LogInfo("DelineaCache - Generating new cache token");

			try {
				try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
					HttpPost httpPost = new HttpPost(baseUrl + "/api/token");

					// Form parameters go in the request body
					String requestBody = "username=" + encodeValue(username) + "&" + "password="
							+ encodeValue(password) + "&" + "baseUrl=" + URL;
					httpPost.setEntity(new StringEntity(requestBody));

					// Set Content-Type header to application/x-www-form-urlencoded
					httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

					try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
						// A non-200 status throws before the body is read, and the previously
						// cached values stay as they were.
						if (HttpURLConnection.HTTP_OK != response.getStatusLine().getStatusCode()) {
							throw new RuntimeException("DelineaCache - Unable to get an token");
						}

						String content = EntityUtils.toString(response.getEntity());
						if (content == null) {
							logger.LogInfo("DelineaCache - Unable to receive the response from secret server for token");
						}

						// Parse the response to retrieve the token and expiration time
                        JsonElement element = JsonParser.parseString(content);
						JsonObject json = element != null && !element.isJsonNull() ? element.getAsJsonObject() : null;
						// The token is replaced only when both keys are present. expirationTime
						// must be an ISO-8601 instant string, or Instant.parse throws an unchecked
						// exception that passes through unwrapped.
						if (json != null && json.has("token") && json.has("expirationTime")) {
							cachedToken = json.get("token").getAsString();
							cachedTokenExpirationTime = Instant.parse(json.get("expirationTime").getAsString());
							if (cachedToken != null) {
								logger.LogInfo(
										"DelineaCache - Authentication successful. Token generated successfully");
							}
						} else {
							String message = "DelineaCache - Failed to generated token. Check the configuration parameter again";
							logger.LogInfo(message);
							throw new RuntimeException(message);
						}

						return cachedToken;
					}
				}
			} catch (IOException e) {
				String message = "DelineaCache - Error while invoking request for getting access token";
				logger.LogInfo(message + " " + e.getMessage());
				throw new RuntimeException(message, e);
			}
		}
	}

	// Check if the cached token is valid by comparing the expiration time with
	// current time
	private boolean isCacheTokenValid() {
		// A null token or expiry, as before the first successful fetch, counts as invalid and
		// forces a new request.
		if (cachedToken == null || cachedTokenExpirationTime == null) {
			return false;
		}

		// Using a skew to refresh the token 10 seconds before its expiration time
		return Instant.now().plusSeconds(TOKEN_EXPIRY_SKEW_SECONDS).isBefore(cachedTokenExpirationTime);
	}
}
