// Stand-in for the license plug-in (not served): the users a per-user license allows.
package com.cloudbees.jenkins.plugins.license.nectar;

import hudson.license.LicenseProperty;

public class NectarUsersEntitlement implements LicenseProperty {
    public final int users;

    public NectarUsersEntitlement(int users) {
        this.users = users;
    }
}
