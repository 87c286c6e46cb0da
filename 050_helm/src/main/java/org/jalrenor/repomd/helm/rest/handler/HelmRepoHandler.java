// Stand-in for the maker's Helm repository-metadata library: how a local, remote or virtual Helm repository serves
// a file (a chart, a provenance file).
package org.jalrenor.repomd.helm.rest.handler;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.HelmRequestContext;

public interface HelmRepoHandler {

    Response download(Repo<HelmWorkContext> repo, String filePath, HelmRequestContext requestContext);
}
