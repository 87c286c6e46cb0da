// Stand-in for the server core: a request for the blob info of the closest stored version of a component (JSON): the
// sha256 of the file to send, the component's type, name, version and MIME type, and the file's name.
package org.talleto.api.rest.blob;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.component.ComponentType;
import org.talleto.rest.exception.BadRequestException;

public class ClosestBlobInfoRequest {

    private String checksum;
    private ComponentType componentType;
    private String componentName;
    private String componentVersion;
    private String componentMimetype;
    private String artifactName;

    /**
     * Only the checksum is required.
     */
    public void validate() {
        if (StringUtils.isBlank(checksum)) {
            throw new BadRequestException("Request is invalid. Checksum is required");
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    public String getComponentMimetype() {
        return componentMimetype;
    }

    public void setComponentMimetype(String componentMimetype) {
        this.componentMimetype = componentMimetype;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    @Override
    public String toString() {
        return "{checksum=" + checksum + ", componentType=" + componentType + ", componentName=" + componentName
                + ", componentVersion=" + componentVersion + ", artifactName=" + artifactName + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ClosestBlobInfoRequest request = new ClosestBlobInfoRequest();

        public Builder setChecksum(String checksum) {
            request.setChecksum(checksum);
            return this;
        }

        public Builder setComponentType(ComponentType componentType) {
            request.setComponentType(componentType);
            return this;
        }

        public Builder setComponentName(String componentName) {
            request.setComponentName(componentName);
            return this;
        }

        public Builder setComponentVersion(String componentVersion) {
            request.setComponentVersion(componentVersion);
            return this;
        }

        public Builder setComponentMimetype(String componentMimetype) {
            request.setComponentMimetype(componentMimetype);
            return this;
        }

        public Builder setArtifactName(String artifactName) {
            request.setArtifactName(artifactName);
            return this;
        }

        /**
         * @throws IllegalArgumentException when the checksum is missing
         */
        public ClosestBlobInfoRequest build() {
            if (org.apache.commons.lang.StringUtils.isBlank(request.getChecksum())) {
                throw new IllegalArgumentException("Request is invalid. Checksum is required");
            }
            return request;
        }
    }
}
