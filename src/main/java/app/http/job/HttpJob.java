/*
 * Sends one RequestImpl through HttpClient2 and reports the outcome to an HttpCallback. run marks
 * the job as running and calls execute. execute picks an address via the inherited resolveAddress,
 * builds the request and sends it with a listener that gathers status, headers and body parts into
 * a ResponseState. An error retries execute until fallbackUsed is set and then reports failure,
 * while a completed response goes to onSuccess. cancel aborts the pending future only after run
 * has started.
 */
package app.http.job;

import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.request.HttpRequestBuilder;
import com.transsion.http2.util.StringUtils;
import com.transsion.http2.util.Utils;

import net.http.request.netty.HttpBodyPart;
import net.http.request.netty.HttpResponse;
import net.http.request.netty.NettyResponse;
import net.http.request.netty.client.HttpClient2;
import net.rentarex.BodyPartBase;
import net.rentarex.Connection;
import net.rentarex.ConnectListener;
import net.rentarex.ResponseFuture;
import net.rentarex.stats.EventReporter;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;

public class HttpJob extends AddressResolveTask {
    public final HttpClient2 client;
    public final RequestImpl request;
    public final HttpCallback callback;
    /**
     * Set to 1 by run; before that, cancel only notifies the callback and leaves any future alone.
     */
    private volatile int isRunning = 0;
    public boolean debug = false;

    public final EventReporter reporter;

    public HttpJob(HttpClient2 client, RequestImpl request, HttpCallback callback) {
        this.client = client;
        this.request = request;
        this.debug = request.isDebugEnabled();
        this.callback = callback;
        reporter = new EventReporter(request);
    }

    /**
     * Reassigned on every execute, so after a retry cancel aborts the newest send.
     */
    public ResponseFuture<Connection> future;

    @Override
    public void run() {
        if (debug) Utils.LOG.d("http job start");
        isRunning = 1;
        execute();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel(boolean resumable, boolean notifyCallBack) {
        if (debug) Utils.LOG.d("cancel resumable = " + resumable);
        boolean canCancel = isRunning == 1;
        if (canCancel) {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
        }
        if (callback != null && notifyCallBack) {
            // Reported with status 0 whenever notifyCallBack is true, even if nothing was running.
            callback.onFailure(0, request.getUri().toUrl(), "manual cancel!");
        }
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    @Override
    public void cancel() {
        cancel(false, false);
    }

    /**
     * 执行网络请求，用resolveAddress判断是否需要使用dns
     *
     * @return always true
     */
    public final boolean execute() {
        HttpRequestBuilder reqBuilder = new HttpRequestBuilder(request);
        // The boolean result is ignored; on false no setAddress call is made, so the builder keeps
        // the address it was created with.
        this.resolveAddress(reqBuilder);

        // This local shadows the request field, which is why the listener reaches the RequestImpl
        // through HttpJob.this.request.
        Request request = reqBuilder.build();
        future = this.client.send(request, new ConnectListenerImpl(request, reporter, hostGroup) {
            public final Connection.ResponseState responseState = new Connection.ResponseState();

            @Override
            public ConnectListener.NextAction onStatusReceived(final NettyResponse nettyResponse) throws Exception {
                responseState.response = nettyResponse;
                // Only 200 and 206 continue; a 404, for example, throws an IOException such as
                // "Not Found 404", which ends up in onThrowable.
                if (nettyResponse.getStatusCode() == 200 || nettyResponse.getStatusCode() == 206) {
                    return ConnectListener.NextAction.CONTINUE;
                } else {
                    throw new IOException(nettyResponse.httpResponse.status().reasonPhrase().toString() + " " + nettyResponse.getStatusCode());
                }
            }

            @Override
            public ConnectListener.NextAction onHeadersReceived(HttpHeaders headers) throws Exception {
                if (debug) Utils.LOG.d("onHeadersReceived " + headers.toString());
                // The first header set is stored and later ones are added into it, so trailing
                // headers land in the same object.
                responseState.headers = responseState.headers == null ? headers : responseState.headers.add(headers);
                return ConnectListener.NextAction.CONTINUE;
            }

            @Override
            public ConnectListener.NextAction onBodyPartReceived(BodyPartBase bodyPart) throws Exception {
                HttpBodyPart part = (HttpBodyPart) bodyPart;
                // Logged whether or not debug is on, decoding the bytes with the platform default
                // charset.
                Utils.LOG.d("onBodyPartReceived " + new String(part.bytes));

                // empty parts are not kept
                if (part.bytes.length > 0) {
                    responseState.bodyParts.add(bodyPart);
                }
                return ConnectListener.NextAction.CONTINUE;
            }

            @Override
            public ConnectListener.NextAction onTrailingHeadersReceived(HttpHeaders headers) {
                if (debug) Utils.LOG.d("onTrailingHeadersReceived " + headers.toString());
                responseState.headers = responseState.headers == null ? headers : responseState.headers.add(headers);
                return ConnectListener.NextAction.CONTINUE;
            }

            @Override
            public void onThrowable(Throwable e) {
                Utils.LOG.e(StringUtils.stackTrace2String(e));
                // Stays -1 when no response was built; otherwise it takes the received code, e.g.
                // 404 from a rejected status.
                int status = -1;
                Connection connection = responseState.build();
                if (null != connection) {
                    status = ((HttpResponse) connection).nettyResponse.getStatusCode();
                }
                // Before the fallback is used, the request runs again through execute, which calls
                // resolveAddress on the cached hostGroup. Once fallbackUsed is true, the callback
                // gets the failure with the cause's text when there is one, else the throwable's
                // own text.
                if (HttpJob.this.fallbackUsed) {
                    if (HttpJob.this.callback != null) {
                        HttpJob.this.callback.onFailure(status,
                                HttpJob.this.request.getUri().toUrl(),
                                e.getCause() == null ? e.toString() : e.getCause().toString());
                    }
                } else {
                    HttpJob.this.execute();
                }
            }

            @Override
            public Object onCompleted() throws Exception {
                Connection result = responseState.build();
                if (callback != null) {
                    // The cast expects build to yield an HttpResponse; the second build call at
                    // the end supplies the listener's return value.
                    HttpResponse response = (HttpResponse) result;
                    callback.onSuccess(response.nettyResponse.getStatusCode(),
                            HttpJob.this.request.getUri().toUrl(),
                            response.getBody());
                }
                return responseState.build();
            }
        }, null);
        // Always true; the send's real outcome arrives only through the listener callbacks.
        return true;
    }
}
