/*
 * Registers as an extension the single descriptor that ConnectedMaster.getDescriptor looks up, and
 * gives the item type its display name.
 */
package com.cloudbees.opscenter.server.model;

import hudson.Extension;
import hudson.model.Descriptor;

/**
 * The descriptor of {@link ConnectedMaster}.
 */
@Extension
public class ConnectedMasterDescriptor extends Descriptor<ConnectedMaster> {

    public ConnectedMasterDescriptor() {
        super(ConnectedMaster.class);
    }

    @Override
    public String getDisplayName() {
        return "Connected controller";
    }
}
