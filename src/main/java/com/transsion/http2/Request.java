/*
 * Read-only view of a request that the transport consumes. HttpClient2 reads the method, URL,
 * headers, addresses, timeouts and the first non-null body source from it. toBuilder turns a
 * request back into a mutable builder, so a copy can be changed, for example aimed at another
 * address, and built again.
 */
package com.transsion.http2;

import com.transsion.http2.request.RequestBuilderBase;
import com.transsion.http2.uri.Uri;

import net.rentarex.NameValuePair;
import net.rentarex.channel.ChannelPoolPartitioning;
import net.rentarex.job.body.generator.BodyGenerator;
import net.rentarex.job.body.part.BodyPart;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A request as built, read by the transport.
 */
public interface Request {

    String getUrl();

    String getUrlPath();

    boolean isGateWay();

    String getMethod();

    Uri getUri();

    InetAddress getAddress();

    InetAddress getLocalAddress();

    HttpHeaders getHeaders();

    byte[] getByteData();

    List<byte[]> getCompositeByteData();

    String getStringData();

    ByteBuffer getByteBufferData();

    InputStream getStreamData();

    BodyGenerator getBodyGenerator();

    List<NameValuePair> getFormParams();

    List<BodyPart> getBodyParts();

    String getVirtualHost();

    File getFile();

    /**
     * Null means unset; HttpClient2 then leaves the client's own redirect setting in force.
     */
    Boolean getFollowRedirect();

    /**
     * Milliseconds; HttpClient2 applies this and the read timeout only when above zero.
     */
    int getRequestTimeout();

    int getReadTimeout();

    long getRangeOffset();

    Charset getCharset();

    ChannelPoolPartitioning getChannelPoolPartitioning();

    NameResolver<InetAddress> getNameResolver();

    String getId();

    RequestBuilderBase toBuilder();

    List<NameValuePair> getQueryParams();
}
