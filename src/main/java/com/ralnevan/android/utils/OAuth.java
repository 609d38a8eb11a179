package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Signs one request with OAuth 1.0 HMAC-SHA1 (RFC 5849) over the consumer secret and the token
 * secret of the given Credentials. completeRequest signs a request whose parameters travel in
 * the query (getQueryStrings); completeRequestWithPostBody signs a request with a non-form body,
 * adding its oauth_body_hash, for the Authorization header (getAuthorizationHeader). Parameters
 * with a null value are left out; oauth_token is sent only when there is a token.
 */
public class OAuth {
    private static final String TAG = "OAuth";

    private Credentials mCredentials;
    private TreeMap<String, String> mParameters = new TreeMap<String, String>();

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    public void completeRequest(String httpMethod, String url, TreeMap<String, String> requestParameters) {
        sign(httpMethod, url, requestParameters, null);
    }

    public void completeRequestWithPostBody(String httpMethod, String url, TreeMap<String, String> requestParameters,
            String body) {
        sign(httpMethod, url, requestParameters, Crypt.sha1Base64(body));
    }

    /**
     * @return every parameter of the signed request, oauth_signature included, as
     *         "name=value&..." with names and values percent-encoded
     */
    public String getQueryStrings() {
        StringBuilder sb = new StringBuilder();
        for (String pair : encodePairs(mParameters, "=", "")) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        return sb.toString();
    }

    /**
     * @return "OAuth " and every parameter of the signed request as name="value", joined by ", "
     */
    public String getAuthorizationHeader() {
        StringBuilder sb = new StringBuilder("OAuth ");
        boolean first = true;
        for (String pair : encodePairs(mParameters, "=\"", "\"")) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(pair);
            first = false;
        }
        return sb.toString();
    }

    /**
     * @return the oauth_timestamp: seconds since 1970
     */
    protected String createTimestamp() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * @return the oauth_nonce: unique per request
     */
    protected String createNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void sign(String httpMethod, String url, TreeMap<String, String> requestParameters, String bodyHash) {
        String consumerKey = "";
        String consumerSecret = "";
        String token = "";
        String tokenSecret = "";
        if (mCredentials != null) {
            consumerKey = nullToEmpty(mCredentials.getConsumerKey());
            consumerSecret = nullToEmpty(mCredentials.getConsumerSecret());
            token = nullToEmpty(mCredentials.getToken());
            tokenSecret = nullToEmpty(mCredentials.getTokenSecret());
        }

        TreeMap<String, String> parameters = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
            if (entry.getValue() != null) {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
        parameters.put("oauth_consumer_key", consumerKey);
        parameters.put("oauth_nonce", createNonce());
        parameters.put("oauth_signature_method", "HMAC-SHA1");
        parameters.put("oauth_timestamp", createTimestamp());
        parameters.put("oauth_version", "1.0");
        if (token.length() > 0) {
            parameters.put("oauth_token", token);
        }
        if (bodyHash != null) {
            parameters.put("oauth_body_hash", bodyHash);
        }

        StringBuilder normalized = new StringBuilder();
        for (String pair : encodePairs(parameters, "=", "")) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair);
        }
        String baseString = httpMethod.toUpperCase() + "&" + percentEncode(normalizeUrl(url)) + "&"
                + percentEncode(normalized.toString());
        MLog.v(TAG, "signature base string:" + baseString);

        String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret);
        parameters.put("oauth_signature", Crypt.hmacSHA1(key, baseString));
        mParameters = parameters;
    }

    /**
     * Each parameter as encoded name + separator + encoded value + end, sorted by encoded name
     * and then value.
     */
    private static List<String> encodePairs(Map<String, String> parameters, String separator, String end) {
        List<String[]> encoded = new ArrayList<String[]>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            encoded.add(new String[] { percentEncode(entry.getKey()), percentEncode(entry.getValue()) });
        }
        Collections.sort(encoded, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]);
            }
        });
        List<String> pairs = new ArrayList<String>();
        for (String[] pair : encoded) {
            pairs.add(pair[0] + separator + pair[1] + end);
        }
        return pairs;
    }

    /**
     * Scheme and host in lower case, the port only when it is not the scheme's default, the path
     * ("/" when empty); no query or fragment.
     */
    private static String normalizeUrl(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme().toLowerCase();
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443);
        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        return scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + path;
    }

    /**
     * RFC 3986 percent-encoding of UTF-8: only A-Z a-z 0-9 - . _ ~ stay as they are.
     */
    private static String percentEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            MLog.e(TAG, e.toString());
            return "";
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
