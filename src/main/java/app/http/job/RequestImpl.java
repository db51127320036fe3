/*
 * Holds every setting of one HTTP request for the client that sends it: target, addresses,
 * headers, several possible body sources, timeouts, range offset and name resolver. Most fields
 * are final and assigned straight from the constructor arguments, and getters hand back the same
 * references. rangeOffset, queryParams, userData and debugEnabled stay mutable after construction.
 * Query parameters are parsed from the URI on the first getQueryParams call and cached, and
 * toString builds a tab-separated line for logging.
 */
package app.http.job;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;
import com.transsion.http2.util.MiscUtils;

import net.rentarex.job.body.generator.BodyGenerator;
import net.rentarex.job.body.part.BodyPart;
import net.rentarex.NameValuePair;
import net.rentarex.channel.ChannelPoolPartitioning;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestImpl implements Request {

    public final String method;
    public final Uri uri;
    public final String urlPath;
    public final boolean gateway;
    public final InetAddress address;
    public final InetAddress localAddress;
    public final HttpHeaders headers;
    public final byte[] byteData;
    /**
     * Body sources; their getters return them unchanged, and nothing here checks how many are set.
     */
    public final List<byte[]> compositeByteData;
    public final String stringData;
    public final ByteBuffer byteBufferData;
    public final InputStream streamData;
    public final BodyGenerator bodyGenerator;
    public final List<NameValuePair> formParams;
    public final List<BodyPart> bodyParts;
    public final String virtualHost;
    public final File file;
    public final Boolean followRedirect;
    public final int requestTimeout;
    public final int readTimeout;
    /**
     * Not final, unlike its neighbours, so an existing request's offset can be moved, and
     * getRangeOffset reports the current value.
     */
    public long rangeOffset;
    public final Charset charset;
    public final ChannelPoolPartitioning channelPoolPartitioning;
    public final NameResolver<InetAddress> nameResolver;
    // lazily loaded
    public List<NameValuePair> queryParams;
    public final String requestId;
    /**
     * Carried with the request for the caller; no method here reads it.
     */
    public Object userData;

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Public and writable; HttpJob copies it once in its own constructor, so later changes do not
     * reach a job already built.
     */
    public boolean debugEnabled;

    /**
     * Stores each argument as passed, without null checks; lists, arrays, buffers and streams stay
     * shared with the caller.
     */
    public RequestImpl(String method, Uri uri, String urlPath, boolean gateway, InetAddress address, InetAddress localAddress, HttpHeaders headers,
                       byte[] byteData, List<byte[]> compositeByteData, String stringData, ByteBuffer byteBufferData,
                       InputStream streamData, BodyGenerator bodyGenerator, List<NameValuePair> formParams, List<BodyPart> bodyParts,
                       String virtualHost, File file, Boolean followRedirect, int requestTimeout, int readTimeout, long rangeOffset, Charset charset,
                       ChannelPoolPartitioning channelPoolPartitioning, NameResolver<InetAddress> nameResolver, Object userData, boolean debugEnabled,
                       String requestId) {
        this.method = method;
        this.uri = uri;
        this.urlPath = urlPath;
        this.gateway = gateway;
        this.address = address;
        this.localAddress = localAddress;
        this.headers = headers;
        this.byteData = byteData;
        this.compositeByteData = compositeByteData;
        this.stringData = stringData;
        this.byteBufferData = byteBufferData;
        this.streamData = streamData;
        this.bodyGenerator = bodyGenerator;
        this.formParams = formParams;
        this.bodyParts = bodyParts;
        this.virtualHost = virtualHost;
        this.file = file;
        this.followRedirect = followRedirect;
        this.requestTimeout = requestTimeout;
        this.readTimeout = readTimeout;
        this.rangeOffset = rangeOffset;
        this.charset = charset;
        this.channelPoolPartitioning = channelPoolPartitioning;
        this.nameResolver = nameResolver;
        this.userData = userData;
        this.debugEnabled = debugEnabled;
        this.requestId = requestId;
    }

    @Override
    public String getUrl() {
        return uri.toUrl();
    }

    @Override
    public String getUrlPath() {
        return urlPath;
    }

    @Override
    public boolean isGateWay() {
        return gateway;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public byte[] getByteData() {
        return byteData;
    }

    @Override
    public List<byte[]> getCompositeByteData() {
        return compositeByteData;
    }

    @Override
    public String getStringData() {
        return stringData;
    }

    @Override
    public ByteBuffer getByteBufferData() {
        return byteBufferData;
    }

    @Override
    public InputStream getStreamData() {
        return streamData;
    }

    @Override
    public BodyGenerator getBodyGenerator() {
        return bodyGenerator;
    }

    @Override
    public List<NameValuePair> getFormParams() {
        return formParams;
    }

    @Override
    public List<BodyPart> getBodyParts() {
        return bodyParts;
    }

    @Override
    public String getVirtualHost() {
        return virtualHost;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public Boolean getFollowRedirect() {
        return followRedirect;
    }

    @Override
    public int getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public long getRangeOffset() {
        return rangeOffset;
    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public ChannelPoolPartitioning getChannelPoolPartitioning() {
        return channelPoolPartitioning;
    }

    @Override
    public NameResolver<InetAddress> getNameResolver() {
        return nameResolver;
    }

    @Override
    public String getId() {
        return requestId;
    }

    @Override
    public RequestBuilder toBuilder() {
        // Gives a RequestBuilder constructed from this request, for deriving a changed request.
        return new RequestBuilder(this);
    }

    @Override
    public List<NameValuePair> getQueryParams() {
        // Parsing happens once per instance; later calls return the same cached list.
        if (queryParams == null) {
            // lazy load
            if (MiscUtils.isNonEmpty(uri.getQuery())) {
                queryParams = new ArrayList<>(1);
                // Splits on "&": "a=1&b" gives (a, 1) and (b, null), "a=" gives (a, empty string),
                // and split drops trailing empty pieces, so "a=1&" yields one pair.
                for (String queryStringParam : uri.getQuery().split("&")) {
                    int pos = queryStringParam.indexOf('=');
                    // pos <= 0 covers both no '=' and a leading '=', so "=x" becomes a name "=x"
                    // with a null value.
                    if (pos <= 0) {
                        queryParams.add(new NameValuePair(queryStringParam, null));
                    } else {
                        queryParams.add(new NameValuePair(queryStringParam.substring(0, pos),
                                queryStringParam.substring(pos + 1)));
                    }
                }
            } else {
                queryParams = Collections.emptyList();
            }
        }
        return queryParams;
    }

    @Override
    public String toString() {
        // Output starts with the URL, a tab, the method and "headers:", then each header as a tab
        // plus name:value; headers must be non-null because isEmpty is called on it.
        StringBuilder sb = new StringBuilder(uri.toUrl());
        sb.append("\t");
        sb.append(method);
        sb.append("\theaders:");
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> header : headers) {
                sb.append("\t").append(header.getKey()).append(":").append(header.getValue());
            }
        }

        // Form parameters appear only when the list is non-empty; names and values are appended
        // unescaped, and a null value prints as "null".
        if (MiscUtils.isNonEmpty(formParams)) {
            sb.append("\tformParams:");
            for (NameValuePair param : formParams) {
                sb.append("\t").append(param.name).append(":").append(param.value);
            }
        }

        return sb.toString();
    }
}
