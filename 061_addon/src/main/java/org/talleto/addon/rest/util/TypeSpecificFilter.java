/*
 * A Jackson property filter that writes a field of a repository config only when the field carries
 * IncludeTypeSpecific and the annotation's package-type and repo-type lists both admit the
 * object's own types. Fields without the annotation are left out of the output entirely. Only
 * field serialization is supported; the element and schema callbacks throw
 * NotImplementedException.
 */
package org.talleto.addon.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;

import java.util.Arrays;

import org.apache.commons.lang.NotImplementedException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.IncludeTypeSpecific;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepositoryConfigurationBase;

/**
 * can be added to serializers using:
 * mapper.setFilters(new SimpleFilterProvider().addFilter(TypeSpecificFilter.TYPE_SPECIFIC_FILTER, new TypeSpecificFilter()));
 */
public class TypeSpecificFilter implements PropertyFilter {

    /**
     * Filter id under which this filter must be registered with the mapper.
     */
    public static final String TYPE_SPECIFIC_FILTER = "typeSpecificFilter";

    @Override
    public void serializeAsField(Object pojo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider,
            PropertyWriter propertyWriter) throws Exception {
        IncludeTypeSpecific typeSpecificAnnotation = propertyWriter.getAnnotation(IncludeTypeSpecific.class);
        // Returning without writing drops the field, so unannotated properties never appear in
        // output filtered this way.
        if (typeSpecificAnnotation == null) {
            return;
        }

        if (!(pojo instanceof RepositoryConfigurationBase)) {
            throw new ClassCastException(
                    "Cannot serialize object not from type " + RepositoryConfigurationBase.class);
        }

        RepositoryConfigurationBase repoConfig = (RepositoryConfigurationBase) pojo;

        // The package type is lowercased for lookup and the repo type uppercased to match enum
        // constant names; valueOf throws IllegalArgumentException for a type with no matching
        // constant.
        RepoType pkgType = RepoType.fromType(repoConfig.getPackageType().toLowerCase());
        RepoDetailsType repoType = RepoDetailsType.valueOf(repoConfig.getType().toUpperCase());

        RepoType[] pkgTypes = typeSpecificAnnotation.packageType();
        // An empty list means any package type matches; e.g. packageType {} with repoType {R}
        // writes the field for every package type, but only on repos of type R.
        boolean matchPkgType = pkgTypes.length == 0 || Arrays.asList(pkgTypes).contains(pkgType);

        RepoDetailsType[] repoTypes = typeSpecificAnnotation.repoType();
        boolean matchRepoType = repoTypes.length == 0 || Arrays.asList(repoTypes).contains(repoType);

        // Both conditions must hold; failing either omits the field.
        if (matchPkgType && matchRepoType) {
            propertyWriter.serializeAsField(pojo, jsonGenerator, serializerProvider);
        }
    }

    @Override
    public void serializeAsElement(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider,
            PropertyWriter propertyWriter) throws Exception {
        // Filtering of array or collection elements is not supported.
        throw new NotImplementedException();
    }

    @Override
    public void depositSchemaProperty(PropertyWriter propertyWriter, ObjectNode objectNode,
            SerializerProvider serializerProvider) throws JsonMappingException {
        throw new NotImplementedException();
    }

    @Override
    public void depositSchemaProperty(PropertyWriter propertyWriter, JsonObjectFormatVisitor jsonObjectFormatVisitor,
            SerializerProvider serializerProvider) throws JsonMappingException {
        throw new NotImplementedException();
    }

}
