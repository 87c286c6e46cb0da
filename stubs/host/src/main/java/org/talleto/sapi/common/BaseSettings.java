// Stand-in for the server core: what a system export and a system import share (the base folder and the status holder).
package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.MutableStatusHolder;

public abstract class BaseSettings {

    private final File baseDir;
    private final MutableStatusHolder statusHolder;

    protected BaseSettings(File baseDir, MutableStatusHolder statusHolder) {
        this.baseDir = baseDir;
        this.statusHolder = statusHolder;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public MutableStatusHolder getStatusHolder() {
        return statusHolder;
    }
}
