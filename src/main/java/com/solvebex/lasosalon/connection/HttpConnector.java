/*
 * Sends GET or POST requests with the shared session token added to the query string, and turns
 * each reply into an ApiResponse holding the status code and a JSONObject or JSONArray body.
 * executeRequest builds a fresh HttpClient through getNewHttpClient for every call. That client
 * uses MySSLSocketFactory, which checks server certificates with the platform's default trust
 * manager. Any exception during the request, including a body that is not JSON, is reported to
 * Analytics with the token-free URL, and the result is then reset to code 0 and null data.
 */
package com.solvebex.lasosalon.connection;

import android.text.TextUtils;

import com.solvebex.lasosalon.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnector {
    public static final String TAG = "HttpConnector";
    /**
     * Milliseconds; used both for the connect timeout and for the socket read timeout, so each can
     * wait up to 60 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 60000;
    /**
     * A single static token shared by all requests; once setToken gives it a non-empty value,
     * every later request carries it as the "token" query parameter.
     */
    private static String sToken;

    public static void setToken(String token) {
        sToken = token;
    }

    /**
     * The only header added; the Accept header asks for JSON, and replies that do not parse as
     * JSON are treated as failures below.
     */
    private static void setDefaultHeaders(HttpRequestBase httpRequest) {
        httpRequest.setHeader("accept", "application/json");
    }

    /**
     * Routes the single list by method: GET puts params in the query string, while POST sends them
     * as a form body and leaves only the token in the query; a null method throws
     * NullPointerException at the switch.
     */
    static public ApiResponse executeRequest(HttpMethod method, final String url, List<NameValuePair> params) {
        switch (method) {
            case POST:
                return executeRequest(url, null, params);
            case GET:
            default:
                return executeRequest(url, params, null);
        }
    }

    /**
     * params always go into the query string; the request becomes a POST whenever requestParams is
     * non-null, even if that list is empty. The returned ApiResponse is never null, and code 0
     * with null data marks a failure.
     */
    static public ApiResponse executeRequest(String url, List<NameValuePair> params, List<NameValuePair> requestParams) {
        HttpClient httpClient = getNewHttpClient();
        HttpRequestBase httpRequest = null;
        HttpMethod method = requestParams != null? HttpMethod.POST : HttpMethod.GET;
        ApiResponse apiResponse = new ApiResponse();

        // URL reported on errors, without the session token
        String logUrl = url;

        try {
            // Copies params so that adding the token does not change the caller's list.
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            if (params != null) {
                postData.addAll(params);
            }
            // logUrl is built before the token is added, so error reports leave it out; for
            // example, with params a=1 and token t, logUrl ends in "?a=1" and url ends in
            // "?a=1&token=t".
            logUrl += postData.isEmpty()? "" : "?" + URLEncodedUtils.format(postData, "UTF-8");
            if (!TextUtils.isEmpty(sToken)) {
                postData.add(new BasicNameValuePair("token", sToken));
            }

            // URLEncodedUtils percent-encodes names and values as UTF-8 and joins them with "&";
            // with no params and no token the URL stays unchanged.
            url += postData.isEmpty()? "" : "?" + URLEncodedUtils.format(postData, "UTF-8");

            switch (method) {
                case GET: {
                    httpRequest = new HttpGet(url);
                    break;
                }
                case POST: {
                    httpRequest = new HttpPost(url);

                    if (requestParams != null) {
                        ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));
                    }

                    break;
                }
                // HttpMethod has only GET and POST, and method is set to one of them above, so
                // this branch is never reached.
                default:
                    throw new RuntimeException("Method not implemented " + method.toString());
            }

            setDefaultHeaders(httpRequest);

            // Network failures and timeouts throw IOException here, which the catch below logs and
            // turns into code 0.
            HttpResponse response = httpClient.execute(httpRequest);


            apiResponse.code = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(instream);
                BufferedReader reader = new BufferedReader(isr);
                char[] buffer = new char[2048];
                // available() is only a starting capacity for the builder; it can be 0, and the
                // builder grows as needed.
                int len = instream.available();
                StringBuilder bufferString = new StringBuilder(len);
                int l;
                String s;
                while ((l = reader.read(buffer)) > 0) {
                    bufferString.append(buffer, 0, l);
                }

                s = bufferString.toString();

                // An empty body leaves data null but keeps the real status code, such as 204.
                if (s.length() > 0) {
                    try {
                        // A body that starts with "[" fails as a JSONObject and is then parsed as
                        // a JSONArray in the next step.
                        apiResponse.data = new JSONObject(s);
                    } catch (JSONException e) {

                    }
                    if (apiResponse.data == null) {
                        try {
                            apiResponse.data = new JSONArray(s);
                        } catch (JSONException e) {

                        }
                    }
                    // The raw text is kept only so that the catch below can include it in the
                    // report; the catch then clears it.
                    if (apiResponse.data == null) {
                        apiResponse.data = bufferString.toString();
                        throw new RuntimeException("Response object is not json");
                    }
                }
            }

        } catch (Exception e) {
            // When data is set at this point, it can only be the non-JSON text, because no
            // exception follows a successful parse.
            Map<String, String> data = new HashMap<String, String>();
            data.put("url", logUrl);
            data.put("code", "" + apiResponse.code);
            if(apiResponse.data!=null)
                data.put("data", apiResponse.data.toString());
            data.put("exception", e.getMessage());
            Analytics.logConnectionError(data);

            // The real status is discarded on failure; for example, a 500 reply with an HTML body
            // is logged with code 500 and then returned as code 0.
            apiResponse.code = 0;
            apiResponse.data = null;

            e.printStackTrace();
        }

        return apiResponse;
    }

    /**
     * Configures HTTP/1.1, UTF-8 content, the timeouts and the TLS factory; if any step throws, it
     * returns a plain DefaultHttpClient without these settings.
     */
    private static DefaultHttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty key store; it only satisfies the superclass
            // constructor, while trust decisions come from sslContext.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            // Host names are checked against the certificate using the library's
            // browser-compatible rules.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe connection manager backs the client, which is created anew for each
            // request.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    public enum HttpMethod {
        GET, POST
    }

    /**
     * Overrides both createSocket forms so that every TLS socket comes from sslContext and its
     * delegating trust manager.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * This initializer runs after super(truststore) and before the constructor body; the
         * NoSuchAlgorithmException it can throw is declared by the constructor.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Server certificates are checked against the platform's trusted CAs
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // init((KeyStore) null) loads the platform's default CA store, and the first manager
            // it returns is cast to X509TrustManager and used for every server check.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    } catch (Exception e) {
                        // Any failure from the default check is rethrown as one generic
                        // CertificateException, and the original cause is not attached.
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Null key managers mean no client certificate is offered; a null SecureRandom makes
            // the platform choose its default.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, such as a tunnel through a proxy, using
            // the same context.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket that the connection manager connects later.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
