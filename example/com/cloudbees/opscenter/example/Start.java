// The start: does the host's part and no more. It starts the operations center's instance, connects two
// controllers (each its own instance, behind a channel), runs the periodic license check once and prints what the
// host's screens would show. It installs no license, so it shows the operations center without one.
package com.cloudbees.opscenter.example;

import com.cloudbees.jenkins.plugin.metrics.views.Alerter;
import com.cloudbees.jenkins.plugins.license.RenewalSource;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.Jdk17DeprecationMonitor;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.Details;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.LicensingListViewColumn;
import hudson.ExtensionList;
import hudson.model.AdministrativeMonitor;
import hudson.remoting.Channel;
import java.util.List;
import jenkins.model.Jenkins;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        // The number passed to each instance is the one that LicensingTestBase.connect passes as a
        // controller's executor count. Here the operations center gets 2, and the two controller
        // instances below get 4 and 8.
        Jenkins operationsCenter = new Jenkins(2);
        operationsCenter.start();
        ConnectedMaster alpha = new ConnectedMaster(operationsCenter, "alpha");
        ConnectedMaster beta = new ConnectedMaster(operationsCenter, "beta");
        // Each property is added before its controller connects. ConnectedMaster.onConnected only
        // notifies the properties already in its list, and addProperty sets the owner that the
        // property needs by then.
        for (ConnectedMaster master : List.of(alpha, beta)) {
            master.addProperty(new ConnectedMasterLicenseServerProperty());
            operationsCenter.putItem(master);
        }
        // Only alpha declares a capability. It uses the class name because checkCapability(Class)
        // compares against getName(), so alpha.checkCapability(RenewalSource.class) is true and
        // beta's is false.
        alpha.onConnected(new Channel("alpha", new Jenkins(4)), RenewalSource.class.getName());
        beta.onConnected(new Channel("beta", new Jenkins(8)));

        System.out.println("== Periodic license check");
        // With no license installed, this single run shows how the check treats both controllers
        // against an empty pool.
        ExtensionList.lookupSingleton(ConnectedMasterLicenseServerProperty.PeriodicWorkImpl.class).run();

        System.out.println("== Administrative monitors");
        printMonitors();

        // No ACL context is set in main, so hasPermission reflects whatever identity the caller
        // runs as.
        System.out.println("== Licensing column (shown: " + new LicensingListViewColumn().hasPermission() + ")");
        for (ConnectedMaster master : List.of(alpha, beta)) {
            print(master.getFullDisplayName(), new LicensingListViewColumn().getDetails(master));
        }
        // The group details for the whole instance sum across every controller, as
        // LicensingAlertTest checks against alpha's own key.
        print("all", Details.get(operationsCenter));

        System.out.println("== Licensing alert");
        ExtensionList.lookupSingleton(Alerter.class).run();

        System.out.println("== Disconnecting beta");
        // Disconnecting clears beta's channel and notifies listeners, so the second monitor
        // listing can differ from the first.
        beta.onDisconnected();
        printMonitors();
    }

    /**
     * Prints the name of every activated monitor. It then prints the Java 17 monitor's two values
     * whether or not that monitor is activated.
     */
    private static void printMonitors() {
        for (AdministrativeMonitor monitor : ExtensionList.lookup(AdministrativeMonitor.class)) {
            if (monitor.isActivated()) {
                System.out.println(monitor.getDisplayName());
            }
        }
        Jdk17DeprecationMonitor jdk17 = ExtensionList.lookupSingleton(Jdk17DeprecationMonitor.class);
        System.out.println("  operations center on Java 17: " + jdk17.isOperationsCenterOnJdk17());
        System.out.println("  controllers on Java 17: " + jdk17.getControllersOnJdk17());
    }

    private static void print(String name, Details details) {
        System.out.printf("  %s: %d controllers, %d executors, %d leased executors%n",
                name, details.getMasters(), details.getExecutors(), details.getLeasedExecutors());
    }
}
