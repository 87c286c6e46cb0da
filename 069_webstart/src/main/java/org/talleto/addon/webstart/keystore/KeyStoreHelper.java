/*
 * Provides static helpers for the keystore service over JKS keystores: loading from a file or
 * stream, creating empty stores, reading aliases, keys and chains, and rebuilding a store under a
 * new password. Checked security and I/O exceptions become runtime exceptions. Wrong store, alias
 * or entry passwords become IllegalArgumentException, so callers can tell bad input apart from
 * other failures.
 */
package org.talleto.addon.webstart.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.util.ExceptionUtils;

/**
 * Being abstract with a private constructor, the class cannot be instantiated or usefully
 * subclassed.
 */
public abstract class KeyStoreHelper {

    private KeyStoreHelper() {
        //Util class
    }

    public static KeyStore loadKeyStore(File keyStoreFile, String password) {
        // A null or missing file gives IllegalArgumentException; for null the message reads "...:
        // null".
        if (keyStoreFile == null || !keyStoreFile.exists()) {
            throw new IllegalArgumentException("Keystore file doesn't exist: " + keyStoreFile);
        } else {
            try {
                // The stream overload closes the FileInputStream opened here.
                return loadKeyStore(new FileInputStream(keyStoreFile), password);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Unexpected FileNotFound: " + keyStoreFile.getAbsolutePath());
            }
        }
    }

    public static KeyStore loadKeyStore(InputStream in, String password) {
        // Blank passwords are rejected before the store is read, which is how callers fail when no
        // stored password exists.
        if (StringUtils.isBlank(password)) {
            throw new IllegalArgumentException("Password cannot be null");
        }

        KeyStore keystore;
        try {
            keystore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new RuntimeException("JKS keystore type not found", e);
        }

        try {
            keystore.load(in, password.toCharArray());
        } catch (IOException e) {
            // A wrong store password comes out of KeyStore.load as an IOException whose root cause
            // is UnrecoverableKeyException, so the chain is unwrapped to report it as an argument
            // error.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause instanceof UnrecoverableKeyException) {
                throw new IllegalArgumentException("Invalid keystore password", rootCause);
            }
            throw new RuntimeException("Failed to open keystore: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Keystore integrity algorithm not found", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Failed to load certificates", e);
        } finally {
            // The stream is closed on success and on every failure, so callers must not reuse it.
            IOUtils.closeQuietly(in);
        }
        return keystore;
    }

    /**
     * The alias enumeration is copied into a list; an empty store gives an empty list.
     */
    public static List<String> getAliases(KeyStore keyStore) {
        try {
            List<String> aliases = new ArrayList<>();
            Enumeration<String> aliasesEnumeration = keyStore.aliases();
            while (aliasesEnumeration.hasMoreElements()) {
                aliases.add(aliasesEnumeration.nextElement());
            }
            return aliases;
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to read aliases", e);
        }
    }

    public static Key getAliasKey(KeyStore keyStore, String alias, String password) {
        try {
            // Per the KeyStore API this returns null for an unknown alias; an unrecoverable key
            // becomes IllegalArgumentException.
            return keyStore.getKey(alias, password.toCharArray());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            throw new IllegalArgumentException("Invalid alias password", e);
        }
    }

    public static Certificate[] getAliasCertificateChain(KeyStore keyStore, String alias) {
        try {
            // Per the KeyStore API this returns null when the alias is unknown or has no
            // certificate chain.
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static KeyStore newKeyStore(String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading from a null stream initializes an empty keystore.
            keyStore.load(null, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create keystore: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a fresh store protected by newPassword and copies each alias's key and chain into it,
     * reading every key with oldPassword.
     */
    public static KeyStore changePassword(KeyStore keyStore, String oldPassword, String newPassword) {
        KeyStore newKeyStore = newKeyStore(newPassword);
        try {
            Enumeration<String> aliasesEnum = keyStore.aliases();
            while (aliasesEnum.hasMoreElements()) {
                String alias = aliasesEnum.nextElement();
                Key key = keyStore.getKey(alias, oldPassword.toCharArray());
                Certificate[] certificates = keyStore.getCertificateChain(alias);
                newKeyStore.setKeyEntry(alias, key, newPassword.toCharArray(), certificates);
            }
            return newKeyStore;
        } catch (UnrecoverableKeyException e) {
            // A key that oldPassword cannot recover aborts the whole copy; the original exception
            // is not attached.
            throw new IllegalArgumentException(
                    "One of the aliases has different password than the key store password");
        } catch (KeyStoreException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
