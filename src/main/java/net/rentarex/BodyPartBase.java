package net.rentarex;

/**
 * A chunk of a response body.
 */
public abstract class BodyPartBase {
}
