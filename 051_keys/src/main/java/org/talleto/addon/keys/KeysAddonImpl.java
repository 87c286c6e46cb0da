/*
 * Manages trusted PGP public keys for administrators. It parses an armored key into a record with
 * its key ID, fingerprint, creation time, expiry and user IDs, rejects duplicates by key ID or
 * alias, and hands storage to the injected trusted-keys service. Create, list and delete first
 * require an admin, while the lookup, export and import methods call the service directly. Export
 * writes all stored keys as JSON to etc/security/trusted.keys.json under the base directory, and
 * import replaces the stored keys with that file's contents.
 */
package org.talleto.addon.keys;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.keys.TrustedKeysService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.keys.TrustedKey;
import org.talleto.model.xstream.keys.TrustedKeyImpl;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.util.AlreadyExistsException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyParser;
import org.jalrenor.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class KeysAddonImpl implements KeysAddon {

    private static final Logger log = LoggerFactory.getLogger(KeysAddonImpl.class);
    /**
     * One shared mapper serves export and import, so the JSON export writes is what import reads
     * back.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private TrustedKeysService trustedKeysService;

    @Autowired
    private AuthorizationService authorizationService;

    @Nonnull
    @Override
    public List<TrustedKey> findAllTrustedKeys() {
        log.trace("Find all Trusted Keys, logged in={}", authorizationService.currentUsername());
        assertIsAdmin();

        return trustedKeysService.findAllTrustedKeys();
    }

    @SuppressWarnings("Duplicates")
    @Override
    public TrustedKey createTrustedKey(String key, @Nullable String alias) {
        log.trace("Create Trusted Key, alias={}, logged in={}", alias, authorizationService.currentUsername());
        assertIsAdmin();

        requireValidKey(key);
        requireValidAlias(alias);

        // The key must be parsed before the duplicate checks because its key ID comes from
        // parsing; an unparsable key ends here with a bad-request error.
        TrustedKey trustedKey = buildTrustedKey(key, alias);

        // Key ID is checked before alias, so an already stored key is reported as such even when
        // its alias is also taken.
        Optional<TrustedKey> trustedKeyById = trustedKeysService.findTrustedKeyById(trustedKey.getKid());
        if (trustedKeyById.isPresent()) {
            throw new AlreadyExistsException("Trusted Key already exists");
        }

        if (alias != null) {
            trustedKeyById = trustedKeysService.findTrustedKeyByAlias(alias);
            if (trustedKeyById.isPresent()) {
                throw new AlreadyExistsException("Alias '" + alias + "' already exists");
            }
        }

        return trustedKeysService.createTrustedKey(trustedKey);
    }

    private void requireValidKey(String key) {
        ArgUtils.requireNonBlank(key, "invalid input, key cannot be empty");
        // The limit counts characters: a 4001-character key is rejected, a 4000-character one
        // passes.
        ArgUtils.requireMaxLength(key, 4000, "Invalid input, key cannot be longer than 4000");
    }

    private void requireValidAlias(String alias) {
        // Alias must be non-blank, at most 255 characters and made of basic name characters.
        ArgUtils.requireNonBlank(alias, "Alias is mandatory");
        ArgUtils.requireMaxLength(alias, 255, "Invalid input, alias cannot be longer than 255");
        ArgUtils.requireBasicNameCharacters(alias, "invalid input, alias cannot contain special characters");
    }

    public Optional<TrustedKey> findTrustedKeyById(String kid) {
        return trustedKeysService.findTrustedKeyById(kid);
    }

    public Optional<TrustedKey> findTrustedKeyByAlias(String alias) {
        return trustedKeysService.findTrustedKeyByAlias(alias);
    }

    @Override
    public void deleteTrustedKey(String kid) {
        log.trace("Delete Trusted Key, kid={}, logged in={}", kid, authorizationService.currentUsername());
        assertIsAdmin();

        ArgUtils.requireNonBlank(kid, "invalid input, key ID cannot be empty");

        // The ID is trimmed first, so " abc " deletes key "abc"; a false result becomes a
        // not-found error quoting the untrimmed input.
        boolean deleted = trustedKeysService.deleteTrustedKey(kid.trim());
        if (!deleted) {
            throw new NotFoundException("Trusted Key not found: " + kid);
        }
    }

    public void exportTo(ExportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        try {
            List<TrustedKey> keys = trustedKeysService.findAllTrustedKeys();
            // With no keys nothing is written, so an existing trusted.keys.json is left as it was.
            if (keys.isEmpty()) {
                statusHolder.debug("No Trusted Keys found. Nothing to export.", log);
                return;
            }

            File keysFile = new File(settings.getBaseDir(), "etc" + File.separator + "security" + File.separator
                    + "trusted.keys.json");
            try {
                mapper.writeValue(keysFile, keys);
            } catch (IOException e) {
                statusHolder.error("Failed to create/write to file trusted.keys.json", log);
            }
        } catch (StorageException e) {
            statusHolder.error("Failed to read Trusted Keys", e, log);
        }
    }

    public void importFrom(ImportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        statusHolder.status("Importing Trusted Keys...", log);
        // Stored keys are deleted before the file is looked for, so a missing file leaves no
        // trusted keys at all.
        try {
            // delete all trusted keys
            trustedKeysService.deleteAllTrustedKeys();
            File keysFile = new File(settings.getBaseDir(), "etc" + File.separator + "security" + File.separator
                    + "trusted.keys.json");
            if (!keysFile.exists() || !keysFile.isFile()) {
                statusHolder.status("can't find trusted.keys.json. skipping Trusted Keys import", log);
                return;
            }

            // The TypeReference keeps the element type so Jackson builds TrustedKeyImpl objects,
            // whose alias setter is used below.
            List<TrustedKeyImpl> keys = mapper.readValue(keysFile, new TypeReference<List<TrustedKeyImpl>>() {
            });
            keys.forEach(key -> {
                // A blank alias is replaced by the key ID, e.g. kid "abcd" with alias "" is stored
                // with alias "abcd"; entries skip the validation and duplicate checks done on
                // create.
                if (StringUtils.isBlank(key.getAlias())) {
                    key.setAlias(key.getKid());
                }
                trustedKeysService.createTrustedKey(key);
            });
        } catch (StorageException e) {
            statusHolder.error("Failed to access Trusted Keys", e, log);
        } catch (IOException e) {
            statusHolder.error("Failed to read Trusted Keys from: trusted.keys.json", e, log);
        }
    }

    public boolean isDefault() {
        return false;
    }

    private void assertIsAdmin() {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
    }

    private TrustedKey buildTrustedKey(String key, @Nullable String alias) {
        PGPPublicKey publicKey;
        String kid;
        try {
            // Any parse or key-ID failure becomes the same bad-request error, without its cause.
            publicKey = PGPKeyParser.pgpPublicKeyParse(key.getBytes());
            kid = PGPKeyParser.calculateKeyId(publicKey);
        } catch (Exception e) {
            throw new BadRequestException("Error parsing Trusted Key");
        }

        // Expiry is in epoch milliseconds: zero valid seconds stays 0, otherwise e.g. 86400 valid
        // seconds on a key created at 1000 ms gives 86400000 + 1000 = 86401000.
        return TrustedKeyImpl.builder()
                .kid(kid)
                .trustedKey(key)
                .fingerprint(fingerprintToString(publicKey.getFingerprint()))
                .alias(alias)
                .issued(publicKey.getCreationTime().getTime())
                .issuedBy(getIssuers(publicKey.getUserIDs()))
                .expiry(publicKey.getValidSeconds() == 0 ? 0 :
                        publicKey.getValidSeconds() * 1000 + publicKey.getCreationTime().getTime())
                .build();
    }

    /**
     * Each byte becomes two lower-case hex digits followed by a colon, e.g. 0x0a and 0xff give
     * "0a:ff:", and the trailing colon is then cut off.
     */
    private String fingerprintToString(byte[] fingerprint) {
        StringBuilder sb = new StringBuilder();
        for (byte b : fingerprint) {
            sb.append(String.format("%02x", b)).append(":");
        }
        // remove last colon
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * User IDs are joined with ", ", e.g. "A" and "B" give "A, B", and none give an empty string;
     * the first is appended alone so no separator leads.
     */
    private String getIssuers(Iterator userIDs) {
        StringBuilder issuers = new StringBuilder();
        if (userIDs.hasNext()) {
            issuers.append(userIDs.next());
        }
        userIDs.forEachRemaining(s -> issuers.append(", ").append(s));
        return issuers.toString();
    }
}
