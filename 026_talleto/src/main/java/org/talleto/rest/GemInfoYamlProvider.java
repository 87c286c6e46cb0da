/*
 * JAX-RS writer that renders GemInfoForRest objects, and any collection or map, as UTF-8 YAML. The
 * output is in block style and starts with the '---' marker. writeTo builds a new Yaml through
 * buildYaml on every call. Its representer lists a bean's properties from its fields in reflection
 * order rather than sorted. It maps GemInfoForRest to the plain map tag, so no Java class tag
 * appears.
 */
package org.talleto.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.util.GemsResourceConstants;
import org.springframework.util.ReflectionUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.FieldProperty;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * MessageBodyWriter: provides yaml for GemDependencyInfo & GemInfoForRest.
 *
 */
@SuppressWarnings("rawtypes")
@Provider
@Produces(value = {GemsResourceConstants.APPLICATION_YAML})
public class GemInfoYamlProvider implements MessageBodyWriter<Object> {
    public static final Class TYPE = GemInfoForRest.class;

    // Returns a newly configured instance on each call; writeTo makes one per response.
    public static Yaml buildYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setExplicitStart(true);   // emits the "---" document start marker
        Representer representer = new BeanRepresenterWithRealPropertyOrder();
        // A property the type lacks is skipped instead of raising an error.
        representer.getPropertyUtils().setSkipMissingProperties(true);
        // The map tag is implicit, so a GemInfoForRest dumps as an untagged mapping rather than
        // with a '!!' class tag.
        representer.addClassTag(TYPE, Tag.MAP);
        return new Yaml(representer, options);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Any Collection or Map is accepted regardless of its element type, which is broader than
        // the XML writer's check.
        return TYPE.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) ||
                Map.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream)
            throws IOException, WebApplicationException {
        try (final OutputStreamWriter writer =
                new OutputStreamWriter(entityStream, GemsResourceConstants.DEFAULT_ENCODING)) {
            // Closing the writer also closes the entity stream.
            buildYaml().dump(o, writer);
        }
    }

    private static class BeanRepresenterWithRealPropertyOrder extends Representer {
        /**
         * SnakeYAML's default lookup returns properties sorted by name. A LinkedHashSet keeps them
         * in the order the fields are visited.
         */
        protected Set<Property> getProperties(Class<?> type) {
            final Set<Property> propertySet = new LinkedHashSet<>();
            // No field filter is given. doWithFields visits the class's own fields, then each
            // superclass's, including private and static ones, so every one of them becomes a
            // property.
            ReflectionUtils.doWithFields(type, new ReflectionUtils.FieldCallback() {
                @Override
                public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                    // FieldProperty reads the value straight from the field, without going through
                    // getters.
                    propertySet.add(new FieldProperty(field));
                }
            });
            return propertySet;
        }
    }

}
