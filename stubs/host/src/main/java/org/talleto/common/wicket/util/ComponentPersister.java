// Stand-in for the server core's web UI: keeps the input of chosen form fields across a re-render of their panel.
package org.talleto.common.wicket.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.MetaDataKey;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public abstract class ComponentPersister {

    private static final MetaDataKey<Boolean> PERSISTENT = new MetaDataKey<Boolean>() {
    };
    private static final MetaDataKey<HashMap<String, Serializable>> SAVED =
            new MetaDataKey<HashMap<String, Serializable>>() {
            };

    public static void setPersistent(Component component) {
        component.setMetaData(PERSISTENT, true);
    }

    /**
     * Saves the model objects of the container's persistent fields.
     */
    public static void saveChildren(MarkupContainer container) {
        HashMap<String, Serializable> saved = new HashMap<>();
        container.visitChildren(FormComponent.class, new IVisitor<FormComponent<?>, Void>() {
            @Override
            public void component(FormComponent<?> field, IVisit<Void> visit) {
                if (Boolean.TRUE.equals(field.getMetaData(PERSISTENT))) {
                    saved.put(field.getPageRelativePath(), (Serializable) field.getDefaultModelObject());
                }
            }
        });
        container.setMetaData(SAVED, saved);
    }

    /**
     * Puts back what {@link #saveChildren} saved, once.
     */
    public static void loadChildren(MarkupContainer container) {
        Map<String, Serializable> saved = container.getMetaData(SAVED);
        if (saved == null) {
            return;
        }
        container.visitChildren(FormComponent.class, new IVisitor<FormComponent<?>, Void>() {
            @Override
            public void component(FormComponent<?> field, IVisit<Void> visit) {
                if (saved.containsKey(field.getPageRelativePath())) {
                    field.setDefaultModelObject(saved.get(field.getPageRelativePath()));
                }
            }
        });
        container.setMetaData(SAVED, null);
    }
}
