/*
 * Compares NuGet version strings with semantic-version rules by default, and with the 'mercury'
 * comparator when the nuGetDisableSemverComparator setting is on. With that setting on, the static
 * getComparator instead returns the 'numeric' comparator, so the two entry points differ in that
 * mode.
 */
package org.talleto.addon.nuget.odata;

import java.util.Comparator;

import org.talleto.common.ConstantValues;
import org.codehaus.mojo.versions.ordering.VersionComparators;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;

public class NugetVersionComparator implements Comparator<String> {

    /**
     * Null means semantic-version comparison; it is set only in the constructor.
     */
    private Comparator comparator;

    public NugetVersionComparator() {
        if (ConstantValues.nuGetDisableSemverComparator.getBoolean()) {
            comparator = VersionComparators.getVersionComparator("mercury");
        }
    }

    @Override
    public int compare(String v1, String v2) {
        if (comparator == null) {
            return NuGetV3LocalAndVirtualCommon.semVerCompareTo(v1, v2);
        } else {
            return comparator.compare(v1, v2);
        }
    }

    public static Comparator getComparator() {
        if (ConstantValues.nuGetDisableSemverComparator.getBoolean()) {
            return VersionComparators.getVersionComparator("numeric");
        } else {
            return new NugetVersionComparator();
        }
    }
}
