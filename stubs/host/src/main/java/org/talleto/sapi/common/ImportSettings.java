// Stand-in for the server core: the settings of a system import (the folder read from, the status holder).
package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.MutableStatusHolder;

public class ImportSettings extends BaseSettings {

    public ImportSettings(File baseDir) {
        this(baseDir, new MutableStatusHolder());
    }

    public ImportSettings(File baseDir, MutableStatusHolder statusHolder) {
        super(baseDir, statusHolder);
    }
}
