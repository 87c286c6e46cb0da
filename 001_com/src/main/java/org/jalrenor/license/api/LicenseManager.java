/*
 * Turns signed license text into License objects by trying a fixed chain of embedded RSA public
 * keys. Each key is tried first with the multiplatform signed format and then with the legacy
 * format. parseLicense uses the production keys first and falls back to the staging keys. A
 * staging match is returned only when the staging.mode system property is "true" and a HEAD
 * request to the license service answers 200. parseLicenseWithKeys runs the same two-format
 * attempt over keys supplied by the caller. The network check builds a SysConfig lazily and stores
 * it for later calls.
 */
package org.jalrenor.license.api;

import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.ServiceHttpBuilder;
import org.jalrenor.client.util.SysConfigServicelistLoader;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.legacy.LegacyLicenseParser;
import org.jalrenor.license.legacy.SignedLicense;
import org.jalrenor.license.multiplatform.SignedProduct;
import org.jalrenor.security.util.BCProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Each key string is built once at class load and later read by loadPublicKey as Base64 X.509
     * text. This one is used only with the legacy format.
     */
    private static final String legacyPublicKey = new org.jalrenor.license.obfuscation.ObfuscatedString(new long[]{5091008543332137740L, -8367233955385511737L, -7603825831001255381L, 4438623992002960142L, -7502016852856737256L, -1463549416661180935L, -5857614791451132310L, 2574042232108155779L, -638605149799158356L, 3509790288013087689L, -8210119815422330483L, -1735123291743075403L, -5515067137500602431L, -2093875685038548179L, -2501822498778249443L, 8567076669201917071L, 715914073340772829L, -3942490127777607551L, 8781024285688409787L, 1868644759990637377L, -3364686815584250703L, 1580475174294438384L, -2453026209820160229L, 2851415700022537955L, 3843821690735532475L, 1965352497752067841L, 5482835648331476474L, -3843297737028076538L}).toString();
    /**
     * Production key for the multiplatform signed format; parseLicense tries it first.
     */
    private static final String publicKey = new org.jalrenor.license.obfuscation.ObfuscatedString(new long[]{-1726407428987257173L, 6552458022020060971L, 3287153214475526744L, 5042586162283887812L, -4384052826299009888L, -8316247795336524823L, 7936918235199102723L, -9094663790947624493L, 9088475072648118389L, 1469396353234180400L, -4975391386710892121L, 2883662529518593947L, -6644985668287240272L, -1043285861329918989L, -817625965543746638L, -4327427692424278420L, -4202974542575490746L, 4084913491776174254L, -4282256311575388251L, 6990887362918677613L, -4671518382712106854L, -3347688174536962261L, -8364399155899862521L, 7898951919847517800L, 8839912199487470757L, 3031818025859324673L, 106853704808426195L, -3611778508526093121L, -8105737370900856918L, 6130352475644159035L, -4201706043959049251L, 53784998035928088L, -2947369105824247045L, 8521414782159216579L, -7311190625878140082L, -669692917166601870L, -4881555862245372125L, 2926336810353508206L, -3257019571948582356L, -2166269812610071076L, -2406538007288339996L, 2332701653154828017L, -774681389005242811L, 7608268021729870750L, -1401899714320019095L, 2864339968838092845L, 4687655701271014568L, 8608138132958939213L, -2469333730728440366L, -8904286179561882499L}).toString();
    /**
     * Staging key for the signed format, tried only after both production attempts have failed.
     */
    private static final String stagingPublicKey = new org.jalrenor.license.obfuscation.ObfuscatedString(new long[]{8876620519123053703L, -2226234836347602691L, -3023738089614833407L, 7318982703861861269L, 4963390204040539839L, -7684606600839085690L, -1834225360582134515L, -7368374128971372655L, -7679684643092661136L, -4731898265344179146L, -1300741179404863392L, -1264237306613287493L, 3022390521507519196L, 895126892624251072L, -5339001076517116614L, 4089367183542012226L, -5474831080815153004L, -7125155291754617005L, 3580623826226121116L, -1929150956274109782L, 4669651264766145678L, -7891857897448407609L, 3952266701700025226L, -3712851968592481548L, -2259217987989817732L, -1723612906487173981L, -499217227875800779L, -2687617404627157882L, 159767856038351964L, -4016732859481218537L, -5833642453744698879L, 4339450711588722373L, -6295157736234678528L, 5562545268364082428L, 3172094235925097516L, 6595966607380136347L, 1419559642489797045L, -331794623440983703L, 6539424044653493680L, 6771392328830024372L, -857967975244567145L, -308353370602409645L, -8995509261347617038L, -4967656586518731545L, -7372352871868284876L, 8300511567630850408L, 5296747291643700493L, 2080190042451375858L, -2004139602934639671L, -4002830886688922517L}).toString();
    private static final String legacyStagingPublicKey = new org.jalrenor.license.obfuscation.ObfuscatedString(new long[]{-8331206421217350626L, 1327678072301779509L, 5309870310091649563L, -5500961165583143704L, 2900508195705270471L, -7190929474540508886L, 639644418444925012L, 3274563544339376396L, -636377192183864901L, -2504707278313462128L, 8946156962331047973L, -9050058624315754409L, -9111362939182648928L, 9176551794401883746L, 8299575140301166555L, -2322548539147390912L, 7749671943240040892L, -5569731342947838024L, 6269943570052079760L, -2455335311895893232L, -1104727151515931644L, -6892060885501327188L, -4135079616281091742L, -56369564193986384L, -2688393194375903289L, 3151312873238278179L, 8881546547544613312L, 4032053354035298995L}).toString();

    /**
     * Stays null when the no-argument constructor is used; getSysConfig then builds it on first
     * use.
     */
    private SysConfig sysConfig;

    public LicenseManager() {
    }

    public LicenseManager(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    /**
     * Order: signed format with publicKey, then legacy format with legacyPublicKey, then the
     * staging keys. The exception from the first attempt is dropped. The legacy failure e1 is what
     * the caller sees if no staging key matches. For example, a legacy license signed with the
     * production legacy key fails the first attempt and returns from the second with version 0.
     */
    public License parseLicense(String source) throws LicenseException {

        try {
            return parseSignedLicense(source, publicKey);
        } catch (LicenseException e) {
            try {
                return parseLegacyLicense(source, legacyPublicKey);
            } catch (LicenseException e1) {
                // e1 is passed along so that a license matching no staging key reports the
                // production failure rather than a staging one.
                return parseStagingLicense(source, e1);
            }
        }
    }


    public Map<String, Product> getProducts(String source) throws LicenseException {
        return parseLicense(source).getProducts();
    }

    /**
     * Returns a license only if a staging key verifies it and both preconditions then hold.
     * Otherwise it rethrows e1, or throws a LicenseException that names the failed precondition.
     */
    private License parseStagingLicense(String source, LicenseException e1) throws LicenseException {
        // Checked only when JVM assertions are enabled; the rethrow below depends on e1 being
        // non-null.
        assert e1 != null;
        License license = null;
        try {
            license = parseSignedLicense(source, stagingPublicKey);
        } catch (LicenseException se) {
            try {
                license = parseLegacyLicense(source, legacyStagingPublicKey);
            } catch (LicenseException le) {
                // Do nothing
            }
        }

        if (license == null) {
            // Neither staging key accepted the license, so it is not a test license and the error
            // from the regular keys (e1) is the relevant one.
            throw e1;
        }

        // The preconditions are checked only after a staging key has matched. Staging mode is
        // checked first, so no network request is made when the property is unset. Any exception
        // from either check is replaced by a LicenseException that carries only its message, not
        // the cause.
        try {
            assertStagingMode();
            validateInternalNetwork();
            return license;
        } catch (Exception e) {
            throw new LicenseException(String.format("Test license identified - failed precondition: %s", e.getMessage()));
        }
    }

    private void assertStagingMode() {
        // Exact, case-sensitive match: an absent property (null) or a value of "TRUE" both throw.
        if (!"true".equals(System.getProperty("staging.mode"))) {
            throw new IllegalStateException("Staging mode not enabled");
        }
    }

    /**
     * Builds a client for the LICENSE service with both timeouts set to 5000. The
     * try-with-resources closes the client on every path.
     */
    private void validateInternalNetwork() {
        try (CloseableHttpClient client = new ServiceHttpBuilder(ServiceHttpBuilder.JFrogService.LICENSE, new SysConfigServicelistLoader(getSysConfig()))
                .socketTimeout(5000)
                .connectionTimeout(5000)
                .build()) {
            HttpHead head = new HttpHead("/");
            StatusLine statusLine = client.execute(head).getStatusLine();
            // Only status 200 passes; for example, 204 or 301 throws even though neither is an
            // error code.
            if (statusLine.getStatusCode() != 200) {
                throw new IllegalStateException(String.format("Unexpected status code when validating internal network - %d", statusLine.getStatusCode()));
            }
        } catch (IOException e) {
            // IO failures become IllegalStateException, so the caller's catch in
            // parseStagingLicense handles them in the same way as a bad status code.
            throw new IllegalStateException("Failed validating internal network", e);
        }
    }

    /**
     * Tries the keys in the given order and returns the first license that parses. Every failure
     * is discarded, so the final exception never says why a key was rejected. An empty key list
     * throws at once. For keys A and B where only B signed the text, A fails both formats and B's
     * result is returned.
     */
    public License parseLicenseWithKeys(String source, String... keys) throws LicenseException {
        for (String key : keys) {
            try {
                return parseLicenseWithKey(source, key);
            } catch (LicenseException e) {
                // continue
            }
        }

        throw new LicenseException("License is invalid");
    }

    public Map<String, Product> getProductsWithKeys(String source, String... keys) throws LicenseException {
        return parseLicenseWithKeys(source, keys).getProducts();
    }

    /**
     * Uses the multiplatform parser's hash when it succeeds. If that throws anything, it falls
     * back to a SHA-1 hex digest (40 characters) of the normalized key.
     */
    public String computeLicenseHash(String licenseKey) {
        try {
            org.jalrenor.license.multiplatform.MultiplatformLicenseParser l = new org.jalrenor.license.multiplatform.MultiplatformLicenseParser();
            return l.hash(licenseKey);
        } catch (Exception e) {
            return DigestUtils.sha1Hex(normalizeKey(licenseKey));
        }
    }

    /**
     * Returns the correct license key to use for the SHA calculation.
     */
    public String normalizeKey(String key) {
        // Commons Codec decoding skips characters outside the Base64 alphabet, so whitespace and
        // line breaks are ignored. Re-encoding then produces one canonical form.
        byte[] decodedKey = Base64.decodeBase64(key);
        // Two keys that differ only in their line wrapping therefore normalize to the same string
        // and hash to the same value.
        return encodeBase64Utf8(decodedKey);
    }

    /**
     * The legacy attempt's exception is the one that reaches parseLicenseWithKeys when both
     * formats fail.
     */
    private License parseLicenseWithKey(String source, String key) throws LicenseException {
        try {
            return parseSignedLicense(source, key);
        } catch (LicenseException e) {
            return parseLegacyLicense(source, key);
        }
    }

    /**
     * Copies the product map, the online-validation flag and the version from the parsed license.
     * Each SignedProduct is converted through parseProduct.
     */
    private License parseSignedLicense(String source, String key) throws LicenseException {
        org.jalrenor.license.multiplatform.License parsedLicense = new org.jalrenor.license.multiplatform.MultiplatformLicenseParser().parse(
                source, loadPublicKey(key));

        // Keys are the product names exactly as the signed license lists them.
        Map<String, Product> products = new HashMap<>();
        for (Map.Entry<String, SignedProduct> productEntry : parsedLicense.getProducts().entrySet()) {
            products.put(productEntry.getKey(), productEntry.getValue().parseProduct());
        }

        License license = new License();
        license.setValidateOnline(parsedLicense.getValidateOnline());
        license.setProducts(products);
        license.setVersion(parsedLicense.getVersion());

        return license;
    }

    /**
     * A legacy license always yields a single product under the key "artifactory", with version 0
     * and online validation off.
     */
    private License parseLegacyLicense(String source, String key) throws LicenseException {
        SignedLicense parsedLicense = new LegacyLicenseParser().parse(source, loadPublicKey(key));
        Map<String, Product> products = new HashMap<>();
        products.put("artifactory", new Product(parsedLicense));

        License license = new License();
        license.setVersion(0);
        license.setProducts(products);
        license.setValidateOnline(false);

        return license;
    }

    /**
     * Decodes the UTF-8 bytes of the key as Base64 and reads them as an X.509 public key spec,
     * using RSA from the BC provider. Any exception, including one from a null key, becomes
     * "Invalid public key", so the fallback chains treat a bad key like a failed signature.
     */
    private PublicKey loadPublicKey(String key) throws LicenseException {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(key.getBytes("UTF-8")));
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA", BCProviderFactory.getProvider());

            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw new LicenseException("Invalid public key", e);
        }
    }

    private static String encodeBase64Utf8(byte[] binaryData) {
        // Passing true chunks the output into 76-character lines separated by CRLF; this is the
        // canonical form normalizeKey returns.
        return StringUtils.newStringUtf8(Base64.encodeBase64(binaryData, true));
    }

    /**
     * Synchronized so that concurrent callers do not build the config twice. A failed build is
     * logged and leaves the field null, so the method returns null and the next call tries again.
     */
    private synchronized SysConfig getSysConfig() {
        if (sysConfig == null) {
            try {
                sysConfig = new SysConfig.Builder()
                        .withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath())
                        .build();
            } catch (IllegalStateException e) {
                LOG.warn("Failed to load system configuration with error: {}", e.getMessage());
                LOG.debug(e.getMessage(), e);
            }
        }
        return sysConfig;
    }
}
