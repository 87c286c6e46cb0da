/*
 * Holds one register or upload form; it is built through the nested builder and its fields are
 * final afterwards. The raw action string is kept beside its parsed Action, so toString can still
 * show an unrecognized value. FORM_REQUEST_FIELDS names the form fields that describe the request
 * rather than the package.
 */
package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.util.Set;

import org.jalrenor.repomd.pypi.model.PypiMetadata;

/**
 * The multipart form of a register or upload (setup.py register/upload, twine): the action, the distribution file
 * and the metadata fields.
 */
public class PypiFormRequest {
    /**
     * The fields that are not the package metadata.
     */
    public static final Set<String> FORM_REQUEST_FIELDS =
            ImmutableSet.of("comment", "filetype", "protocol_version", "content", ":action", "md5_digest");

    /**
     * The ":action" of the form.
     */
    public enum Action {
        /**
         * Unknown has no form value, so of never matches it by value and returns it only as the
         * fallback.
         */
        Submit("submit"), SubmitForm("submit_form"), Upload("file_upload"), Unknown(null);

        private final String formValue;

        Action(String formValue) {
            this.formValue = formValue;
        }

        /**
         * Compares the value against each constant's form value. A null or unlisted value, e.g.
         * "list", gives Unknown rather than an exception.
         */
        static Action of(String value) {
            for (Action action : values()) {
                if (action.formValue != null && action.formValue.equals(value)) {
                    return action;
                }
            }
            return Unknown;
        }
    }

    private final Action action;
    private final String actionValue;
    private final String comment;
    private final String fileType;
    private final String protocolVersion;
    private final InputStream content;
    private final String filename;
    private final String md5Digest;
    private final PypiMetadata metadata;

    private PypiFormRequest(PypiFormRequestBuilder builder) {
        this.actionValue = builder.action;
        // Parsed from the same raw value that actionValue keeps. A missing action yields Unknown.
        this.action = Action.of(builder.action);
        this.comment = builder.comment;
        this.fileType = builder.fileType;
        this.protocolVersion = builder.protocolVersion;
        this.content = builder.content;
        this.filename = builder.filename;
        this.md5Digest = builder.md5Digest;
        this.metadata = builder.metadata;
    }

    public static PypiFormRequestBuilder builder() {
        return new PypiFormRequestBuilder();
    }

    public Action getAction() {
        return action;
    }

    public String getComment() {
        return comment;
    }

    public String getFileType() {
        return fileType;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the same stream the builder was given, not a copy, so reading it advances it for
     * every holder of the reference.
     */
    public InputStream getFileContent() {
        return content;
    }

    public String getFilename() {
        return filename;
    }

    public String getMd5Digest() {
        return md5Digest;
    }

    public PypiMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Shows only identifying fields, never the content stream or digest, and tolerates null
        // metadata. Example: action=file_upload, filename=foo-1.0.tar.gz, filetype=sdist,
        // name=foo, version=1.0.
        return "PypiFormRequest{action=" + actionValue + ", filename=" + filename + ", filetype=" + fileType
                + ", name=" + (metadata != null ? metadata.name : null)
                + ", version=" + (metadata != null ? metadata.version : null) + "}";
    }

    /**
     * Each setter stores its value and returns the builder for chaining. Unset fields stay null.
     * build can be called more than once, each call making a new request from the current values.
     */
    public static class PypiFormRequestBuilder {
        private String action;
        private String comment;
        private String fileType;
        private String protocolVersion;
        private InputStream content;
        private String filename;
        private String md5Digest;
        private PypiMetadata metadata;

        public PypiFormRequestBuilder action(String action) {
            this.action = action;
            return this;
        }

        public PypiFormRequestBuilder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public PypiFormRequestBuilder fileType(String fileType) {
            this.fileType = fileType;
            return this;
        }

        public PypiFormRequestBuilder protocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public PypiFormRequestBuilder content(InputStream content) {
            this.content = content;
            return this;
        }

        public PypiFormRequestBuilder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public PypiFormRequestBuilder md5Digest(String md5Digest) {
            this.md5Digest = md5Digest;
            return this;
        }

        public PypiFormRequestBuilder metadata(PypiMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public PypiFormRequest build() {
            return new PypiFormRequest(this);
        }
    }
}
