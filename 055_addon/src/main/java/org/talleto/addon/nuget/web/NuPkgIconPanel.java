/*
 * Shows a package icon lazily: the surrounding span loads first, and the image is built only when
 * the lazy-load request asks for it, with its src taken from the package metadata.
 */
package org.talleto.addon.nuget.web;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.talleto.common.wicket.ajax.AjaxLazyLoadSpanPanel;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuPkgIconPanel extends AjaxLazyLoadSpanPanel {

    private NuSpecMetadata metadata;

    public NuPkgIconPanel(String id, NuSpecMetadata metadata) {
        super(id);
        this.metadata = metadata;
    }

    @Override
    public Component getLazyLoadComponent(String markupId) {
        Image packageIcon = new Image(markupId, "Icon");
        // The read-only model reads the icon URL when the image renders and replaces whatever src
        // the image would otherwise carry.
        packageIcon.add(new AttributeModifier("src", new AbstractReadOnlyModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getObject() {
                return metadata.getIconUrl();
            }
        }));
        return packageIcon;
    }
}
