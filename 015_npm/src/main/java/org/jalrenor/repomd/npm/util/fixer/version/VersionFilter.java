/*
 * One rewrite step on a version string, returning the possibly changed version.
 */
package org.jalrenor.repomd.npm.util.fixer.version;

public interface VersionFilter {
    
    String doFilter(String version);
}
