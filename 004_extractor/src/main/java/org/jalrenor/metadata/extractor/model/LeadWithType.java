/*
 * Lead subclass that exposes the inherited type field through a public getter.
 */
package org.jalrenor.metadata.extractor.model;

import org.freecompany.redline.header.Lead;
import org.freecompany.redline.header.RpmType;

public class LeadWithType extends Lead {

    public RpmType getType() {
        return type;
    }
}
