/*
 * Marks a completed response; ResponseState gathers its pieces as they arrive, and build() makes
 * the HttpResponse.
 */
package net.rentarex;

import net.http.request.netty.HttpResponse;
import net.http.request.netty.NettyResponse;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.ArrayList;
import java.util.List;

/**
 * A finished response.
 */
public interface Connection {

    /**
     * What has arrived of a response so far.
     */
    class ResponseState {
        public NettyResponse response;
        public HttpHeaders headers;
        /**
         * build() hands this same list to the response, so chunks added later appear in it too.
         */
        public final List<BodyPartBase> bodyParts = new ArrayList<>();

        /**
         * Null until a status arrived.
         */
        public Connection build() {
            return response == null ? null : new HttpResponse(response, headers, bodyParts);
        }
    }
}
