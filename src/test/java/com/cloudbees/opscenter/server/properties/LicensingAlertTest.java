/*
 * Tests how the licensing alert's status follows the installed license and failing controllers. It
 * also tests the licensing column's per-controller and group details and who may see the column.
 * Each test gets a fresh operations center from LicensingTestBase.
 */
package com.cloudbees.opscenter.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.model.SlaveTraderExecutorUsage;
import com.cloudbees.opscenter.server.model.SlaveTraderItem;
import com.cloudbees.opscenter.server.persistence.LeaseRecord;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.Details;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FixedExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.LicensingAlert;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.LicensingListViewColumn;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.NoLicensingStrategy;
import hudson.ExtensionList;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.List;
import org.junit.jupiter.api.Test;

class LicensingAlertTest extends LicensingTestBase {

    /**
     * The alert is looked up again on every call, so each assertion sees the current conditions.
     */
    private static void assertAlert(boolean active, String status) {
        LicensingAlert alert = alert();
        assertEquals(active, alert.isActive());
        assertEquals(status, alert.getStatus());
    }

    @Test
    void alertFollowsLicenseCapacityAndFailingControllers() throws Exception {
        // Each licenseOperationsCenter call replaces the previous license. The sequence steps
        // through no license, a license without an OperationsCenterEntitlement, a pool with 2
        // controllers but 0 executors, and finally a usable pool.
        assertAlert(true, "The operations center has no license");
        licenseOperationsCenter();
        assertAlert(true, "The operations center license is not valid for connected controllers");
        licenseOperationsCenter(pool(2, 0, 0, LicensingMode.FULL));
        assertAlert(true, "No executors available in the license pool");
        licenseOperationsCenter(pool(2, 10, 0, LicensingMode.FULL));
        assertAlert(false, "OK");

        ConnectedMaster alpha = add("alpha", new FixedExecutorsStrategy(1));
        // Reporting alpha as a failed check turns the alert on, and the status gives the count and
        // names of the failing controllers.
        ExtensionList.lookupSingleton(ConnectedMasterLicenseServerProperty.AlertSource.class).reportChecks(List.of(alpha));
        assertAlert(true, "Sub-license check failed for 1 controllers: alpha");
        // Removing the failed controller's item is enough to bring the alert back to OK.
        oc.remove(alpha);
        assertAlert(false, "OK");
    }

    @Test
    void detailsCountLicensedControllersAndLeasesForAdministrators() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(3)), 3);
        ConnectedMaster beta = add("beta", new NoLicensingStrategy());
        SlaveTraderItem trader = new SlaveTraderItem(oc, "trader");
        oc.putItem(trader);
        trader.lease(new LeaseRecord("lease-1"), alpha);
        trader.setExecutorUsage(new SlaveTraderExecutorUsage(2, true));
        LicensingListViewColumn column = new LicensingListViewColumn();

        // The sort key is a zero-padded string of 5-digit controllers, 6-digit executors and
        // 6-digit leased executors. Alpha has 1 controller, 3 executors from its fixed strategy,
        // and 2 leased executors from the trader's usage.
        assertEquals("00001:000003:000002", column.getDetails(alpha).getSortKey());
        trader.lease(new LeaseRecord("lease-2"), alpha);
        // A second lease of the same trader leaves the key unchanged, so the 2 provisioned
        // executors are not counted twice.
        assertEquals("00001:000003:000002", column.getDetails(alpha).getSortKey());
        // Beta is unconnected and has no licensing strategy, so every field is zero.
        assertEquals("00000:000000:000000", column.getDetails(beta).getSortKey());
        // An item that is not a connected controller yields no details.
        assertNull(column.getDetails(trader));
        Details all = Details.get(oc);
        assertTrue(all.isGroup());
        // The group total equals alpha's key because beta adds nothing.
        assertEquals("00001:000003:000002", all.getSortKey());

        // Permission depends on the identity in the current ACL context: the registered
        // administrator sees the column and "bob" does not.
        oc.addAdministrator("admin");
        try (ACLContext ignored = ACL.as("admin")) {
            assertTrue(column.hasPermission());
        }
        try (ACLContext ignored = ACL.as("bob")) {
            assertFalse(column.hasPermission());
        }
    }
}
