package com.cloudbees.opscenter.server.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionPoint;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Action;

import java.util.Collection;
import java.util.Collections;

/**
 * A property of a connected controller.
 */
public abstract class ConnectedMasterProperty extends AbstractDescribableImpl<ConnectedMasterProperty>
        implements ExtensionPoint {

    /**
     * The controller that holds this property.
     */
    protected transient ConnectedMaster owner;

    protected void setOwner(ConnectedMaster owner) {
        this.owner = owner;
    }

    public @NonNull Collection<? extends Action> getConnectedMasterActions(@NonNull ConnectedMaster m) {
        return Collections.emptyList();
    }

    /**
     * Called once the controller's channel is connected.
     */
    public void onConnected() {
    }

    /**
     * Called when the controller is released from the operations center.
     */
    public void onReleasing() {
    }
}
