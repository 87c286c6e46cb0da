/*
 * Verifies signed license text against embedded RSA public keys and turns it into a License
 * holding a map of products. verifyLicense tries the multiplatform format with the current key,
 * then the legacy format with the legacy key. Only after both fail does it try a pair of staging
 * keys, and a staging result is accepted just under a system property plus a reachable remote
 * host. verifyWithAnyKey makes the same two-format attempt over keys the caller supplies. Both
 * formats are converted to the same License shape, and the keys are decoded once at class
 * initialisation but parsed into PublicKey objects on every attempt.
 */
package org.jalrenor.license.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jalrenor.license.provider.PackedString;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.legacy.LegacyLicenseParser;
import org.jalrenor.license.legacy.SignedLicense;
import org.jalrenor.license.multiplatform.MultiplatformLicenseParser;
import org.jalrenor.license.multiplatform.SignedProduct;

public class LicenseVerifier {
    /**
     * Each key is held as Base64 text of an X.509-encoded RSA public key, unpacked from its
     * PackedString when the class is initialised.
     */
    private static final String legacyPublicKey = new PackedString(new long[]{
            5091008543332137740L, -8367233955385511737L, -7603825831001255381L, 4438623992002960142L, -7502016852856737256L, -1463549416661180935L,
            -5857614791451132310L, 2574042232108155779L, -638605149799158356L, 3509790288013087689L, -8210119815422330483L, -1735123291743075403L,
            -5515067137500602431L, -2093875685038548179L, -2501822498778249443L, 8567076669201917071L, 715914073340772829L, -3942490127777607551L,
            8781024285688409787L, 1868644759990637377L, -3364686815584250703L, 1580475174294438384L, -2453026209820160229L, 2851415700022537955L,
            3843821690735532475L, 1965352497752067841L, 5482835648331476474L, -3843297737028076538L
    }).toString();
    /**
     * First key verifyLicense tries, and only with the multiplatform parser.
     */
    private static final String currentPublicKey = new PackedString(new long[]{
            -1726407428987257173L, 6552458022020060971L, 3287153214475526744L, 5042586162283887812L, -4384052826299009888L, -8316247795336524823L,
            7936918235199102723L, -9094663790947624493L, 9088475072648118389L, 1469396353234180400L, -4975391386710892121L, 2883662529518593947L,
            -6644985668287240272L, -1043285861329918989L, -817625965543746638L, -4327427692424278420L, -4202974542575490746L, 4084913491776174254L,
            -4282256311575388251L, 6990887362918677613L, -4671518382712106854L, -3347688174536962261L, -8364399155899862521L, 7898951919847517800L,
            8839912199487470757L, 3031818025859324673L, 106853704808426195L, -3611778508526093121L, -8105737370900856918L, 6130352475644159035L,
            -4201706043959049251L, 53784998035928088L, -2947369105824247045L, 8521414782159216579L, -7311190625878140082L, -669692917166601870L,
            -4881555862245372125L, 2926336810353508206L, -3257019571948582356L, -2166269812610071076L, -2406538007288339996L, 2332701653154828017L,
            -774681389005242811L, 7608268021729870750L, -1401899714320019095L, 2864339968838092845L, 4687655701271014568L, 8608138132958939213L,
            -2469333730728440366L, -8904286179561882499L
    }).toString();
    /**
     * This and the next key are read only by verifyWithFallback.
     */
    private static final String stagingPublicKey = new PackedString(new long[]{
            8876620519123053703L, -2226234836347602691L, -3023738089614833407L, 7318982703861861269L, 4963390204040539839L, -7684606600839085690L,
            -1834225360582134515L, -7368374128971372655L, -7679684643092661136L, -4731898265344179146L, -1300741179404863392L, -1264237306613287493L,
            3022390521507519196L, 895126892624251072L, -5339001076517116614L, 4089367183542012226L, -5474831080815153004L, -7125155291754617005L,
            3580623826226121116L, -1929150956274109782L, 4669651264766145678L, -7891857897448407609L, 3952266701700025226L, -3712851968592481548L,
            -2259217987989817732L, -1723612906487173981L, -499217227875800779L, -2687617404627157882L, 159767856038351964L, -4016732859481218537L,
            -5833642453744698879L, 4339450711588722373L, -6295157736234678528L, 5562545268364082428L, 3172094235925097516L, 6595966607380136347L,
            1419559642489797045L, -331794623440983703L, 6539424044653493680L, 6771392328830024372L, -857967975244567145L, -308353370602409645L,
            -8995509261347617038L, -4967656586518731545L, -7372352871868284876L, 8300511567630850408L, 5296747291643700493L, 2080190042451375858L,
            -2004139602934639671L, -4002830886688922517L
    }).toString();
    private static final String stagingLegacyPublicKey = new PackedString(new long[]{
            -8331206421217350626L, 1327678072301779509L, 5309870310091649563L, -5500961165583143704L, 2900508195705270471L, -7190929474540508886L,
            639644418444925012L, 3274563544339376396L, -636377192183864901L, -2504707278313462128L, 8946156962331047973L, -9050058624315754409L,
            -9111362939182648928L, 9176551794401883746L, 8299575140301166555L, -2322548539147390912L, 7749671943240040892L, -5569731342947838024L,
            6269943570052079760L, -2455335311895893232L, -1104727151515931644L, -6892060885501327188L, -4135079616281091742L, -56369564193986384L,
            -2688393194375903289L, 3151312873238278179L, 8881546547544613312L, 4032053354035298995L
    }).toString();

    /**
     * Returns the first parse that succeeds, in the order current multiplatform, legacy, then
     * staging. A malformed embedded key also surfaces as LicenseException from parsePublicKey, so
     * it just moves on to the next attempt.
     */
    public License verifyLicense(String rawLicense) throws LicenseException {
        License license;
        try {
            license = parseLicenseWithKey(rawLicense, currentPublicKey);
        } catch (LicenseException le) {
            try {
                license = parseLegacyLicense(rawLicense, legacyPublicKey);
            } catch (LicenseException ple) {
                // The legacy attempt's exception is handed on, not the first one, so that is what
                // the caller sees when staging also fails.
                license = verifyWithFallback(rawLicense, ple);
            }
        }
        return license;
    }

    public Map<String, Product> readProducts(String rawLicense) throws LicenseException {
        // The product map comes straight from whichever verification path succeeded.
        License license = verifyLicense(rawLicense);
        return license.getProducts();
    }

    private License verifyWithFallback(String rawLicense, LicenseException le) throws LicenseException {
        // le is the exception rethrown on every path that does not return a staging license.
        assert le != null;

        License license = null;
        try {
            license = parseLicenseWithKey(rawLicense, stagingPublicKey);
        } catch (LicenseException ex) {
            try {
                license = parseLegacyLicense(rawLicense, stagingLegacyPublicKey);
            } catch (LicenseException ignored) {
                //no op

            }
        }

        // Short-circuit order matters: the network check runs only when a staging key verified and
        // staging.mode equals "true" exactly (case-sensitive), so outside staging mode no
        // connection is opened.
        if (license != null && isStagingMode() && isBintrayReachable()) {
            return license;
        }
        // A staging key that fails, or one that succeeds outside staging mode or without a
        // reachable host, ends here with the caller's exception.
        throw le;
    }

    private boolean isStagingMode() {
        return "true".equals(System.getProperty("staging.mode"));
    }

    /**
     * Returns true only for HTTP 200 from a GET to the fixed address. Any other status, an
     * IOException or a timeout (5 s each for connect and read) gives false.
     */
    private boolean isBintrayReachable() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.bintray.net");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                return true;
            }
        } catch (IOException ignored) {
            //no op
        }
        return false;
    }


    /**
     * Keys are tried in the order given, each with the multiplatform parser and then the legacy
     * parser, and the first success wins. With no keys, or when every key fails, a generic
     * exception is thrown and the individual causes are discarded.
     */
    public License verifyWithAnyKey(String rawLicense, String... publicKeys) throws LicenseException {
        for (String publicKey : publicKeys) {
            try {
                return verifyWithKey(rawLicense, publicKey);
            } catch (LicenseException ignored) {
                // no op
            }
        }
        throw new LicenseException("License is invalid");
    }

    public Map<String, Product> readProductsWithAnyKey(String rawLicense, String... publicKeys)
            throws LicenseException {
        License license = verifyWithAnyKey(rawLicense, publicKeys);
        return license.getProducts();
    }

    /**
     * Prefers the multiplatform parser's hash. If that throws anything, it falls back to the SHA-1
     * hex of the normalised text, so the hash then depends only on the decoded bytes, not on line
     * breaks in the input.
     */
    public String computeLicenseHash(String rawLicense) {
        try {
            MultiplatformLicenseParser verifier = new MultiplatformLicenseParser();
            return verifier.computeHash(rawLicense);
        } catch (Exception e) {
            String normalized = normalizeLicense(rawLicense);
            return DigestUtils.sha1Hex(normalized);
        }
    }

    /**
     * Decodes leniently, skipping characters outside the Base64 alphabet such as line breaks, then
     * re-encodes in chunked form. Two texts carrying the same bytes therefore map to the same
     * string.
     */
    public String normalizeLicense(String rawLicense) {
        byte[] bytes = Base64.decodeBase64(rawLicense);
        return encodeBase64Utf8(bytes);
    }

    /**
     * Unlike verifyLicense, one key serves both formats, and if the legacy attempt also fails its
     * exception propagates.
     */
    private License verifyWithKey(String license, String publicKey) throws LicenseException {
        License verifiedLicense;
        try {
            verifiedLicense = parseLicenseWithKey(license, publicKey);
        } catch (LicenseException e) {
            verifiedLicense = parseLegacyLicense(license, publicKey);
        }
        return verifiedLicense;
    }

    /**
     * Each SignedProduct becomes a Product under the same name, and validateOnline and version are
     * copied across. Parser exceptions propagate unchanged.
     */
    private License parseLicenseWithKey(String rawLicense, String publicKey) throws LicenseException {
        MultiplatformLicenseParser verifier = new MultiplatformLicenseParser();
        org.jalrenor.license.multiplatform.License license = verifier.verify(rawLicense, parsePublicKey(publicKey));

        Map<String, Product> mergedProducts = new HashMap<String, Product>();
        for (Map.Entry<String, SignedProduct> e : license.getProducts().entrySet()) {
            mergedProducts.put(e.getKey(), e.getValue().parseProduct());
        }

        License license1 = new License();
        license1.setValidateOnline(license.getValidateOnline());
        license1.setProducts(mergedProducts);
        license1.setVersion(license.getVersion());
        return license1;
    }

    /**
     * The legacy format yields one product, so it is stored under a fixed name, with version set
     * to 0 and online validation off.
     */
    private License parseLegacyLicense(String rawLicense, String publicKey) throws LicenseException {
        LegacyLicenseParser legacyForm = new LegacyLicenseParser();
        SignedLicense signedLicense = legacyForm.verify(rawLicense,  parsePublicKey(publicKey));

        Map<String, Product> products = new HashMap<String, Product>();
        String artifactory = "artifactory";
        products.put(artifactory, new Product(signedLicense));

        License license = new License();
        license.setVersion(0);
        license.setProducts(products);
        license.setValidateOnline(false);
        return license;
    }

    /**
     * The text is Base64-decoded as an X.509 SubjectPublicKeyInfo and built into an RSA key by a
     * new Bouncy Castle provider on each call. Every failure, bad encoding included, becomes
     * LicenseException.
     */
    private PublicKey parsePublicKey(String encodedKey) throws LicenseException {
        try {
            byte[] encodedBinary = encodedKey.getBytes("UTF-8");
            byte[] decoded = Base64.decodeBase64(encodedBinary);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
            return keyFactory.generatePublic(pubKeySpec);
        } catch (Exception e) {
            throw new LicenseException("Invalid public key", e);
        }
    }

    private static String encodeBase64Utf8(byte[] bytes) {
        // Chunked output splits the Base64 into 76-character lines separated by CRLF.
        return StringUtils.newStringUtf8(Base64.encodeBase64(bytes, true));
    }
}
