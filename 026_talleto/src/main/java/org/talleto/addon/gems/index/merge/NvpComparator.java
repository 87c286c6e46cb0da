/*
 * Orders gem tuples by name, then by version through NumericVersionComparator, then by platform. A
 * shared instance and the version comparator are exposed as static fields. A nested comparator
 * groups tuples by name with the highest version first and ignores the platform. A predicate flags
 * versions that are not purely digits and dots.
 */
package org.talleto.addon.gems.index.merge;

import com.google.common.base.Predicate;

import java.util.Comparator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.codehaus.mojo.versions.ordering.NumericVersionComparator;

public class NvpComparator implements Comparator<NameVersionPlatformTuple> {
    public static final NvpComparator instance = new NvpComparator();
    public static final NumericVersionComparator versionComparator = new NumericVersionComparator();

    @Override
    public int compare(NameVersionPlatformTuple o1, NameVersionPlatformTuple o2) {
        // NAME-VERSION-PLATFORM: a null platform sorts after a non-null one
        int comp = o1.name.compareTo(o2.name);
        if (comp == 0) {
            // The platform is consulted only when both name and version tie.
            comp = versionComparator.compare(o1.version, o2.version);
            if (comp == 0) {
                if (o1.platform == null && o2.platform == null) {
                    return 0;
                }
                if (o1.platform == null) {
                    return 1;
                }
                if (o2.platform == null) {
                    return -1;
                }
                comp = o1.platform.compareTo(o2.platform);
            }
        }
        return comp;
    }

    public static class DescendingVersionComparator implements Comparator<NameVersionPlatformTuple> {

        private Comparator<String> descendingVersionComparator = new Comparator<String>() {
            @Override
            public int compare(String v1, String v2) {
                // Negating the result puts higher versions first: for the same name, 2.0 sorts
                // before 1.5.
                return -1*versionComparator.compare(v1, v2);
            }
        };

        @Override
        public int compare(NameVersionPlatformTuple o1, NameVersionPlatformTuple o2) {
            // The platform is not compared, so tuples that differ only by platform compare equal
            // here.
            int comp = o1.name.compareTo(o2.name);
            if (comp == 0) {
                comp = descendingVersionComparator.compare(o1.version, o2.version);
            }
            return comp;
        }
    }

    public static Predicate<NameVersionPlatformTuple> isPreReleaseVersion = new Predicate<NameVersionPlatformTuple>() {
        @Override
        public boolean apply(@Nullable NameVersionPlatformTuple input) {
            // a version is pre-release if it holds anything but digits and dots, e.g. 1.2.3-preview.1 or 0.1p1
            return input != null && input.version != null && !(StringUtils.isNumeric(input.version.replace(".", "")));
        }
    };


}
