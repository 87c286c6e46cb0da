// Stand-in for the server core: its research of artifacts (checksums, origins); what the format add-ons hand on to
// the remote repositories they make, nothing called.
package org.talleto.api.repo;

public interface ResearchService {
}
