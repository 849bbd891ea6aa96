package com.cloudbees.opscenter.context;

import hudson.remoting.Channel;

import java.io.IOException;

/**
 * Services that the operations center publishes to a connected controller, held as properties of the channel.
 */
public final class ServiceRegistry {

    private ServiceRegistry() {
    }

    /**
     * Publishes the service of the given type on the channel, replacing any earlier one.
     */
    public static <T> void set(Channel channel, Class<T> type, T service) throws IOException, InterruptedException {
        if (channel.isClosingOrClosed()) {
            throw new IOException("Channel " + channel.getName() + " is closed");
        }
        channel.setProperty(type, service);
    }

    /**
     * Withdraws the service of the given type from the channel.
     */
    public static <T> void clear(Channel channel, Class<T> type) throws IOException, InterruptedException {
        channel.setProperty(type, null);
    }
}
