// Stand-in for the server core's web UI: the help text of a configuration field, named after the field.
package org.talleto.webapp.wicket.page.config;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.model.AbstractReadOnlyModel;

public class SchemaHelpModel extends AbstractReadOnlyModel<String> {

    private final String property;
    private final String owner;

    public SchemaHelpModel(Object configObject, String property) {
        this.owner = configObject == null ? "" : configObject.getClass().getSimpleName();
        this.property = property;
    }

    /**
     * "Bower registry url (BowerConfiguration)" for the property bowerRegistryUrl of a BowerConfiguration.
     */
    @Override
    public String getObject() {
        String words = StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(property), ' ');
        return StringUtils.capitalize(words.toLowerCase()) + " (" + owner + ")";
    }
}
