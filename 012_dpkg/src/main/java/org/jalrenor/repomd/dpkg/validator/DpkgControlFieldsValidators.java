package org.jalrenor.repomd.dpkg.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.validation.MetadataValidationException;

/**
 * The rules of a package's control file that a work context may enable besides the Depends syntax.
 */
public final class DpkgControlFieldsValidators {

    /**
     * Package, Version, Architecture, Maintainer and Description are given.
     */
    public static final DpkgPackageMetadataValidator MANDATORY_FIELDS = metadata -> {
        String[][] fields = {{"Package", metadata.packageName}, {"Version", metadata.version},
                {"Architecture", metadata.architecture}, {"Maintainer", metadata.maintainer},
                {"Description", metadata.description}};
        for (String[] field : fields) {
            if (StringUtils.isBlank(field[1])) {
                throw new MetadataValidationException("Mandatory field '" + field[0] + "' is missing in package "
                        + metadata.packageName);
            }
        }
    };

    /**
     * A Depends field, where given, names at least one package and has no empty entry.
     */
    public static final DpkgPackageMetadataValidator EMPTY_DEPENDS = metadata -> {
        String depends = field(metadata, "Depends");
        boolean emptyEntry = metadata.depends != null && metadata.depends.stream().anyMatch(StringUtils::isBlank);
        if ((depends != null && StringUtils.isBlank(depends)) || emptyEntry) {
            throw new MetadataValidationException("Empty Depends field entry in package " + metadata.packageName);
        }
    };

    private static final Pattern PROVIDED = Pattern.compile("[a-z0-9][a-z0-9+.\\-]*(\\s*\\(\\s*=\\s*[A-Za-z0-9.+~:\\-]+\\s*\\))?");

    /**
     * Every entry of a Provides field is a package name, with at most an exact version.
     */
    public static final DpkgPackageMetadataValidator PROVIDES = metadata -> {
        String provides = field(metadata, "Provides");
        if (provides == null) {
            return;
        }
        for (String entry : provides.split(",")) {
            if (!PROVIDED.matcher(entry.trim()).matches()) {
                throw new MetadataValidationException("Invalid Provides field entry '" + entry.trim() + "' in package "
                        + metadata.packageName);
            }
        }
    };

    /**
     * A Description-md5 field, where given, is an MD5 in hex.
     */
    public static final DpkgPackageMetadataValidator DESCRIPTION_MD5 = metadata -> {
        String md5 = field(metadata, "Description-md5");
        if (md5 != null && !md5.trim().matches("[0-9a-fA-F]{32}")) {
            throw new MetadataValidationException("Invalid Description-md5 field '" + md5.trim() + "' in package "
                    + metadata.packageName);
        }
    };

    /**
     * A package carries no installation Status (that belongs to dpkg's database of installed packages).
     */
    public static final DpkgPackageMetadataValidator STATUS = metadata -> {
        if (field(metadata, "Status") != null) {
            throw new MetadataValidationException("Unexpected Status field in package " + metadata.packageName);
        }
    };

    private DpkgControlFieldsValidators() {
    }

    /**
     * The value of the field in the control-file content (first line only), "" when empty, null when absent.
     */
    private static String field(DpkgMetadata metadata, String name) {
        if (metadata.controlFileContent == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(name) + ":[ \\t]*(.*)$").matcher(metadata.controlFileContent);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
