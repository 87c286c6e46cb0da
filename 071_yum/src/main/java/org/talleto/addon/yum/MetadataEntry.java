/*
 * Lombok generates accessors, equals and hashCode over all six fields. It also generates a
 * constructor that takes the fields in their declared order, starting with epoch.
 */
package org.talleto.addon.yum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One provides/requires/conflicts/obsoletes entry of an RPM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataEntry {
    private String epoch;
    private String flags;
    private String name;
    private boolean pre;
    private String release;
    private String version;
}
