// Stand-in for the server core's web UI: a button that downloads a text the page makes, as a file of a given name.
package org.talleto.common.wicket.component.links;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.request.resource.ContentDisposition;
import org.apache.wicket.util.resource.StringResourceStream;

public abstract class DownloadButton extends Link<String> {

    private final String title;

    protected DownloadButton(String id, String title) {
        super(id);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected abstract StringResourceStream getResourceStream();

    protected abstract String getFileName();

    @Override
    public void onClick() {
        getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(getResourceStream(),
                getFileName()).setContentDisposition(ContentDisposition.ATTACHMENT));
    }
}
