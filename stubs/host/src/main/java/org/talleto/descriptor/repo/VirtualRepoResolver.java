// Stand-in for the server core: the real repositories a virtual repository resolves to, nested virtuals included,
// each once: its local repositories first, then its remote repositories, each in the configured order.
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VirtualRepoResolver {

    private final List<RealRepoDescriptor> orderedRepos = new ArrayList<>();

    public VirtualRepoResolver(VirtualRepoDescriptor virtual) {
        Set<RealRepoDescriptor> locals = new LinkedHashSet<>();
        Set<RealRepoDescriptor> remotes = new LinkedHashSet<>();
        resolve(virtual, locals, remotes, new LinkedHashSet<>());
        orderedRepos.addAll(locals);
        orderedRepos.addAll(remotes);
    }

    private void resolve(VirtualRepoDescriptor virtual, Set<RealRepoDescriptor> locals, Set<RealRepoDescriptor> remotes,
            Set<String> visited) {
        if (!visited.add(virtual.getKey())) {
            return;
        }
        for (RepoDescriptor repo : virtual.getRepositories()) {
            if (repo instanceof VirtualRepoDescriptor) {
                resolve((VirtualRepoDescriptor) repo, locals, remotes, visited);
            } else if (repo instanceof RealRepoDescriptor) {
                (((RealRepoDescriptor) repo).isLocal() ? locals : remotes).add((RealRepoDescriptor) repo);
            }
        }
    }

    public List<RealRepoDescriptor> getOrderedRepos() {
        return orderedRepos;
    }
}
