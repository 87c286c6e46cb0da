// Stand-in for the maker's build-info library: builds a Dependency field by field.
package org.jalrenor.build.api.builder;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jalrenor.build.api.Dependency;

public class DependencyBuilder {

    private String id;
    private String type;
    private Set<String> scopes;
    private String sha1;
    private String sha256;
    private String md5;
    private List<String> requiredBy;
    private Properties properties;

    public DependencyBuilder id(String id) {
        this.id = id;
        return this;
    }

    public DependencyBuilder type(String type) {
        this.type = type;
        return this;
    }

    public DependencyBuilder scopes(Set<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    public DependencyBuilder sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public DependencyBuilder sha256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    public DependencyBuilder md5(String md5) {
        this.md5 = md5;
        return this;
    }

    public DependencyBuilder requiredBy(List<String> requiredBy) {
        this.requiredBy = requiredBy;
        return this;
    }

    public DependencyBuilder properties(Properties properties) {
        this.properties = properties;
        return this;
    }

    public Dependency build() {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Dependency must have an ID.");
        }
        Dependency dependency = new Dependency();
        dependency.setId(id);
        dependency.setType(type);
        dependency.setScopes(scopes);
        dependency.setSha1(sha1);
        dependency.setSha256(sha256);
        dependency.setMd5(md5);
        dependency.setRequiredBy(requiredBy);
        dependency.setProperties(properties);
        return dependency;
    }
}
