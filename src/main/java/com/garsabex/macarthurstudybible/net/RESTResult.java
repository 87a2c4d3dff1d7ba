/*
 * Mutable record of one request's outcome. It is created with the URL and method, and the response
 * code, success flag and either success or error data are set afterwards. Until those setters run,
 * it reports failure, code 0 and null data.
 */
package com.garsabex.macarthurstudybible.net;

/**
 * Outcome of one REST request: success flag, HTTP status and either the body or the error.
 */
public class RESTResult {
    private String mUrlString;
    private String mRequestMethod;
    /**
     * Starts false, so a result whose request never completes still reads as a failure.
     */
    private boolean mSuccessful = false;
    private int mResponseCode;
    private RESTSuccess mSuccessData;
    private RESTError mErrorData;

    public RESTResult(String urlString, String requestMethod) {
        mUrlString = urlString;
        mRequestMethod = requestMethod;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public void setSuccessful(boolean successful) {
        mSuccessful = successful;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public RESTSuccess getSuccessData() {
        return mSuccessData;
    }

    public void setSuccessData(RESTSuccess successData) {
        mSuccessData = successData;
    }

    public RESTError getErrorData() {
        return mErrorData;
    }

    public void setErrorData(RESTError errorData) {
        mErrorData = errorData;
    }

    /**
     * Wraps the raw response body as text; any parsing is left to the caller.
     */
    public static class RESTSuccess {
        private String mResponseData;

        public RESTSuccess() {
        }

        public String getResponseData() {
            return mResponseData;
        }

        public void setResponseData(String responseData) {
            mResponseData = responseData;
        }
    }

    /**
     * Failure details: a message, an optional exception and a numeric code, all left at their
     * defaults unless set.
     */
    public static class RESTError {
        private String mMessage;
        private Exception mException;
        private int mErrorCode;

        public RESTError() {
        }

        /**
         * An error whose message is the given text, usually the server's error body.
         */
        public static RESTError newRESTErrorFromString(String message) {
            // The exception stays null and the error code stays 0.
            RESTError error = new RESTError();
            error.setMessage(message);
            return error;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public Exception getException() {
            return mException;
        }

        public void setException(Exception exception) {
            mException = exception;
        }

        public void setErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }
    }
}
