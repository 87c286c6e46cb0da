// Stand-in for the server core: the status of an import or export that answers over the request's response.
package org.talleto.rest.resource.system;

import javax.servlet.http.HttpServletResponse;

import org.talleto.api.common.BasicStatusHolder;

public class ImportExportStreamStatusHolder extends BasicStatusHolder {

    private final HttpServletResponse response;

    public ImportExportStreamStatusHolder(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
