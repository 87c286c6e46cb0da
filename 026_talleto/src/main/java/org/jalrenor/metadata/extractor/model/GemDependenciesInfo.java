/*
 * Development and runtime dependency lists; both start empty, not null.
 */
package org.jalrenor.metadata.extractor.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A gem's dependencies, development and runtime.
 */
@Data
public class GemDependenciesInfo {
    private List<GemDependencyInfo> development = new ArrayList<>();
    private List<GemDependencyInfo> runtime = new ArrayList<>();
}
