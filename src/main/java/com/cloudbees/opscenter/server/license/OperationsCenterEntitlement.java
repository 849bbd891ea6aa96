package com.cloudbees.opscenter.server.license;

import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingCount;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;

import hudson.license.LicenseProperty;

/**
 * The part of the operations center's license that sets the pool shared by the connected controllers.
 */
public class OperationsCenterEntitlement implements LicenseProperty {

    private final LicensingCount pool;

    private final LicensingMode mode;

    public OperationsCenterEntitlement(LicensingCount pool, LicensingMode mode) {
        this.pool = pool;
        this.mode = mode;
    }

    /**
     * The controllers, executors and test controllers that the license allows.
     */
    public LicensingCount getPool() {
        return pool;
    }

    public LicensingMode getMode() {
        return mode;
    }
}
