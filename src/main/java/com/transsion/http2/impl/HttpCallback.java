/*
 * Gets one final outcome per job: a status code, the request URL, and either the body or a failure
 * reason.
 */
package com.transsion.http2.impl;

/**
 * Receives the outcome of a request: the status, the request's URL, and the body or the reason.
 */
public interface HttpCallback {

    void onSuccess(int statusCode, String url, String body);

    void onFailure(int statusCode, String url, String reason);
}
