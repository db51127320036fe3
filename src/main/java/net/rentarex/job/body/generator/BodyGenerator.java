/*
 * Empty type that a request can hold as one of its body sources.
 */
package net.rentarex.job.body.generator;

public interface BodyGenerator {
}
