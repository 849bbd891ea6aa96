/*
 * Derives the licensing state from the license currently parsed by LicenseManager and from each
 * controller's ConnectedMasterLicenseServerProperty strategy. Every read goes back to the
 * installed license, so nothing is cached, and getInstance just returns a fresh stateless object.
 * With no manager, no parsed license or no matching license property, the reads fall back to FULL
 * mode, a zero pool, no per-user licensing and a user limit of 0. LicensingCount is the immutable
 * value used both for limits and for sums, and isTotalOk compares them.
 */
package com.cloudbees.opscenter.server.model;

import com.cloudbees.jenkins.plugins.license.nectar.NectarUsersEntitlement;
import com.cloudbees.opscenter.server.license.OperationsCenterEntitlement;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.license.License;
import hudson.license.LicenseManager;

import jenkins.model.Jenkins;

/**
 * The licensing state of the operations center, computed from its license and the strategies of its controllers.
 */
public class OperationsCenter {

    public static OperationsCenter getInstance() {
        return new OperationsCenter();
    }

    /**
     * SIMPLE when the operations center's entitlement says so, else FULL.
     */
    public static LicensingMode getLicensingMode() {
        OperationsCenterEntitlement entitlement = getEntitlement(OperationsCenterEntitlement.class);
        // Any case other than an explicit SIMPLE entitlement gives FULL, so an unlicensed
        // operations center enforces capacity.
        return entitlement != null && entitlement.getMode() == LicensingMode.SIMPLE ? LicensingMode.SIMPLE : LicensingMode.FULL;
    }

    @CheckForNull
    private static <T extends hudson.license.LicenseProperty> T getEntitlement(Class<T> type) {
        LicenseManager manager = LicenseManager.getInstance();
        License license = manager == null ? null : manager.getParsed();
        return license == null ? null : license.getProperty(type);
    }

    public boolean isPerUserLicensed() {
        return getEntitlement(NectarUsersEntitlement.class) != null;
    }

    public int getUserLimit() {
        NectarUsersEntitlement entitlement = getEntitlement(NectarUsersEntitlement.class);
        return entitlement == null ? 0 : entitlement.users;
    }

    /**
     * The pool that the license allows, empty without a license.
     */
    public LicensingCount getLicensingLimit() {
        OperationsCenterEntitlement entitlement = getEntitlement(OperationsCenterEntitlement.class);
        // Without an entitlement the pool is zero. Any request for a controller, executor or test
        // controller then fails isTotalOk: for instance, 0 + 1 controllers <= 0 is false.
        return entitlement == null ? new LicensingCount(0, 0, 0) : entitlement.getPool();
    }

    /**
     * The pool used by every controller's licensing strategy.
     */
    public LicensingCount getLicensingCount() {
        return getLicensingCount(null);
    }

    /**
     * The pool used by every controller's licensing strategy but the given one's.
     */
    public LicensingCount getLicensingCount(@CheckForNull ConnectedMaster excluded) {
        LicensingCount total = new LicensingCount(0, 0, 0);
        // Sums the strategy counts of every ConnectedMaster item that has the license server
        // property. The excluded controller is matched by identity, so a caller can test one
        // controller's request against the usage of all the others.
        for (ConnectedMaster master : Jenkins.get().getAllItems(ConnectedMaster.class)) {
            ConnectedMasterLicenseServerProperty property = master.getProperties().get(ConnectedMasterLicenseServerProperty.class);
            if (master != excluded && property != null) {
                total = total.plus(property.getStrategy().getLicensingCount());
            }
        }
        return total;
    }

    @CheckForNull
    public ConnectedMaster getConnectedMasterByName(String idName) {
        for (ConnectedMaster master : Jenkins.get().getAllItems(ConnectedMaster.class)) {
            // The scan is linear over all items and returns the first idName match.
            if (master.getIdName().equals(idName)) {
                return master;
            }
        }
        return null;
    }

    public enum LicensingMode {
        /**
         * Capacity is enforced: a controller that does not fit gets no license.
         */
        FULL,
        /**
         * Capacity is only warned about.
         */
        SIMPLE
    }

    /**
     * A count of controllers, executors, test controllers and users.
     */
    public static final class LicensingCount {

        private final int masters;

        private final int executors;

        private final int testMasters;

        private final int users;

        public LicensingCount(int masters, int executors, int testMasters) {
            this(masters, executors, testMasters, 0);
        }

        public LicensingCount(int users) {
            this(0, 0, 0, users);
        }

        /**
         * Only the one-argument constructor sets users, and the three-count constructor leaves it
         * at 0.
         */
        private LicensingCount(int masters, int executors, int testMasters, int users) {
            this.masters = masters;
            this.executors = executors;
            this.testMasters = testMasters;
            this.users = users;
        }

        public int getExecutors() {
            return executors;
        }

        public int getTestMasters() {
            return testMasters;
        }

        /**
         * Each field is added separately with plain int addition, which wraps on overflow.
         */
        LicensingCount plus(LicensingCount other) {
            return new LicensingCount(masters + other.masters, executors + other.executors,
                    testMasters + other.testMasters, users + other.users);
        }

        /**
         * Whether the count plus the request stays within this limit.
         */
        public boolean isTotalOk(LicensingCount count, LicensingCount request) {
            // Users are not compared. For example, with a limit of (2, 10, 0), a count of (1, 3,
            // 0) and a request of (1, 8, 0), executors reach 11 > 10, so the result is false.
            return count.masters + request.masters <= masters
                    && count.executors + request.executors <= executors
                    && count.testMasters + request.testMasters <= testMasters;
        }

        @Override
        public String toString() {
            // Users appear here, so two counts that differ only in users print differently.
            // LicensingTestBase.assertCount relies on this string.
            return String.format("controllers=%d, executors=%d, test controllers=%d, users=%d", masters, executors, testMasters, users);
        }
    }
}
