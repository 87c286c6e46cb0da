/*
 * Runs release bundles and distribution between two programs booted once for the whole class, a
 * source and a target, each with a temporary home. start trusts one generated GPG key on both and
 * stores a generic zip and a Maven POM on the source. Tests sign a bundle JWS with sign, store it
 * with storeOnSource, and deliver its files with distribute, which opens a transaction on the
 * target, pushes each file from the source and closes it. Every bean call goes through on, which
 * binds that program's context and home to the thread. asAdmin and asNobody set the user and
 * delete all bundles around each test, because both programs and their stored files outlive single
 * tests.
 */
package org.talleto.addon.release;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyParser;
import org.jalrenor.security.util.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ReplicatorAddonImpl;
import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.addon.distribution.DistributionAddon;
import org.talleto.addon.distribution.DistributionAddonImpl;
import org.talleto.addon.distribution.strategy.ReplicatorDeployDistributionStrategy;
import org.talleto.addon.release.bundle.ReleaseArtifactInternalModel;
import org.talleto.addon.release.bundle.ReleaseBundleAddon;
import org.talleto.addon.release.bundle.ReleaseBundleAddonImpl;
import org.talleto.addon.release.bundle.cleanup.ReleaseBundleCleanupService;
import org.talleto.addon.release.bundle.exception.ReleaseBundleAlreadyExistsException;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.keys.TrustedKeysService;
import org.talleto.api.release.bundle.ReleaseBundleSearchFilter;
import org.talleto.api.replicator.ReplicatorDetailsResponse;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.rest.distribution.bundle.models.BundleVersion;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.api.rest.release.ReleaseBundleRequest;
import org.talleto.api.rest.release.ReleaseBundleResult;
import org.talleto.api.rest.release.ReleaseBundlesConfigModel;
import org.talleto.api.rest.release.SourceReleaseBundleRequest;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.MutableStatusHolder;
import org.talleto.model.xstream.keys.TrustedKeyImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.AuthenticationHolder;
import org.talleto.security.access.AccessService;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;
import org.talleto.start.RunningProgram;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The release bundle and distribution jobs between two instances of the program on 127.0.0.1: the source stores
 * bundles signed with a key pair the test makes and distributes their files to the target, which receives them in a
 * transaction. The licence check answers the core's default add-ons; the jobs go on from just behind it, on the add-on
 * beans taken from each context by their own class, as admin.
 */
class ReleaseBundleJobsTest {

    /**
     * The two package paths. sha256 knows only these contents: any path other than ZIP gets the
     * POM's checksum.
     */
    private static final String ZIP = "generic-local/acme/app/app-1.0.zip";
    private static final String POM = "maven-local/org/acme/lib/1.0/lib-1.0.pom";

    @TempDir
    static File sourceHome;

    @TempDir
    static File targetHome;

    /**
     * A fresh directory per test for the export and import test.
     */
    @TempDir
    File exportDir;

    /**
     * The one trusted key pair. sign unlocks its private key with the same passphrase given here.
     */
    private static GpgKeys signer;
    private static RunningProgram source;
    private static RunningProgram target;

    @BeforeAll
    static void start() throws Exception {
        signer = new GpgKeys("s3cret");
        source = program(sourceHome);
        target = program(targetHome);
        // Both instances trust the signer's public key under its key id. A bundle signed by
        // another key is refused with "Could not find public gpg trusted key with id", as
        // storesASignedBundle shows.
        for (RunningProgram program : List.of(source, target)) {
            TrustedKeyImpl key = new TrustedKeyImpl();
            key.setKid(kid(signer));
            key.setAlias("distribution");
            key.setTrustedKey(signer.publicKey);
            on(program, () -> bean(program, TrustedKeysService.class).createTrustedKey(key));
        }
        // two packages on the source: a generic zip (simple layout) and a Maven POM, with a property
        assertEquals(201, source.send("PUT", ZIP + ";team=web", "zip content".getBytes(), "admin",
                "Content-Type: application/octet-stream").status);
        // The POM gets no property, so the @team query later matches only the zip, which was
        // stored with team=web.
        assertEquals(201, source.send("PUT", POM, "<project/>".getBytes(), "admin",
                "Content-Type: application/octet-stream").status);
    }

    private static RunningProgram program(File home) throws Exception {
        Properties settings = Boot.loadSettings();
        settings.setProperty("home", home.getPath());
        // files of 1000 bytes or more go through a registered replicator
        settings.setProperty("distribution.replicator.enabled", "true");
        // The distribution test's file is 2000 bytes, so it goes over this limit while the 11-byte
        // zip and the POM stay under it.
        settings.setProperty("distribution.replicator.minFileSizeBytes", "1000");
        // Requests go under the root, so repository paths such as generic-local/... are sent as
        // they are.
        return new RunningProgram(settings, "/");
    }

    @AfterAll
    static void stop() throws Exception {
        source.close();
        target.close();
    }

    /**
     * The add-on methods are called on the test thread directly, so the user they act as is set
     * here.
     */
    @BeforeEach
    void asAdmin() {
        AuthenticationHolder.setUsername("admin");
    }

    /**
     * Deleting every bundle on both programs lets each test sign and store app 1.0 again.
     */
    @AfterEach
    void asNobody() throws Exception {
        AuthenticationHolder.clear();
        for (RunningProgram program : List.of(source, target)) {
            on(program, () -> {
                bean(program, ReleaseBundleAddonImpl.class).deleteAllBundles();
                return null;
            });
        }
    }

    /**
     * Binds this program's context and home to the current thread for the call, and unbinds both
     * in finally even when the call throws. The two programs share one JVM, so each bean call has
     * to run under its own program's binding.
     */
    private static <T> T on(RunningProgram program, Callable<T> call) throws Exception {
        ArtifactoryContextThreadBinder.bind(program.boot().getContext());
        ArtifactoryHome.bindThread(program.boot().getContext().getArtifactoryHome());
        try {
            return call.call();
        } finally {
            ArtifactoryContextThreadBinder.unbind();
            ArtifactoryHome.unbind();
        }
    }

    private static <T> T bean(RunningProgram program, Class<T> type) {
        return program.boot().getContext().getBean(type);
    }

    private static ReleaseBundleAddonImpl bundles(RunningProgram program) {
        return bean(program, ReleaseBundleAddonImpl.class);
    }

    /**
     * The id derived from the public key is used both as the trusted key's kid and as the JWS
     * header's keyID. The receiver looks up the key by that id.
     */
    private static String kid(GpgKeys pair) throws Exception {
        return PGPKeyParser.calculateKeyId(PGPKeyParser.pgpPublicKeyParse(pair.publicKey.getBytes()));
    }

    /**
     * The bundle's JSON signed (RS256) with the private key of the pair, its key id in the header.
     */
    private static String sign(GpgKeys pair, String name, String version, String... repoPaths) throws Exception {
        // Reads the armored secret key ring, unlocks it with the passphrase and converts it to a
        // JCA RSA private key for the RS256 signer.
        PGPSecretKeyRing ring = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
                pair.privateKey.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
        RSAPrivateKey privateKey = (RSAPrivateKey) new JcaPGPKeyConverter().getPrivateKey(ring.getSecretKey()
                .extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                        .build("s3cret".toCharArray())));
        // Each artifact carries its path, its sha256 and a release property whose value is
        // <name>-<version>, for example app-1.0. Stored and distributed files end up with that
        // property.
        List<Map<String, Object>> artifacts = new ArrayList<>();
        for (String repoPath : repoPaths) {
            Map<String, Object> artifact = new LinkedHashMap<>();
            artifact.put("repo_path", repoPath);
            artifact.put("checksum", sha256(repoPath));
            artifact.put("props", List.of(Map.of("key", "release", "values", List.of(name + "-" + version))));
            artifacts.add(artifact);
        }
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("name", name);
        bundle.put("version", version);
        bundle.put("description", "release " + version);
        bundle.put("artifacts", artifacts);
        // The header names RS256, the signer's key id and type JOSE. The payload is the bundle map
        // as JSON, in insertion order.
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(kid(pair))
                .type(JOSEObjectType.JOSE).build(), new Payload(new com.fasterxml.jackson.databind.ObjectMapper()
                .writeValueAsString(bundle)));
        jws.sign(new RSASSASigner(privateKey));
        return jws.serialize();
    }

    private static String sha256(String repoPath) {
        // Example: ZIP hashes "zip content", every other path hashes "<project/>", which matches
        // what start uploaded.
        return DigestUtils.sha256Hex(repoPath.equals(ZIP) ? "zip content" : "<project/>");
    }

    /**
     * Stores the bundle of the two packages on the source and waits until its files are copied.
     */
    private static String storeOnSource(String jws) throws Exception {
        SourceReleaseBundleRequest request = new SourceReleaseBundleRequest();
        request.setSignedJwsBundle(jws);
        // Each path maps to itself, so the copy under release-bundles/app/1.0/ keeps the full
        // original repository path.
        request.setArtifactMapping(Map.of(ZIP, ZIP, POM, POM));
        // storeBundle returns the storing path and a status. 202 means the copying goes on in the
        // background, so the status is polled up to 100 times, 100 ms apart, until it is COMPLETE.
        Pair<String, Integer> stored = on(source, () -> bundles(source).storeBundle(request));
        assertEquals(202, stored.getSecond());
        for (int i = 0; i < 100 && !"COMPLETE".equals(status(source, BundleType.SOURCE)); i++) {
            Thread.sleep(100);
        }
        assertEquals("COMPLETE", status(source, BundleType.SOURCE));
        return stored.getFirst();
    }

    /**
     * The status always concerns bundle app 1.0, the only one tests store.
     */
    private static String status(RunningProgram program, BundleType type) throws Exception {
        return on(program, () -> bundles(program).getBundleStatus("app", "1.0", type));
    }

    /**
     * Opens the transaction on the target, sends each file from the source's stored bundle into it, closes it.
     */
    private static CloseTransactionStatusResponse distribute(String jws, String... repoPaths) throws Exception {
        // Creating the transaction checks the JWS on the target and returns the staging folder
        // _intransit/app/1.0.
        String transaction = on(target, () -> bundles(target).createBundleTransaction(jws).getTransactionPath());
        assertEquals("_intransit/app/1.0", transaction);
        // A token for admin on the target, which the source uses to push each file.
        String token = on(target, () -> bean(target, AccessService.class)
                .createToken(UserTokenSpec.create("admin"), true).getTokenValue());
        for (String repoPath : repoPaths) {
            FileSpec spec = new FileSpec();
            // Files are read from the source's stored bundle copy, not from the original
            // repository.
            spec.setSourcePath("release-bundles/app/1.0/" + repoPath);
            // The target's base URL with its trailing slash removed.
            spec.setTargetArtifactoryUrl(target.url("").replaceAll("/$", ""));
            spec.setTargetPath(repoPath);
            // Each file is staged under the transaction folder at its own repository path until
            // the transaction closes.
            spec.setInternalTmpPath(transaction + "/" + repoPath);
            BasicStatusHolder sent = on(source, () -> bean(source, DistributionAddonImpl.class)
                    .distributeArtifact(spec, token, null));
            assertFalse(sent.isError(), sent.getStatusMsg());
        }
        // Closing moves the staged files to their target paths. The response gives the status and
        // the number of files.
        return on(target, () -> bundles(target).closeBundleTransactionAsync(transaction, 10));
    }

    private static boolean exists(RunningProgram program, String repoPath) throws Exception {
        return on(program, () -> bean(program, InternalRepositoryService.class)
                .exists(RepoPathFactory.create(repoPath)));
    }

    @Test
    void theLicenceCheckAnswersTheDefaultAddOns() throws Exception {
        // Through AddonsManager the calls reach the default add-ons, which refuse both with
        // ForbiddenWebAppException, status 403.
        AddonsManager addons = bean(source, AddonsManager.class);
        ForbiddenWebAppException bundles = assertThrows(ForbiddenWebAppException.class, () -> on(source,
                () -> addons.addonByType(ReleaseBundleAddon.class).getAllBundles(BundleType.SOURCE)));
        assertEquals(403, bundles.getResponse().getStatus());
        assertThrows(ForbiddenWebAppException.class, () -> on(source,
                () -> addons.addonByType(DistributionAddon.class).distributeArtifact(new FileSpec(), "t", null)));
        // the add-on's own check of the licence: bundle queries only on an Enterprise licence
        ReleaseBundleRequest request = new ReleaseBundleRequest();
        // Called directly on the add-on bean, a bundle query is stopped by the add-on's own
        // licence check with a BadRequestException.
        request.setAql("items.find({\"repo\":\"generic-local\"})");
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> on(source, () -> bundles(source).executeReleaseBundleRequest(request, false)));
        assertTrue(refused.getMessage().contains("only available on Enterprise licensed"), refused.getMessage());
    }

    /**
     * From just behind the licence check of executeReleaseBundleRequest: its item query step.
     */
    @SuppressWarnings("unchecked")
    private static Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> candidates(String aql) throws Exception {
        // Reaches the declared query step by reflection, made accessible, so it runs without the
        // licence check of executeReleaseBundleRequest.
        Method query = ReleaseBundleAddonImpl.class.getDeclaredMethod("executeAqlAndReturnItems",
                ReleaseBundleRequest.class, String.class);
        query.setAccessible(true);
        ReleaseBundleRequest request = new ReleaseBundleRequest();
        request.setAql(aql);
        try {
            return on(source, () -> (Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem>) query
                    .invoke(bundles(source), request, "jfrt@test"));
        } catch (InvocationTargetException e) {
            // The reflective call wraps what the method throws, so the cause is rethrown and tests
            // see the BadRequestException itself.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void findsBundleCandidatesWithAnItemQuery() throws Exception {
        // The $or matches the zip by name pattern in generic-local and everything in maven-local,
        // which here is the one POM.
        Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items = candidates(
                "items.find({\"$or\":[{\"repo\":\"generic-local\",\"name\":{\"$match\":\"*.zip\"}},"
                        + "{\"repo\":\"maven-local\"}]})");
        assertEquals(2, items.size());
        // Results are keyed by repository path. The item's urn is the path, its sha256 matches the
        // stored content, and its properties include team=web from the upload.
        ReleaseBundleResult.ReleaseBundleItem zip = items.get(RepoPathFactory.create(ZIP));
        assertEquals(ZIP, zip.getUrn());
        assertEquals("Generic", zip.getRepoType());
        assertEquals(sha256(ZIP), zip.getSha256());
        assertEquals(List.of("web"), zip.getProperties().get("team"));
        // package and version from the repository's layout by the default distribution rule
        assertEquals("app", zip.getPkgName());
        assertEquals("1.0", zip.getPkgVersion());
        // The POM's version 1.0 also comes from its repository layout.
        ReleaseBundleResult.ReleaseBundleItem pom = items.get(RepoPathFactory.create(POM));
        assertEquals("1.0", pom.getPkgVersion());
        // Xray's scan info only where Xray is enabled (the default add-on: not)
        assertNull(pom.getXrayScanInfo());
        // a property criterion; a query the parser can't read is the caller's bad request
        assertEquals(List.of(RepoPathFactory.create(ZIP)),
                new ArrayList<>(candidates("items.find({\"repo\":\"generic-local\",\"@team\":\"web\"})").keySet()));
        // An unsupported comparator is reported as a bad request naming it.
        BadRequestException bad = assertThrows(BadRequestException.class,
                () -> candidates("items.find({\"repo\":{\"$like\":\"x\"}})"));
        assertTrue(bad.getMessage().contains("Unknown comparator $like"), bad.getMessage());
    }

    @Test
    void storesASignedBundle() throws Exception {
        String jws = sign(signer, "app", "1.0", ZIP, POM);
        // The storing path is release-bundles/app/1.0, and every file is copied beneath it at its
        // full original path.
        assertEquals("release-bundles/app/1.0", storeOnSource(jws));
        assertTrue(exists(source, "release-bundles/app/1.0/" + ZIP));
        assertEquals("app-1.0", on(source, () -> bean(source, InternalRepositoryService.class)
                .getProperties(RepoPathFactory.create("release-bundles/app/1.0/" + POM)).getFirst("release")));
        // The stored JWS comes back unchanged, and getBundleJson returns its payload, including
        // the description "release 1.0".
        assertEquals(jws, on(source, () -> bundles(source).getBundleSignedJws("app", "1.0", BundleType.SOURCE)));
        assertTrue(on(source, () -> bundles(source).getBundleJson("app", "1.0", BundleType.SOURCE))
                .contains("\"description\":\"release 1.0\""));
        assertEquals("release-bundles", on(source,
                () -> bundles(source).getStoringRepo("app", "1.0", BundleType.SOURCE)));

        // the same bundle again, and one signed by a key nobody trusts
        ReleaseBundleAlreadyExistsException again = assertThrows(ReleaseBundleAlreadyExistsException.class,
                () -> storeOnSource(jws));
        // Storing the same completed bundle again is refused with reason ALREADY_COMPLETED.
        assertEquals(ReleaseBundleAlreadyExistsException.Reason.ALREADY_COMPLETED, again.getReason());
        // A freshly generated pair nobody trusts. Version 2.0 is new, so the refusal comes from
        // the key lookup, and its message names the stranger's key id.
        GpgKeys stranger = new GpgKeys("s3cret");
        BadRequestException untrusted = assertThrows(BadRequestException.class,
                () -> storeOnSource(sign(stranger, "app", "2.0", ZIP)));
        assertEquals("Could not find public gpg trusted key with id " + kid(stranger), untrusted.getMessage());
    }

    @Test
    void distributesABundleToTheSecondInstance() throws Exception {
        String jws = sign(signer, "app", "1.0", ZIP, POM);
        storeOnSource(jws);
        // After closing, the transaction is COMPLETE with both files. ZIP is at its original path
        // with its content and the release property, and nothing is left in _intransit.
        CloseTransactionStatusResponse closed = distribute(jws, ZIP, POM);
        assertEquals(BundleTransactionStatus.COMPLETE, closed.getStatus());
        assertEquals(2, closed.getTotalArtifacts());
        assertEquals("COMPLETE", status(target, BundleType.TARGET));
        assertTrue(exists(target, ZIP));
        assertFalse(exists(target, "_intransit/app/1.0/" + ZIP));
        assertEquals("zip content", on(target, () -> bean(target, InternalRepositoryService.class)
                .getStringContent(RepoPathFactory.create(ZIP))));
        assertEquals("app-1.0", on(target, () -> bean(target, InternalRepositoryService.class)
                .getProperties(RepoPathFactory.create(ZIP)).getFirst("release")));

        // the transaction is closed; the same bundle can't be received again
        assertThrows(RuntimeException.class, () -> on(target,
                () -> bundles(target).closeBundleTransactionAsync("_intransit/app/1.0", 1)));
        // After a closed transaction, a second close throws, and a new transaction for the same
        // bundle is refused as ALREADY_COMPLETED.
        ReleaseBundleAlreadyExistsException again = assertThrows(ReleaseBundleAlreadyExistsException.class,
                () -> on(target, () -> bundles(target).createBundleTransaction(jws)));
        assertEquals(ReleaseBundleAlreadyExistsException.Reason.ALREADY_COMPLETED, again.getReason());
    }

    @Test
    void distributesAFileThroughTheReplicator() throws Exception {
        // 2000 bytes ("0123456789" repeated 200 times), above the 1000-byte limit, so this file
        // goes through the replicator path.
        String big = "generic-local/acme/big/big-1.0.bin";
        byte[] content = "0123456789".repeat(200).getBytes(StandardCharsets.US_ASCII);
        assertEquals(201, source.send("PUT", big, content, "admin", "Content-Type: application/octet-stream").status);
        // each program's replicator registered on 028's add-on; the target's stand-in replicator is the target itself
        for (RunningProgram program : List.of(source, target)) {
            // Each program registers a replicator whose internal base URL is the program's own
            // URL.
            ReplicatorRegistrationRequest registration = new ReplicatorRegistrationRequest();
            registration.setVersion("1.0");
            registration.setInternalBaseUrl(program.url(""));
            on(program, () -> bean(program, ReplicatorAddonImpl.class).register(registration));
        }
        // the target's route answers its replicator only with a licence: its details from just behind that check
        ReplicatorDetailsResponse details = new ReplicatorDetailsResponse("1.0",
                bean(target, ReplicatorAddonImpl.class).getExternalUrl());
        // The real replicator service, used for everything except the target's details and
        // restored in finally.
        ReplicatorService replicators = bean(source, ReplicatorService.class);
        AtomicReference<Object> replicated = new AtomicReference<>();
        // The strategy's service is swapped for a proxy. fetchRemoteReplicatorDetails answers with
        // the target's details, every other method goes to the real service, and the return value
        // of replicate is recorded.
        ReplicatorDeployDistributionStrategy strategy = bean(source, ReplicatorDeployDistributionStrategy.class);
        strategy.replicatorService((ReplicatorService) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ReplicatorService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("fetchRemoteReplicatorDetails")) {
                        return details;
                    }
                    Object answer = method.invoke(replicators, args);
                    if (method.getName().equals("replicate")) {
                        replicated.set(answer);
                    }
                    return answer;
                }));
        try {
            String token = on(target, () -> bean(target, AccessService.class)
                    .createToken(UserTokenSpec.create("admin"), true).getTokenValue());
            FileSpec spec = new FileSpec();
            spec.setSourcePath(big);
            spec.setTargetArtifactoryUrl(target.url("").replaceAll("/$", ""));
            spec.setTargetPath(big);
            spec.setInternalTmpPath(big);
            BasicStatusHolder sent = on(source, () -> bean(source, DistributionAddonImpl.class)
                    .distributeArtifact(spec, token, null));

            assertFalse(sent.isError(), sent.getStatusMsg());
            // The recorded replicate result equals the file length as a long, 2000, and the target
            // serves the same bytes.
            assertEquals((long) content.length, replicated.get());
            assertArrayEquals(content, target.get(big).bytes);
        } finally {
            // Puts the real service back, so later tests on the shared source use it.
            strategy.replicatorService(replicators);
        }
    }

    @Test
    void queriesAndDeletesBundles() throws Exception {
        String jws = sign(signer, "app", "1.0", ZIP, POM);
        storeOnSource(jws);
        distribute(jws, ZIP, POM);

        // Groups versions by bundle name. Only app 1.0 exists, and it is COMPLETE.
        List<BundleVersion> versions = on(source, () -> bundles(source).getAllBundles(BundleType.SOURCE))
                .getBundles().get("app");
        assertEquals(List.of("1.0"), versions.stream().map(BundleVersion::getVersion).collect(Collectors.toList()));
        assertEquals("COMPLETE", versions.get(0).getStatus());
        ReleaseBundleSearchFilter filter = new ReleaseBundleSearchFilter();
        // The name filter is a glob: a* matches app, b* matches nothing.
        filter.setName("a*");
        assertEquals(1, on(target, () -> bundles(target).getCompletedBundlesLastVersion(filter)).getBundles().size());
        filter.setName("b*");
        assertTrue(on(target, () -> bundles(target).getCompletedBundlesLastVersion(filter)).getBundles().isEmpty());
        assertEquals(List.of("app"), on(source, () -> bundles(source)
                .getBundlesByReposAndPatterns(List.of("release-bundles"), List.of("app/**"), List.of()))
                .getBundles());
        // The target's bundle files in the order zip then POM. The path is the folder without the
        // file name.
        List<ReleaseArtifactInternalModel> files = on(target,
                () -> bundles(target).getReleaseArtifactsUsingAql("app", "1.0", BundleType.TARGET));
        assertEquals(List.of("app-1.0.zip", "lib-1.0.pom"),
                files.stream().map(ReleaseArtifactInternalModel::getName).collect(Collectors.toList()));
        assertEquals("generic-local/acme/app", files.get(0).getPath());

        on(target, () -> {
            // With true as the last argument the bundle's files are deleted too, so ZIP no longer
            // exists afterwards.
            bundles(target).deleteReleaseBundle("app", "1.0", BundleType.TARGET, true);
            return null;
        });
        assertFalse(exists(target, ZIP));
        // Afterwards the bundle is unknown (404), and a second delete throws NotFoundException.
        NotFoundException gone = assertThrows(NotFoundException.class, () -> status(target, BundleType.TARGET));
        assertEquals(404, gone.getResponse().getStatus());
        assertThrows(NotFoundException.class, () -> on(target, () -> {
            bundles(target).deleteReleaseBundle("app", "1.0", BundleType.TARGET, true);
            return null;
        }));
    }

    @Test
    void refusesToDeleteAFileOfABundle() throws Exception {
        String jws = sign(signer, "app", "1.0", ZIP);
        storeOnSource(jws);
        distribute(jws, ZIP);

        // A file that belongs to a bundle cannot be deleted over REST (403 with this message), and
        // its repository cannot be removed. The file stays.
        RunningProgram.Answer refused = target.call("DELETE", ZIP, null, "admin");
        assertEquals(403, refused.status);
        assertEquals("Failed to delete 'generic-local:acme/app/app-1.0.zip' because it is related to release bundle",
                refused.text);
        BasicStatusHolder repoRefused = on(target, () -> bean(target, InternalRepositoryService.class)
                .removeRepository("generic-local"));
        assertEquals(403, repoRefused.getStatusCode());
        assertEquals("Failed to delete repository 'generic-local' because it contains artifact/s related to release"
                + " bundle", repoRefused.getStatusMsg());
        assertTrue(exists(target, ZIP));
        // the source's stored copy too; the file it was copied from is no bundle's
        assertEquals(403, source.call("DELETE", "release-bundles/app/1.0", null, "admin").status);
        // Removing the source's storing repository is refused with 403 as well.
        assertEquals(403, on(source, () -> bean(source, InternalRepositoryService.class)
                .removeRepository("release-bundles")).getStatusCode());
    }

    @Test
    void exportsAndImportsBundles() throws Exception {
        String jws = sign(signer, "app", "1.0", ZIP, POM);
        storeOnSource(jws);
        distribute(jws, ZIP, POM);
        // One status holder collects errors from both exports.
        MutableStatusHolder exported = new MutableStatusHolder();
        for (RunningProgram program : List.of(source, target)) {
            on(program, () -> {
                bundles(program).exportTo(new ExportSettings(exportDir(program), exported));
                return null;
            });
        }
        assertFalse(exported.isError(), exported.getStatusMsg());
        // The source's export holds two files for its one bundle, one of them ending in
        // -metadata.json.
        File[] sources = new File(exportDir(source), "source_artifact_bundles").listFiles();
        assertEquals(2, sources.length);
        // Strips the suffix and adds it back, so the metadata file is found whichever of the two
        // files listFiles returns first.
        File metadata = new File(sources[0].getPath().replace("-metadata.json", "") + "-metadata.json");
        assertTrue(Files.readString(metadata.toPath()).contains("\"storingRepo\":\"release-bundles\""));
        // The target's export is one file holding exactly the signed JWS.
        assertEquals(jws, Files.readString(new File(exportDir(target), "artifact_bundles").listFiles()[0].toPath()));

        MutableStatusHolder imported = new MutableStatusHolder();
        for (RunningProgram program : List.of(source, target)) {
            on(program, () -> {
                // Each program deletes its bundles and then imports its own export, so the import
                // has to recreate them.
                bundles(program).deleteAllBundles();
                bundles(program).importFrom(new ImportSettings(exportDir(program), imported));
                return null;
            });
        }
        assertFalse(imported.isError(), imported.getStatusMsg());
        // each instance has its bundle back, complete, and its files are the bundle's again
        assertEquals("COMPLETE", status(source, BundleType.SOURCE));
        assertEquals("COMPLETE", status(target, BundleType.TARGET));
        // After import, the files are tied to the bundle again, so deleting ZIP on the target is
        // refused with 403.
        assertEquals(403, target.call("DELETE", ZIP, null, "admin").status);
        // a bundle whose files are not stored here can't be imported: the source's on the target
        MutableStatusHolder missing = new MutableStatusHolder();
        on(target, () -> {
            // The source's export is imported into the target, where the source's stored
            // release-bundles copies do not exist. The failure is recorded in the status holder
            // rather than thrown.
            bundles(target).importFrom(new ImportSettings(exportDir(source), missing));
            return null;
        });
        assertEquals("Failed to persist release bundle. see logs for further details",
                missing.getLastError().getMessage());
    }

    /**
     * Separate folders per program, chosen by comparing the instance with source.
     */
    private File exportDir(RunningProgram program) {
        return new File(exportDir, program == source ? "source" : "target");
    }

    @Test
    void cleansUpIncompleteBundles() throws Exception {
        // A transaction with a staged file that is never closed stays INPROGRESS.
        String jws = sign(signer, "app", "1.0", ZIP);
        String transaction = on(target, () -> bundles(target).createBundleTransaction(jws).getTransactionPath());
        assertEquals(201, target.send("PUT", transaction + "/" + ZIP, "zip content".getBytes(), "admin",
                "Content-Type: application/octet-stream").status);
        assertEquals("INPROGRESS", status(target, BundleType.TARGET));

        // kept while younger than the period
        on(target, () -> {
            // Cleanup with the current period keeps the transaction, because it is younger than
            // that period.
            bean(target, ReleaseBundleCleanupService.class).cleanup();
            return null;
        });
        assertEquals("INPROGRESS", status(target, BundleType.TARGET));
        // A negative period is refused with a BadRequestException.
        BadRequestException negative = assertThrows(BadRequestException.class, () -> on(target, () -> {
            bundles(target).setReleaseBundlesConfig(new ReleaseBundlesConfigModel(-1L));
            return null;
        }));
        assertTrue(negative.getMessage().startsWith("Cleanup period field cannot be empty or negative"));
        on(target, () -> {
            // With period 0 every incomplete bundle is old enough, so cleanup removes the bundle
            // and its staged file.
            bundles(target).setReleaseBundlesConfig(new ReleaseBundlesConfigModel(0L));
            bean(target, ReleaseBundleCleanupService.class).cleanup();
            return null;
        });
        assertEquals(0L, on(target, () -> bundles(target).getReleaseBundlesConfig()).getIncompleteCleanupPeriodHours());
        assertThrows(NotFoundException.class, () -> status(target, BundleType.TARGET));
        assertFalse(exists(target, transaction + "/" + ZIP));
        on(target, () -> {
            // Sets the period back to 720 hours on the target, which later tests share.
            bundles(target).setReleaseBundlesConfig(new ReleaseBundlesConfigModel(720L));
            return null;
        });
    }
}
