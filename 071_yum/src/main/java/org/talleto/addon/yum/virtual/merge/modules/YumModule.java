package org.talleto.addon.yum.virtual.merge.modules;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The yum module consists of one or more descriptors for different stream versions and contexts,
 * as well as optional module defaults.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "name")
@ToString(of = "name")
@Accessors(fluent = true)
public class YumModule{
    /**
     * Equality, hashing and toString use only the name.
     */
    private String name;
    /**
     * Ordered by stream, version, context, then arch. Two descriptors equal on all four count as
     * one.
     */
    private SortedSet<YumModuleDescriptor> descriptors = new TreeSet<>(
            Comparator.comparing(YumModuleDescriptor::getStream)
                    .thenComparing(YumModuleDescriptor::getVersion)
                    .thenComparing(YumModuleDescriptor::getContext)
                    .thenComparing(YumModuleDescriptor::getArch));
    private YumModuleDefaults defaults;

}
