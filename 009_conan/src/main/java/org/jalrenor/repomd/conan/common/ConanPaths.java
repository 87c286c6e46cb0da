/*
 * Builds and parses the slash-separated storage paths and the text references for Conan recipes
 * and packages. Paths run user/name/version/channel, then rRev, then either export for recipe
 * files or package/packageId/pRev for package files, and most builders join fields of a
 * ConanPackageModel in that order. References are written as name/version@user/channel, optionally
 * followed by #rRev, :packageId and #pRev. The parsing methods split a path on slashes and read
 * fields by position, so they depend on that same segment order. getPathType and
 * getIndexTypeByPath classify a path by its sixth segment or by its segment count.
 */
package org.jalrenor.repomd.conan.common;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

public class ConanPaths {

    public static final String CONANINFO = "conaninfo.txt";
    public static final String CONANFILE = "conanfile.py";
    public static final String CONANMANIFEST = "conanmanifest.txt";
    public static final String EXPORT = "export";
    public static final String PACKAGE = "package";
    /**
     * Used for both rRev and pRev by the DefaultRevision builders, e.g.
     * getExportPathDefaultRevision gives u/pkg/1.0/stable/0/export.
     */
    public static final String DEFAULT_REVISION = "0";
    static final String LATEST_FILE = "latest.json";

    private ConanPaths() {

    }

    /**
     * Matches by suffix only, so any path ending in conaninfo.txt counts, at any depth.
     */
    public static boolean isConanInfoFile(String path) {
        return path.endsWith(CONANINFO);
    }

    /**
     * True for a recipe's conanfile.py under an export folder, e.g.
     * u/pkg/1.0/stable/r1/export/conanfile.py.
     */
    public static boolean isPackageRecipe(String path) {
        return path.endsWith(EXPORT + "/" + CONANFILE);
    }

    /**
     * The path begins with user although name is the first argument: (pkg, 1.0, u, stable) gives
     * u/pkg/1.0/stable.
     */
    public static String getRecipePath(String packageName, String version, String user, String channel) {
        return String.join("/", user, packageName, version, channel);
    }

    public static String getRecipePathWithRevision(final ConanPackageModel packageModel){
        return String.join("/", getRecipePath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel()), packageModel.getRRev());

    }

    public static String getRecipePath(final ConanPackageModel packageModel) {
        return getRecipePath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel());
    }

    /**
     * Folder holding every package of one recipe revision, e.g. u/pkg/1.0/stable/r1/package.
     */
    public static String getPackagesPathByRecipeRevision(final ConanPackageModel packageModel) {
        return String.join("/", packageModel.getUser(), packageModel.getPackageName(),
                packageModel.getVersion(), packageModel.getChannel(), packageModel.getRRev(), PACKAGE);
    }

    /**
     * Folder of one package id across its package revisions, e.g. u/pkg/1.0/stable/r1/package/id1;
     * the package revision index.json is read from here.
     */
    public static String getPackagePathByRecipeRevision(final ConanPackageModel packageModel) {
        return String.join("/", packageModel.getUser(), packageModel.getPackageName(),
                packageModel.getVersion(), packageModel.getChannel(),
                packageModel.getRRev(), PACKAGE, packageModel.getPackageId());
    }

    public static String getPackagePathDefaultRevision(final String packageName, final String version, final String user, final String channel, final String packageId) {
        return getPackagePath(packageName, version, user, channel, packageId, DEFAULT_REVISION, DEFAULT_REVISION);

    }

    /**
     * Appends the model's file path to the package revision folder, e.g.
     * u/pkg/1.0/stable/r1/package/id1/p1/conaninfo.txt.
     */
    public static String getPackageFullPath(final ConanPackageModel packageModel) {
        return String.join("/", getPackagePath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel(), packageModel.getPackageId(),
                packageModel.getRRev(), packageModel.getPRev()), packageModel.getPackageFilePath());
    }

    public static String getPackagePath(final ConanPackageModel packageModel) {
        return getPackagePath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel(), packageModel.getPackageId(),
                packageModel.getRRev(), packageModel.getPRev());
    }

    private static String getPackagePath(final String packageName, final String version, final String user,
                                         final String channel, final String packageId, final String rRev, final String pRev) {
        // Full package revision folder with eight segments, the count getIndexTypeByPath
        // classifies as PACKAGE.
        return String.join("/", user, packageName, version, channel, rRev, PACKAGE, packageId, pRev);
    }

    public static String getExportPathDefaultRevision(final String packageName, final String version, final String user, final String channel) {
        return getExportPath(packageName, version, user, channel, DEFAULT_REVISION);
    }

    public static String getExportPathWithRevision(final ConanPackageModel packageModel){
        return getExportPath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel(), packageModel.getRRev());
    }

    /**
     * Export folder plus the model's file path, e.g. u/pkg/1.0/stable/r1/export/conanfile.py.
     */
    public static String getExportFullPath(final ConanPackageModel packageModel) {
        return String.join("/", ConanPaths.getExportPath(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel(), packageModel.getRRev()), packageModel.getPackageFilePath());
    }

    public static String getExportPath(final String packageName, final String version, final String user,
                                 final String channel, final String rRev) {
        return String.join("/", user, packageName, version, channel, rRev, EXPORT);
    }

    public static String getConanFilePath(String user, String packageName, String version, String channel, String rRev) {
        return String.join("/", user, packageName, version, channel, rRev, EXPORT, CONANFILE);
    }

    public static String getRecipeManifestPathWithRevision(String packageName, String version, String user, String channel, String revision) {
        return String.join("/", user, packageName, version, channel, revision, EXPORT, CONANMANIFEST);
    }

    public static String getPackageManifestPathWithRevision(ConanPackageModel packageModel) {
        return String.join("/", packageModel.getUser(),
                packageModel.getPackageName(), packageModel.getVersion(), packageModel.getChannel(), packageModel.getRRev(), PACKAGE, packageModel.getPackageId(),
                packageModel.getPRev(), CONANMANIFEST);
    }

    /**
     * Reads user, name, version and channel from the first four segments and returns
     * name/version@user/channel; the split limit of 5 leaves everything after the channel in the
     * unused fifth token, and a path with fewer than four segments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getRecipeReferenceV1(String path) {
        String[] tokens = path.split("/", 5);
        final String packageName = tokens[1], version = tokens[2], user = tokens[0], channel = tokens[3];
        return getRecipeReference(packageName, version, user, channel);
    }

    public static String getRecipeReference(ConanPackageModel packageModel) {
        return getRecipeReference(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel());
    }

    public static String getRecipeReferenceWithRRev(ConanPackageModel packageModel){
        return String.join("#", getRecipeReference(packageModel.getPackageName(), packageModel.getVersion(),
                packageModel.getUser(), packageModel.getChannel()), packageModel.getRRev());
    }

    private static String getRecipeReference(String packageName, String version, String user, String channel) {
        return packageName + "/" + version + "@" + user + "/" + channel;
    }

    public static String getPackageReference(ConanPackageModel packageModel) {
        return packageModel.getPackageName() + "/" + packageModel.getVersion() + "@" + packageModel.getUser() + "/" + packageModel.getChannel() +
                "#" + packageModel.getRRev() + ":" + packageModel.getPackageId();
    }

    @Nullable
    public static String getPackageId(final String path) {
        // The limit of 8 keeps segments after the pRev inside the last token, so deeper file paths
        // still yield the seventh segment here.
        final String[] tokens = path.split("/", 8);
        // Fewer than seven segments means the path stops before the package id, as a recipe export
        // path does.
        if (tokens.length < 7)
            return null;
        return tokens[6];
    }

    @Nullable
    public static String getRRev(final String path) {
        final String[] tokens = path.split("/", 8);
        // Needs five segments: u/pkg/1.0/stable/r1/export gives r1, while u/pkg/1.0/stable gives
        // null.
        if (tokens.length < 5)
            return null;
        return tokens[4];
    }

    /**
     * Expects at least eight segments, user through pRev, and throws
     * ArrayIndexOutOfBoundsException otherwise. Example: u/pkg/1.0/stable/r1/package/id1/p1 gives
     * pkg/1.0@u/stable#r1:id1, plus #p1 when includePRev is true.
     */
    public static String getPackageReference(String path, boolean includePRev) {
        String[] tokens = path.split("/", 8);
        final String recipeRevision = getRecipeReference(tokens), packageId = tokens[6], pRev = tokens[7];
        String result = recipeRevision + ":" + packageId;
        return includePRev ? result + "#" + pRev : result;
    }

    /**
     * Unlike the four-argument overload, always appends #rRev, so the first five tokens must be
     * present.
     */
    private static String getRecipeReference(final String[] tokens) {
        final String user = tokens[0], packageName = tokens[1], version = tokens[2], channel = tokens[3],
                rRev = tokens[4];
        return packageName + "/" + version + "@" + user + "/" + channel + "#" + rRev;
    }

    /**
     * Cuts a file path back to its revision root and keeps the trailing slash:
     * u/pkg/1.0/stable/r1/export/conanfile.py gives u/pkg/1.0/stable/r1/ and
     * u/pkg/1.0/stable/r1/package/id1/p1/conaninfo.txt gives u/pkg/1.0/stable/r1/package/id1/p1/.
     * Any other path, or one without enough slashes, gives null.
     */
    @Nullable
    public static String getRevisionRootFolderByPath(final String path) {
        final ConanPathType pathType = getPathType(path);
        if (ConanPathType.RECIPE.equals(pathType)) {
            return getPathByType(path, 5);
        } else if (ConanPathType.PACKAGE.equals(pathType)) {
            return getPathByType(path, 8);
        }
        return null;
    }

    /**
     * Decides by the sixth segment only; split drops trailing empty strings, so
     * u/pkg/1.0/stable/r1/export/ still has six segments and counts as RECIPE.
     */
    private static ConanPathType getPathType(final String path) {
        if (StringUtils.isEmpty(path))
            return ConanPathType.UNKNOWN;
        final String[] tokens = path.split("/");
        if (tokens.length > 5) {
            String pathType = tokens[5];
            if (EXPORT.equals(pathType))
                return ConanPathType.RECIPE;
            else if (PACKAGE.equals(pathType))
                return ConanPathType.PACKAGE;
        }
        return ConanPathType.UNKNOWN;
    }

    public static ConanPathType getIndexTypeByPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return ConanPathType.UNKNOWN;
        }
        // Five segments mean a recipe revision folder and eight a package revision folder; a
        // trailing slash does not change the count because split drops trailing empty strings.
        final String[] tokens = path.split("/");
        if (tokens.length == 5) {
            return ConanPathType.RECIPE;
        } else if (tokens.length == 8) {
            return ConanPathType.PACKAGE;
        } else {
            return ConanPathType.UNKNOWN;
        }
    }

    private static String getPathByType(String path, int lastSlashLocation) {
        // ordinalIndexOf finds the n-th slash, counting from 1, and returns -1 when there are
        // fewer, e.g. the folder u/pkg/1.0/stable/r1/package/id1/p1 has only seven slashes.
        final int indexOfPRev = StringUtils.ordinalIndexOf(path, "/", lastSlashLocation);
        if (indexOfPRev == -1)
            return null;
        return path.substring(0, indexOfPRev + 1);
    }


    /**
     * Where a remote's cache keeps the latest recipe revision its upstream named, e.g. "u/pkg/1.0/stable/latest.json".
     */
    public static String getRecipeLatestPath(final ConanPackageModel packageModel) {
        return String.join("/", getRecipePath(packageModel), LATEST_FILE);
    }

    /**
     * Where a remote's cache keeps the latest package revision of a package id, e.g.
     * "u/pkg/1.0/stable/r1/package/id1/latest.json".
     */
    public static String getPackageLatestPathByRecipeRevision(final ConanPackageModel packageModel) {
        return String.join("/", getPackagePathByRecipeRevision(packageModel), LATEST_FILE);
    }

    /**
     * Where a remote's cache keeps the file list of a recipe revision, beside its folder, e.g.
     * "u/pkg/1.0/stable/files.r1.json".
     */
    public static String getFilesPathForRecipe(final ConanPackageModel packageModel) {
        return String.join("/", getRecipePath(packageModel), "files." + packageModel.getRRev() + ".json");
    }

    /**
     * Where a remote's cache keeps the file list of a package revision, beside its folder, e.g.
     * "u/pkg/1.0/stable/r1/package/id1/files.p1.json".
     */
    public static String getFilesPath(final ConanPackageModel packageModel) {
        return String.join("/", getPackagePathByRecipeRevision(packageModel), "files." + packageModel.getPRev() + ".json");
    }
}
