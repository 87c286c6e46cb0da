package org.jalrenor.metadata.extractor.model;

import lombok.Data;

/**
 * One dependency of a gem: its name and its version requirements (e.g. "~> 1.0, >= 1.0.2").
 */
@Data
public class GemDependencyInfo {
    private String name;
    private String requirements;
}
