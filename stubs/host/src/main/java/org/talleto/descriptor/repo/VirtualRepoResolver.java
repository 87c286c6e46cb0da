// Stand-in for the server core: the real repositories a virtual repository resolves to (nested virtuals followed
// once each), the local ones first, then the remote ones, each in the members' order.
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualRepoResolver {

    private final List<RealRepoDescriptor> localRepos = new ArrayList<>();
    private final List<RealRepoDescriptor> remoteRepos = new ArrayList<>();

    public VirtualRepoResolver(VirtualRepoDescriptor descriptor) {
        resolve(descriptor, new HashSet<>());
    }

    private void resolve(VirtualRepoDescriptor virtual, Set<String> visited) {
        if (!visited.add(virtual.getKey())) {
            return;
        }
        for (RepoDescriptor member : virtual.getRepositories()) {
            if (member instanceof VirtualRepoDescriptor) {
                resolve((VirtualRepoDescriptor) member, visited);
            } else if (member instanceof RemoteRepoDescriptor && !remoteRepos.contains(member)) {
                remoteRepos.add((RealRepoDescriptor) member);
            } else if (member instanceof LocalRepoDescriptor && !localRepos.contains(member)) {
                localRepos.add((RealRepoDescriptor) member);
            }
        }
    }

    public List<RealRepoDescriptor> getOrderedRepos() {
        List<RealRepoDescriptor> ordered = new ArrayList<>(localRepos);
        ordered.addAll(remoteRepos);
        return ordered;
    }
}
