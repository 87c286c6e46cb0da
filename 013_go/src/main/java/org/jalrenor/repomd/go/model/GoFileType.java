/*
 * Maps each Go module artifact kind to its file suffix; toString returns that suffix, for example
 * ".info".
 */
package org.jalrenor.repomd.go.model;

public enum GoFileType {

    ZIP(".zip"),
    MOD(".mod"),
    INFO(".info");
    public String extension;

    GoFileType(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
