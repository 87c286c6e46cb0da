/*
 * Format whose getLead always returns one LeadWithType instance, so callers can read the parsed
 * lead's type.
 */
package org.jalrenor.metadata.extractor.model;

import org.freecompany.redline.header.Format;

public class FormatWithType extends Format {
    LeadWithType leadWithType = new LeadWithType();

    @Override
    public LeadWithType getLead() {
        return leadWithType;
    }
}
