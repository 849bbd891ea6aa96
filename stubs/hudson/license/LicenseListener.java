// Stand-in for the license plug-in (not served): told after the instance's license changes.
package hudson.license;

import hudson.ExtensionPoint;

public abstract class LicenseListener implements ExtensionPoint {
    public void afterUpdate() {
    }
}
