/*
 * Holds one HTTP request as a set of final fields that the constructor fills once and the Request
 * getters return unchanged. The body may come from several sources: raw bytes, byte chunks, a
 * string, a buffer, a stream, a generator, form params, parts or a file. All of them are stored
 * side by side, and readers of this object decide which one applies. The only state that changes
 * after construction is the query-parameter list, which is built from the URI query on the first
 * getQueryParams call and reused afterwards. toBuilder hands this object to a RequestBuilder so a
 * changed copy can be made.
 */
package net.rentarex;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;
import com.transsion.http2.util.MiscUtils;

import app.http.job.RequestBuilder;
import net.rentarex.job.body.generator.BodyGenerator;
import net.rentarex.job.body.part.BodyPart;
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
    public final boolean gateWay;
    public final InetAddress address;
    public final InetAddress localAddress;
    public final HttpHeaders headers;
    public final byte[] byteData;
    public final List<byte[]> compositeByteData;
    public final String stringData;
    public final ByteBuffer byteBufferData;
    public final InputStream streamData;
    public final BodyGenerator bodyGenerator;
    public final List<NameValuePair> formParams;
    public final List<BodyPart> bodyParts;
    public final String virtualHost;
    public final File file;
    /**
     * Boxed, so besides true and false it can hold null; getFollowRedirect returns it as is, and a
     * caller that unboxes it must handle null.
     */
    public final Boolean followRedirect;
    public final int requestTimeout;
    public final int readTimeout;
    public final long rangeOffset;
    public final Charset charset;
    public final ChannelPoolPartitioning channelPoolPartitioning;
    public final NameResolver<InetAddress> nameResolver;
    public final String requestId;

    // Parsed lazily from the URI query on first access.
    public List<NameValuePair> queryParams;

    /**
     * Assigns each argument to its field without checks or copies, so the arrays, lists, buffer
     * and stream stay shared with whoever passed them in.
     */
    public RequestImpl(String method, Uri uri, String urlPath, boolean gateWay, InetAddress address, InetAddress localAddress, HttpHeaders headers,
                       byte[] byteData, List<byte[]> compositeByteData, String stringData, ByteBuffer byteBufferData, InputStream streamData,
                       BodyGenerator bodyGenerator, List<NameValuePair> formParams, List<BodyPart> bodyParts, String virtualHost, File file,
                       Boolean followRedirect, int requestTimeout, int readTimeout, long rangeOffset, Charset charset,
                       ChannelPoolPartitioning channelPoolPartitioning, NameResolver<InetAddress> nameResolver, String requestId) {
        this.method = method;
        this.uri = uri;
        this.urlPath = urlPath;
        this.gateWay = gateWay;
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
        this.requestId = requestId;
    }

    @Override
    public String getUrl() {
        // Asks the Uri for the URL on every call; nothing is cached on this side.
        return uri.toUrl();
    }

    @Override
    public String getUrlPath() {
        return urlPath;
    }

    @Override
    public boolean isGateWay() {
        return gateWay;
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
        // Seeds a builder from this request; because the fields here are final, this is the way to
        // derive a modified request.
        return new RequestBuilder(this);
    }

    @Override
    public List<NameValuePair> getQueryParams() {
        // Null means the list has not been built yet; once assigned, later calls return the same
        // list object.
        if (queryParams == null) {
            // An empty query falls through to Collections.emptyList(), which is immutable, so
            // callers must not add to the result in that case.
            if (MiscUtils.isNonEmpty(uri.getQuery())) {
                queryParams = new ArrayList<>(1);
                // Splits on each ampersand with no percent-decoding, so names and values keep
                // their encoded form; String.split drops trailing empty pieces but keeps leading
                // ones. Example: "a=1&b&=x" gives (a,1), (b,null) and (=x,null), while "&a" gives
                // ("",null) and (a,null).
                String[] queries = uri.getQuery().split("&");
                for (String nameWithValue : queries) {
                    // Only the first equals sign separates name from value, so "k=a=b" yields name
                    // k and value a=b.
                    int pos = nameWithValue.indexOf('=');
                    // pos is -1 when there is no equals sign and 0 when the piece starts with one;
                    // both cases keep the whole piece as the name with a null value.
                    if (pos <= 0) {
                        queryParams.add(new NameValuePair(nameWithValue, null));
                    } else {
                        // The value may be empty: "k=" yields name k and value "".
                        queryParams.add(new NameValuePair(nameWithValue.substring(0, pos), nameWithValue.substring(pos + 1)));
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
        StringBuilder sb = new StringBuilder(uri.toUrl());
        sb.append("\t").append(method).append("\t").append("headers:");
        // The headers: label is appended even when there are no headers; only the per-header loop
        // is skipped.
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> header : headers) {
                sb.append("\t").append(header.getKey()).append(":").append(header.getValue());
            }
        }

        // Form params appear only when the list is non-empty; a null value is printed as the text
        // null by StringBuilder.append.
        if (MiscUtils.isNonEmpty(formParams)) {
            sb.append("\t").append("formParams:");
            for (NameValuePair param : formParams) {
                sb.append("\t").append(param.name).append(":").append(param.value);
            }
        }
        return sb.toString();
    }

}
