/*
 * Empty type for the request-side multipart list a request can hold.
 */
package net.rentarex.job.body.part;

public interface BodyPart {
}
