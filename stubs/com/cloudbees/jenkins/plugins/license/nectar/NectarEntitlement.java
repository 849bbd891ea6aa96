// Stand-in for the license plug-in (not served): the executors a license allows, and whether an operations center issued it.
package com.cloudbees.jenkins.plugins.license.nectar;

import hudson.license.LicenseProperty;

public class NectarEntitlement implements LicenseProperty {
    public final int executors;
    public final boolean operationsCenterClient;

    public NectarEntitlement(int executors, boolean operationsCenterClient) {
        this.executors = executors;
        this.operationsCenterClient = operationsCenterClient;
    }
}
