/*
 * Holds the Netty response built from the status line; getStatusCode reads its numeric code, for
 * example 404.
 */
package net.http.request.netty;

/**
 * The status line of a response.
 */
public class NettyResponse {
    public final io.netty.handler.codec.http.HttpResponse httpResponse;

    public NettyResponse(io.netty.handler.codec.http.HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public int getStatusCode() {
        return httpResponse.status().code();
    }
}
