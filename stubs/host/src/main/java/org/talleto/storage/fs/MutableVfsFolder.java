// Stand-in for the server core: a stored folder to change (its times, users, properties), kept on save.
package org.talleto.storage.fs;

import org.talleto.md.Properties;

public interface MutableVfsFolder {

    void setCreated(long created);

    void setCreatedBy(String createdBy);

    void setModified(long modified);

    void setModifiedBy(String modifiedBy);

    void setUpdated(long updated);

    void setProperties(Properties properties);

    void save();
}
