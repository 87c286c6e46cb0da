package org.jalrenor.metadata.extractor.model;

import lombok.Data;

/**
 * What a gem's specification tells: name, version, platform, authors, description (info), summary, homepage,
 * licence and dependencies.
 */
@Data
public class GemInfo {
    private String name;
    private String version;
    private String platform;
    private String authors;
    private String info;
    private String summary;
    private String homepage;
    private String license;
    private GemDependenciesInfo dependencies = new GemDependenciesInfo();
}
