/*
 * Declares what a Puppet repository handler answers: paged module and release listings, single
 * module and release lookups, and file download by name, each returning a JAX-RS Response.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.Response;

public interface PuppetRepoHandler {

    Response getModules(String name, String moduleGroups, int limit, int offset);

    Response getRootModules(String moduleGroups, int limit, int offset);

    Response getModule(String name);

    Response getReleases(String name, String moduleGroups, int limit, int offset);

    Response getRootReleases(String moduleGroups, int limit, int offset);

    Response getRelease(String releaseName);

    Response download(String filename);
}
