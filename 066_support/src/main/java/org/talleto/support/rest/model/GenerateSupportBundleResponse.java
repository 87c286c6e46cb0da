package org.talleto.support.rest.model;

import org.jalrenor.support.rest.model.SupportBundleConfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer to a bundle's creation: its id, and where this service's share is.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GenerateSupportBundleResponse {
    private String id;
    private SupportBundleConfig.Artifactory artifactory;
}
