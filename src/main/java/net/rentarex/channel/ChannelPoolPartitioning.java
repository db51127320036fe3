/*
 * Empty type a request can carry through its builder; it declares no methods.
 */
package net.rentarex.channel;

public interface ChannelPoolPartitioning {
}
