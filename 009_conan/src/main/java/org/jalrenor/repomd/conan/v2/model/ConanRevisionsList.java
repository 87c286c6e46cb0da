/*
 * Pairs a reference and a package reference with revisions kept in a TreeSet, so they iterate in
 * ConanRevision order; the Lombok setter rejects null.
 */
package org.jalrenor.repomd.conan.v2.model;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import lombok.Data;
import lombok.NonNull;

@Data
public class ConanRevisionsList {

    private String reference;
    private String packageReference;
    @NonNull
    private SortedSet<ConanRevision> revisions = Sets.newTreeSet();
}
