/*
 * Pairs the body text of one server call with its HTTP status code; both are fixed when
 * constructed and only read afterwards.
 */
package com.galridex.reader.network;

/**
 * Body and HTTP status code of one server call.
 */
public class ServiceResponse {

    private final String mResponse;
    private final int mStatusCode;

    public ServiceResponse(String response, int statusCode) {
        mResponse = response;
        mStatusCode = statusCode;
    }

    public String getResponse() {
        return mResponse;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
