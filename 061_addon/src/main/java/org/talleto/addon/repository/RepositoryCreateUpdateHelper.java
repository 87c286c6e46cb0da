/*
 * Base of the helpers that write a repository configuration into the central configuration:
 * replaceOrUpdate copies the members every kind shares onto the descriptor, subclasses extend it
 * and place the descriptor, and small helpers turn positions, enum XML values and flags into what
 * descriptors take.
 */
package org.talleto.addon.repository;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlEnumValue;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.DownloadRedirectRepoConfig;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.XrayRepoConfig;
import org.talleto.repo.RepositoryConfiguration;

/**
 * Applies the members every repository configuration has onto its descriptor; the subclasses add their kind's
 * members and place the descriptor among the configuration's repositories.
 */
public abstract class RepositoryCreateUpdateHelper {

    protected final RepoBaseDescriptor repoDescriptor;
    protected final MutableCentralConfigDescriptor centralConfigDescriptor;

    protected RepositoryCreateUpdateHelper(RepoBaseDescriptor repoDescriptor,
            MutableCentralConfigDescriptor centralConfigDescriptor) {
        this.repoDescriptor = repoDescriptor;
        this.centralConfigDescriptor = centralConfigDescriptor;
    }

    public void replaceOrUpdate(RepositoryConfiguration configuration) {
        // A blank package type keeps the descriptor's type; the layout below works the same way.
        if (StringUtils.isNotBlank(configuration.getPackageType())) {
            repoDescriptor.setType(RepoType.fromType(configuration.getPackageType()));
        }
        // Description, notes and patterns are always overwritten, null included.
        repoDescriptor.setDescription(configuration.getDescription());
        repoDescriptor.setNotes(configuration.getNotes());
        repoDescriptor.setIncludesPattern(configuration.getIncludesPattern());
        repoDescriptor.setExcludesPattern(configuration.getExcludesPattern());
        if (StringUtils.isNotBlank(configuration.getRepoLayoutRef())) {
            RepoLayout layout = RepoLayout.byName(configuration.getRepoLayoutRef());
            if (layout == null) {
                // Thrown after the members above were already set on the descriptor.
                throw new IllegalArgumentException("No repository layout named " + configuration.getRepoLayoutRef());
            }
            repoDescriptor.setRepoLayout(layout);
        }
    }

    /**
     * Places the descriptor among the configuration's repositories of its kind at the (1-based) position.
     */
    public abstract void placeRepositoryInPosition(int position);

    /**
     * A position below 1 means after the last one.
     */
    protected int adjustPosition(int position, int count) {
        // Example: position 0 or -3 with 4 repositories gives 5, after the last; any position of 1
        // or more is returned as is, even past the end.
        return position < 1 ? count + 1 : position;
    }

    /**
     * The XML value of each constant of the enum (its @XmlEnumValue, else its name) to the constant's name.
     */
    protected Map<String, String> extractXmlValueFromEnumAnnotations(Class<? extends Enum<?>> enumClass) {
        // LinkedHashMap keeps declaration order; two constants with the same XML value leave only
        // the later one.
        Map<String, String> values = new LinkedHashMap<>();
        for (Enum<?> constant : enumClass.getEnumConstants()) {
            try {
                // Every enum constant is a public field of its own name, so getField finds it.
                // Example: FOO marked @XmlEnumValue("foo") maps "foo" to "FOO"; an unmarked BAR
                // maps "BAR" to "BAR".
                Field field = enumClass.getField(constant.name());
                XmlEnumValue xmlValue = field.getAnnotation(XmlEnumValue.class);
                values.put(xmlValue != null ? xmlValue.value() : constant.name(), constant.name());
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    protected XrayRepoConfig populateXrayConfigValues(boolean xrayIndex) {
        // A new config with only the enabled flag set; the download redirect helper below works
        // the same way.
        XrayRepoConfig config = new XrayRepoConfig();
        config.setEnabled(xrayIndex);
        return config;
    }

    protected DownloadRedirectRepoConfig populateDownloadRedirectValues(boolean downloadRedirect) {
        DownloadRedirectRepoConfig config = new DownloadRedirectRepoConfig();
        config.setEnabled(downloadRedirect);
        return config;
    }
}
