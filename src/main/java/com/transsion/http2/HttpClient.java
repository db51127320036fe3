/*
 * Starting point for requests: post() returns a fresh POST builder with no URL, headers or body
 * set.
 */
package com.transsion.http2;

import android.content.Context;

import com.transsion.http2.request.HttpRequestBuilder;

/**
 * Entry point for building requests.
 */
public class HttpClient {

    public static HttpRequestBuilder post(Context context) {
        return new HttpRequestBuilder("POST");
    }
}
