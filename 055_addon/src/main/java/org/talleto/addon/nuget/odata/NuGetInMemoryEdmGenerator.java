/*
 * Extends the odata4j in-memory metadata generator to declare three NuGet V2 feed functions in the
 * entity container: Search, FindPackagesById and GetUpdates. Each is a GET function that returns a
 * collection of NuGetGallery.V2FeedPackage entities keyed by Id and Version. Each is also bound to
 * the V2FeedPackage entity set, so clients can find it in the service metadata. The base generator
 * calls addFunctions while it builds the schema. The constructor only forwards its arguments.
 */
package org.talleto.addon.nuget.odata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.producer.inmemory.InMemoryComplexTypeInfo;
import org.odata4j.producer.inmemory.InMemoryEdmGenerator;
import org.odata4j.producer.inmemory.InMemoryEntityInfo;
import org.odata4j.producer.inmemory.InMemoryTypeMapping;

public class NuGetInMemoryEdmGenerator extends InMemoryEdmGenerator {

    /**
     * Package-private, so only code in this package, such as the producer's newEdmGenerator,
     * creates it.
     */
    NuGetInMemoryEdmGenerator(String namespace, String containerName, InMemoryTypeMapping typeMapping, String idPropertyName, Map<String, InMemoryEntityInfo<?>> eis, Map<String, InMemoryComplexTypeInfo<?>> complexTypes) {
        super(namespace, containerName, typeMapping, idPropertyName, eis, complexTypes);
    }

    @Override
    protected void addFunctions(EdmSchema.Builder schema, EdmEntityContainer.Builder container) {

        // Search?searchTerm=&targetFramework=&includePrerelease=false
        List<EdmFunctionParameter.Builder> params = new ArrayList<EdmFunctionParameter.Builder>(3);
        // Parameters are declared in this order: searchTerm, targetFramework and
        // includePrerelease, with only includePrerelease typed as boolean.
        params.add(EdmFunctionParameter.newBuilder().input("searchTerm", EdmSimpleType.STRING));
        params.add(EdmFunctionParameter.newBuilder().input("targetFramework", EdmSimpleType.STRING));
        params.add(EdmFunctionParameter.newBuilder().input("includePrerelease", EdmSimpleType.BOOLEAN));

        // The return type names the entity type directly and lists Id and Version as its keys.
        // This matches the composite key whose labels the producer strips when it builds skip
        // tokens.
        EdmFunctionImport.Builder searchFunction =
                EdmFunctionImport.newBuilder()
                        .setName("Search")
                        .setReturnType(EdmCollectionType.newBuilder()
                                .setKind(EdmProperty.CollectionKind.Collection)
                                .setCollectionType(
                                        EdmEntityType.newBuilder().setName("NuGetGallery.V2FeedPackage")
                                                .addKeys("Id", "Version")))
                        .setEntitySet(getEntitySetForEntityTypeName("V2FeedPackage"))
                        .setHttpMethod("GET")
                        .addParameters(params);
        container.addFunctionImports(searchFunction);

        // FindPackagesById()?id=''
        params = new ArrayList<EdmFunctionParameter.Builder>(1);
        params.add(EdmFunctionParameter.newBuilder().input("id", EdmSimpleType.STRING));

        EdmFunctionImport.Builder findPackagesByIdFunction =
                EdmFunctionImport.newBuilder()
                        .setName("FindPackagesById")
                        .setReturnType(EdmCollectionType.newBuilder()
                                .setKind(EdmProperty.CollectionKind.Collection)
                                .setCollectionType(
                                        EdmEntityType.newBuilder().setName("NuGetGallery.V2FeedPackage")
                                                .addKeys("Id", "Version")))
                        .setEntitySet(getEntitySetForEntityTypeName("V2FeedPackage"))
                        .setHttpMethod("GET")
                        .addParameters(params);
        container.addFunctionImports(findPackagesByIdFunction);

        // GetUpdates()?packageIds=&versions=&includePrerelease=false&includeAllVersions=false&targetFrameworks=&versionConstraints=
        params = new ArrayList<EdmFunctionParameter.Builder>(1);
        params.add(EdmFunctionParameter.newBuilder().input("packageIds", EdmSimpleType.STRING));
        params.add(EdmFunctionParameter.newBuilder().input("versions", EdmSimpleType.STRING));
        // includePrerelease and includeAllVersions are the only boolean inputs; the other four are
        // strings.
        params.add(EdmFunctionParameter.newBuilder().input("includePrerelease", EdmSimpleType.BOOLEAN));
        params.add(EdmFunctionParameter.newBuilder().input("includeAllVersions", EdmSimpleType.BOOLEAN));
        params.add(EdmFunctionParameter.newBuilder().input("targetFrameworks", EdmSimpleType.STRING));
        params.add(EdmFunctionParameter.newBuilder().input("versionConstraints", EdmSimpleType.STRING));

        EdmFunctionImport.Builder getUpdatesFunction =
                EdmFunctionImport.newBuilder()
                        .setName("GetUpdates")
                        .setReturnType(EdmCollectionType.newBuilder()
                                .setKind(EdmProperty.CollectionKind.Collection)
                                .setCollectionType(
                                        EdmEntityType.newBuilder().setName("NuGetGallery.V2FeedPackage")
                                                .addKeys("Id", "Version")))
                        .setEntitySet(getEntitySetForEntityTypeName("V2FeedPackage"))
                        .setHttpMethod("GET")
                        .addParameters(params);
        // After this call the container holds all three functions.
        container.addFunctionImports(getUpdatesFunction);
    }
}
