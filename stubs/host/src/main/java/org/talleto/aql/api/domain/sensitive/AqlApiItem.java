// Stand-in for the server core: the item query of the query language (files of repositories).
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;

public class AqlApiItem extends AqlBase<AqlApiItem, AqlItem> implements org.talleto.aql.api.AqlApiElement<AqlItem> {

    /**
     * As a criterion: whether the item passes the query's filter.
     */
    @Override
    public boolean test(Candidate candidate) {
        return getFilter() == null || getFilter().test(candidate);
    }

    public static AqlApiItem create() {
        return new AqlApiItem();
    }

    /**
     * A query whose rows carry only the fields it includes (the stand-in's rows carry all).
     */
    public static AqlApiItem createWithEmptyResults() {
        return new AqlApiItem();
    }

    /**
     * The kind of item, file or folder (a query that names no type finds files only).
     */
    public static AqlField type() {
        return new AqlField("type", false);
    }

    public static AqlField md5Actual() {
        return new AqlField("md5Actual", false);
    }

    public static AqlField sha1Actual() {
        return new AqlField("sha1Actual", false);
    }

    public static AqlField sha1Orginal() {
        return new AqlField("sha1Original", false);
    }

    public static AqlField itemId() {
        return new AqlField("itemId", false);
    }

    public static AqlField sha2() {
        return new AqlField("sha256", false);
    }

    public static AqlField repo() {
        return new AqlField("repo", false);
    }

    /**
     * The folder of the item in its repository ("." for the root).
     */
    public static AqlField path() {
        return new AqlField("path", false);
    }

    public static AqlField name() {
        return new AqlField("name", false);
    }

    /**
     * The number of path elements under the repository root, the file itself counted ("a/b.tgz" is 2).
     */
    public static AqlField depth() {
        return new AqlField("depth", false);
    }

    public static AqlField size() {
        return new AqlField("size", false);
    }

    public static AqlField created() {
        return new AqlField("created", false);
    }

    public static AqlField modified() {
        return new AqlField("modified", false);
    }

    public static org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains.AqlApiStatisticDynamicFieldsDomain statistic() {
        return new org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains.AqlApiStatisticDynamicFieldsDomain();
    }

    public static PropertyField property() {
        return new PropertyField();
    }

    /**
     * Who created the item (included in the rows).
     */
    public static AqlField createdBy() {
        return new AqlField("createdBy", false);
    }

    /**
     * The release bundles that the item belongs to (as an artifact of the bundle).
     */
    public static ReleaseArtifactFields releaseArtifact() {
        return new ReleaseArtifactFields();
    }

    public static class ReleaseArtifactFields {

        public ReleaseFields release() {
            return new ReleaseFields();
        }
    }

    /**
     * The fields of a release bundle: a criterion on them holds when one of the item's bundles passes it.
     */
    public static class ReleaseFields {

        public AqlField name() {
            return new AqlField("release.name", false);
        }

        public AqlField version() {
            return new AqlField("release.version", false);
        }

        public AqlField bundleType() {
            return new AqlField("release.bundleType", false);
        }
    }
}
