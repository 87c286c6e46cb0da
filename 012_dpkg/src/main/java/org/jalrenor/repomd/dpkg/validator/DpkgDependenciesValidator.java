package org.jalrenor.repomd.dpkg.validator;

import java.util.regex.Pattern;

import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.validation.MetadataValidationException;

/**
 * Every entry of the Depends field must be a package relation as Debian writes it: alternatives joined by '|', each
 * a package name with an optional architecture qualifier, version restriction and architecture list, e.g.
 * {@code libc6 (>= 2.17)}, {@code python3:any}, {@code foo [amd64] | bar}.
 */
public class DpkgDependenciesValidator implements DpkgPackageMetadataValidator {

    private static final Pattern RELATION = Pattern.compile(
            "[a-z0-9][a-z0-9+.\\-]*(:[a-z0-9\\-]+)?" +
                    "(\\s*\\(\\s*(<<|<=|=|>=|>>|<|>)\\s*[A-Za-z0-9.+~:\\-]+\\s*\\))?" +
                    "(\\s*\\[[^\\]]+\\])?(\\s*<[^>]+>)*");

    @Override
    public void validate(DpkgMetadata metadata) throws MetadataValidationException {
        if (metadata.depends == null) {
            return;
        }
        for (String entry : metadata.depends) {
            if (entry.trim().isEmpty()) {
                // an empty entry ("a, , b" or a trailing comma) is the empty-depends rule's to judge
                continue;
            }
            for (String alternative : entry.split("\\|")) {
                if (!RELATION.matcher(alternative.trim()).matches()) {
                    throw new MetadataValidationException("Invalid Depends field entry '" + entry.trim() + "' in package "
                            + metadata.packageName);
                }
            }
        }
    }
}
