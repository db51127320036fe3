/*
 * Callbacks that one request's transport reports to: lookup, connect, TLS and pool events while
 * the connection is made, then the status, headers, body chunks and trailing headers, ending in
 * onCompleted or in an error.
 */
package net.rentarex;

import net.http.request.netty.NettyResponse;
import net.rentarex.transport.message.RequestWrapper;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Receives the events of one request: its connection, then its response.
 */
public interface ConnectListener<T> {

    /**
     * Only CONTINUE exists; HttpClient2 maps each constant to the client's State by name.
     */
    enum NextAction {
        CONTINUE
    }

    NextAction onStatusReceived(NettyResponse nettyResponse) throws Exception;

    NextAction onHeadersReceived(HttpHeaders headers) throws Exception;

    NextAction onBodyPartReceived(BodyPartBase bodyPart) throws Exception;

    NextAction onTrailingHeadersReceived(HttpHeaders headers) throws Exception;

    /**
     * Not called for a CancellationException; onFailure has already run by then.
     */
    void onThrowable(Throwable t);

    Object onCompleted() throws Exception;

    void onResolveStart(String host);

    void onResolveSuccess(String host, List<InetSocketAddress> addrs);

    void onResolveFailure(String host, Throwable cause);

    void onConnectStart(InetSocketAddress address);

    void onConnectSuccess(InetSocketAddress address, Channel channel);

    void onConnectFailure(InetSocketAddress address, Throwable cause);

    void onPoolLookup();

    void onChannelReady(Channel channel);

    void onChannelOffered(Channel channel);

    void onRequestSend(RequestWrapper request);

    void onRetry();

    void onTlsHandshakeStart();

    void onTlsHandshakeSuccess(SSLSession session);

    void onTlsHandshakeFailure(Throwable cause);

    /**
     * Called for every error, cancellations included, before onThrowable.
     */
    void onFailure(Throwable cause);
}
