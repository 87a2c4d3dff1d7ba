/*
 * Sends one HTTPS request per call on a background task and hands the outcome, wrapped in a
 * RESTResult, to a listener. The static restGET, restPOST and similar helpers pick the method and
 * body content type, store the URL in the extras bundle, build a requester and start a
 * RESTRequestTask with it. The task's doInBackground runs the private request(), which sets up the
 * connection, writes any body, reads the response and fills the result. onPostExecute passes that
 * result and the same extras bundle to the listener. Cancelling the task sets a flag on the
 * requester that the response reader checks after each line.
 */
package com.garsabex.macarthurstudybible.net;

import android.os.Bundle;

import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.models.AppState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each instance holds the settings of a single request and is run once by a RESTRequestTask.
 */
public class RESTRequester {

    /**
     * Connect and read timeouts are applied separately, so a slow request can wait up to 60
     * seconds for each.
     */
    private static final int CONNECTION_TIMEOUT_MS = 60_000;

    /**
     * Used as both response code and error code when an exception ends the request before a status
     * is read; no HTTP status is negative, so it can't be mistaken for one.
     */
    public static final int RESPONSE_STATUS_CODE_EXCEPTION = -1;

    private static final String REQUEST_METHOD_DELETE = "DELETE";
    private static final String REQUEST_METHOD_GET = "GET";
    private static final String REQUEST_METHOD_PATCH = "PATCH";
    private static final String REQUEST_METHOD_POST = "POST";
    private static final String REQUEST_METHOD_PUT = "PUT";

    private static final String KEY_AUTH_KEY = "Authorization";

    private static final int READ_TIMEOUT_MS = 60_000;

    private String urlString;
    private String requestMethod;
    private String bodyString;
    private Bundle extras;
    private Bundle headers;
    /**
     * Sent as Content-Type only when there is a body; the static helpers set it again on every
     * requester they build.
     */
    private String contentType = "application/json";
    /**
     * Written by RESTRequestTask.onCancelled and read by the response reader between lines.
     */
    private boolean cancelled  = false;


    /**
     * Key under which the request URL is stored in extras, so the listener can tell which request
     * finished.
     */
    public static final String EXTRA_URL_STRING = "EXTRA_URL_STRING";

    public RESTRequester(String urlString, String requestMethod, String bodyString, Bundle extras, Bundle headers) {
        super();
        this.urlString = urlString;
        this.requestMethod = requestMethod;
        this.bodyString = bodyString;
        this.extras = extras;
        this.headers = headers;
    }

    /**
     * A null extras is replaced by a new Bundle so the URL can always be stored; a caller's bundle
     * is changed in place. The same bundle goes to the task and comes back to the listener, and
     * the returned task lets the caller cancel.
     */
    private static RESTRequestTask request(String urlString, String requestMethod, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(EXTRA_URL_STRING, urlString);
        RESTRequester requester = new RESTRequester(urlString, requestMethod, bodyString, extras, headers);
        requester.contentType = "application/json";
        RESTRequestTask requestTask = new RESTRequestTask(listener, extras);
        requestTask.executeTask(requester);
        return requestTask;
    }

    /**
     * Same flow as request() but with a form-encoded content type; only restPOSTUrlEncoded uses
     * it.
     */
    private static RESTRequestTask requestUrlEncoded(String urlString, String requestMethod, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(EXTRA_URL_STRING, urlString);
        RESTRequester requester = new RESTRequester(urlString, requestMethod, bodyString, extras, headers);
        requester.contentType = "application/x-www-form-urlencoded";
        RESTRequestTask requestTask = new RESTRequestTask(listener, extras);
        requestTask.executeTask(requester);
        return requestTask;
    }


    /**
     * GET and DELETE pass a null body, so they send Content-Length 0 and no Content-Type.
     */
    public static RESTRequestTask restGET(String urlString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return request(urlString, REQUEST_METHOD_GET, null, listener, extras, headers);
    }

    public static RESTRequestTask restPOST(String urlString, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return request(urlString, REQUEST_METHOD_POST, bodyString, listener, extras, headers);
    }

    public static RESTRequestTask restPOSTUrlEncoded(String urlString, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return requestUrlEncoded(urlString, REQUEST_METHOD_POST, bodyString, listener, extras, headers);
    }

    public static RESTRequestTask restPUT(String urlString, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return request(urlString, REQUEST_METHOD_PUT, bodyString, listener, extras, headers);
    }

    public static RESTRequestTask restPATCH(String urlString, String bodyString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return request(urlString, REQUEST_METHOD_PATCH, bodyString, listener, extras, headers);
    }

    public static RESTRequestTask restDELETE(String urlString, RESTRequestCompletionListener listener, Bundle extras, Bundle headers) {
        return request(urlString, REQUEST_METHOD_DELETE, null, listener, extras, headers);
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Runs on the task's background thread and returns a result on every path. A listed 2xx status
     * gives success unless the body starts with "ERROR: ". Any other status reads the error
     * stream, and an exception gives response code -1.
     */
    private RESTResult request() {

        RESTResult result = new RESTResult(urlString, requestMethod);
        int responseCode;
        HttpsURLConnection httpURLConnection = null;
        InputStream inputStream;

        try {

            // Setup the request
            URL url = new URL(urlString);
            // Only https URLs yield this type; for an http URL the cast throws ClassCastException,
            // which ends in the last catch branch.
            httpURLConnection = (HttpsURLConnection)url.openConnection();
            setRequestMethod(httpURLConnection, requestMethod);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setAllowUserInteraction(false);
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setSSLSocketFactory(new TLSSocketFactory());


            // Set request headers (if headers bundle is available). Else just add the current user
            // auth header
            if (this.headers != null) {
                // A supplied headers bundle replaces the default Authorization header entirely, so
                // callers passing headers must add it themselves; each value is read with
                // getString.
                for (String key : headers.keySet()) {
                    httpURLConnection.setRequestProperty(key, headers.getString(key));
                }
            } else {
                String accessToken = AppState.getInstance(null).getCurrentAccessToken();
                // Only add the header if the access token exists
                if (accessToken != null) {
                    httpURLConnection.setRequestProperty(KEY_AUTH_KEY,
                            "Bearer " +accessToken);
                }
            }

            // Setup the body data and content type
            if (bodyString == null) {
                // With no body, doOutput stays false and no Content-Type is set.
                httpURLConnection.setRequestProperty("Content-Length", "0");
            } else {
                byte[] data = bodyString.getBytes("UTF-8");
                int postDataLength = data.length;
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", this.contentType);
                // The fixed length is the UTF-8 byte count, not the character count: a body of "é"
                // gives 2. It has to be set before getOutputStream, which opens the connection.
                httpURLConnection.setFixedLengthStreamingMode(postDataLength);
                httpURLConnection.setRequestProperty("Content-Length",
                        Integer.toString(postDataLength));
                // Opening the output stream sends the headers, so every setRequestProperty call
                // must come before this line.
                httpURLConnection.getOutputStream().write(bodyString.getBytes("UTF-8"));
            }

            // Get the response code
            responseCode = httpURLConnection.getResponseCode();
            result.setResponseCode(responseCode);

            String responseData;
            // Statuses 200, 201, 202 and 204 are read from the input stream; every other status is
            // read from the error stream.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    inputStream = httpURLConnection.getInputStream();
                    responseData = getResponseDataFromInputStream(inputStream);

                    // A listed status whose body begins with "ERROR: " still counts as a failure;
                    // for "ERROR: bad token" the text passed on is "bad token\n", since the reader
                    // adds a newline after each line.
                    if (responseData.startsWith("ERROR: ")) {
                        result.setSuccessful(false);
                        result.setErrorData(RESTResult.RESTError.newRESTErrorFromString(responseData.replace("ERROR: ", "")));
                    } else {
                        result.setSuccessful(true);
                        RESTResult.RESTSuccess restSuccess = new RESTResult.RESTSuccess();
                        restSuccess.setResponseData(responseData);
                        result.setSuccessData(restSuccess);
                    }
                    break;
                default:
                    result.setSuccessful(false);
                    inputStream = httpURLConnection.getErrorStream();

                    responseData = getResponseDataFromInputStream(inputStream);

                    // replace removes every occurrence of "ERROR: " in the body, not only a
                    // leading one.
                    result.setErrorData(RESTResult.RESTError.newRESTErrorFromString(responseData.replace("ERROR: ", "")));

                    break;
            }

        } catch (MalformedURLException e) {
            result.setSuccessful(false);
            result.setResponseCode(RESPONSE_STATUS_CODE_EXCEPTION);
            RESTResult.RESTError restErrorData = new RESTResult.RESTError();
            restErrorData.setException(e);
            restErrorData.setErrorCode(RESPONSE_STATUS_CODE_EXCEPTION);
            restErrorData.setMessage("Malformed URL: " + this.urlString);
            result.setErrorData(restErrorData);
        } catch (IOException e) {
            result.setSuccessful(false);
            result.setResponseCode(RESPONSE_STATUS_CODE_EXCEPTION);
            RESTResult.RESTError restErrorData = new RESTResult.RESTError();
            restErrorData.setException(e);
            restErrorData.setErrorCode(RESPONSE_STATUS_CODE_EXCEPTION);
            restErrorData.setMessage(e.getMessage());
            result.setErrorData(restErrorData);
        } catch (Exception e) {
            RESTResult.RESTError restErrorData = new RESTResult.RESTError();
            restErrorData.setException(e);
            restErrorData.setErrorCode(RESPONSE_STATUS_CODE_EXCEPTION);
            restErrorData.setMessage(e.getMessage());
            result.setErrorData(restErrorData);
        } finally {
            // Runs on every path, so the connection is released after failures too.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads the whole stream line by line with the platform default charset and ends each line
     * with "\n", so "a\r\nb" becomes "a\nb\n". Returns null when cancelled or when reading fails.
     */
    private String getResponseDataFromInputStream(InputStream inputStream) {

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // The flag is checked only after a full line arrives, so a blocking readLine is not
            // interrupted; reading stops between lines.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");

                // If the task gets cancelled in the AsyncTask's onCancelled method,
                // the cancellation is picked up here and reading stops
                if (cancelled) {
                    bufferedReader.close();
                    return null;
                }
            }
            bufferedReader.close();
            return sb.toString();

        } catch (IOException e) {
            return null;
        }
    }

    /** Sets the request method, falling back to a reflection workaround when PATCH is rejected. */
    private static void setRequestMethod(HttpsURLConnection connection, String method) throws IOException {
        try {
            // Try to set the request method (standard approach)
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            // If the method is PATCH, use the workaround; otherwise, rethrow the exception
            if ("PATCH".equals(method)) {
                try {
                    setRequestMethodViaWorkaround(connection, method);
                } catch (Exception e2) {
                    throw new IOException("Unable to set PATCH request method", e2);
                }
            } else {
                // For methods other than PATCH the ProtocolException reaches request()'s
                // IOException branch, giving response code -1.
                throw e;
            }
        }
    }

    /** Sets the private "method" field via reflection, following wrapped "delegate" connections. */
    private static void setRequestMethodViaWorkaround(HttpURLConnection connection, String method)
            throws NoSuchFieldException, IllegalAccessException {
        // The outer loop walks from the connection to its wrapped delegate, if any; the inner loop
        // climbs each object's class hierarchy.
        while (connection != null) {
            Class<?> httpUrlConnectionClass = connection.getClass();

            while (httpUrlConnectionClass != null) {
                try {
                    // getDeclaredField sees only fields declared on that exact class, which is why
                    // the loop moves to the superclass on failure.
                    Field methodField = httpUrlConnectionClass.getDeclaredField("method");

                    // Allow us to change the method
                    methodField.setAccessible(true);

                    // Change the method field
                    methodField.set(connection, method);
                    return;
                } catch (NoSuchFieldException ignored) {
                    // Continue looking in the superclass
                    httpUrlConnectionClass = httpUrlConnectionClass.getSuperclass();
                }
            }

            // Some implementations wrap the HttpURLConnection, so try the private "delegate" field
            // to get the underlying connection and change the method there.
            HttpURLConnection delegate = null;
            try {
                // The delegate field is looked up only on the concrete class, not its
                // superclasses; a non-HttpURLConnection value also ends the chain.
                Field delegateField = connection.getClass().getDeclaredField("delegate");
                delegateField.setAccessible(true);
                Object possibleDelegate = delegateField.get(connection);
                if (possibleDelegate instanceof HttpURLConnection) {
                    delegate = (HttpURLConnection) possibleDelegate;
                }
            } catch (NoSuchFieldException ignored) {
                // No delegate; the loop ends
            }
            connection = delegate;
        }

        // Reached only when no class in any connection of the chain declares "method";
        // setRequestMethod wraps this in an IOException.
        throw new NoSuchFieldException("method");
    }

    public interface RESTRequestCompletionListener {
        /**
         * The bundle is the extras given to the helper, or the one created for it, and always
         * holds EXTRA_URL_STRING.
         */
        void onRequestCompleted(RESTResult result, Bundle bundle);
    }

    /**
     * Runs one requester and remembers it so cancellation can reach the reader loop.
     */
    public static class RESTRequestTask extends GTYAsyncTask<RESTRequester, Void, RESTResult> {

        private RESTRequestCompletionListener completionListener;
        private Bundle extras;
        private RESTRequester restRequester;

        public RESTRequestTask(RESTRequestCompletionListener completionListener, Bundle extras) {
            super();
            this.completionListener = completionListener;
            this.extras = extras;
        }

        public RESTRequestCompletionListener getCompletionListener() {
            return completionListener;
        }

        public void setCompletionListener(RESTRequestCompletionListener completionListener) {
            this.completionListener = completionListener;
        }

        @Override
        protected RESTResult doInBackground(RESTRequester... restRequesters) {

            // Only the first requester is used; storing it here is what lets onCancelled set its
            // flag.
            this.restRequester = restRequesters[0];
            return this.restRequester.request();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // If cancellation comes before doInBackground stores the requester, there is nothing
            // to flag.
            if (this.restRequester != null) {
                this.restRequester.cancelled = true;
            }
        }

        @Override
        protected void onPostExecute(RESTResult restResult) {

            if (this.completionListener != null) {
                this.completionListener.onRequestCompleted(restResult, extras);
                // Clearing the listener after the call stops this task from notifying it a second
                // time.
                this.completionListener = null;
            }
        }

        @Override
        public String className() {
            return RESTRequestTask.class.getSimpleName();
        }
    }
}
