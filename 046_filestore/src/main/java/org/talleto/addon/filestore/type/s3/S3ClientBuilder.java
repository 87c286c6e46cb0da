/*
 * Builds an AmazonS3 client from named parameters read off an S3AwsBinaryProvider. createS3Client
 * first picks a plain builder or a KMS-encrypting builder. It then applies the endpoint or region,
 * a fresh network configuration (proxy, connection limits, timeouts, protocol) and credentials to
 * that same builder, and builds the client. Credentials come either from the SDK's default
 * provider chain or from the static identity and credential parameters. A bad crypto mode, an
 * unreadable private key-free KMS setup aside, or missing static credentials raise
 * IllegalArgumentException, which surfaces from createS3Client with no client built.
 */
package org.talleto.addon.filestore.type.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Builder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.CryptoConfiguration;
import com.amazonaws.services.s3.model.CryptoMode;
import com.amazonaws.services.s3.model.KMSEncryptionMaterialsProvider;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an S3 client based on config.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class S3ClientBuilder {
    private static final Logger log = LoggerFactory.getLogger(S3ClientBuilder.class);

    // Only static helpers are used, so the class is never instantiated.
    private S3ClientBuilder() {
    }

    // The builder must be created first because the encryption choice fixes its concrete type;
    // every later step mutates that same builder, and build() comes last so it sees all settings.
    static AmazonS3 createS3Client(S3AwsBinaryProvider provider) {
        AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> clientBuilder = createClientBuilder(provider);
        configureEndpoint(provider, clientBuilder);
        configureClient(provider, clientBuilder);
        configureCredentials(provider, clientBuilder);
        return clientBuilder.build();
    }

    private static AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> createClientBuilder(S3AwsBinaryProvider provider) {
        String kmsKeyId = provider.getParam("kmsServerSideEncryptionKeyId");
        // A null, empty or whitespace-only key id selects the standard builder; any other value
        // selects the encryption builder with that key id.
        AmazonS3Builder<? extends AmazonS3Builder, ? extends AmazonS3> builder = StringUtils.isBlank(kmsKeyId) ?
            AmazonS3ClientBuilder.standard() : createEncryptionClientBuilder(kmsKeyId, provider);

        // Path-style access puts the bucket name in the URL path instead of the host name; both
        // flags only ever switch a setting on, never off.
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            builder.setPathStyleAccessEnabled(true);
        }
        if (provider.getBooleanParam("disableChunkedEncoding")) {
            builder.setChunkedEncodingDisabled(true);
        }
        return builder;
    }

    private static void configureEndpoint(S3AwsBinaryProvider provider,
            AwsClientBuilder clientBuilder) {
        String endpoint = provider.getParam("endpoint");
        String region = provider.getParam("region");
        // A blank endpoint means only the region is set and the SDK resolves the endpoint from it.
        if (StringUtils.isBlank(endpoint)) {
            log.info("Using default S3 endpoint, with region {}", region);
            clientBuilder.setRegion(region);
        } else {
            log.info("Connecting to S3 endpoint: '{}'", endpoint);
            URI uri = URI.create(endpoint);
            if (uri.getScheme() != null) {
                endpoint = uri.getHost();
            } else {
                endpoint = uri.getPath();
            }
            // The region param doubles as the signing region for the custom endpoint.
            AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, region);
            clientBuilder.setEndpointConfiguration(endpointConfiguration);
        }
    }

    private static void configureClient(S3AwsBinaryProvider provider,
            AwsClientBuilder clientBuilder) {
        // The configuration is built in order: proxy, then connection limits and timeouts, then
        // protocol. Each call starts from SDK defaults.
        ClientConfiguration config = new ClientConfiguration();
        fillProxyData(config, provider);
        setConnectionManagerProps(config, provider);
        boolean useHttp = provider.getBooleanParam("useHttp");
        // Without useHttp the SDK's default protocol stays in place.
        if (useHttp) {
            config.setProtocol(Protocol.HTTP);
        }
        clientBuilder.setClientConfiguration(config);
    }

    private static void configureCredentials(S3AwsBinaryProvider provider,
            AwsClientBuilder<? extends AmazonS3Builder, ? extends AmazonS3> clientBuilder) {

        // When useInstanceCredentials is set, no provider is attached, so the builder falls back
        // to the SDK default credentials chain.
        boolean useInstanceCredentials = provider.getBooleanParam("useInstanceCredentials");
        if (useInstanceCredentials) {
            //Default is provider chain
            log.debug("Connecting to S3 using default provider chain");
        } else {
            log.debug("Connecting to S3 using credentials");
            // createCredentials throws if identity or credential is blank, which aborts client
            // creation.
            clientBuilder.withCredentials(new AWSStaticCredentialsProvider(createCredentials(provider)));
        }
    }

    private static AmazonS3Builder<? extends AmazonS3Builder, ? extends AmazonS3> createEncryptionClientBuilder(
            String kmsKeyId, S3AwsBinaryProvider provider) {
        log.debug("Creating S3 Encryption client");
        // kmsKeyRegion overrides region for KMS calls; if both are null, no KMS region is
        // configured and the SDK decides.
        String region = provider.getParam("kmsKeyRegion");
        if (region == null) {
            region = provider.getParam("region");
        }
        // getCryptoMode may throw for an unknown mode, before any builder is returned.
        CryptoConfiguration cryptoConfig = new CryptoConfiguration(getCryptoMode(provider));
        if (region != null) {
            log.trace("Using KMS key region {}", region);
            cryptoConfig.withAwsKmsRegion(RegionUtils.getRegion(region));
        }

        return AmazonS3EncryptionClientBuilder.standard()
            .withEncryptionMaterials(new KMSEncryptionMaterialsProvider(kmsKeyId))
            .withCryptoConfiguration(cryptoConfig);
    }

    // A blank value defaults to EncryptionOnly. Otherwise the text must match an enum constant
    // name exactly, case included, e.g. "AuthenticatedEncryption".
    private static CryptoMode getCryptoMode(S3AwsBinaryProvider provider) {
        String kmsCryptoMode = provider.getParam("kmsCryptoMode");
        if (StringUtils.isBlank(kmsCryptoMode)) {
            return CryptoMode.EncryptionOnly;
        } else {
            try {
                return CryptoMode.valueOf(kmsCryptoMode);
            } catch (IllegalArgumentException e) {
                // The cast passes the values array as a single log argument instead of spreading
                // it as varargs.
                log.error("Can't parse S3 KMS crypto mode. supported modes: {}", (Object) CryptoMode.values());
                log.debug("", e);
                // The original parse exception is only logged at debug and is not attached as the
                // cause.
                throw new IllegalArgumentException("Can't parse S3 KMS crypto mode.");
            }
        }
    }

    private static void setConnectionManagerProps(ClientConfiguration config, S3AwsBinaryProvider provider) {
        // Only positive values are applied; zero or a negative value keeps the SDK default. The
        // two timeouts are in milliseconds per ClientConfiguration.
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.debug("Setting S3 max connections to {}", maxConnections);
            config.setMaxConnections(maxConnections);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            config.setConnectionTimeout(connectionTimeout);
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            config.setSocketTimeout(socketTimeout);
        }
    }

    /**
     * Adds proxy info to the client configuration if defined.
     *
     * @param clientConfiguration The AWS client configuration
     */
    private static void fillProxyData(ClientConfiguration clientConfiguration, S3AwsBinaryProvider provider) {
        // Host, username and password are set whenever non-null, so an empty string is still
        // passed on; the port is set only when positive.
        String proxyHost = provider.getParam("proxyHost");
        if (proxyHost != null) {
            clientConfiguration.setProxyHost(proxyHost);
        }
        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            clientConfiguration.setProxyPort(proxyPort);
        }
        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            clientConfiguration.setProxyUsername(proxyIdentity);
        }

        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            clientConfiguration.setProxyPassword(proxyCredential);
        }
    }

    // Identity is checked first, so when both are missing the error names identity.
    private static AWSCredentials createCredentials(S3AwsBinaryProvider provider) {
        String identity = provider.getParam("identity");
        if (StringUtils.isBlank(identity)) {
            throw new IllegalArgumentException("Missing identity field in config");
        }
        String credential = provider.getParam("credential");
        if (StringUtils.isBlank(credential)) {
            throw new IllegalArgumentException("Missing credential field in config");
        }
        return new BasicAWSCredentials(identity, credential);
    }
}
