package org.talleto.addon.conan.rest;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

/**
 * Builds the URLs of a Conan server's API.
 */
final class ConanRestUtils {

    private ConanRestUtils() {
    }

    /**
     * The parts joined with '/', the null ones left out: ("a", null, "b") gives "a/b".
     */
    static String url(String... parts) {
        return Arrays.stream(parts).filter(Objects::nonNull).collect(Collectors.joining("/"));
    }

    /**
     * The reference in the URL layout of the API: name/version/user/channel.
     */
    static String getConanPackageBaseUrl(ConanPackageModel packageModel) {
        return url(packageModel.getPackageName(), packageModel.getVersion(), packageModel.getUser(),
                packageModel.getChannel());
    }
}
