/*
 * Holds the coordinates of a Conan recipe or package, meaning its name, version, user, channel,
 * revisions, package id and file path. Lombok generates the accessors, builder, equality and
 * toString.
 */
package org.jalrenor.repomd.conan.v2.rest.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder(toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ConanPackageModel {
    private String packageName;
    private String version;
    private String user;
    private String channel;
    private String rRev;
    private String pRev;
    private String packageId;
    private String packageFilePath;

    /**
     * Covers only the four recipe fields, for example "PackageName: 'zlib', Version: '1.2', User:
     * 'u', Channel: 'c'"; revisions and package id are left out.
     */
    public String toRecipeCoordinatesString() {
        final String recipeString = "PackageName: '%s', Version: '%s', User: '%s', Channel: '%s'";
        return String.format(recipeString, packageName, version, user, channel);
    }
}
