/*
 * Checks how controller sublicenses behave against a small executor pool, and how the operations
 * center reacts when its own license changes. In FULL mode, one controller of the pool gets a
 * license and a second is refused. The periodic check's log and the alert then report that
 * refusal, along with a controller that was added but never connected. SIMPLE mode issues past the
 * pool with a logged warning instead of refusing. Re-licensing the operations center makes
 * existing sublicenses be signed again.
 */
package com.cloudbees.opscenter.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FixedExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FloatingExecutorsStrategy;
import hudson.license.License;
import org.junit.jupiter.api.Test;

class PeriodicCheckTest extends LicensingTestBase {

    @Test
    void periodicCheckVisitsDueControllersAndReportsFailures() throws Exception {
        licenseOperationsCenter(pool(1, 10, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FloatingExecutorsStrategy()), 2);
        ConnectedMaster beta = connect(add("beta", new FloatingExecutorsStrategy()), 2);
        // gamma is added but never connected, so the check can only list it as offline and never
        // checked.
        add("gamma", new FloatingExecutorsStrategy());
        assertNotNull(controllerLicense(alpha));
        // FULL mode refuses the controller that does not fit in the pool
        assertNull(controllerLicense(beta));

        String log = runPeriodicCheck();
        // alpha holds a license, so the log has no expiry line for it; beta's refusal shows up as
        // an expiry line together with the capacity reason.
        assertFalse(log.contains("expires on controller: alpha"), log);
        assertTrue(log.contains("expires on controller: beta"), log);
        assertTrue(log.contains("Insufficient license capacity remaining in the pool"), log);
        assertTrue(log.contains("gamma\n  Offline\n  Never checked\n  WARNING: License is likely expired"), log);
        assertTrue(alert().isActive());
        // gamma gets a warning in the log but is left out of the alert, so the failure count is 1
        // and names only beta.
        assertEquals("Sub-license check failed for 1 controllers: beta", alert().getStatus());
    }

    @Test
    void simpleModeIssuesPastThePoolWithAWarning() throws Exception {
        licenseOperationsCenter(pool(1, 10, 0, LicensingMode.SIMPLE));
        connect(add("alpha", null), 2);
        ConnectedMaster beta = connect(add("beta", null), 2);

        // The same one-controller pool that refuses beta in FULL mode still licenses it here; the
        // refusal becomes a warning in beta's log.
        assertNotNull(controllerLicense(beta));
        assertTrue(beta.getLog().contains("Refresh license despite insufficient capacity."));
    }

    @Test
    void operationsCenterLicenseUpdateReissuesSublicenses() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(2)), 2);

        License updated = licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        // The re-issue is waited for rather than checked at once, because it may happen after
        // licenseOperationsCenter returns.
        await(() -> {
            try {
                // The sublicense counts as re-issued once its issuer equals the subject of the new
                // operations-center certificate. Checked exceptions from reading the license are
                // rethrown unchecked as AssertionError.
                return controllerLicense(alpha).getCert().getIssuerX500Principal().equals(updated.getCert().getSubjectX500Principal());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
