package org.talleto.addon.yum.virtual.merge.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Model class for modulemd YAML documents: the fields that tell one module build from another.
 */
@Data
public class YumModuleDescriptor {
    private String name;
    private String stream;
    private Long version;
    private String context;
    private String arch;
    /**
     * Raw YAML text of the document. It is excluded from serialization and from equals.
     */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private String fileContent;
}
