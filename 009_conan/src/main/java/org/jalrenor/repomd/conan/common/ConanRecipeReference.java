/*
 * Parses and prints Conan v1 recipe references. fromReference reads the text form, and fromPath
 * reads the repository folder layout, which puts the user first. toString writes
 * name/version@user/channel, so a reference read by fromReference prints back to the same four
 * parts.
 */
package org.jalrenor.repomd.conan.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

/**
 * A Conan v1 recipe reference, name/version@user/channel.
 */
@Getter
public class ConanRecipeReference {
    /**
     * Each part is one or more characters other than '/', '@', '#', ':' or whitespace. matches()
     * needs the whole text, so "zlib/1.2@u/c" parses, but "zlib/1.2" and "zlib/1.2@u/c#r1" throw.
     */
    private static final Pattern REFERENCE = Pattern.compile("([^/@#:\\s]+)/([^/@#:\\s]+)@([^/@#:\\s]+)/([^/@#:\\s]+)");

    private final String name;
    private final String version;
    private final String user;
    private final String channel;

    ConanRecipeReference(String name, String version, String user, String channel) {
        this.name = name;
        this.version = version;
        this.user = user;
        this.channel = channel;
    }

    /**
     * @throws IllegalArgumentException when the text is not a full v1 reference
     */
    public static ConanRecipeReference fromReference(String reference) {
        // Null becomes "", which can't match, so null also throws IllegalArgumentException.
        Matcher m = REFERENCE.matcher(reference == null ? "" : reference.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a Conan recipe reference: " + reference);
        }
        return new ConanRecipeReference(m.group(1), m.group(2), m.group(3), m.group(4));
    }

    /**
     * From a repository path in the layout user/name/version/channel/...
     */
    public static ConanRecipeReference fromPath(String path) {
        String[] tokens = path.split("/");
        if (tokens.length < 4) {
            throw new IllegalArgumentException("Not a Conan recipe path: " + path);
        }
        // For "conan/zlib/1.2.11/stable/x", this gives name zlib, version 1.2.11, user conan and
        // channel stable. Tokens after the fourth are ignored.
        return new ConanRecipeReference(tokens[1], tokens[2], tokens[0], tokens[3]);
    }

    public ConanPackageModel getConanPackageModel() {
        return ConanPackageModel.builder().packageName(name).version(version).user(user).channel(channel).build();
    }

    @Override
    public String toString() {
        return name + "/" + version + "@" + user + "/" + channel;
    }
}
