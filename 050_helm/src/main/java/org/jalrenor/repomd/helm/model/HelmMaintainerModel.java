// Stand-in for the maker's Helm repository-metadata library: a maintainer of a chart (Chart.yaml maintainers).
package org.jalrenor.repomd.helm.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HelmMaintainerModel {
    public String name;
    public String email;
    public String url;

    /**
     * "name <email> (url)", the parts there are.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name == null ? "" : name);
        if (email != null && !email.isEmpty()) {
            text.append(text.length() > 0 ? " " : "").append('<').append(email).append('>');
        }
        if (url != null && !url.isEmpty()) {
            text.append(text.length() > 0 ? " " : "").append('(').append(url).append(')');
        }
        return text.toString();
    }
}
