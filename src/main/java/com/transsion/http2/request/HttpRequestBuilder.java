/*
 * Public builder type: starts from a method name alone or from an existing request's values.
 */
package com.transsion.http2.request;

import com.transsion.http2.Request;

public class HttpRequestBuilder extends RequestBuilderBase {

    public HttpRequestBuilder(String method) {
        super(method);
    }

    public HttpRequestBuilder(Request prototype) {
        super(prototype);
    }
}
