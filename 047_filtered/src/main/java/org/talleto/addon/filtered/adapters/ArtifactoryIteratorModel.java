package org.talleto.addon.filtered.adapters;

import java.util.Iterator;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.IteratorModel;
import freemarker.template.ObjectWrapper;

/**
 * An iterator as templates see it: its elements are wrapped by the restricted wrapper, so they reach templates
 * through the same adapters.
 */
public class ArtifactoryIteratorModel extends IteratorModel {

    public ArtifactoryIteratorModel(Object iterator, ObjectWrapper wrapper) {
        super((Iterator) iterator, (BeansWrapper) wrapper);
    }
}
