/*
 * Represents one controller as an item that holds its properties, its channel, its declared
 * capabilities and an in-memory log that getLog reads back. onConnected stores the capabilities
 * and then the channel, then notifies each property and then each ConnectedMasterListener.
 * onDisconnected clears the channel before closing it and notifying listeners, and onReleasing
 * notifies only the properties. A controller counts as online only while a channel is set and that
 * channel is not closing or closed.
 */
package com.cloudbees.opscenter.server.model;

import hudson.ExtensionList;
import hudson.model.AbstractItem;
import hudson.model.ItemGroup;
import hudson.model.TaskListener;
import hudson.remoting.Channel;
import hudson.util.DescribableList;
import hudson.util.StreamTaskListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A controller connected to the operations center.
 */
public class ConnectedMaster extends AbstractItem {

    /**
     * The counter is shared by every instance in the JVM, so ids start at 1 and never repeat
     * within a run.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();

    private final String grantId = UUID.randomUUID().toString();

    private final DescribableList<ConnectedMasterProperty> properties = new DescribableList<>();

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private final TaskListener taskListener = new StreamTaskListener(log);

    /**
     * The field is volatile, and readers copy it into a local first so that the null check and the
     * use see the same channel.
     */
    private volatile Channel channel;

    /**
     * The set is empty until the first connection. Each onConnected replaces it wholesale, and a
     * disconnect does not clear it.
     */
    private volatile Set<String> capabilities = Set.of();

    public ConnectedMaster(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    /**
     * The name that identifies this controller within the operations center.
     */
    public String getIdName() {
        // For example, the third controller created, named "alpha", gets "3-alpha".
        // OperationsCenter.getConnectedMasterByName matches on this string.
        return id + "-" + getName();
    }

    /**
     * The id of the grant under which this controller joined the operations center.
     */
    public String getGrantId() {
        return grantId;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isOnline() {
        Channel c = channel;
        return c != null && !c.isClosingOrClosed();
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public boolean checkCapability(Class<?> capability) {
        return checkCapability(capability.getName());
    }

    public boolean checkCapability(String capability) {
        return capabilities.contains(capability);
    }

    public DescribableList<ConnectedMasterProperty> getProperties() {
        return properties;
    }

    public void addProperty(ConnectedMasterProperty property) {
        // The owner is set before the property joins the list, so it is in place when onConnected
        // or onReleasing reach the property.
        property.setOwner(this);
        properties.add(property);
    }

    /**
     * The controller's log.
     */
    public TaskListener getTaskListener() {
        return taskListener;
    }

    public String getLog() {
        return log.toString();
    }

    public ConnectedMasterDescriptor getDescriptor() {
        return ExtensionList.lookupSingleton(ConnectedMasterDescriptor.class);
    }

    /**
     * Called once the controller has connected over the channel, declaring its capabilities.
     */
    public void onConnected(Channel channel, String... capabilities) {
        // The TreeSet collapses duplicate names. The capabilities are stored before the channel,
        // so anyone who sees the channel also sees them.
        this.capabilities = new TreeSet<>(Arrays.asList(capabilities));
        this.channel = channel;
        for (ConnectedMasterProperty property : properties) {
            property.onConnected();
        }
        for (ConnectedMasterListener listener : ExtensionList.lookup(ConnectedMasterListener.class)) {
            listener.onConnected(this);
        }
    }

    /**
     * Closes the channel to the controller.
     */
    public void onDisconnected() {
        Channel c = channel;
        // The channel is nulled before close, so listeners and getChannel see no channel.
        // Listeners are notified even when no channel was ever set.
        channel = null;
        if (c != null) {
            c.close();
        }
        for (ConnectedMasterListener listener : ExtensionList.lookup(ConnectedMasterListener.class)) {
            listener.onDisconnected(this);
        }
    }

    /**
     * Called after the controller's configuration has changed.
     */
    public void onModified() {
        for (ConnectedMasterListener listener : ExtensionList.lookup(ConnectedMasterListener.class)) {
            listener.onModified(this);
        }
    }

    /**
     * Called when the controller is released from the operations center.
     */
    public void onReleasing() {
        // Only the properties are notified here; ConnectedMasterListener has no release callback.
        for (ConnectedMasterProperty property : properties) {
            property.onReleasing();
        }
    }
}
