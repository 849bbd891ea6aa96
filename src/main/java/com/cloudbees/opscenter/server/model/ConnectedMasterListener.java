package com.cloudbees.opscenter.server.model;

import hudson.ExtensionPoint;

/**
 * Told when a connected controller connects, disconnects or has its configuration changed.
 */
public abstract class ConnectedMasterListener implements ExtensionPoint {

    public void onConnected(ConnectedMaster cm) {
    }

    public void onDisconnected(ConnectedMaster cm) {
    }

    public void onModified(ConnectedMaster cm) {
    }
}
