/*
 * Checks that the Java 17 monitor follows the running JVM's feature version for the operations
 * center, and lists connected controllers by name. Every expectation depends on whether the test
 * JVM is on 17, so the test passes on any version.
 */
package com.cloudbees.opscenter.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cloudbees.opscenter.server.properties.LicensingTestBase;
import hudson.ExtensionList;
import hudson.remoting.Channel;
import java.util.Set;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.Test;

class Jdk17DeprecationMonitorTest extends LicensingTestBase {

    @Test
    void listsControllersOnJava17UntilTheyDisconnect() {
        boolean on17 = Runtime.version().feature() == 17;
        ConnectedMaster alpha = connect(add("alpha", null), 1);
        ConnectedMaster beta = connect(add("beta", null), 1);
        Jdk17DeprecationMonitor monitor = ExtensionList.lookupSingleton(Jdk17DeprecationMonitor.class);

        assertEquals(on17, monitor.isOperationsCenterOnJdk17());
        assertEquals(on17, monitor.isActivated());
        // Off Java 17 the list is the empty string, and "".split(", ") yields one empty element,
        // hence Set.of("").
        assertEquals(on17 ? Set.of("alpha", "beta") : Set.of(""), Set.of(monitor.getControllersOnJdk17().split(", ")));

        beta.onDisconnected();
        assertEquals(on17 ? "alpha" : "", monitor.getControllersOnJdk17());

        Channel closed = new Channel("closed", new Jenkins(1));
        closed.close();
        // Reconnecting alpha over an already closed channel is expected to leave the listing
        // exactly as it was.
        alpha.onConnected(closed);
        assertEquals(on17 ? "alpha" : "", monitor.getControllersOnJdk17());
    }
}
