package com.cloudbees.opscenter.server.license;

import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;

import hudson.license.LicenseProperty;

/**
 * The part of the operations center's license that sets the pool shared by the connected controllers.
 */
public class OperationsCenterEntitlement implements LicenseProperty {

    private final int masters;

    private final int executors;

    private final int testMasters;

    private final LicensingMode mode;

    public OperationsCenterEntitlement(int masters, int executors, int testMasters, LicensingMode mode) {
        this.masters = masters;
        this.executors = executors;
        this.testMasters = testMasters;
        this.mode = mode;
    }

    public int getMasters() {
        return masters;
    }

    public int getExecutors() {
        return executors;
    }

    public int getTestMasters() {
        return testMasters;
    }

    public LicensingMode getMode() {
        return mode;
    }
}
