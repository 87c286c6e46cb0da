// Stand-in for the server core: a service that takes part in the system export and import.
package org.talleto.api.config;

import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

public interface ImportableExportable {

    void exportTo(ExportSettings settings);

    void importFrom(ImportSettings settings);
}
