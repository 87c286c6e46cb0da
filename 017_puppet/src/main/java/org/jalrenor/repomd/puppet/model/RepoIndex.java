/*
 * Plain holder for a list of ReleaseIndex entries; getReleases returns null until setReleases is
 * called.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;

public class RepoIndex {

    private ArrayList<ReleaseIndex> releases;

    public ArrayList<ReleaseIndex> getReleases() {
        return releases;
    }

    public void setReleases(ArrayList<ReleaseIndex> releases) {
        this.releases = releases;
    }
}
