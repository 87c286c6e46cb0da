/*
 * A mutable holder for request parameters, passed unchanged to every merge call; each merger reads
 * only the fields its handlers need.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import org.jalrenor.repomd.bower.rest.BowerRequestContext;

public class BowerMergeContext {
    public String gitOrg;
    public String gitRepo;
    public String packageName;
    public String searchString;
    public String filepath;
    public String refName;
    public String url;
    public BowerRequestContext requestContext;
}
