/*
 * Defines the three event kinds the CRAN indexer dispatches on by subtype. Add carries only the
 * uploaded artifact. Remove also carries the name, version and path needed to find the index
 * entry. Index carries a sub-repository folder to rebuild and has no artifact.
 */
package org.jalrenor.repomd.cran;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;

/**
 * IndexEvent for CRAN
 */
public class CranIndexEvent extends IndexEvent
{
    private final String name;
    private final String version;
    private final String path;

    CranIndexEvent(Artifact artifact, String name, String version, String path)
    {
        super(artifact);
        this.name = name;
        this.version = version;
        this.path = path;
    }

    public static class Add extends CranIndexEvent
    {
        public Add(Artifact artifact)
        {
            super(artifact, null, null, null);
        }
    }

    public static class Remove extends CranIndexEvent
    {
        public Remove(Artifact artifact, String name, String version, String path)
        {
            // The indexer checks that name and version are present before removing anything, so
            // callers must supply them here.
            super(artifact, name, version, path);
        }
    }

    public static class Index extends CranIndexEvent
    {
        /**
         * Index event for specific sub-repository path
         * @param path Sub-repository location
         */
        public Index(String path)
        {
            // The folder is passed as both name and path with a null artifact; the indexer's
            // rebuild reads only getPath().
            super(null, path, null, path);
        }
    }

    String getName()
    {
        return name;
    }

    String getVersion()
    {
        return version;
    }

    String getPath()
    {
        return path;
    }
}
