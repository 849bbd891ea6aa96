// Stand-in for the license plug-in (not served): licensing is never disabled.
package com.cloudbees.jenkins.plugins.license;

public final class BootHook {
    private BootHook() {
    }

    public static boolean isLicenseDisabled() {
        return false;
    }
}
