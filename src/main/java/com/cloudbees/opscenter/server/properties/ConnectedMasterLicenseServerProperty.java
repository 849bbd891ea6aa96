/*
 * Decides, for each connected controller, whether it gets a sub-license from the operations
 * center, and keeps that sub-license installed and current. The property holds a LicenseStrategy
 * picked from descriptors that are filtered by licensing mode and by the controller in the current
 * web request. check() asks the controller over its remoting channel for expiry, executor count,
 * key and instance id, then signs and installs a new certificate with the operations center
 * license's own key when needed. Checks are started by a periodic task, by connect, modify and
 * license-update listeners, and by a renewal source the controller can call; the results feed a
 * monitoring alert. The transient nextCheck timestamp is the state that schedules checks and
 * limits how long an offline controller is tolerated.
 */
package com.cloudbees.opscenter.server.properties;

import com.cloudbees.commons.futures.ExportableFuture;
import com.cloudbees.jenkins.plugin.metrics.views.Alerter;
import com.cloudbees.jenkins.plugins.license.BootHook;
import com.cloudbees.jenkins.plugins.license.RenewalSource;
import com.cloudbees.jenkins.plugins.license.nectar.ExecutorOverage;
import com.cloudbees.jenkins.plugins.license.nectar.NectarEntitlement;
import com.cloudbees.jenkins.plugins.license.nectar.NectarUsersEntitlement;
import com.cloudbees.opscenter.context.ServiceRegistry;
import com.cloudbees.opscenter.security.OperationsCenterToClientMasterCallable;
import com.cloudbees.opscenter.server.license.OperationsCenterEntitlement;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.ConnectedMasterDescriptor;
import com.cloudbees.opscenter.server.model.ConnectedMasterListener;
import com.cloudbees.opscenter.server.model.ConnectedMasterProperty;
import com.cloudbees.opscenter.server.model.ConnectedMasterPropertyDescriptor;
import com.cloudbees.opscenter.server.model.OperationsCenter;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingCount;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.model.SlaveTraderExecutorUsage;
import com.cloudbees.opscenter.server.model.SlaveTraderItem;
import com.cloudbees.opscenter.server.persistence.LeaseRecord;
import com.cloudbees.opscenter.server.sublicensing.SublicenseFactory;
import com.cloudbees.opscenter.server.view.ConnectedMasterListViewColumnDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Injector;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.Util;
import hudson.license.License;
import hudson.license.LicenseKeyData;
import hudson.license.LicenseListener;
import hudson.license.LicenseManager;
import hudson.license.LicenseProperty;
import hudson.license.RegistrationHandler;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Action;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.ModelObject;
import hudson.model.TaskListener;
import hudson.remoting.Channel;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.util.CopyOnWriteList;
import hudson.util.DaemonThreadFactory;
import hudson.util.ExceptionCatchingThreadFactory;
import hudson.util.FormValidation;
import hudson.views.ListViewColumn;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jenkins.bouncycastle.api.PEMEncodable;
import jenkins.model.Jenkins;
import jenkins.util.Timer;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.variant.OptionalExtension;
import org.jvnet.localizer.Localizable;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.Stapler;

/**
 * Connected controller property that manages the sub-license issued to the controller.
 */
public class ConnectedMasterLicenseServerProperty extends ConnectedMasterProperty {

    /**
     * The renewal source exported to the controller so that it can request a license renewal.
     */
    private transient RenewalSource renewalSource = new RenewalSourceImpl();

    /**
     * The {@link LicenseStrategy}.
     */
    private LicenseStrategy strategy;

    private static final Logger LOGGER = Logger.getLogger(ConnectedMasterLicenseServerProperty.class.getName());

    /**
     * The number of milliseconds between license checks (unless the license is determined to be close to expiry).
     */
    private static long LICENSE_CHECK_PERIOD =
            TimeUnit.MINUTES.toMillis(Long.getLong(ConnectedMasterLicenseServerProperty.class.getName() + ".LICENSE_CHECK_PERIOD",
                    TimeUnit.HOURS.toMinutes(2)));

    /**
     * The minimal remaining validity of a license, in milliseconds. A license that expires sooner than this is renewed.
     */
    private static long LICENSE_CHECK_MIN_REMAINING =
            TimeUnit.MINUTES.toMillis(Long.getLong(ConnectedMasterLicenseServerProperty.class.getName() + ".LICENSE_CHECK_MIN_REMAINING",
                    TimeUnit.HOURS.toMinutes(8)));

    /**
     * The number of seconds for which a license renewal is allowed to run before being cancelled.
     */
    private static long LICENSE_RENEWAL_TIMEOUT_WINDOW =
            TimeUnit.MINUTES.toSeconds(Long.getLong(ConnectedMasterLicenseServerProperty.class.getName() + ".LICENSE_RENEWAL_TIMEOUT_WINDOW",
                    5));

    /**
     * Force sub-license property
     */
    @VisibleForTesting
    static boolean FORCE_SUBLICENSE_REFRESH;

    static {
        // Runs once when the class loads, so the force-refresh flag reflects the system property
        // as it was at first use. The reader is package-visible so it can be run again after the
        // property changes.
        ConnectedMasterLicenseServerProperty.readForceSublicenseRefreshSystemProp();
    }

    /**
     * The next scheduled time to check the license.
     */
    private transient volatile long nextCheck;


    /**
     * A null strategy falls back to the default one, and a strategy whose descriptor is not in the
     * currently allowed list is rejected with IllegalArgumentException. The allowed list depends
     * on the licensing mode and on any controller found in the current web request, so the same
     * strategy can pass in one request and fail in another. The chosen strategy always gets this
     * property as owner, which floating strategies need in order to ask the controller for its
     * executor count.
     */
    @Deprecated
    public ConnectedMasterLicenseServerProperty(@CheckForNull LicenseStrategy strategy) {
        if(strategy == null) {
            this.strategy = DescriptorImpl.defaultStrategy();
        } else if(! DescriptorImpl.getStrategyDescriptors().contains(strategy.getDescriptor())) {
            throw new IllegalArgumentException(strategy + " is not allowed in this context.");
        } else {
            this.strategy = strategy;
        }
        this.strategy.setOwner(this);
    }

    /**
     * Form-binding entry point that starts with the default strategy, so the property never lacks
     * one. setStrategy then replaces it when the submitted form carries a strategy.
     */
    @DataBoundConstructor
    public ConnectedMasterLicenseServerProperty() {
        this.strategy = DescriptorImpl.defaultStrategy();
        this.strategy.setOwner(this);
    }

    /**
     * Applies the same rules as the legacy constructor: null means the default, and disallowed
     * descriptors throw. The owner link is set again on every assignment because strategies keep
     * only a transient back-reference.
     */
    @DataBoundSetter
    public void setStrategy(@CheckForNull LicenseStrategy strategy) {
        if (strategy == null) {
            this.strategy = DescriptorImpl.defaultStrategy();
        } else if(! DescriptorImpl.getStrategyDescriptors().contains(strategy.getDescriptor())) {
            throw new IllegalArgumentException(strategy + " is not allowed in this context.");
        } else {
            this.strategy = strategy;
        }
        this.strategy.setOwner(this);
    }

    /**
     * When the property is absent the flag is true, so sub-licenses are refreshed on connect by
     * default. When the property is present, Boolean.getBoolean reads it again and gives true only
     * for the text true in any letter case; for example a value of false or of no both give false.
     */
    @VisibleForTesting
    static void readForceSublicenseRefreshSystemProp() {
        String sysPropName = ConnectedMasterLicenseServerProperty.class.getName() + ".FORCE_SUBLICENSE_REFRESH";
        FORCE_SUBLICENSE_REFRESH = System.getProperty(sysPropName) != null ?
                Boolean.getBoolean(sysPropName) : true;
    }

    /**
     * Restores a default strategy when the field is null, a case readResolve leaves as it is.
     * check() reads the field directly at strategy.getLicensingCount() only after isSublicense()
     * has passed through here, so the field is filled by then.
     */
    @NonNull
    public LicenseStrategy getStrategy() {
        if (strategy == null) {
            strategy = DescriptorImpl.defaultStrategy();
            strategy.setOwner(this);
        }
        return strategy;
    }


    /**
     * Runs after loading from disk, and must set the owner link again because it is transient.
     * When the operations center is per-user licensed, any strategy other than
     * PerUserLicensingStrategy is replaced by the default. In executor-based mode the stored
     * strategy is kept. A null strategy is left for getStrategy() to fill.
     */
    private Object readResolve() throws ObjectStreamException {
        if (strategy != null) {
            if(strategy instanceof PerUserLicensingStrategy || !isPerUserLicensed()) {
                strategy.setOwner(this);
            } else {
                strategy = DescriptorImpl.defaultStrategy();
                strategy.setOwner(this);
            }
        }
        return this;
    }

    /**
     * NoLicensingStrategy is the only strategy shown here that returns false, and check() then
     * purges the controller's sub-license instead of issuing one.
     */
    public boolean isSublicense() {
        return getStrategy().isIssueLicense();
    }

    public boolean isTestMaster() {
        return getStrategy().isTestMaster();
    }

    /**
     * Delegates to the strategy. For floating strategies this makes a synchronous remote call to
     * the controller on each read, so callers such as Details can wait on the channel.
     */
    public int getExecutors() {
        return getStrategy().getExecutors();
    }

    public static boolean isPerUserLicensed() {
        return OperationsCenter.getInstance().isPerUserLicensed();
    }

    @Override
    public @NonNull Collection<? extends Action> getConnectedMasterActions(@NonNull ConnectedMaster m) {
        return Collections.emptyList();
    }

    /**
     * Runs when the controller is released. If the channel is still usable, the controller is told
     * to clear its license. Failures to reach it do not stop the release.
     */
    @Override
    public void onReleasing() {
        if (owner != null) {
            Channel channel = owner.getChannel();
            if (channel != null && !channel.isClosingOrClosed()) {
                try {
                    channel.call(new RemoveLicense());
                } catch (IOException | InterruptedException e) {
                }
            }
        }
    }

    /**
     * Installs or withdraws the renewal source on a controller that advertises the RenewalSource
     * capability and whose strategy issues a license. With a usable operations center entitlement,
     * the local RenewalSourceImpl is exported and registered so the controller can ask for
     * renewal. Without one, any earlier registration is cleared.
     */
    @Override
    public void onConnected() {
        if (owner != null && owner.checkCapability(RenewalSource.class) && isSublicense()) {
            RenewalSource renewalSource;
            LicenseManager manager = LicenseManager.getInstance();
            License serverLicense = manager == null ? null : manager.getParsed();
            LicenseProperty entitlement = getOCEntitlement(serverLicense);
            if (entitlement == null) {
                renewalSource = null;
            } else {
                // The field is transient, so it is null after the property has been loaded from
                // disk. It is rebuilt here before being exported.
                if (this.renewalSource == null) {
                    this.renewalSource = new RenewalSourceImpl();
                }
                renewalSource = this.renewalSource;
            }
            Channel channel = owner.getChannel();
            if (channel != null && !channel.isClosingOrClosed()) {
                try {
                    if (renewalSource == null) {
                        ServiceRegistry.clear(channel, RenewalSource.class);
                    } else {
                        // The exported proxy is what gets registered in the ServiceRegistry. The
                        // local object is pinned on the channel so the channel keeps holding it
                        // while the controller may call it.
                        RenewalSource export = channel.export(RenewalSource.class, renewalSource);
                        channel.pin(renewalSource);
                        ServiceRegistry.set(channel, RenewalSource.class, export);
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Could not complete installation of license renewal source", e);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.FINE, "Interrupted while trying to install license renewal source", e);
                }
            }
        }
    }

    /**
     * Non-forced variant, used after a configuration change.
     */
    private void doCheck() {
        this.doCheck(false);
    }
    /**
     * Runs a check and passes the outcome to every LicensingReportAlerter extension, so the alert
     * learns about single-controller results between periodic runs.
     */
    private void doCheck(boolean forceRefresh) {
        boolean result = this.check(forceRefresh);
        ExtensionList.lookup(LicensingReportAlerter.class).forEach(lra -> lra.reportCheck(owner, result));
    }

    /**
     * These overloads default the listener to null and forceRefresh to false. A null listener
     * means progress goes only to the controller's own task log and to LOGGER.
     */
    private boolean check() {
        return this.check(null, false);
    }

    private boolean check(boolean forceRefresh) {
        return this.check(null, forceRefresh);
    }

    private boolean check(TaskListener listener) {
        return this.check(listener, false);
    }

    /**
     * Returns true when the controller's license state is acceptable or nothing can be issued, and
     * false when a needed refresh could not be done. The steps run in this order: purge if no
     * sub-license is wanted; stop if the operations center has no usable entitlement; tolerate an
     * offline controller; decide whether to refresh; check pool capacity; reuse or create the key
     * pair; sign a certificate with the operations center's key; install it. Progress goes to the
     * controller's task log and to the optional listener, and failures also go to LOGGER.
     */
    private boolean check(TaskListener listener, boolean forceRefresh) {
        // Read once per check and passed unchanged to both certificate generation calls below.
        boolean isCmCapableOfAcceptingAnExtendedSublicense =
                owner.checkCapability("com.cloudbees.jenkins.plugins.license.ExtendedSublicenseProperty");
        // This is the controller-side task log. Each step writes to it with a %tc timestamp taken
        // from the new Date argument, while listener output goes to whoever started the check.
        TaskListener log = owner.getTaskListener();
        // OK lets check if we need a sub-license
        if (!isSublicense()) {
            Channel channel = owner.getChannel();
            if (channel != null && !channel.isClosingOrClosed()) {
                try {
                    // clear out any prior license
                    channel.callAsync(new PurgeOperationsCenterLicense(log));
                } catch (IOException e) {
                    log.error("[%tc] Cannot purge the license on %s. Message: %s", new Date(), channel.getName(),
                            e.getMessage());
                    if (listener != null) {
                        listener.error("Cannot purge the license on %s. Message: %s", channel.getName(),
                                e.getMessage());
                    }
                    LOGGER.log(Level.WARNING, "Cannot purge the license on " + channel.getName(), e);
                }
            }
            // License check done :-)
            return true;
        }
        // A missing manager, license or entitlement on the operations center each return true,
        // since nothing can be issued. LicensingAlert.isActive reports the missing license
        // separately.
        try {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager == null) {
                if (listener != null) {
                    listener.error("No Operations Center license"); //TODO Messages
                }
                return true;
            }
            License serverLicense = manager.getParsed();
            if (serverLicense == null) {
                if (listener != null) {
                    listener.error("No Operations Center license"); //TODO Messages
                }
                return true;
            }
            LicenseProperty entitlement = getOCEntitlement(serverLicense);
            if (entitlement == null) {
                if (listener != null) {
                    listener.error("No Operations Center license"); //TODO Messages
                }
                return true;
            }
            Channel channel = owner.getChannel();
            // While the controller is offline, the result depends on how late the check is: it is
            // true while less than a day has passed since nextCheck. For example, a nextCheck 3
            // hours ago gives true and one 25 hours ago gives false. A property never checked has
            // nextCheck 0, so the difference is the whole epoch time and the result is false.
            if (owner.isOffline() || channel == null || channel.isClosingOrClosed()) {
                log.getLogger().printf("[%tc] Connection off-line, cannot check license%n", new Date());
                if (listener != null) { // TODO Messages
                    listener.error("Connection off-line, cannot check license on client controller: %s", owner.getFullName()); //TODO Messages
                }
                // tolerate being off-line for up to a day
                return (System.currentTimeMillis() - nextCheck) < TimeUnit.DAYS.toMillis(1);
            }
            // let's see if we need to renew the license
            boolean refresh =
                    forceRefresh || isRefreshNeeded(channel, listener, log);
            // Computed before the refresh decision because it serves both the executor comparison
            // and the certificate. For floating strategies this asks the controller for its
            // configured count.
            int licensedExecutors = getExecutors();
            // The reasons to refresh are tried in order. First, a forced refresh or a license near
            // expiry. Second, an executor count on the controller's license that differs from the
            // strategy's; this is skipped in per-user mode, where executors do not matter. Third,
            // a controller that reports a missing key or certificate. For example, a license for 4
            // executors while the strategy now wants 6 triggers a refresh.
            if (!refresh) {
                if (!isPerUserLicensed()) { // we have a licensing model where executor count matters for the license
                    Integer executors = channel.call(new GetLicenseExecutors());
                    log.getLogger().printf("[%tc]   Current license is for %d dedicated executors.%n", new Date(),
                            executors);
                    if (listener != null) {
                        listener.getLogger().printf("Current license is for %d dedicated executors", executors);
                    }
                    // A null count means the controller has no parsable license or entitlement,
                    // and this also forces a refresh.
                    refresh = executors == null || executors != licensedExecutors;
                    if (refresh) {
                        log.getLogger().printf("[%tc]   License should be for %d dedicated executors.%n", new Date(),
                                licensedExecutors);
                    }
                }
                if (!refresh) {
                    // Asked only when neither expiry nor executor count called for a refresh.
                    refresh = channel.call(new GetIfNeedLicenseRefresh());
                }
            }

            /* we are going to refresh license... we need to check that we can issue more licenses
            before doing so */
            if (refresh) {

                // Capacity compares the usage figure returned for this controller plus this
                // strategy's request against the licensed limit. In SIMPLE mode an overrun is only
                // logged and the license is still issued. In other modes it ends the check with
                // false and leaves the current license in place.
                if (!isPerUserLicensed()) { // only count executors at this time for non RBAC licenses.
                    // but we should check we have enough if we increase this controller's executors
                    OperationsCenter.LicensingCount licensingLimit = OperationsCenter.getInstance().getLicensingLimit();
                    OperationsCenter.LicensingCount licensingCount = OperationsCenter.getInstance().getLicensingCount(owner);
                    LicensingCount licensingRequest = strategy.getLicensingCount();
                    if (!licensingLimit.isTotalOk(licensingCount, licensingRequest)) {
                        String usageInfo = String.format("" +
                                        "        Current Usage: %s;%n" +
                                        "        Limit:         %s;%n" +
                                        "        Request:       %s;"
                                , licensingCount, licensingLimit, licensingRequest);
                        String usageInfoForLogging = String.format("Current Usage: %s; Limit: %s; Request: %s",
                                                                   licensingCount, licensingLimit, licensingRequest);
                        // in simple licensing, log a top level warning on the controller failing, but allow it to be re-issued
                        // in full licensing return error on the controller invalidating it
                        if (OperationsCenter.LicensingMode.SIMPLE != OperationsCenter.getLicensingMode()) {
                            log.error("[%tc] Insufficient license capacity remaining in the pool to refresh license.%n" + usageInfo);
                            if (listener == null) {
                                LOGGER.log(Level.WARNING, "Could not refresh license for {0} due to insufficient license capacity. {1}",
                                           new Object[]{owner.getFullName(), usageInfoForLogging});
                            } else {
                                listener.error("[%tc] Insufficient license capacity remaining in the pool to refresh license.%n" + usageInfo);
                            }
                            return false;
                        } else {
                           log.error("Refresh license despite insufficient capacity.%n" + usageInfo);
                            if (listener == null) {
                                LOGGER.log(Level.WARNING, "Refresh license despite insufficient capacity for {0}. {1}",
                                           new Object[]{owner.getFullName(), usageInfoForLogging});
                            } else {
                                listener.error("Refresh license despite insufficient capacity.%n" + usageInfo);
                            }
                        }
                    }
                }
                // OK we want to refresh the license, ask the controller for its instance id
                String instanceId;
                try {
                    // The instance id is passed into the certificate, so a failure to retrieve it,
                    // or a null id, ends the check with false before any key work.
                    instanceId = channel.call(new GetInstanceId());
                } catch (IOException e) {
                    logFatalException(e, listener, "Could not retrieve instance id", log);
                    LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() + ". Could not retrieve instance id", e);
                    return false;
                }
                if (instanceId == null) {
                    log.fatalError("[%tc] Retrieved instance id is empty", new Date()); // TODO Messages
                    if (listener != null) {
                        listener.fatalError("Retrieved instance id is empty"); // TODO Messages
                    }
                    LOGGER.log(Level.WARNING, "Could not refresh license for {0} as retrieved instance id is empty", owner.getFullName());
                    return false;
                }
                log.getLogger().printf("[%tc] Issuing new license%n", new Date()); // TODO Messages
                if (listener != null) {
                    listener.getLogger().printf("Issuing new license for %s%n", owner.getFullName()); // TODO Messages
                }

                // this should be the case as a sub-license should always have a key, but safety first
                String encodedKey = null;
                // A failure to read the existing key is logged as a plain error, not a fatal one,
                // because the code then goes on to generate a new key pair.
                try {
                    encodedKey = channel.call(new GetLicenseKey());
                } catch (IOException e) {
                    logErrorException(e, listener, "Could not retrieve existing license key", log);
                }

                PrivateKey privateKey = null;
                PublicKey publicKey = null;
                // Reusing the controller's current key pair keeps its key unchanged across
                // renewals, and only the certificate is issued again. A key that cannot be
                // decoded, or that decodes without a key pair, leaves both halves null, so a fresh
                // pair is generated below.
                if (encodedKey != null) {
                    try {
                        PEMEncodable pe = PEMEncodable.decode(encodedKey);
                        KeyPair keyPair = pe.toKeyPair();
                        if (keyPair != null) {
                            publicKey = keyPair.getPublic();
                            privateKey = keyPair.getPrivate();
                        }
                    } catch (IOException | UnrecoverableKeyException e) {
                        encodedKey = null;
                        privateKey = null;
                        publicKey = null;
                        logErrorException(e, listener, "Error decoding license", log);
                    }
                }

                if (privateKey == null || publicKey == null) { // we had no original key, so we must generate
                    log.getLogger().printf("[%tc] Generating license key...%n", new Date()); // TODO Messages
                    if (listener != null) {
                        listener.getLogger().println("Generating license key..."); // TODO Messages
                    }

                    KeyPair kp;
                    // Generation failure is fatal for this check, since there is no key to put in
                    // the certificate.
                    try {
                        kp = SublicenseFactory.generateKeyPair();
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
                        logFatalException(e, listener, "Could not generate license key", log);
                        LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() +
                                ". Could not generate license key.", e);
                        return false;
                    }
                    publicKey = kp.getPublic();
                    privateKey = kp.getPrivate();
                }
                String key;
                // The private key is sent to the controller as PEM text, together with the
                // certificate.
                try {
                    key = SublicenseFactory.toPemString(privateKey);
                } catch (IOException e) {
                    logFatalException(e, listener, "Could not export license key", log);
                    LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() +
                            ". Could not export license key.", e);
                    return false;
                }

                X509Certificate x509Certificate;
                try {
                    // Both branches sign with the operations center license's own private key and
                    // certificate. Per-user mode passes zero executors, no test flag and the user
                    // limit. Executor mode passes the strategy's executor count and test flag,
                    // with zero users. For example, FixedExecutorsStrategy(8) gets a certificate
                    // for 8 executors and 0 users.
                    if (isPerUserLicensed()) {
                        log.getLogger().printf("[%tc] Generating license certificate for %d users...%n", new Date(), OperationsCenter.getInstance().getUserLimit()); // TODO Messages
                        if (listener != null) {
                            listener.getLogger().printf("Generating license certificate for %d users...%n", OperationsCenter.getInstance().getUserLimit()); // TODO Messages
                        }
                       x509Certificate = SublicenseFactory.generateLicenseCertificate(instanceId, publicKey,
                                owner.getGrantId(),
                                serverLicense.getPrivateKey(), serverLicense.getCert(), 0, false, OperationsCenter.getInstance().getUserLimit(), isCmCapableOfAcceptingAnExtendedSublicense);
                    } else { // this is for old school
                        log.getLogger().printf("[%tc] Generating license certificate for %d dedicated executors...%n", new Date(), licensedExecutors); // TODO Messages
                        if (listener != null) {
                            listener.getLogger().printf("Generating license certificate for %d dedicated executors...%n", licensedExecutors); // TODO Messages
                        }
                       x509Certificate = SublicenseFactory.generateLicenseCertificate(instanceId, publicKey,
                                owner.getGrantId(),
                                serverLicense.getPrivateKey(), serverLicense.getCert(), licensedExecutors, strategy.isTestMaster(), 0, isCmCapableOfAcceptingAnExtendedSublicense);
                    }
                } catch (GeneralSecurityException e) {
                    logFatalException(e, listener, "Could not generate license certificate", log);
                    LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() +
                            ". Could not generate license certificate.", e);
                    return false;
                } catch (IOException e) {
                    logFatalException(e, listener, "Could not generate license certificate", log);
                    LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() +
                            ". Could not generate license certificate.", e);
                    return false;
                }
                String certificate;
                try {
                    certificate = SublicenseFactory.toPemString(x509Certificate);
                } catch (IOException e) {
                    logFatalException(e, listener, "Could not export license certificate", log);
                    LOGGER.log(Level.WARNING, "Could not refresh license for " + owner.getFullName() +
                            ". Could not export license certificate.", e);
                    return false;
                }
                log.getLogger().printf("[%tc] Installing license...%n", new Date()); // TODO Messages
                if (listener != null) {
                    listener.getLogger().printf("Installing license...%n"); // TODO Messages
                }
                // On failure, the error is written to the task log, the listener and LOGGER, then
                // rethrown. The outer IOException handler turns it into false, so nextCheck is not
                // advanced.
                try {
                    channel.call(new InstallLicense(key, certificate));
                } catch (IOException e) {
                    // never log the private key itself, only its digest
                    String loggedKey = String.format((Locale) null, "key MD5 %s", DigestUtils.md5Hex(key));
                    e.printStackTrace(log.fatalError(
                            "[%tc] Could not install license key and certificate%n" +
                                    "        Key: %s%n" +
                                    "        Certificate: %s%n" +
                                    "%n", new Date(), loggedKey, certificate));
                    if (listener != null) {
                        listener.getLogger().println(MessageFormat.format(
                                "Could not install license key and certificate on {0} ({1}) because of {2}.\n" +
                                        "Key\n" +
                                        "===\n\n" +
                                        "{3}\n" +
                                        "Certificate\n" +
                                        "===========\n\n" +
                                        "{4}",
                                owner.getFullName(), owner.getFullDisplayName(), e.getMessage(), loggedKey, certificate));
                    }
                    // Built as a LogRecord so the logging framework fills in the parameters and
                    // attaches the stack trace.
                    LogRecord lr = new LogRecord(Level.WARNING,
                            "Could not install license key and certificate on {0} ({1}) because of {2}.\n" +
                                    "Key\n" +
                                    "===\n\n" +
                                    "{3}\n" +
                                    "Certificate\n" +
                                    "===========\n\n" +
                                    "{4}"
                    );
                    lr.setThrown(e);
                    lr.setParameters(new Object[]{owner.getFullName(), owner.getFullDisplayName(), e.getMessage(), loggedKey, certificate});
                    LOGGER.log(lr);
                    throw e;
                }
                log.getLogger().printf("[%tc] License installed%n", new Date()); // TODO Messages
                if (listener != null) {
                    listener.getLogger().printf("License installed%n"); // TODO Messages
                }
            } else {
                log.getLogger().printf("[%tc] Current license is valid%n", new Date()); // TODO Messages
            }
            // nextCheck advances only here, after an install or when no refresh was needed. Every
            // path that returns early leaves it unchanged, so the periodic task, which runs four
            // times per period, tries again on its next run. With the default two-hour period,
            // nextCheck moves 7,200,000 ms ahead.
            nextCheck = System.currentTimeMillis() + LICENSE_CHECK_PERIOD;
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not validate/refresh connected controller license", e);
            return false;
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Could not validate/refresh connected controller license", e);
            return false;
        }
    }

    /**
     * Prints the stack trace under a timestamped error line in the controller's task log and, when
     * a listener is present, under a plain error line there as well. logFatalException below does
     * the same with fatalError, for steps that end the check.
     */
    private void logErrorException(Exception e, TaskListener listener, String message, TaskListener log) {   //TODO Messages
        e.printStackTrace(log.error("[%tc] " + message, new Date()));
        if (listener != null) {
            e.printStackTrace(listener.error(message));
        }
    }

    private void logFatalException(Exception e, TaskListener listener, String message, TaskListener log) {
        e.printStackTrace(log.fatalError("[%tc] " + message, new Date()));
        if (listener != null) {
            e.printStackTrace(listener.fatalError(message));
        }
    }

    /**
     * Sorts the remaining validity reported by the controller; every branch except the last asks
     * for a refresh. With the defaults of a 2-hour period and an 8-hour minimum, the thresholds
     * are negative, under 7,200,000 ms, under 28,800,000 ms, and under 36,000,000 ms; the last is
     * 5/4 of the larger setting. For example, 9 hours remaining refreshes as soon, while 11 hours
     * does not.
     */
    private boolean isRefreshNeeded(Channel channel, TaskListener listener, TaskListener log)
            throws IOException, InterruptedException {
        boolean refresh;
        log.getLogger().printf("[%tc] Checking license validity...%n", new Date());
        if (listener != null) {
            listener.getLogger().printf("Checking how long until the license expires on controller: %s%n", owner.getFullName());
        }
        // The controller compares its license's test flag with the one this strategy expects and
        // answers Long.MIN_VALUE on a mismatch, which lands in the already-expired branch.
        Long expiration = channel.call(new CheckLicenseExpiration(getStrategy().isTestMaster()));
        if (expiration < 0) {
            refresh = true;
            log.getLogger().printf("[%tc]   License already expired %s%n", new Date(), Util.getPastTimeString(-expiration));
            if (listener != null) {
                listener.getLogger().println("License already expired");
            }
        } else if (expiration < LICENSE_CHECK_PERIOD) {
            refresh = true;
            log.getLogger().printf("[%tc]   License will expire in %s (before next check)%n", new Date(), Util.getTimeSpanString(expiration));
            if (listener != null) {
                listener.getLogger().println("License will expire before next check");
            }
        } else if (expiration < LICENSE_CHECK_MIN_REMAINING) {
            refresh = true;
            log.getLogger().printf("[%tc]   License will expire in %s (less than minimum expiration)%n", new Date(), Util.getTimeSpanString(expiration));
            if (listener != null) {
                listener.getLogger().println("License expiration within refresh window");
            }
        } else if (expiration < (Math.max(LICENSE_CHECK_PERIOD, LICENSE_CHECK_MIN_REMAINING) * 5 / 4)) {
            refresh = true;
            log.getLogger().printf("[%tc]   License will expire in %s (soon)%n", new Date(), Util.getTimeSpanString(expiration));
            if (listener != null) {
                listener.getLogger().println("License will expire soon");
            }
        } else {
            refresh = false;
            log.getLogger().printf("[%tc]   License will expire in %s (not before next check)%n", new Date(), Util.getTimeSpanString(expiration));
            if (listener != null) {
                listener.getLogger().println("License will not expire before next check");
            }
        }
        return refresh;
    }

    /**
     * Asks the controller for its configured dedicated executors. It returns the passed value when
     * the controller is offline, the channel is closing, or the call fails, so floating strategies
     * keep their last known count. The owner is read once into a local so the checks and the call
     * see the same controller.
     */
    private int getDedicatedExecutorCount(int executors) {
        ConnectedMaster master = owner; // work on a local copy of the owner
        if (master != null && master.isOnline()) {
            Channel channel = master.getChannel();
            if (channel != null && !channel.isClosingOrClosed()) {
                try {
                    return channel.call(new GetDedicatedExecutorCount());
                } catch (InterruptedException | IOException e) {
                    return executors; // fall back to the last known count
                }
            }
        }
        return executors;
    }

    /**
     * Descriptor for the property, exposed to configuration as licensing. Strategy lists are
     * rebuilt on every call from the installed LicenseStrategy descriptors, so changes in
     * licensing mode or capacity show up at once.
     */
    @Extension @Symbol("licensing")
    public static class DescriptorImpl extends ConnectedMasterPropertyDescriptor {

        @Override
        public String getDisplayName() {
            return "Sub-licensing"; // TODO Messages
        }

        /**
         * Returns the only allowed descriptor when the list has exactly one entry, and null
         * otherwise, including for an empty list. The list comes from the current request context.
         */
        public LicenseStrategyDescriptor singleStrategyDescriptorApplicableIn(ConnectedMaster cm) {
            List<LicenseStrategyDescriptor> strategyDescriptors = getStrategyDescriptors();
            if(strategyDescriptors.size() == 1) {
                return strategyDescriptors.iterator().next();
            }
            return null;
        }

        public static LicenseStrategy defaultStrategy() {
            return getLicenseStrategies().getDefaultStrategy();
        }

        public static List<LicenseStrategyDescriptor> getStrategyDescriptors() {
            return getLicenseStrategies().getStrategyDescriptors();
        }

        /**
         * Each allowed descriptor must be licensed and applicable to the current licensing mode.
         * When a ConnectedMaster is among the ancestors of the current web request, it must also
         * be applicable to that controller and to its descriptor; outside a request, no controller
         * filter applies. In executor-based mode, a controller that implements
         * LicenseStrategiesProvider may supply its own default and list. A null answer, or
         * per-user mode, falls back to DefaultLicenseStrategiesProvider.
         */
        private static LicenseStrategies getLicenseStrategies() {
            ConnectedMaster cm = null;
            if(Stapler.getCurrentRequest() != null) {
                cm = Stapler.getCurrentRequest().findAncestorObject(ConnectedMaster.class);
            }

            List<LicenseStrategyDescriptor> result = new ArrayList<>();
            LicensingMode licensingMode = OperationsCenter.getLicensingMode();
            List<Descriptor<LicenseStrategy>> strategyDescriptors = Jenkins.getInstance().getDescriptorList(LicenseStrategy.class);
            for(Descriptor<LicenseStrategy> d : strategyDescriptors) {
                if(d instanceof LicenseStrategyDescriptor) {
                    LicenseStrategyDescriptor licenseStrategyDescriptor = (LicenseStrategyDescriptor) d;
                    if(	licenseStrategyDescriptor.isLicensed() && licenseStrategyDescriptor.isApplicable(licensingMode) &&
                            (cm == null || (licenseStrategyDescriptor.isApplicableTo(cm) && licenseStrategyDescriptor.isApplicableTo(cm.getDescriptor())))) {
                        result.add((LicenseStrategyDescriptor) licenseStrategyDescriptor);
                    }
                }
            }
            if(!isPerUserLicensed()) {
                if(cm instanceof LicenseStrategiesProvider) {
                    LicenseStrategiesProvider licenseStrategiesProvider = (LicenseStrategiesProvider) cm;
                    LicenseStrategies licenseStrategies = licenseStrategiesProvider.getLicenseStrategies(result);
                    if (licenseStrategies != null) {
                        return licenseStrategies;
                    }
                }
            }

            // Legacy Fallback
            return new DefaultLicenseStrategiesProvider().getLicenseStrategies(result);
        }

        @Restricted(NoExternalUse.class)
        public boolean isSimple() {
            return OperationsCenter.getLicensingMode() == OperationsCenter.LicensingMode.SIMPLE;
        }

        @Restricted(NoExternalUse.class)
        public boolean isPerUserStrategy() {
            return ConnectedMasterLicenseServerProperty.isPerUserLicensed();
        }
    }

    /**
     * Lets a controller type supply its own default strategy and allowed list, built from the
     * filtered descriptors. Returning null defers to the default provider.
     */
    public interface LicenseStrategiesProvider {

        @CheckForNull
        LicenseStrategies getLicenseStrategies(List<LicenseStrategyDescriptor> strategyDescriptors);
    }

    /**
     * Picks the default strategy. Per-user licensing gives PerUserLicensingStrategy, and SIMPLE
     * mode gives FloatingExecutorsStrategy. Otherwise FloatingExecutorsStrategy is chosen while
     * the pool still has room for LicensingCount(1,0,0), and NoLicensingStrategy when it does not.
     * The chosen default's descriptor must be in the given list, or LicenseStrategies throws.
     */
    private static final class DefaultLicenseStrategiesProvider implements LicenseStrategiesProvider {

        @Override
        public LicenseStrategies getLicenseStrategies(List<LicenseStrategyDescriptor> strategyDescriptors) {
            if (isPerUserLicensed()) {
                // PerUserLicensingStrategy
                return new LicenseStrategies(new PerUserLicensingStrategy(), strategyDescriptors);
            }
            if(OperationsCenter.getLicensingMode() == OperationsCenter.LicensingMode.SIMPLE) {
                // FloatingExecutorsStrategy
                return new LicenseStrategies(new FloatingExecutorsStrategy(), strategyDescriptors);
            } else {
                OperationsCenter.LicensingCount limit = OperationsCenter.getInstance().getLicensingLimit();
                OperationsCenter.LicensingCount usage = OperationsCenter.getInstance().getLicensingCount();
                if(limit.isTotalOk(usage, new OperationsCenter.LicensingCount(1,0,0))) {
                    // FloatingExecutorsStrategy
                    return new LicenseStrategies(new FloatingExecutorsStrategy(), strategyDescriptors);
                }  else {
                    // NoLicensingStrategy
                    return new LicenseStrategies(new NoLicensingStrategy(), strategyDescriptors);
                }
            }
        }
    }

    /**
     * Pairs a default strategy with the list of descriptors a user may pick. The constructor
     * rejects a default whose descriptor is missing from the list, and it stores an unmodifiable
     * copy, so later changes to the caller's list do not affect it.
     */
    public static final class LicenseStrategies {

        private final LicenseStrategy defaultStrategy;

        private final List<LicenseStrategyDescriptor> strategyDescriptors;

        public LicenseStrategies(@NonNull LicenseStrategy defaultStrategy,
                                 @NonNull List<LicenseStrategyDescriptor> strategyDescriptors) {
            if(!strategyDescriptors.contains(defaultStrategy.getDescriptor())) {
                throw new IllegalArgumentException("Default strategy descriptor must belong to the " +
                        "given list of LicenseStrategyDescriptor");
            }
            this.defaultStrategy = defaultStrategy;
            this.strategyDescriptors = Collections.unmodifiableList(new ArrayList<>(strategyDescriptors));
        }

        public LicenseStrategy getDefaultStrategy() {
            return defaultStrategy;
        }

        public List<LicenseStrategyDescriptor> getStrategyDescriptors() {
            return strategyDescriptors;
        }

        /**
         * For a provider that offers exactly one choice. The list holds only the strategy's own
         * descriptor, so the constructor check always passes.
         */
        public @NonNull static LicenseStrategies singleLicenseStrategy(@NonNull LicenseStrategy strategy) {
            return new LicenseStrategies(strategy, Collections.singletonList(strategy.getDescriptor()));
        }
    }

    public static class LicensingListViewColumn extends ListViewColumn {
        @DataBoundConstructor
        public LicensingListViewColumn() {
        }

        /**
         * True only for users with ADMINISTER on Jenkins. False when there is no Jenkins instance.
         */
        public boolean hasPermission() {
            Jenkins jenkins = Jenkins.getInstance();
            return jenkins != null && jenkins.hasPermission(Jenkins.ADMINISTER);
        }

        public Details getDetails(Item item) {
            return Details.get(item);
        }

        @Extension
        public static class DescriptorImpl extends ConnectedMasterListViewColumnDescriptor {

            @Override
            public boolean shownByDefaultOnControllers() {
                return false;
            }

            public String getDisplayName() {
                return Messages.ConnectedMasterLicenseServerProperty_LicensingColumnDisplayName();
            }
        }
    }

    /**
     * Summary shown by the licensing column: whether it describes a group, the number of
     * sub-licensed controllers, their dedicated executors, and the executors provisioned by
     * traders.
     */
    public static class Details {
        private final boolean group;
        private final int masters;
        private final int executors;
        private final int leasedExecutors;

        /**
         * @deprecated Use {@link #Details(boolean, int, int, int)}
         */
        @Deprecated
        public Details(boolean group, int masters, int executors) {
            this(group, masters, executors, 0);
        }

        public Details(boolean group, int masters, int executors, int leasedExecutors) {
            this.group = group;
            this.masters = masters;
            this.executors = executors;
            this.leasedExecutors = leasedExecutors;
        }

        /**
         * Zero-pads each count so plain string sorting matches numeric order within the padded
         * widths. For example, 3 controllers, 12 executors and 0 leased give 00003:000012:000000,
         * which sorts before 00010:000001:000000.
         */
        @SuppressWarnings("unused") // used by stapler/jelly
        public String getSortKey() {
            return StringUtils.leftPad(Integer.toString(masters), 5, '0') + ":" +
                    StringUtils.leftPad(Integer.toString(executors), 6, '0') + ":" +
                    StringUtils.leftPad(Integer.toString(leasedExecutors), 6, '0');
        }

        public int getExecutors() {
            return executors;
        }

        public int getLeasedExecutors() {
            return leasedExecutors;
        }

        public boolean isGroup() {
            return group;
        }

        public int getMasters() {
            return masters;
        }

        /**
         * For a single controller, adds the provisioned count of every trader, anywhere in the
         * instance, that holds a lease for it. It returns zero counts when the controller has no
         * such property or its strategy issues no license. For a group, it walks readable
         * descendants and sums the sub-licensed controllers, their executors, and the provisioned
         * counts of traders that are building. Any other object gives null.
         */
        public static @CheckForNull Details get(ModelObject modelObject) {
            Jenkins jenkins = Jenkins.getActiveInstance();
            int leasedExecutors = 0;
            if (modelObject instanceof ConnectedMaster) {
                final ConnectedMaster connectedMaster = (ConnectedMaster) modelObject;
                ConnectedMasterLicenseServerProperty property =
                        connectedMaster.getProperties().get(ConnectedMasterLicenseServerProperty.class);
                // The trader's provisioned count is added once if it holds any lease for this
                // controller. This walks every trader item in the instance, regardless of folder.
                for (SlaveTraderItem slaveTraderItem : jenkins.getAllItems(SlaveTraderItem.class)) {
                    final Map<LeaseRecord, ConnectedMaster> leaseDetails = slaveTraderItem.getLeaseDetails();
                    for (ConnectedMaster cMaster : leaseDetails.values()) {
                        if(cMaster == connectedMaster) {
                            final SlaveTraderExecutorUsage slaveTraderExecutorUsage = slaveTraderItem.getExecutorUsage();
                            if (slaveTraderExecutorUsage != null) {
                                leasedExecutors += slaveTraderExecutorUsage.getProvisioned();
                            }
                            break;
                        }
                    }
                }
                if (property == null || !property.isSublicense()) {
                    return new Details(false, 0, 0, 0);
                }
                return new Details(false, 1, property.getExecutors(), leasedExecutors);
            } else if (modelObject instanceof ItemGroup) {
                int masters = 0;
                int executors = 0;
                List<Item> items = getAllItems((ItemGroup)modelObject, ConnectedMaster.class, SlaveTraderItem.class);
                for (Item item : items) {
                    if(item instanceof SlaveTraderItem) {
                        SlaveTraderItem slaveTraderItem = (SlaveTraderItem) item;
                        final SlaveTraderExecutorUsage slaveTraderExecutorUsage = slaveTraderItem.getExecutorUsage();
                        // Unlike the single-controller case, a trader is counted here only while
                        // isBuilding() is true, and it is not matched to any controller.
                        if (slaveTraderExecutorUsage != null && slaveTraderExecutorUsage.isBuilding()) {
                            leasedExecutors += slaveTraderExecutorUsage.getProvisioned();
                        }
                    } else if(item instanceof ConnectedMaster) {
                        final ConnectedMaster connectedMaster = (ConnectedMaster) item;
                        ConnectedMasterLicenseServerProperty property =
                                connectedMaster.getProperties().get(ConnectedMasterLicenseServerProperty.class);
                        if (property != null && property.isSublicense()) {
                            masters++;
                            executors += property.getExecutors();
                        }
                    }
                }
                return new Details(true, masters, executors, leasedExecutors);
            }
            return null;
        }

        /**
         * Depth-first walk that uses an explicit stack instead of recursion. A readable item
         * matching one of the types is collected, and the break then ends the type loop, so a
         * group matching an earlier type is not searched. The pushed flag keeps any group from
         * being pushed more than once. A matching item that cannot be read is not collected, but
         * if it is a group it is still searched.
         */
        private static List<Item> getAllItems(ItemGroup container, Class<? extends Item>... types) {
            List<Item> r = new ArrayList<>();

            Stack<ItemGroup> q = new Stack<>(); q.push(container);
            while (!q.isEmpty()) {
                ItemGroup<?> parent = q.pop();
                for (Item i : parent.getItems()) {
                    // descend into each nested group only once
                    boolean pushed = false;
                    for (Class<?> type : types) {
                        if (type.isInstance(i) && i.hasPermission(Item.READ)) {
                            r.add(i);
                            break;
                        } else if (!pushed && i instanceof ItemGroup) {
                            q.push((ItemGroup) i);
                            pushed = true;
                        }
                    }
                }
            }
            return r;
        }
    }

    /**
     * Base for all strategies. isIssueLicense decides whether check() installs a sub-license, and
     * getLicensingCount is the pool demand checked before issuing. getExecutors, zero unless
     * overridden, goes into the certificate in executor-based mode. The owner link is transient
     * and is set by the owning property.
     */
    @SuppressWarnings("unused")
    public static abstract class LicenseStrategy extends AbstractDescribableImpl<LicenseStrategy> {

        private transient ConnectedMasterLicenseServerProperty owner;

        protected void setOwner(ConnectedMasterLicenseServerProperty owner) {
            this.owner = owner;
        }

        public ConnectedMasterLicenseServerProperty getOwner() {
            return owner;
        }

        public abstract boolean isIssueLicense();

        public int getExecutors() {
            return 0;
        }

        public abstract LicensingCount getLicensingCount();

        @Override
        public LicenseStrategyDescriptor getDescriptor() {
            return (LicenseStrategyDescriptor) super.getDescriptor();
        }

        /**
         * Comes from the descriptor, so among the strategies shown only
         * ClientMasterTestInstanceStrategy answers true.
         */
        public boolean isTestMaster() {
            return getDescriptor().isTestMaster();
        }
    }

    /**
     * These default answers allow every strategy in every context. Subclasses narrow them by
     * per-user licensing, licensing mode or license capacity, and getLicenseStrategies applies all
     * four checks.
     */
    public static abstract class LicenseStrategyDescriptor extends Descriptor<LicenseStrategy> {
        public boolean isTestMaster() {
            return false;
        }

        public boolean isLicensed() {
            return true;
        }

        public boolean isApplicableTo(ConnectedMaster connectedMaster) {
            return true;
        }

        public boolean isApplicableTo(ConnectedMasterDescriptor descriptor) {
            return true;
        }

        public boolean isApplicable(LicensingMode mode) {
            return true;
        }
    }


    /**
     * Descriptor for the legacy strategies, which apply only when the Operations Center is not per-user licensed.
     */
    public static class LegacyStrategyDescriptor extends LicenseStrategyDescriptor {

        /**
         * Form check that passes when the pool has room for LicensingCount(1,0,0) on top of the
         * usage figure for this controller. Otherwise it gives a warning in SIMPLE mode, where
         * check() still issues despite an overrun, and an error in other modes.
         */
        public FormValidation doCheckMasterLimit(@AncestorInPath ConnectedMaster master, @QueryParameter int value) {
            OperationsCenter.LicensingCount count = OperationsCenter.getInstance().getLicensingCount(master);
            OperationsCenter.LicensingCount limit = OperationsCenter.getInstance().getLicensingLimit();
            if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(1, 0, 0))) {
                return FormValidation.ok();
            }
            if (OperationsCenter.getLicensingMode() == OperationsCenter.LicensingMode.SIMPLE) {
                return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
            } else {
                return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
            }
        }

        /**
         * Legacy strategies are offered only when the operations center is not per-user licensed.
         * PerUserStrategyDescriptor answers the opposite, so the two sets are never offered
         * together.
         */
        @Override
        public boolean isApplicableTo(ConnectedMaster connectedMaster) {
            return !isPerUserLicensed();
        }

        @Override
        public boolean isApplicableTo(ConnectedMasterDescriptor descriptor) {
            return !isPerUserLicensed();
        }
    }

    /**
     * Descriptor for strategies that apply only when the Operations Center is per-user licensed.
     */
    public static class PerUserStrategyDescriptor extends LicenseStrategyDescriptor{

        @Override
        public boolean isApplicableTo(ConnectedMaster connectedMaster) {
            return isPerUserLicensed();
        }

        @Override
        public boolean isApplicableTo(ConnectedMasterDescriptor descriptor) {
            return isPerUserLicensed();
        }
    }

    /**
     * Per-user licensing strategy.
     */
    public static class PerUserLicensingStrategy extends LicenseStrategy {

        @DataBoundConstructor
        public PerUserLicensingStrategy() {

        }
        @Override
        public boolean isIssueLicense() {
            return true;
        }

        /**
         * Demand is expressed through the user limit instead of executors. check() skips the
         * capacity test in per-user mode, so this count does not gate issuing.
         */
        @Override
        public LicensingCount getLicensingCount() {
            return new OperationsCenter.LicensingCount(new OperationsCenter().getUserLimit());
        }

        @Extension
        public static final class DescriptorImpl extends PerUserStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "Per User License"; // TODO Messages
            }
        }
    }

    /**
     * No licensing strategy: no sub-license is issued to the controller.
     */
    @SuppressWarnings("deprecation")
    public static class NoLicensingStrategy extends ConnectedMasterLicenseServerProperty.LicenseStrategy {
        @DataBoundConstructor
        public NoLicensingStrategy() {

        }

        /**
         * When loaded in SIMPLE mode, this strategy is replaced by FloatingExecutorsStrategy,
         * because its descriptor is not applicable in that mode. NoExecutorsStrategy,
         * FixedExecutorsStrategy and LimitedFloatingExecutorsStrategy do the same.
         */
        private Object readResolve() throws ObjectStreamException {
            return OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                    ? new FloatingExecutorsStrategy()
                    : this;
        }

        @Override
        public boolean isIssueLicense() {
            return false;
        }

        /**
         * Zero demand. Together with isIssueLicense returning false, this makes check() purge the
         * controller's license instead of issuing one.
         */
        @Override
        public LicensingCount getLicensingCount() {
            return new OperationsCenter.LicensingCount(0, 0, 0);
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "No license"; // TODO Messages
            }

            @Override
            public FormValidation doCheckMasterLimit(@AncestorInPath ConnectedMaster master, @QueryParameter int value) {
                return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_noSublicense());
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return mode == LicensingMode.FULL;
            }
        }
    }

    /**
     * No dedicated executors strategy.
     */
    @SuppressWarnings("deprecation")
    public static class NoExecutorsStrategy extends ConnectedMasterLicenseServerProperty.LicenseStrategy {
        @DataBoundConstructor
        public NoExecutorsStrategy() {

        }

        private Object readResolve() throws ObjectStreamException {
            return OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                    ? new FloatingExecutorsStrategy()
                    : this;
        }

        @Override
        public boolean isIssueLicense() {
            return true;
        }

        /**
         * Demands one unit in the first slot and no executors. getExecutors keeps the base value
         * of zero, so the certificate is for zero dedicated executors.
         */
        @Override
        public LicensingCount getLicensingCount() {
            return new OperationsCenter.LicensingCount(1, 0, 0);
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "License (no dedicated executors)"; // TODO Messages
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return mode == LicensingMode.FULL;
            }
        }
    }

    /**
     * Fixed number of dedicated executors strategy.
     */
    @SuppressWarnings("deprecation")
    public static class FixedExecutorsStrategy extends ConnectedMasterLicenseServerProperty.LicenseStrategy {
        /**
         * Persisted count that goes both into the pool demand and, unchanged, into the
         * certificate.
         */
        private final int executors;

        @DataBoundConstructor
        public FixedExecutorsStrategy(int executors) {
            this.executors = executors;
        }

        private Object readResolve() throws ObjectStreamException {
            return OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                    ? new FloatingExecutorsStrategy()
                    : this;
        }

        @Override
        public boolean isIssueLicense() {
            return true;
        }

        @Override
        public int getExecutors() {
            return executors;
        }

        @Override
        public LicensingCount getLicensingCount() {
            return new OperationsCenter.LicensingCount(1, executors, 0);
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "License (fixed dedicated executors)"; // TODO Messages
            }

            /**
             * Checks a requested fixed count in three steps. Room for the controller plus value
             * executors passes. Room for the controller alone reports how many executors remain,
             * never below zero; for example, limit 20 and usage 18 report 2, while usage 23
             * reports 0. No room even for the controller reports insufficient masters. SIMPLE mode
             * turns each failure into a warning.
             */
            public FormValidation doCheckExecutors(@AncestorInPath ConnectedMaster master, @QueryParameter int value) {
                OperationsCenter.LicensingCount count = OperationsCenter.getInstance().getLicensingCount(master);
                OperationsCenter.LicensingCount limit = OperationsCenter.getInstance().getLicensingLimit();
                if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(1, value, 0))) {
                    return FormValidation.ok();
                }
                if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(1, 0, 0))) {
                    if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                        return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientExecutors(
                                Math.max(0, limit.getExecutors() - count.getExecutors())
                        )); // TODO Messages
                    }
                    return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientExecutors(
                            Math.max(0, limit.getExecutors() - count.getExecutors())
                    )); // TODO Messages
                }
                if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                    return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
                }
                return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return mode == LicensingMode.FULL;
            }
        }
    }

    /**
     * Client master test instance.
     */
    @SuppressWarnings("deprecation")
    public static class ClientMasterTestInstanceStrategy extends ConnectedMasterLicenseServerProperty.LicenseStrategy {
        /**
         * Transient, so it starts at 0 after loading. In SIMPLE mode it is refreshed from the
         * controller.
         */
        private transient int executors;

        @DataBoundConstructor
        public ClientMasterTestInstanceStrategy() {

        }

        @Override
        public boolean isIssueLicense() {
            return true;
        }

        /**
         * In SIMPLE mode the count is fetched from the controller, as for a floating strategy, and
         * falls back to the last value. In other modes it is fixed at 5.
         */
        @Override
        public int getExecutors() {
            if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                ConnectedMasterLicenseServerProperty owner = getOwner();
                if (owner != null) {
                    executors = owner.getDedicatedExecutorCount(executors);
                }
                return executors;
            }
            return 5;
        }

        /**
         * Outside SIMPLE mode the second slot subtracts the fixed 5, so the demand is (0, 0, 1):
         * no executors from the pool and one unit in the third slot. In SIMPLE mode, a controller
         * configured with 3 executors demands (0, 3, 1).
         */
        @Override
        public LicensingCount getLicensingCount() {
            return new OperationsCenter.LicensingCount(0,
                    OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                            ? getExecutors()
                            : getExecutors() - 5,
                    1
            );
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "Test instance license"; // TODO Messages
            }

            @Override
            public boolean isTestMaster() {
                return true;
            }

            /**
             * Offered only when the license limit grants at least one test master.
             */
            @Override
            public boolean isLicensed() {
                return OperationsCenter.getInstance().getLicensingLimit().getTestMasters() > 0;
            }

            @Override
            public FormValidation doCheckMasterLimit(@AncestorInPath ConnectedMaster master, @QueryParameter int value) {
                OperationsCenter.LicensingCount count = OperationsCenter.getInstance().getLicensingCount(master);
                OperationsCenter.LicensingCount limit = OperationsCenter.getInstance().getLicensingLimit();
                if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(0, 0, 1))) {
                    return FormValidation.ok();
                }
                if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                    return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
                } else {
                    return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
                }
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return true;
            }
        }
    }

    /**
     * Floating dedicated executor usage strategy.
     */
    @SuppressWarnings("deprecation")
    public static class FloatingExecutorsStrategy extends ConnectedMasterLicenseServerProperty.LicenseStrategy {
        private transient int executors;

        @DataBoundConstructor
        public FloatingExecutorsStrategy() {

        }

        @Override
        public boolean isIssueLicense() {
            return true;
        }

        @Override
        public int getExecutors() {
            ConnectedMasterLicenseServerProperty owner = getOwner();
            if (owner != null) {
                // The controller is asked for its configured count. If it cannot answer, the last
                // value seen is kept. The field is transient, so it starts at 0 after loading.
                executors = owner.getDedicatedExecutorCount(executors);
            }
            return executors;
        }

        @Override
        public LicensingCount getLicensingCount() {
            // Demand is one unit plus whatever the controller currently reports, so the pool check
            // in check() follows the controller's configuration.
            return new OperationsCenter.LicensingCount(1, getExecutors(), 0);
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                // The same strategy is labelled by mode, since in SIMPLE mode it is the default.
                return OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                        ? "Regular instance license" // TODO Messages
                        : "License (floating dedicated executors)"; // TODO Messages
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return true;
            }
        }
    }

    /**
     * Floating count capped by a persisted limit that is clamped at zero both when built and when
     * read. For example, a limit of 4 with a controller configured for 6 gives 4, and with 2
     * configured gives 2. The inherited getLicensingCount uses the capped value.
     */
    public static class LimitedFloatingExecutorsStrategy extends FloatingExecutorsStrategy {
        private final int executorLimit;

        @DataBoundConstructor
        public LimitedFloatingExecutorsStrategy(int executorLimit) {
            this.executorLimit = Math.max(0, executorLimit);
        }

        private Object readResolve() throws ObjectStreamException {
            return OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE
                    ? new FloatingExecutorsStrategy()
                    : this;
        }

        @Override
        public int getExecutors() {
            return Math.min(getExecutorLimit(), super.getExecutors());
        }

        public int getExecutorLimit() {
            return Math.max(0, executorLimit);
        }

        @Extension
        public static final class DescriptorImpl extends LegacyStrategyDescriptor {
            @Override
            public String getDisplayName() {
                return "License (floating dedicated executors with upper limit)"; // TODO Messages
            }

            /**
             * Same three-step check as FixedExecutorsStrategy's doCheckExecutors, applied to the
             * upper limit.
             */
            public FormValidation doCheckExecutorLimit(@AncestorInPath ConnectedMaster master, @QueryParameter int value) {
                OperationsCenter.LicensingCount count = OperationsCenter.getInstance().getLicensingCount(master);
                OperationsCenter.LicensingCount limit = OperationsCenter.getInstance().getLicensingLimit();
                if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(1, value, 0))) {
                    return FormValidation.ok();
                }
                if (limit.isTotalOk(count, new OperationsCenter.LicensingCount(1, 0, 0))) {
                    if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                        return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientExecutors(
                                Math.max(0, limit.getExecutors() - count.getExecutors())
                        )); // TODO Messages
                    }
                    return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientExecutors(
                            Math.max(0, limit.getExecutors() - count.getExecutors())
                    )); // TODO Messages
                }
                if (OperationsCenter.getLicensingMode() == LicensingMode.SIMPLE) {
                    return FormValidation.warning(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
                }
                return FormValidation.error(Messages.ConnectedMasterLicenseServerProperty_insufficientMasters()); // TODO Messages
            }

            @Override
            public boolean isApplicable(LicensingMode mode) {
                return mode == LicensingMode.FULL;
            }
        }
    }

    /**
     * Periodic driver for sub-license checks, running every quarter of LICENSE_CHECK_PERIOD, which
     * is 30 minutes by default. It checks only controllers whose nextCheck has passed, one at a
     * time and with a timeout, and reports the set that failed to every LicensingReportAlerter.
     */
    @Extension
    public static class PeriodicWorkImpl extends AsyncPeriodicWork {
        /**
         * Number of runs within one license check period.
         */
        private static final int LICENSE_CHECK_WINDOW = 4;

        public PeriodicWorkImpl() {
            super(ConnectedMasterLicenseServerProperty.class.getName());
        }

        /**
         * Each due check runs on a pool thread while this thread waits up to
         * LICENSE_RENEWAL_TIMEOUT_WINDOW seconds, 300 by default. A false result, a timeout or an
         * exception counts the controller as failing. Because each future is awaited before moving
         * to the next controller, checks never overlap within a run. Offline controllers are only
         * reported on, never checked.
         */
        protected void execute(final TaskListener listener) throws IOException, InterruptedException {
            // TODO Messages
            Jenkins jenkins = Jenkins.getInstance();
            // each check runs on its own thread so that a hung call can be timed out and cancelled
            ExecutorService executorService = Executors.newCachedThreadPool(new ExceptionCatchingThreadFactory(new DaemonThreadFactory(new ThreadFactory() {
                private final AtomicInteger threadNumber = new AtomicInteger(1);

                @Override
                public @NonNull Thread newThread(@NonNull Runnable r) {
                    Thread t = new Thread(r);
                    // Threads are named with a running number, and the wrapping factories make
                    // them daemon threads that catch exceptions.
                    t.setName("Connected-Master-License-Renewal-Thread-" + threadNumber.getAndIncrement());
                    return t;
                }
            })));
            // Keeps insertion order, so alerters receive failures in the order controllers were
            // visited.
            Set<ConnectedMaster> failingMasters = new LinkedHashSet<>();
            for (final ConnectedMaster master : jenkins.getAllItems(ConnectedMaster.class)) {
                listener.getLogger().println(master.getFullDisplayName());
                if (master.isOnline()) {
                    listener.getLogger().println("  Online");
                    final ConnectedMasterLicenseServerProperty property =
                            master.getProperties().get(ConnectedMasterLicenseServerProperty.class);
                    if (property != null) {
                        // nextCheck stays 0 until a check advances it, since the field is
                        // transient. 0 is always in the past, so such controllers are checked on
                        // the first run.
                        if (property.nextCheck == 0) {
                            listener.getLogger().println("  Never checked");
                        } else {
                            listener.getLogger().printf("  Next check %tc%n", property.nextCheck);
                        }
                        // Online controllers are checked even when their strategy issues no
                        // license, so check() can purge a sub-license. That path does not advance
                        // nextCheck, so the purge is sent again on every run.
                        if (property.nextCheck < System.currentTimeMillis()) {
                            Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
                                public Boolean call() {
                                    return property.check(listener);
                                }
                            });
                            try {
                                if (!future.get(LICENSE_RENEWAL_TIMEOUT_WINDOW, TimeUnit.SECONDS)) {
                                    failingMasters.add(master);
                                }
                            } catch (TimeoutException e) {
                                listener.getLogger().printf(" ERROR: License renewal timed out."); // TODO
                                e.printStackTrace(listener.getLogger()); // TODO
                                LogRecord logRecord = new LogRecord(Level.SEVERE, "License renewal for {0} timed out after {1} seconds.");
                                logRecord.setParameters(new Object[]{master.getFullDisplayName(), LICENSE_RENEWAL_TIMEOUT_WINDOW});
                                logRecord.setThrown(e);
                                LOGGER.log(logRecord);
                                // cancel(true) interrupts the pool thread, which may be waiting in
                                // a channel call.
                                future.cancel(true);
                                failingMasters.add(master); // TODO verify that we should count this as an error
                            } catch (ExecutionException e) {
                                listener.getLogger().printf(" ERROR: License renewal failed."); // TODO Messages
                                e.printStackTrace(listener.getLogger()); // TODO
                                LogRecord logRecord = new LogRecord(Level.SEVERE, "License renewal for {0} failed.");
                                logRecord.setParameters(new Object[]{master.getFullDisplayName()});
                                logRecord.setThrown(e);
                                LOGGER.log(logRecord);
                                future.cancel(true);
                                failingMasters.add(master); // TODO verify that we should count this as an error
                            }
                        }
                    } else {
                        listener.getLogger().println("  License is unmanaged"); // TODO Messages
                    }
                } else {
                    listener.getLogger().println("  Offline");
                    final ConnectedMasterLicenseServerProperty property =
                            master.getProperties().get(ConnectedMasterLicenseServerProperty.class);
                    if (property != null && property.isSublicense()) {
                        if (property.nextCheck == 0) {
                            listener.getLogger().println("  Never checked");
                        } else {
                            listener.getLogger().printf("  Next check %tc%n", property.nextCheck);
                        }
                        // Negative when the check is late. With the defaults, more than 7,200,000
                        // ms late warns that the license is likely expired, and more than
                        // 1,800,000 ms, one run's interval, logs that the refresh was delayed.
                        // Anything less is silent.
                        long dueMillis = property.nextCheck - System.currentTimeMillis();
                        if (dueMillis < -LICENSE_CHECK_PERIOD) {
                            listener.getLogger().printf("  WARNING: License is likely expired"); // TODO Messages
                            LOGGER.log(Level.WARNING,
                                    "License renewal for {0} has been unchecked for {1} due to the connection being off-line",
                                    new Object[]{master.getFullDisplayName(), Util.getTimeSpanString(dueMillis)});
                        } else if (dueMillis < -LICENSE_CHECK_PERIOD / LICENSE_CHECK_WINDOW) {
                            listener.getLogger().printf("  INFO: License refresh delayed"); // TODO Messages
                            LOGGER.log(Level.INFO,
                                    "License renewal for {0} has been skipped for {1} due to the connection being off-line",
                                    new Object[]{master.getFullDisplayName(), Util.getTimeSpanString(dueMillis)});
                        }
                    } else {
                        listener.getLogger().println("  License is unmanaged"); // TODO Messages
                    }
                }
            }
            // Alerters replace their failing set with this run's failures, so controllers that
            // have recovered drop out.
            ExtensionList.lookup(LicensingReportAlerter.class).forEach(lra -> lra.reportChecks(failingMasters));
        }

        /**
         * With the default two-hour period this is 1,800,000 ms, giving four runs per check
         * period.
         */
        public long getRecurrencePeriod() {
            // run aggressively so that failed license updates are re-attempted in a timely manner
            return LICENSE_CHECK_PERIOD / LICENSE_CHECK_WINDOW;
        }
    }

    /**
     * Ties checks to the controller lifecycle. On connect, a check runs at once on the calling
     * thread, forced unless FORCE_SUBLICENSE_REFRESH is false. On a configuration change, a
     * non-forced check is queued on the shared Timer, so the caller is not held up by remote
     * calls. Both report their results to the alerters through doCheck.
     */
    @Extension
    public static class ConnectedMasterListenerImpl extends ConnectedMasterListener {

        public void onConnected(ConnectedMaster cm) {
            final ConnectedMasterLicenseServerProperty property =
                    cm.getProperties().get(ConnectedMasterLicenseServerProperty.class);
            if (property != null) { // on connection, refresh the sublicense unless forcing is disabled
                property.doCheck(FORCE_SUBLICENSE_REFRESH);
            }
        }

        @Override
        public void onDisconnected(ConnectedMaster cm) {

        }

        public void onModified(ConnectedMaster cm) {
            final ConnectedMasterLicenseServerProperty property =
                    cm.getProperties().get(ConnectedMasterLicenseServerProperty.class);
            if (property != null) { // on configuration, just check sublicense exp time
                Timer.get().submit(() -> {
                    // ask property to verify sublicense
                    property.doCheck();
                });
            }
        }
    }

    /**
     * Reacts to a new operations center license by checking every online controller that has this
     * property. Each check is submitted and not awaited, so afterUpdate returns at once. The
     * results go through check() and do not reach the alerters.
     */
    @Extension
    public static class OperationsCenterLicenseListener extends LicenseListener {

        private static final Logger LOGGER =  Logger.getLogger(OperationsCenterLicenseListener.class.getName());

        @Override
        public void afterUpdate() {
            LOGGER.log(Level.FINE, "updating of license on CJOC triggered a massive update to all sublicenses");
            for(final ConnectedMaster master : Jenkins.getInstance().getAllItems(ConnectedMaster.class)) {
                LOGGER.log(Level.FINE, "updating license on {0}", master.getFullDisplayName());
                if (master.isOnline()) {
                    master.getTaskListener().getLogger().println("sublicense updated triggered by license update on CJOC");
                    final ConnectedMasterLicenseServerProperty property =
                            master.getProperties().get(ConnectedMasterLicenseServerProperty.class);
                    if (property != null) {
                        // run the check on its own thread so the listener is not blocked by one controller's call
                        ExecutorService executorService = Executors.newCachedThreadPool(new ExceptionCatchingThreadFactory(new DaemonThreadFactory(new ThreadFactory() {
                            private final AtomicInteger threadNumber = new AtomicInteger(1);

                            public @NonNull
                            Thread newThread(@NonNull Runnable r) {
                                Thread t = new Thread(r);
                                t.setName("Connected-Master-License-Update-Thread-" + threadNumber.getAndIncrement());
                                return t;
                            }
                        })));
                        executorService.submit(new Callable<Boolean>() {
                            public Boolean call() {
                                return property.check(FORCE_SUBLICENSE_REFRESH);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Removes a previously issued sub-license from the controller.
     */
    private static class PurgeOperationsCenterLicense extends OperationsCenterToClientMasterCallable<Void, IOException> {
        private final TaskListener listener;

        public PurgeOperationsCenterLicense(TaskListener listener) {
            this.listener = listener;
        }

        /**
         * Runs on the controller as SYSTEM. It acts only when the current license has a
         * NectarEntitlement and the OID_OPSCENTER_CLIENT attribute; any other license is left
         * alone. Failures while setting an empty key and certificate are ignored, and the
         * registration screen is still switched on. Any later throwable is written to the listener
         * instead of being thrown.
         */
        @Override
        public Void call() throws IOException {
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                LicenseManager manager = LicenseManager.getInstance();
                if (manager == null) {
                    return null;
                }
                License license = manager.getParsed();
                if (license == null) {
                    return null;
                }
                NectarEntitlement entitlement = license.getProperty(NectarEntitlement.class);
                if (entitlement == null || license.getStringAttribute(License.OID_OPSCENTER_CLIENT) == null) {
                    return null;
                }
                listener.getLogger().println("Removing previously issued sub-license");
                try {
                    try {
                        manager.setLicense("", "");
                    } catch (ServletException | IOException e) {
                        // ignored
                    }
                    // show the registration screen if the application is currently active
                    Jenkins jenkins = Jenkins.getInstanceOrNull();
                    if (jenkins != null) {
                        ServletContext context = jenkins.servletContext;
                        if (context != null) {
                            // Swaps the servlet's app attribute only while it still holds the
                            // Jenkins instance, so a registration screen already shown is not
                            // replaced. InstallLicense makes the reverse swap.
                            if (context.getAttribute("app") instanceof Jenkins) {
                                context.setAttribute("app", new RegistrationHandler(context));
                                listener.getLogger().println("Registration screen activated");
                            }
                        }
                    }
                    listener.getLogger().println("Previously issued sub-license removed");
                } catch (Throwable t) {
                    t.printStackTrace(listener.error("Could not complete license removal"));
                }
            }
            return null;
        }
    }

    /**
     * Runs on the controller and reads the configured dedicated executor count from
     * ExecutorOverage through the injector. An IOException here makes getDedicatedExecutorCount
     * fall back to its last value.
     */
    private static class GetDedicatedExecutorCount extends OperationsCenterToClientMasterCallable<Integer, IOException> {

        public GetDedicatedExecutorCount() {
        }

        @Override
        public Integer call() throws IOException {
            Jenkins instance = Jenkins.getInstanceOrNull();
            if (instance == null ){
                throw new IOException("The jenkins instance is null which should not be the case.");
            }

            Injector injector = instance.getInjector();
            if (injector == null ){
                throw new IOException("The jenkins instance is null which should not be the case.");
            }

            return injector.getInstance(ExecutorOverage.class).getConfigured();
        }
    }

    /**
     * Runs on the controller and returns the milliseconds until its license expires.
     * Long.MIN_VALUE means refresh now, in these cases: no manager, license or entitlement; a
     * test-master attribute that disagrees with what the strategy expects; or a license with
     * exactly 9999 executors, without the operations center client flag, and a span of 59 to 61
     * days between notBefore and notAfter.
     */
    private static class CheckLicenseExpiration extends OperationsCenterToClientMasterCallable<Long, IOException> {
        private final boolean expectingTestMaster;

        private CheckLicenseExpiration(boolean expectingTestMaster) {
            this.expectingTestMaster = expectingTestMaster;
        }

        @Override
        public Long call() throws IOException {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager == null) {
                return Long.MIN_VALUE; // yes
            }
            License license = manager.getParsed();
            if (license == null) {
                return Long.MIN_VALUE; // yes
            }
            NectarEntitlement entitlement = license.getProperty(NectarEntitlement.class);
            if (entitlement == null) {
                return Long.MIN_VALUE; // yes
            }
            // test for test license
            if (expectingTestMaster != "true".equalsIgnoreCase(license.getStringAttribute(License.OID_TEST_MASTER))) {
                return Long.MIN_VALUE; // yes if booleans differ, the test master status is inconsistent
            }
            // test for eval
            if (!entitlement.operationsCenterClient && entitlement.executors == 9999) {
                long duration = license.getCert().getNotAfter().getTime() - license.getCert().getNotBefore().getTime();
                if (duration >= TimeUnit.DAYS.toMillis(59) && duration <= TimeUnit.DAYS.toMillis(61)) {
                    return Long.MIN_VALUE; // yes
                }
            }
            // A positive result such as 36,000,000 means 10 hours remain, and a negative one means
            // the expiry date has already passed.
            return license.getExpirationDate() - System
                    .currentTimeMillis();
        }
    }

    /**
     * Returns the executor count on the controller's license, or null when there is no manager,
     * license or entitlement. check() treats null as a mismatch and refreshes.
     */
    private static class GetLicenseExecutors extends OperationsCenterToClientMasterCallable<Integer, IOException> {
        @Override
        public Integer call() throws IOException {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager == null) {
                return null;
            }
            License license = manager.getParsed();
            if (license == null) {
                return null;
            }
            NectarEntitlement entitlement = license.getProperty(NectarEntitlement.class);
            if (entitlement == null) {
                return null;
            }
            return entitlement.executors;
        }
    }

    /**
     * Returns the raw PEM key text installed on the controller, or null, which makes check()
     * generate a new key pair.
     */
    private static class GetLicenseKey extends OperationsCenterToClientMasterCallable<String, IOException> {
        @Override
        public String call() throws IOException {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager == null) {
                return null;
            }
            LicenseKeyData data = manager.getLicenseKeyData();
            if (data == null) {
                return null;
            }
            return data.getRawKey();
        }
    }

    /**
     * True when the controller lacks a key or certificate. The false answer for a missing manager
     * is not reached from check(), because the expiry check has already asked for a refresh in
     * that case.
     */
    private static class GetIfNeedLicenseRefresh extends OperationsCenterToClientMasterCallable<Boolean, IOException> {
        @Override
        public Boolean call() throws IOException {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager == null) {
                return false;
            }
            return manager.getKey() == null || manager.getCertificate() == null;
        }
    }

    /**
     * A null answer here makes check() stop before issuing.
     */
    private static class GetInstanceId extends OperationsCenterToClientMasterCallable<String, IOException> {

        @Override
        public String call() throws IOException {
            return LicenseManager.getHudsonIdHash();
        }
    }

    /**
     * Runs on the controller as SYSTEM and installs the new key and certificate. If the
     * registration screen is showing, it puts the Jenkins instance back as the servlet app. A
     * missing license manager or a ServletException surfaces as an IOException, which check() logs
     * and turns into false.
     */
    private static class InstallLicense extends OperationsCenterToClientMasterCallable<Void, IOException> {
        private final String key;
        private final String certificate;

        private InstallLicense(String key, String certificate) {
            this.key = key;
            this.certificate = certificate;
        }

        @Override
        public Void call() throws IOException {
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                LicenseManager manager = LicenseManager.getInstance();
                if (manager == null) {
                    throw new IOException("No license manager on controller");
                }
                manager.setLicense(key, certificate);
                // leave the registration screen if it is currently shown
                Jenkins jenkins = Jenkins.getInstanceOrNull();
                if (jenkins != null) {
                    jakarta.servlet.ServletContext context = jenkins.getServletContext();
                    if (context != null) {
                        if (context.getAttribute("app") instanceof RegistrationHandler) {
                            context.setAttribute("app", jenkins);
                        }
                    }
                }
            } catch (ServletException e) {
                throw new IOException(e);
            }
            return null;
        }
    }

    /**
     * Clears the controller's license, as SYSTEM, by setting a null key and certificate. Unlike
     * PurgeOperationsCenterLicense, it does not inspect the current license first.
     */
    private static class RemoveLicense extends OperationsCenterToClientMasterCallable<Void, IOException> {
        @Override
        public Void call() throws IOException {
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                LicenseManager manager = LicenseManager.getInstance();
                if (manager != null) {
                    manager.setLicense(null, null);
                }
            } catch (ServletException e) {
                throw new IOException(e);
            } catch (IOException e) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Monitoring condition that becomes active when the operations center has no usable license,
     * when controllers failed their sub-license check, or when no dedicated executor capacity
     * remains. failingControllers holds controller id names, is persisted, and is fed by
     * reportCheck and reportChecks. status holds the message that getStatus returns.
     */
    public static class LicensingAlert extends Alerter.Condition {

        /**
         * Read only by readResolve, which moves its contents into failingControllers.
         */
        @GuardedBy("self")
        private transient final ConcurrentSkipListSet<String> failingMasters = new ConcurrentSkipListSet<>();

        @GuardedBy("self")
        private CopyOnWriteList<String> failingControllers = new CopyOnWriteList();

        private Localizable status = Messages._Alerter_Status_Ok();

        @DataBoundConstructor
        public LicensingAlert(String name, List<? extends Alerter.Recipient> recipientList, String alertAfter) {
            super(name, (List) recipientList, alertAfter);
        }

        /**
         * License problems on the operations center come first, unless licensing was disabled at
         * boot. With no failing controllers, the alert is active only when the pool has no room
         * for LicensingCount(0,1,0). With failing controllers, names that are no longer found are
         * pruned, and the rest are shown with their count, sorted by display name. If pruning
         * leaves none, the executor check decides.
         */
        protected boolean isActive() {
            if (!BootHook.isLicenseDisabled()) {
                // check the CJOC license
                LicenseManager manager = LicenseManager.getInstance();
                if (manager != null) {
                    License serverLicense = manager.getParsed();
                    if (serverLicense == null) {
                        status = Messages._ConnectedMasterLicenseServerProperty_noLicense();
                        return true;
                    }
                    LicenseProperty entitlement = getOCEntitlement(serverLicense);
                    if (entitlement == null) {
                        status = Messages._ConnectedMasterLicenseServerProperty_invalidLicense();
                        return true;
                    }
                } else {
                    status = Messages._ConnectedMasterLicenseServerProperty_noLicense();
                    return true;
                }
            }
            OperationsCenter instance = OperationsCenter.getInstance();
            OperationsCenter.LicensingCount licensingCount = instance.getLicensingCount();
            OperationsCenter.LicensingCount licensingLimit = instance.getLicensingLimit();
            if (failingControllers.isEmpty()) {
                // when we have no failing controllers, we need to check if we don't have any executors available
                if (licensingLimit.isTotalOk(licensingCount, new OperationsCenter.LicensingCount(0, 1, 0))) {
                    status = Messages._Alerter_Status_Ok();
                    return false;
                }
                status = Messages._ConnectedMasterLicenseServerProperty_noExecutorsAvailable();
                return true;
            } else {
                // we have failing controllers, but it is possible that any of those failing controllers have already
                // been removed, so we need to check and update our own failing controllers cache.
                try (ACLContext old = ACL.as(ACL.SYSTEM)) {
                    Set<String> set = new TreeSet<>();
                    for (String idName : failingControllers) {
                        ConnectedMaster master = instance.getConnectedMasterByName(idName);
                        if (master == null) {
                            // remove the failing controller if it has been removed
                            failingControllers.remove(idName);
                            continue;
                        }
                        set.add(master.getFullDisplayName());
                    }
                    if (set.isEmpty()) {
                        status = Messages._Alerter_Status_Ok();
                        // we still need to check if have available executors
                        if (licensingLimit.isTotalOk(licensingCount, new OperationsCenter.LicensingCount(0, 1, 0))) {
                            status = Messages._Alerter_Status_Ok();
                            return false;
                        }
                        status = Messages._ConnectedMasterLicenseServerProperty_noExecutorsAvailable();
                        return true;
                    }
                    status = Messages._ConnectedMasterLicenseServerProperty_sublicenseFailed(set.size(), StringUtils.join(set, ", "));
                    return true;
                }
            }
        }

        /**
         * Returns the message set by the last isActive call. status starts as the Ok message, so
         * the superclass value is used only when status is null.
         */
        @Override
        public synchronized String getStatus() {
            return status != null ? status.toString() : super.getStatus();
        }

        /**
         * A success removes the controller's id name, and a failure adds it once. Called after
         * each single check through doCheck.
         */
        void reportCheck(ConnectedMaster owner, boolean ok) {
            if (ok) {
                failingControllers.remove(owner.getIdName());
            } else {
                if (!failingControllers.contains(owner.getIdName())) {
                    failingControllers.add(owner.getIdName());
                }
            }
        }

        /**
         * Replaces the whole set with a periodic run's failures. The parameter shadows the field,
         * hence the explicit this.
         */
        void reportChecks(Collection<ConnectedMaster> failingControllers) {
            this.failingControllers.clear();
            // only if there is a missed check will we add a failing controller
            for (ConnectedMaster fc : failingControllers) {
                if (!this.failingControllers.contains(fc.getIdName())) {
                    this.failingControllers.add(fc.getIdName());
                }
            }
        }

        @OptionalExtension(requirePlugins = "cloudbees-monitoring")
        public static class DescriptorImpl extends Alerter.ConditionDescriptor {
            public String getDisplayName() {
                return Messages.ConnectedMasterLicenseServerProperty_LicensingAlert_DisplayName();
            }

            /**
             * Offered only for AlertSource targets.
             */
            public boolean isApplicable(Class<? extends Alerter.ConditionSource> targetType) {
                return AlertSource.class.isAssignableFrom(targetType);
            }
        }

        /**
         * After loading, creates failingControllers when it is absent, moves anything held in
         * failingMasters into it, and then empties failingMasters.
         */
        private Object readResolve() throws ObjectStreamException {
            if (failingControllers == null) {
                failingControllers = new CopyOnWriteList();
            }
            if (failingMasters != null) {
                failingControllers.addAll(failingMasters);
                failingMasters.clear();
            }
            return this;
        }
    }

    /**
     * Receives the results of the license checks.
     */
    @Restricted(NoExternalUse.class)
    public interface LicensingReportAlerter extends ExtensionPoint {
        /**
         * reportCheck receives one controller's result after a single check. reportChecks receives
         * the full set that failed during a periodic run; LicensingAlert replaces its earlier set
         * with it.
         */
        void reportCheck(ConnectedMaster master, boolean ok);
        void reportChecks(Collection<ConnectedMaster> failingControllers);
    }

    /**
     * Present only when the monitoring plugin is installed. It owns the single LicensingAlert and
     * forwards check results to it. The alert delay is two periodic runs plus 5 minutes: with the
     * default period, 1,800,000 ms times 2 is 60 minutes, giving 65m.
     */
    @OptionalExtension(requirePlugins = "cloudbees-monitoring")
    public static class AlertSource extends Alerter.ConditionSource implements LicensingReportAlerter {

        private final LicensingAlert licensingAlert = new LicensingAlert(
                Messages.ConnectedMasterLicenseServerProperty_LicensingAlert_DisplayName(),
                Collections.<Alerter.Recipient> emptyList(),
                // there will only be an active alert if we missed two checks, and we stay active for 5 minutes past the
                // last successful check
                String.format("%dm",  TimeUnit.MILLISECONDS.toMinutes(LICENSE_CHECK_PERIOD / PeriodicWorkImpl.LICENSE_CHECK_WINDOW * 2) + 5)
        );

        @Override
        @NonNull
        @SuppressWarnings("rawtypes") // ConditionSource API
        public List<Alerter.Condition> getConditions() {
           return Collections.<Alerter.Condition>singletonList(licensingAlert);
        }

        @Override
        public void reportCheck(ConnectedMaster owner, boolean ok) {
            licensingAlert.reportCheck(owner, ok);
        }

        @Override
        public void reportChecks(Collection<ConnectedMaster> failingControllers) {
            licensingAlert.reportChecks(failingControllers);
        }
    }

    /**
     * Exported to the controller by onConnected. Each request runs a non-forced check on the
     * remoting thread pool, and the future is wrapped in ExportableFuture before being handed back
     * to the caller. Start and finish are written to the controller's task log. The result is not
     * reported to the alerters.
     */
    private class RenewalSourceImpl implements RenewalSource {
        private static final long serialVersionUID = 1L;
        public Future<Boolean> submitRequest() {
            return new ExportableFuture<>(Computer.threadPoolForRemoting.submit(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    TaskListener listener = owner.getTaskListener();
                    listener.getLogger().printf("[%tc] Received request for license renewal%n", new Date()); // TODO Messages
                    boolean result = false;
                    try {
                        result = check();
                        return result;
                    } finally {
                        listener.getLogger().printf("[%tc] Completed request for license renewal. %s%n", new Date(), result ?  "License renewed" : "License not renewed"); // TODO Messages
                    }
                }
            }));
        }
    }

    /**
     * Chooses the entitlement that allows sub-licensing. In per-user mode, a
     * NectarUsersEntitlement is used when the license carries one; otherwise the
     * OperationsCenterEntitlement is used, in either mode. Null, when there is no license or
     * neither entitlement is present, makes callers skip issuing.
     */
    @CheckForNull
    private static LicenseProperty getOCEntitlement(@CheckForNull License serverLicense) {
        if (serverLicense == null) {
            LOGGER.log(Level.FINE, "No License installed on this server");
            return null;
        } else if (isPerUserLicensed() && serverLicense.getProperty(NectarUsersEntitlement.class) != null) {
            return serverLicense.getProperty(NectarUsersEntitlement.class);
        } else if (serverLicense.getProperty(OperationsCenterEntitlement.class) == null ) {
            LOGGER.log(Level.FINE, "The license installed on this server is not an Operation Center License");
            return null;
        } else {
            return serverLicense.getProperty(OperationsCenterEntitlement.class);
        }
    }
}
