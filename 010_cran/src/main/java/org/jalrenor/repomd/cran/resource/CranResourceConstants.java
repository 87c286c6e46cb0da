/*
 * Query parameter names for the distribution and R version of binary uploads.
 */
package org.jalrenor.repomd.cran.resource;

public interface CranResourceConstants {
    String DISTRIBUTION = "distribution";
    String R_VERSION = "rVersion";
}
