package org.talleto.addon.yum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One change log entry of an RPM; the date is already formatted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataChangeLog {
    private String author;
    private String date;
    private String text;
}
