/*
 * One received body chunk as a raw byte array, in arrival order.
 */
package net.http.request.netty;

import net.rentarex.BodyPartBase;

public class HttpBodyPart extends BodyPartBase {
    public final byte[] bytes;

    public HttpBodyPart(byte[] bytes) {
        this.bytes = bytes;
    }
}
