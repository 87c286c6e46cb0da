// Stand-in for the server core: the settings of a system export (the folder written to, the status holder, incremental or not).
package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.MutableStatusHolder;

public class ExportSettings extends BaseSettings {

    private boolean incremental;

    public ExportSettings(File baseDir) {
        this(baseDir, new MutableStatusHolder());
    }

    public ExportSettings(File baseDir, MutableStatusHolder statusHolder) {
        super(baseDir, statusHolder);
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }
}
