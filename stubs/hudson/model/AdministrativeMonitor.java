// Stand-in for the Jenkins API: a warning shown to administrators while it is activated.
package hudson.model;

import hudson.ExtensionPoint;

public abstract class AdministrativeMonitor implements ExtensionPoint, ModelObject {
    public abstract boolean isActivated();
}
