/*
 * Assembles a completed response from its status line, headers and collected chunks, and decodes
 * the body text on demand.
 */
package net.http.request.netty;

import net.rentarex.BodyPartBase;
import net.rentarex.Connection;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A whole response: status, headers and body.
 */
public class HttpResponse implements Connection {
    public final NettyResponse nettyResponse;
    public final HttpHeaders headers;
    public final List<BodyPartBase> bodyParts;

    public HttpResponse(NettyResponse nettyResponse, HttpHeaders headers, List<BodyPartBase> bodyParts) {
        this.nettyResponse = nettyResponse;
        this.headers = headers;
        this.bodyParts = bodyParts;
    }

    /**
     * The body decoded with the Content-Type's charset, UTF-8 when it names none.
     */
    public String getBody() {
        // Concatenates chunks in list order, so a body that arrived as "he" and "llo" reads as
        // "hello".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BodyPartBase part : bodyParts) {
            // Every part must be an HttpBodyPart; any other BodyPartBase subclass throws
            // ClassCastException here.
            out.writeBytes(((HttpBodyPart) part).bytes);
        }
        // Null headers mean no Content-Type, which falls through to the UTF-8 default.
        String contentType = headers == null ? null : headers.get(HttpHeaderNames.CONTENT_TYPE);
        return new String(out.toByteArray(), HttpUtil.getCharset(contentType, StandardCharsets.UTF_8));
    }
}
