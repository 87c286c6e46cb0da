/*
 * Checks license keys against a remote license service and caches the activation key it returns in
 * the config store. validateLicense skips the remote call when an activation key is already cached
 * under the key's hash; otherwise it calls attachLicense, which attaches the license for this
 * service id and stores the returned key. The HTTP client is built in init, rebuilt on reload when
 * none exists or the default proxy changed, and closed by destroy. When the core addon reports an
 * AOL environment, validation and attach return valid and the periodic report is skipped. Also
 * writes a support-bundle section with the service id and activation date.
 */
package org.talleto.addon;

import com.jalrenor.bintray.pro.client.api.ApiClient;
import com.jalrenor.bintray.pro.client.api.ApiClientFactory;
import com.jalrenor.bintray.pro.client.api.handle.LicenseDetails;
import com.jalrenor.bintray.pro.client.api.handle.LicenseService;
import com.jalrenor.bintray.pro.client.api.license.InvalidRequestException;
import com.jalrenor.bintray.pro.client.api.license.LicenseActivationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;
import javax.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.api.config.CentralConfigService;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.schedule.TaskService;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.state.model.StateInitializer;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.license.api.License;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.provider.PackedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = StateInitializer.class,
        initAfter = {InternalCentralConfigService.class, AccessService.class}
)
@Primary
public class OnlineLicenseValidationServiceImpl implements OnlineLicenseValidationService {
    private static final Logger LOG =
            LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{2339839635970293942L,
                    -6002941805810966452L, 7298369695368504191L, -6507203858092450813L, -8633021365155647807L,
                    -4704603871485773912L}).toString());

    // Base URL for the remote client unless the staging.mode system property is "true"; see
    // selectBaseUrl.
    private final String productionUrl =
            new PackedString(new long[]{-1635601148706405968L, -6951858001610754761L,
                    -2982384675594420827L, 5602866785522983069L}).toString();

    private final String stagingUrl = new PackedString(new long[]{3508090710867562496L, -3941072088511715845L,
            -6778937342964428164L, -4326248378269808640L}).toString();

    // Connection-pool limits, 15-second connect and socket timeouts and the retry count below are
    // applied to the HTTP client in initClient.
    private final int maxTotalConnections = 5;

    private final int connectionTimeout = 15 * 1000;
    private final int socketTimeout = 15 * 1000;

    private final int maxConnectionsPerRoute = 5;

    private final int retryCount = 5;

    // Prefix of config-store names for activation keys; toConfigKey turns hash h into
    // "key.config.h".
    private final String keyConfigName = "key.config";

    @Autowired
    private CentralConfigService centralConfigService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ArtifactoryServersCommonService serversCommonService;
    @Autowired
    private AddonsManager addonsManager;

    // Null until init runs; destroy closes it and reload replaces it, so methods that reach the
    // remote service depend on init having run first.
    private ApiClient bintrayClient;
    private LicenseVerifier keyCodec = new LicenseVerifier();
    @Autowired
    private ConfigsService configsService;
    @Autowired
    private AccessService accessService;
    private boolean initialized;

    public void init() {
        initClient();
    }

    public void destroy() {
        // Close errors are ignored.
        IOUtils.closeQuietly(bintrayClient);
        initialized = false;
    }

    public void reload(CentralConfigDescriptor oldDescriptor) {
        ProxyDescriptor oldProxyDescriptor = oldDescriptor.getDefaultProxy();
        ProxyDescriptor newProxyDescriptor =
                centralConfigService.getDescriptor().getDefaultProxy();
        // The test here is whether a client object exists.
        boolean initialized = bintrayClient != null;
        // Proxy descriptors are compared field by field through reflection, so adding or removing
        // a proxy, or changing a single setting such as its port, rebuilds the client.
        boolean proxyChanged = !EqualsBuilder.reflectionEquals(oldProxyDescriptor, newProxyDescriptor);
        if (!initialized || proxyChanged) {
            // we build a new client
            destroy();
            initClient();
        }
    }

    private void initClient() {
        HttpClientConfigurator hc = new HttpClientConfigurator();
        hc.maxTotalConnections(maxTotalConnections);
        hc.maxConnectionsPerRoute(maxConnectionsPerRoute);
        hc.connectionTimeout(connectionTimeout);
        hc.socketTimeout(socketTimeout);
        hc.retry(retryCount, false);
        ProxyDescriptor proxy = centralConfigService.getDescriptor().getDefaultProxy();
        // Without a default proxy the client connects directly.
        if (proxy != null) {
            hc.proxy(proxy);
        }
        CloseableHttpClient httpClient = hc.build();
        bintrayClient = ApiClientFactory.create(httpClient, selectBaseUrl(), 1, 0);
    }

    private void placeholder() {
    }

    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        // no conversion done here
    }

    @Override
    public AddRemoveLicenseVerificationResult validateLicense(String licenseKey, License license) {
        // Checked before the key is inspected, so in AOL even a blank key counts as valid.
        if (isAolEnvironment()) {
            return AddRemoveLicenseVerificationResult.valid;
        }
        // A blank key, a null license, or a license with no product under the hard-coded product
        // key gives invalidKey before any remote call.
        if (StringUtils.isBlank(licenseKey) || license == null || license.getProducts().size() == 0 ||
                license.getProducts().get("artifactory") == null) {
            return AddRemoveLicenseVerificationResult.invalidKey;
        }
        // The key's hash names the cached activation key; a cache hit means the license was
        // attached earlier, so it is accepted with no remote call.
        String activationKey = keyCodec.computeLicenseHash(licenseKey);
        LicenseActivationKey activationKeyObject = readActivationKey(activationKey);
        if (activationKeyObject != null) {
            return AddRemoveLicenseVerificationResult.valid;
        }
        // On a cache miss the license is attached online, and a successful attach caches the key
        // for later calls.
        return attachLicense(licenseKey, license);
    }

    private LicenseActivationKey readActivationKey(String activationKey) {
        // The lookup uses the prefixed name; a null stream means nothing is stored and returns
        // null without trying the fallback.
        try (InputStream inputStream = configsService.getStreamConfig(toConfigKey(activationKey))) {
            return inputStream != null ? LicenseActivationKey.fromBytes(IOUtils.toByteArray(inputStream)) : null;
        } catch (IOException|StorageException e) {
            LOG.debug("Failed reading the activation key. {}", e.getMessage());
            LOG.trace("Failed reading the activation key.", e);
            LOG.debug("Retrying reading the cached activation key");
            // Fallback after a read error only: the bare hash without the prefix is tried as the
            // config name.
            try (InputStream inputStream = configsService.getStreamConfig(activationKey)) {
                return inputStream != null ? LicenseActivationKey.fromBytes(IOUtils.toByteArray(inputStream)) : null;
            }
            catch (IOException|StorageException retryException) {
                LOG.debug("Failed reading the activation key. {}", e.getMessage());
                LOG.trace("Failed reading the activation key.", e);
            }
        }
        // Null means the key is not cached or could not be read.
        return null;
    }

    // When allowExpired is set, a key that is valid apart from its expiration also passes;
    // otherwise only a fully valid key does. Any other outcome, including a rejected request,
    // gives invalidActivationKey.
    private AddRemoveLicenseVerificationResult validateActivationKey(LicenseActivationKey activationKeyObject,
                                                                     String licenseKey, License license, boolean allowExpired) {
        if (addonsManager.addonByType(CoreAddons.class).isAol()) {
            return AddRemoveLicenseVerificationResult.valid;
        }
        if (StringUtils.isBlank(licenseKey) || license == null || license.getProducts().size() == 0 ||
                license.getProducts().get("artifactory") == null) {
            return AddRemoveLicenseVerificationResult.invalidKey;
        }
        LicenseService licenseClient = bintrayClient.handle().license();
        Product product = license.getProducts().get("artifactory");
        LicenseDetails details = buildValidationRequest(licenseKey, license, product);
        try {
            ActivationKeyValidationResult validation = licenseClient.validateKey(activationKeyObject, details);
            boolean valid = validation.isValid();
            if (!allowExpired) {
                if (valid) {
                    return AddRemoveLicenseVerificationResult.valid;
                }
            } else {
                boolean validIgnoreExpiration = validation.isValidIgnoreExpiration();
                if (valid || validIgnoreExpiration) {
                    return AddRemoveLicenseVerificationResult.valid;
                }
            }
        } catch (InvalidRequestException e) {
            String message = e.getMessage();
            // The rejection is logged only when the license asks for online error reporting.
            reportValidationError(license, message);
        }
        return AddRemoveLicenseVerificationResult.invalidActivationKey;
    }

    @Override
    public AddRemoveLicenseVerificationResult attachLicense(String licenseKey, License license) {
        if (addonsManager.addonByType(CoreAddons.class).isAol()) {
            return AddRemoveLicenseVerificationResult.valid;
        }
        if (license != null) {
            // A null license or a missing product skips the remote call and ends in error.
            Product product = license.getProducts().get("artifactory");
            if (product != null) {
                LicenseDetails details = buildValidationRequest(licenseKey, license, product);
                try {
                    LicenseActivationKey key = bintrayClient.handle().license().attach(details);
                    // A null key from the service falls through to error.
                    if (key != null) {
                        // Stored under the hash in details, the same name validateLicense looks
                        // up, so the next validation needs no remote call.
                        saveActivationKey(details, key.getBytes());
                        return AddRemoveLicenseVerificationResult.valid;
                    }
                } catch (LicenseActivationException e) {
                    String message = e.getMessage();
                    reportValidationError(license, message);
                    LOG.debug(message);
                    // Only activation failures are mapped to specific results; an invalid request
                    // or any other exception ends in error.
                    return resultForException(e);
                } catch (InvalidRequestException e) {
                    String message = e.getMessage();
                    reportValidationError(license, message);
                    LOG.debug("Online validation request is invalid. {}", message);
                } catch (Exception e) {
                    String message = e.getMessage();
                    reportValidationError(license, message);
                    LOG.debug("An error occurred during license activation. {}", message);
                }
            }
        } else {
            LOG.debug("Unable to verify license");
        }
        // Reached for a null license, a missing product, a null key or a non-activation exception.
        return AddRemoveLicenseVerificationResult.error;
    }

    @Override
    public void executePeriodicReport() {
        if (addonsManager.addonByType(CoreAddons.class).isAol()) {
            return;
        }
        LOG.info("Attempting to send periodic report.");
        // The report is assembled from PeriodicJobUtil values.
        buildPeriodicReport();
    }

    private LicenseDetails buildValidationRequest(@NotNull String licenseKey, @NotNull License license,
                                                  @NotNull Product product) {
        String activationKey = keyCodec.computeLicenseHash(licenseKey);
        // For a version-0 license the key hash is also used as the license id; other versions send
        // the product's id.
        String licenseId = license.getVersion() == 0 ? activationKey : product.getId();
        // The service id's formatted name identifies this installation to the remote service.
        String formattedName = accessService.getArtifactoryServiceId().getFormattedName();
        return new LicenseDetails(licenseId, activationKey, formattedName);
    }

    private boolean isAolEnvironment() {
        return addonsManager.addonByType(CoreAddons.class).isAol();
    }

    private AddRemoveLicenseVerificationResult resultForException(LicenseActivationException e) {
        String errorMessage = e.getMessage();
        // Message text is checked before the error type; a DNS lookup failure or timeout counts as
        // a communication issue whatever its type.
        if (errorMessage.contains("UnknownHostException") || errorMessage.contains("SocketTimeoutException")) {
            return AddRemoveLicenseVerificationResult.licenseValidationCommunicationIssue;
        }
        LicenseActivationException.ErrorType type = e.getErrorType();
        if (type == null) {
            return AddRemoveLicenseVerificationResult.error;
        }
        // Both serviceUnavailable and the network messages above map to the communication-issue
        // result; unlisted types give error.
        switch (type) {
            case licenseInUse:
                return AddRemoveLicenseVerificationResult.licenseInUseByAnotherServiceId;
            case licenseIsBlacklisted:
                return AddRemoveLicenseVerificationResult.licenseIsBlacklisted;
            case licenseNotExists:
                return AddRemoveLicenseVerificationResult.licenseDoesNotExist;
            case serviceUnavailable:
                return AddRemoveLicenseVerificationResult.licenseValidationCommunicationIssue;
            default:
                return AddRemoveLicenseVerificationResult.error;
        }
    }

    private void saveActivationKey(LicenseDetails licenseDetails, byte[] key) {
        try (ByteArrayInputStream activationKeyInputStream = new ByteArrayInputStream(key)) {
            String configKey = toConfigKey(licenseDetails.getLicenseHash());
            // The exact byte count is passed, and the current time is used as the entry's
            // timestamp.
            configsService.addOrUpdateConfig(configKey, activationKeyInputStream, key.length, System.currentTimeMillis());
        } catch (StorageException | IOException e) {
            // A save failure is only logged, so attach still returns valid, and the next
            // validateLicense misses the cache and attaches again.
            LOG.debug("Unable to save the activation key", e.getMessage());
            LOG.trace("Unable to save the activation key", e);
        }
    }

    private String toConfigKey(String licenseDetails) {
        return keyConfigName + "." + licenseDetails;
    }

    /**
     * Build the periodic report.
     */
    private PeriodicReportModel buildPeriodicReport() {
        // Hostname, base URL and service id can be null when PeriodicJobUtil cannot get them.
        String serviceId = PeriodicJobUtil.getServiceId();
        String hostname = PeriodicJobUtil.getMachineHostname();
        List<String> ipAddresses = PeriodicJobUtil.getIpAddresses();
        String urlBase = PeriodicJobUtil.getBaseUrl();
        String licenseProductId = PeriodicJobUtil.getLicenseProductId();
        int numberOfLicenses = PeriodicJobUtil.getNumberOfLicenses();
        int numOfActiveServers = PeriodicJobUtil.getNumOfActiveServers();

        PeriodicReportModel report = new PeriodicReportModel(licenseProductId,
                serviceId, hostname, ipAddresses, urlBase, numberOfLicenses, numOfActiveServers);
        return report;
    }

    private String selectBaseUrl() {
        // Only the exact lowercase string "true" selects staging; any other value or an unset
        // property uses production.
        if ("true".equals(System.getProperty("staging.mode"))) {
            return stagingUrl;
        }
        return productionUrl;
    }

    private void reportValidationError(License license, String message) {
        if (license != null) {
            // A null flag counts as false.
            Boolean reportError = license.getValidateOnline();
            if (reportError != null && reportError) {
                LOG.error("An error occurred during license validation. {}", message);
            }
        }
    }

    /**
     * Get the support dump
     *
     * @return A string representation of the service info
     */
    public String getSupportBundleDump() {
        StringBuilder sb = new StringBuilder();
        String serviceId = PeriodicJobUtil.getServiceId();
        sb.append(String.format(" Service Info%n"));
        sb.append(String.format(" =======================%n"));
        // The label is left-aligned and padded to 70 characters, so each value lines up after the
        // same "| " column.
        sb.append(String.format("   %1$-70s| %2$s%n", "Service ID", serviceId));
        boolean licenseInstalled = addonsManager.isLicenseInstalled();
        // The activation date row is added only with a license installed, and it shows "-" when no
        // date could be found.
        if (licenseInstalled) {
            long activationDate = getLicenseActivationDate();
            sb.append(
                    String.format("   %1$-70s| %2$s%n", "License Activation Date:", activationDate != -1 ? new Date
                            (activationDate) : "-"));
        }
        return sb.toString();
    }

    private long getLicenseActivationDate() {
        long creationDate = -1;
        String licenseKeyHash = addonsManager.getLicenseKeyHash();
        if (licenseKeyHash != null) {
            LicenseActivationKey licenseActivationKey =
                    readActivationKey(licenseKeyHash.substring(0, licenseKeyHash.length() - 1));
            if (licenseActivationKey != null) {
                try {
                    // The creation date comes from the remote service; an I/O failure leaves it at
                    // -1.
                    creationDate = bintrayClient.handle().license().getKeyCreationDate(licenseActivationKey);
                } catch (IOException e) {
                    LOG.debug("Unable to retrieve the activation key creation date");
                }
            }
        }
        return creationDate;
    }
}
