/*
 * Checks which licensing strategies the controller property offers and picks by default, which
 * validation messages its form checks give, and what each strategy counts against the pool. Each
 * test first licenses the operations center with a pool, and then queries the static
 * DescriptorImpl methods or strategy descriptors looked up as singletons. Offers, defaults and
 * check results all follow the most recent licenseOperationsCenter call, so the order of steps
 * inside a test matters. A property serialized with XStream under one license is read back under
 * later licenses to show how a stored strategy is mapped.
 */
package com.cloudbees.opscenter.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cloudbees.jenkins.plugins.license.nectar.NectarUsersEntitlement;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.ClientMasterTestInstanceStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.DescriptorImpl;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FixedExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FloatingExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.LimitedFloatingExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.NoExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.NoLicensingStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.PerUserLicensingStrategy;
import com.thoughtworks.xstream.XStream;
import hudson.ExtensionList;
import hudson.util.FormValidation;
import java.util.Set;
import java.util.TreeSet;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.Test;

class StrategyTest extends LicensingTestBase {

    /**
     * Gathers the simple class names of the offered strategy descriptors into a TreeSet, so
     * comparing with Set.of ignores order.
     */
    private static Set<String> offered() {
        Set<String> names = new TreeSet<>();
        DescriptorImpl.getStrategyDescriptors().forEach(d -> names.add(d.clazz.getSimpleName()));
        return names;
    }

    @Test
    void defaultAndOfferedStrategiesFollowTheLicense() throws Exception {
        // No licenseOperationsCenter call has been made yet in this test, and the default is then
        // NoLicensingStrategy.
        assertInstanceOf(NoLicensingStrategy.class, DescriptorImpl.defaultStrategy());

        licenseOperationsCenter(pool(5, 20, 1, LicensingMode.FULL));
        assertInstanceOf(FloatingExecutorsStrategy.class, DescriptorImpl.defaultStrategy());
        // A FULL pool whose third argument is 1 offers all seven strategies.
        assertEquals(Set.of("ClientMasterTestInstanceStrategy", "FixedExecutorsStrategy", "FloatingExecutorsStrategy",
                "LimitedFloatingExecutorsStrategy", "NoExecutorsStrategy", "NoLicensingStrategy", "PerUserLicensingStrategy"), offered());
        ConnectedMasterLicenseServerProperty property = new ConnectedMasterLicenseServerProperty();
        property.setStrategy(new FixedExecutorsStrategy(2));
        // The property is serialized while FixedExecutorsStrategy is still allowed, so the later
        // loads show how a stored strategy that is no longer offered gets mapped.
        String stored = new XStream().toXML(property);

        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.SIMPLE));
        // SIMPLE mode narrows the offer to the floating and per-user strategies. setStrategy then
        // rejects a fixed strategy, and the stored fixed configuration loads as floating.
        assertEquals(Set.of("FloatingExecutorsStrategy", "PerUserLicensingStrategy"), offered());
        assertThrows(IllegalArgumentException.class, () -> property.setStrategy(new FixedExecutorsStrategy(2)));
        assertInstanceOf(FloatingExecutorsStrategy.class, load(stored).getStrategy());

        // With a users entitlement added, per-user becomes the default, and the same stored fixed
        // configuration now loads as per-user even in FULL mode.
        licenseOperationsCenter(new NectarUsersEntitlement(10), pool(5, 20, 0, LicensingMode.FULL));
        assertInstanceOf(PerUserLicensingStrategy.class, DescriptorImpl.defaultStrategy());
        assertInstanceOf(PerUserLicensingStrategy.class, load(stored).getStrategy());
    }

    /**
     * XStream's default security rejects types that have not been allowed, so types under
     * com.cloudbees are allowed before the stored XML is parsed.
     */
    private static ConnectedMasterLicenseServerProperty load(String xml) {
        XStream xstream = new XStream();
        xstream.allowTypesByWildcard(new String[] {"com.cloudbees.**"});
        return (ConnectedMasterLicenseServerProperty) xstream.fromXML(xml);
    }

    @Test
    void formChecksWarnInSimpleAndRejectInFull() throws Exception {
        licenseOperationsCenter(pool(2, 10, 1, LicensingMode.FULL));
        // alpha holds 7 executors, which leaves the 3 that the error messages report. beta is
        // added with 0 executors but is not connected.
        connect(add("alpha", new FixedExecutorsStrategy(7)), 7);
        ConnectedMaster beta = add("beta", new FixedExecutorsStrategy(0));
        FixedExecutorsStrategy.DescriptorImpl fixed = ExtensionList.lookupSingleton(FixedExecutorsStrategy.DescriptorImpl.class);
        LimitedFloatingExecutorsStrategy.DescriptorImpl limited =
                ExtensionList.lookupSingleton(LimitedFloatingExecutorsStrategy.DescriptorImpl.class);
        NoExecutorsStrategy.DescriptorImpl noExecutors = ExtensionList.lookupSingleton(NoExecutorsStrategy.DescriptorImpl.class);

        // For beta, 3 executors fit and 4 do not, and fixed and limited-floating give the same
        // message.
        assertCheck("OK", fixed.doCheckExecutors(beta, 3));
        assertCheck("ERROR: Insufficient executors remaining in the license pool: 3 executors left", fixed.doCheckExecutors(beta, 4));
        assertCheck("ERROR: Insufficient executors remaining in the license pool: 3 executors left", limited.doCheckExecutorLimit(beta, 4));
        assertCheck("OK", noExecutors.doCheckMasterLimit(beta, 0));
        // A null controller is refused for lack of a controller slot even with 0 executors, while
        // beta, which is already added, passes the same check.
        assertCheck("ERROR: Insufficient controllers remaining in the license pool", noExecutors.doCheckMasterLimit(null, 0));
        assertCheck("ERROR: Insufficient controllers remaining in the license pool", fixed.doCheckExecutors(null, 1));
        assertCheck("ERROR: Insufficient controllers remaining in the license pool", limited.doCheckExecutorLimit(null, 1));
        // The test-instance check passes even for a null controller, unlike the no-executors check
        // above.
        assertCheck("OK", ExtensionList.lookupSingleton(ClientMasterTestInstanceStrategy.DescriptorImpl.class).doCheckMasterLimit(null, 0));
        // NoLicensingStrategy does not report an error; it only warns that no license will be
        // issued.
        assertCheck("WARNING: The controller will not be issued a license",
                ExtensionList.lookupSingleton(NoLicensingStrategy.DescriptorImpl.class).doCheckMasterLimit(beta, 0));

        // Under SIMPLE mode with the same figures, each earlier ERROR comes back as a WARNING with
        // the same text.
        licenseOperationsCenter(pool(2, 10, 1, LicensingMode.SIMPLE));
        assertCheck("WARNING: Insufficient executors remaining in the license pool: 3 executors left", fixed.doCheckExecutors(beta, 4));
        assertCheck("WARNING: Insufficient executors remaining in the license pool: 3 executors left", limited.doCheckExecutorLimit(beta, 4));
        assertCheck("WARNING: Insufficient controllers remaining in the license pool", noExecutors.doCheckMasterLimit(null, 0));
        assertCheck("WARNING: Insufficient controllers remaining in the license pool", fixed.doCheckExecutors(null, 1));
    }

    /**
     * Compares by toString, so each expected string fixes both the kind and the message text.
     */
    private static void assertCheck(String expected, FormValidation validation) {
        assertEquals(expected, validation.toString());
    }

    @Test
    void strategiesCountWhatTheyLicense() throws Exception {
        licenseOperationsCenter(pool(5, 20, 1, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new NoLicensingStrategy()), 6);
        ConnectedMasterLicenseServerProperty property = property(alpha);
        assertCount(0, 0, 0, property.getStrategy().getLicensingCount());
        property.setStrategy(new NoExecutorsStrategy());
        assertCount(1, 0, 0, property.getStrategy().getLicensingCount());
        property.setStrategy(new FixedExecutorsStrategy(3));
        assertCount(1, 3, 0, property.getStrategy().getLicensingCount());
        property.setStrategy(new ClientMasterTestInstanceStrategy());
        // The test-instance property reports 5 executors here, not the controller's 6, and counts
        // only in the third position.
        assertEquals(5, property.getExecutors());
        assertCount(0, 0, 1, property.getStrategy().getLicensingCount());
        property.setStrategy(new LimitedFloatingExecutorsStrategy(4));
        // Limited floating counts its limit of 4, not the 6 the controller has.
        assertCount(1, 4, 0, property.getStrategy().getLicensingCount());
        property.setStrategy(new FloatingExecutorsStrategy());
        // Floating counts the controller's own executors: 6, as connected.
        assertCount(1, 6, 0, property.getStrategy().getLicensingCount());

        // The executor count is changed on the controller itself over its channel, with no
        // reconnect, and the floating count still follows it to 9.
        alpha.getChannel().call(() -> {
            Jenkins.get().setNumExecutors(9);
            return null;
        });
        assertCount(1, 9, 0, property.getStrategy().getLicensingCount());
        alpha.onDisconnected();
        // After the disconnect, the floating count keeps the last known value of 9.
        assertCount(1, 9, 0, property.getStrategy().getLicensingCount());

        licenseOperationsCenter(pool(5, 20, 1, LicensingMode.SIMPLE));
        connect(alpha, 6);
        property.setStrategy(new ClientMasterTestInstanceStrategy());
        // Under SIMPLE mode, the test-instance strategy also reports the controller's 6 executors
        // alongside its test-instance count.
        assertCount(0, 6, 1, property.getStrategy().getLicensingCount());
    }
}
