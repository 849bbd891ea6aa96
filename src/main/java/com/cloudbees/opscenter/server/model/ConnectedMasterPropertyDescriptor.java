package com.cloudbees.opscenter.server.model;

import hudson.model.Descriptor;

/**
 * The descriptor of a {@link ConnectedMasterProperty}.
 */
public abstract class ConnectedMasterPropertyDescriptor extends Descriptor<ConnectedMasterProperty> {
}
