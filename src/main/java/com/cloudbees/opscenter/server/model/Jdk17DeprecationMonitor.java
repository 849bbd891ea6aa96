/*
 * Raises an administrative warning when the operations center itself, or any connected controller,
 * runs on Java feature release 17. When a controller connects, a listener asks it for its Java
 * feature version over its remoting channel. It then records or clears that controller in a map
 * held by the single monitor instance, and disconnection also clears it. The monitor is active
 * while the local runtime is 17 or the map is non-empty, and it lists the recorded display names
 * joined by commas.
 */
package com.cloudbees.opscenter.server.model;

import com.cloudbees.opscenter.security.OperationsCenterToClientMasterCallable;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.AdministrativeMonitor;
import hudson.remoting.Channel;

import java.io.IOException;
import java.io.Serial;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An administrative monitor to warn about the deprecation of JDK 17.
 */
@Extension
public class Jdk17DeprecationMonitor extends AdministrativeMonitor {

    private static final int DEPRECATED_MAJOR_VERSION = 17;

    /**
     * Keyed by controller id name, so a reconnect overwrites rather than duplicates an entry;
     * values are the display names shown in the warning.
     */
    private final Map<String, String> controllersOnJdk17 = new ConcurrentHashMap<>();

    @Override
    public String getDisplayName() {
        return Messages.Jdk17DeprecationMonitor_DisplayName();
    }

    @Override
    public boolean isActivated() {
        return isOperationsCenterOnJdk17() ||
               !controllersOnJdk17.isEmpty();
    }

    public boolean isOperationsCenterOnJdk17() {
        return Runtime.version().feature() == DEPRECATED_MAJOR_VERSION;
    }

    public String getControllersOnJdk17() {
        return String.join(", ", controllersOnJdk17.values());
    }

    @Extension
    public static class Listener extends ConnectedMasterListener {

        private static final Logger LOGGER = Logger.getLogger(Listener.class.getName());

        @Override
        public void onConnected(ConnectedMaster cm) {
            Channel channel = cm.getChannel();
            // With no channel the version cannot be asked, so any earlier entry for this
            // controller is left unchanged.
            if (channel == null) {
                return;
            }
            final int majorVersion;
            try {
                majorVersion = channel.call(new GetJavaMajorVersionCallable());
            } catch (Exception e) {
                LOGGER.log(Level.FINE, e, () -> "Cannot check JDK version for controller [" + cm.getName() + "]");
                return;
            }

            final Jdk17DeprecationMonitor monitor = ExtensionList.lookupSingleton(Jdk17DeprecationMonitor.class);
            // Any other answer, such as 21, removes the entry, so upgrading a controller clears it
            // on its next connect.
            if (majorVersion == DEPRECATED_MAJOR_VERSION) {
                monitor.controllersOnJdk17.put(cm.getIdName(), cm.getFullDisplayName());
            } else {
                monitor.controllersOnJdk17.remove(cm.getIdName());
            }
        }

        @Override
        public void onDisconnected(ConnectedMaster cm) {
            ExtensionList.lookupSingleton(Jdk17DeprecationMonitor.class).controllersOnJdk17.remove(cm.getIdName());
        }
    }
    
    private static class GetJavaMajorVersionCallable extends OperationsCenterToClientMasterCallable<Integer, IOException> {

            @Serial
            private static final long serialVersionUID = 1;

            @Override
            public Integer call() {
                // Runs on the controller, so this reports the controller's JVM rather than the
                // operations center's.
                return Runtime.version().feature();
            }
        }
}
