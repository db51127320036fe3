/*
 * Carries the Netty request that ConnectListener.onRequestSend receives.
 */
package net.rentarex.transport.message;

import io.netty.handler.codec.http.HttpRequest;

/**
 * The request as it went on the wire.
 */
public class RequestWrapper {
    public final HttpRequest nettyRequest;

    public RequestWrapper(HttpRequest nettyRequest) {
        this.nettyRequest = nettyRequest;
    }
}
