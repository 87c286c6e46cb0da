// Stand-in for the server core: the database queries of the Xray add-on (its properties, the files it may index).
package org.talleto.storage.db.xray.dao;

import java.util.List;
import java.util.Set;

public interface XrayDao {

    /**
     * The ids of the items that carry Xray properties (names starting with "xray.").
     */
    List<Long> getXrayPropertiesIds();

    /**
     * Removes the Xray properties of the items of these ids, batchThreshold items at a time.
     */
    void bulkDeleteXrayProperties(List<Long> propertyIds, int batchThreshold);

    /**
     * How many files of the repository Xray could index: those with one of the extensions or one of the names.
     */
    int getPotentialForIndex(String repoKey, Set<String> extensions, Set<String> artifactNames);
}
