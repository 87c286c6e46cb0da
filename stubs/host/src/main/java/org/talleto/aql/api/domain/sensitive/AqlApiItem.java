// Stand-in for the server core: the item query of the query language (files of repositories).
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;

public class AqlApiItem extends AqlBase<AqlApiItem, AqlItem> {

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
}
