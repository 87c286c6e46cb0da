package org.jalrenor.repomd.conan.search;

import java.util.SortedSet;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The packages index of a Conan repository: the references of all its recipes, sorted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanIndex {
    private SortedSet<String> packages = new TreeSet<>();
}
