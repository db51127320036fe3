/*
 * Adapts this library's requests to AsyncHttpClient. send copies each request's method, URL,
 * headers, addresses, body and limits into an AsyncHttpClient request, starts it, and translates
 * every client callback into the matching ConnectListener call. The returned ResponseFuture is the
 * caller's handle across attempts, because a retry can pass the same future back in. All sends
 * through one HttpClient2 go through one AsyncHttpClient and its connection pool.
 */
package net.http.request.netty.client;

import com.transsion.http2.Request;

import net.http.request.netty.HttpBodyPart;
import net.http.request.netty.NettyResponse;
import net.rentarex.ConnectListener;
import net.rentarex.NameValuePair;
import net.rentarex.ResponseFuture;
import net.rentarex.transport.message.RequestWrapper;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.Param;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.netty.request.NettyRequest;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLSession;

/**
 * Sends requests through one AsyncHttpClient and hands every event of each on to its listener.
 */
public class HttpClient2 {
    // HTTP/2's ALPN fails against Conscrypt, so requests stay on HTTP/1.1.
    private final AsyncHttpClient client = Dsl.asyncHttpClient(Dsl.config().setHttp2Enabled(false));

    /**
     * Sends the request; the given future, or a new one when null, is pointed at this attempt.
     */
    public <T> ResponseFuture<T> send(Request request, ConnectListener<T> listener, ResponseFuture<T> future) {
        // Headers are copied, so changes made while sending do not reach the request's own
        // headers; the address, when set, is the one the client connects to.
        RequestBuilder builder = new RequestBuilder(request.getMethod())
                .setUrl(request.getUrl())
                .setHeaders(request.getHeaders().copy())
                .setAddress(request.getAddress())
                .setLocalAddress(request.getLocalAddress())
                .setVirtualHost(request.getVirtualHost())
                .setRangeOffset(request.getRangeOffset())
                .setCharset(request.getCharset());
        // Only the first non-null body source is sent, in this order: byte array, byte-array list,
        // string, ByteBuffer, stream, file. A request with both a string and a file sends the
        // string.
        if (request.getByteData() != null) {
            builder.setBody(request.getByteData());
        } else if (request.getCompositeByteData() != null) {
            builder.setBody(request.getCompositeByteData());
        } else if (request.getStringData() != null) {
            builder.setBody(request.getStringData());
        } else if (request.getByteBufferData() != null) {
            builder.setBody(request.getByteBufferData());
        } else if (request.getStreamData() != null) {
            builder.setBody(request.getStreamData());
        } else if (request.getFile() != null) {
            builder.setBody(request.getFile());
        }
        // Form params are converted pair by pair; a null list leaves the form unset, while an
        // empty list sets an empty one.
        if (request.getFormParams() != null) {
            List<Param> params = new ArrayList<>();
            for (NameValuePair pair : request.getFormParams()) {
                params.add(new Param(pair.name, pair.value));
            }
            builder.setFormParams(params);
        }
        if (request.getFollowRedirect() != null) {
            builder.setFollowRedirect(request.getFollowRedirect());
        }
        // Zero or less keeps the client's default; for example, 1500 becomes a 1.5-second
        // Duration.
        if (request.getRequestTimeout() > 0) {
            builder.setRequestTimeout(Duration.ofMillis(request.getRequestTimeout()));
        }
        if (request.getReadTimeout() > 0) {
            builder.setReadTimeout(Duration.ofMillis(request.getReadTimeout()));
        }
        if (request.getNameResolver() != null) {
            builder.setNameResolver(request.getNameResolver());
        }
        // When a retry passes its earlier future, that same object is pointed at the new attempt,
        // so cancel and isDone on the caller's handle act on the latest one.
        ResponseFuture<T> result = future == null ? new ResponseFuture<>() : future;
        // executeRequest returns at once; all callbacks below run later on the client's threads,
        // not the caller's.
        result.future = client.executeRequest(builder.build(), new AsyncHandler<Object>() {
            @Override
            public State onStatusReceived(HttpResponseStatus status) throws Exception {
                // The status is rebuilt as a Netty DefaultHttpResponse from the protocol text and
                // code, for example HTTP/1.1 and 404 Not Found. The listener's NextAction is
                // mapped to the client's State by constant name, so each NextAction needs a State
                // of the same name.
                return State.valueOf(listener.onStatusReceived(new NettyResponse(new DefaultHttpResponse(
                        HttpVersion.valueOf(status.getProtocolText()),
                        io.netty.handler.codec.http.HttpResponseStatus.valueOf(status.getStatusCode(), status.getStatusText())))).name());
            }

            @Override
            public State onHeadersReceived(HttpHeaders headers) throws Exception {
                return State.valueOf(listener.onHeadersReceived(headers).name());
            }

            @Override
            public State onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
                // The chunk's bytes go into an HttpBodyPart, the only part type
                // HttpResponse.getBody can decode.
                return State.valueOf(listener.onBodyPartReceived(new HttpBodyPart(bodyPart.getBodyPartBytes())).name());
            }

            @Override
            public State onTrailingHeadersReceived(HttpHeaders headers) throws Exception {
                return State.valueOf(listener.onTrailingHeadersReceived(headers).name());
            }

            @Override
            public void onThrowable(Throwable t) {
                // onFailure runs first for every error, cancellations included.
                listener.onFailure(t);
                // A cancelled request ends here, so it is not retried.
                if (!(t instanceof CancellationException)) {
                    listener.onThrowable(t);
                }
            }

            @Override
            public Object onCompleted() throws Exception {
                // Whatever the listener returns becomes the value of the client's future.
                return listener.onCompleted();
            }

            // The remaining callbacks only forward connection events under this library's names;
            // for example, onConnectionPooled becomes onChannelReady and onConnectionOffer becomes
            // onChannelOffered.
            @Override
            public void onHostnameResolutionAttempt(String name) {
                listener.onResolveStart(name);
            }

            @Override
            public void onHostnameResolutionSuccess(String name, List<InetSocketAddress> addresses) {
                listener.onResolveSuccess(name, addresses);
            }

            @Override
            public void onHostnameResolutionFailure(String name, Throwable cause) {
                listener.onResolveFailure(name, cause);
            }

            @Override
            public void onTcpConnectAttempt(InetSocketAddress remoteAddress) {
                listener.onConnectStart(remoteAddress);
            }

            @Override
            public void onTcpConnectSuccess(InetSocketAddress remoteAddress, Channel connection) {
                listener.onConnectSuccess(remoteAddress, connection);
            }

            @Override
            public void onTcpConnectFailure(InetSocketAddress remoteAddress, Throwable cause) {
                listener.onConnectFailure(remoteAddress, cause);
            }

            @Override
            public void onTlsHandshakeAttempt() {
                listener.onTlsHandshakeStart();
            }

            @Override
            public void onTlsHandshakeSuccess(SSLSession sslSession) {
                listener.onTlsHandshakeSuccess(sslSession);
            }

            @Override
            public void onTlsHandshakeFailure(Throwable cause) {
                listener.onTlsHandshakeFailure(cause);
            }

            @Override
            public void onConnectionPoolAttempt() {
                listener.onPoolLookup();
            }

            @Override
            public void onConnectionPooled(Channel connection) {
                listener.onChannelReady(connection);
            }

            @Override
            public void onConnectionOffer(Channel connection) {
                listener.onChannelOffered(connection);
            }

            @Override
            public void onRequestSend(NettyRequest request) {
                // Passes on the Netty request the client actually sent, not the library's Request.
                listener.onRequestSend(new RequestWrapper(request.getHttpRequest()));
            }

            @Override
            public void onRetry() {
                listener.onRetry();
            }
        });
        // Returned before any response arrives; the result comes through the listener and the
        // future.
        return result;
    }
}
