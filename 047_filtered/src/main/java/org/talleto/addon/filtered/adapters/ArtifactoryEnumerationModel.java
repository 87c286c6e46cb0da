package org.talleto.addon.filtered.adapters;

import java.util.Enumeration;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.EnumerationModel;
import freemarker.template.ObjectWrapper;

/**
 * An enumeration as templates see it: its elements are wrapped by the restricted wrapper, so they reach templates
 * through the same adapters.
 */
public class ArtifactoryEnumerationModel extends EnumerationModel {

    public ArtifactoryEnumerationModel(Object enumeration, ObjectWrapper wrapper) {
        super((Enumeration) enumeration, (BeansWrapper) wrapper);
    }
}
