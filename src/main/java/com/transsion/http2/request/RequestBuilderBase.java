/*
 * Mutable holder for every request value. Fields start empty and are set either by the fluent
 * setters or directly, since they are public; build() then passes them all positionally into one
 * RequestImpl. The prototype constructor plus a setter lets a request be cloned with one change,
 * such as a new address. Nothing is synchronized, so one builder should not be shared across
 * threads without outside locking.
 */
package com.transsion.http2.request;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;

import app.http.job.RequestImpl;
import net.rentarex.NameValuePair;
import net.rentarex.channel.ChannelPoolPartitioning;
import net.rentarex.job.body.generator.BodyGenerator;
import net.rentarex.job.body.part.BodyPart;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Collects the values of a request; build() makes an {@link RequestImpl} of them.
 */
public class RequestBuilderBase {
    public String method;
    public Uri uri;
    public String urlPath;
    public boolean gateway;
    public InetAddress address;
    public InetAddress localAddress;
    public HttpHeaders headers;
    public byte[] byteData;
    public List<byte[]> compositeByteData;
    public String stringData;
    public ByteBuffer byteBufferData;
    public InputStream streamData;
    public BodyGenerator bodyGenerator;
    public List<NameValuePair> formParams;
    public List<BodyPart> bodyParts;
    public String virtualHost;
    public File file;
    public Boolean followRedirect;
    /**
     * requestTimeout and readTimeout are in milliseconds; 0, the default, leaves the client's own
     * timeouts in force.
     */
    public int requestTimeout;
    public int readTimeout;
    public long rangeOffset;
    public Charset charset;
    public ChannelPoolPartitioning channelPoolPartitioning;
    public NameResolver<InetAddress> nameResolver;
    /**
     * Opaque tag carried with the request; copied from a prototype only when that prototype is a
     * RequestImpl.
     */
    public Object userData;
    public boolean debugEnabled;
    public String requestId;

    public RequestBuilderBase(String method) {
        // Every other field keeps its Java default: nulls, false and zeros.
        this.method = method;
    }

    /**
     * Copies every value the prototype exposes, and its tag and log flag when it has them.
     */
    public RequestBuilderBase(Request prototype) {
        // Values are taken as the getters return them; this constructor itself makes no copies.
        method = prototype.getMethod();
        uri = prototype.getUri();
        urlPath = prototype.getUrlPath();
        gateway = prototype.isGateWay();
        address = prototype.getAddress();
        localAddress = prototype.getLocalAddress();
        headers = prototype.getHeaders();
        byteData = prototype.getByteData();
        compositeByteData = prototype.getCompositeByteData();
        stringData = prototype.getStringData();
        byteBufferData = prototype.getByteBufferData();
        streamData = prototype.getStreamData();
        bodyGenerator = prototype.getBodyGenerator();
        formParams = prototype.getFormParams();
        bodyParts = prototype.getBodyParts();
        virtualHost = prototype.getVirtualHost();
        file = prototype.getFile();
        followRedirect = prototype.getFollowRedirect();
        requestTimeout = prototype.getRequestTimeout();
        readTimeout = prototype.getReadTimeout();
        rangeOffset = prototype.getRangeOffset();
        charset = prototype.getCharset();
        channelPoolPartitioning = prototype.getChannelPoolPartitioning();
        nameResolver = prototype.getNameResolver();
        requestId = prototype.getId();
        // userData and debugEnabled have no getters on Request, so they can only be read from the
        // concrete class; any other Request leaves them null and false.
        if (prototype instanceof RequestImpl) {
            userData = ((RequestImpl) prototype).userData;
            debugEnabled = ((RequestImpl) prototype).debugEnabled;
        }
    }

    public RequestBuilderBase url(String url) {
        // URI.create throws IllegalArgumentException on a malformed URL, for example one
        // containing a space, so a bad URL fails here and not at send time.
        uri = Uri.create(url);
        return this;
    }

    public RequestBuilderBase setBody(String data) {
        stringData = data;
        return this;
    }

    public RequestBuilderBase log(boolean enabled) {
        debugEnabled = enabled;
        return this;
    }

    public RequestBuilderBase tag(Object tag) {
        userData = tag;
        return this;
    }

    public RequestBuilderBase setAddress(InetAddress address) {
        // Setting the address on a builder made from a request gives a copy aimed at that address,
        // with all other values kept.
        this.address = address;
        return this;
    }

    public RequestImpl build() {
        // Null headers become an empty DefaultHttpHeaders, so a built request never returns null
        // headers; HttpClient2 calls getHeaders().copy() and would fail otherwise.
        return new RequestImpl(method, uri, urlPath, gateway, address, localAddress,
                headers == null ? new DefaultHttpHeaders() : headers, byteData, compositeByteData, stringData,
                byteBufferData, streamData, bodyGenerator, formParams, bodyParts, virtualHost, file, followRedirect,
                requestTimeout, readTimeout, rangeOffset, charset, channelPoolPartitioning, nameResolver, userData,
                debugEnabled, requestId);
    }
}
