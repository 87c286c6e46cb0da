// Stand-in for the server core's web UI: the servlet request and response behind the current Wicket request, its
// parameters and page, page URLs, code snippets.
package org.talleto.common.wicket.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.cycle.RequestCycle;

public abstract class WicketUtils {

    public static HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) RequestCycle.get().getRequest().getContainerRequest();
    }

    public static javax.servlet.http.HttpServletResponse getHttpServletResponse() {
        return (javax.servlet.http.HttpServletResponse) RequestCycle.get().getResponse().getContainerResponse();
    }

    /**
     * The component that shows the snippet highlighted in its syntax.
     */
    public static org.apache.wicket.Component getSyntaxHighlighter(String id, String text,
            org.talleto.common.wicket.component.label.highlighter.Syntax syntax) {
        return new org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter(id, text, syntax);
    }

    /**
     * The request parameter (query or form) of the current request, null when it has none.
     */
    public static String getParameter(String name) {
        return RequestCycle.get().getRequest().getRequestParameters().getParameterValue(name).toOptionalString();
    }

    /**
     * The page the current request renders or was sent to, once it is made; null when there is none.
     */
    public static org.apache.wicket.Page getPage() {
        RequestCycle cycle = RequestCycle.get();
        if (cycle == null) {
            return null;
        }
        org.apache.wicket.request.IRequestHandler handler = cycle.getRequestHandlerScheduledAfterCurrent();
        if (handler == null) {
            handler = cycle.getActiveRequestHandler();
        }
        if (handler instanceof org.apache.wicket.request.handler.IPageRequestHandler
                && ((org.apache.wicket.request.handler.IPageRequestHandler) handler).isPageInstanceCreated()) {
            return (org.apache.wicket.Page) ((org.apache.wicket.request.handler.IPageRequestHandler) handler).getPage();
        }
        return null;
    }

    /**
     * The full URL of the page class as the application mounts it.
     */
    public static String absoluteMountPathForPage(Class<? extends org.apache.wicket.Page> pageClass) {
        RequestCycle cycle = RequestCycle.get();
        return cycle.getUrlRenderer().renderFullUrl(org.apache.wicket.request.Url.parse(
                cycle.urlFor(pageClass, null).toString()));
    }

    public static org.apache.wicket.request.http.WebResponse getWebResponse() {
        return (org.apache.wicket.request.http.WebResponse) org.apache.wicket.request.cycle.RequestCycle.get()
                .getResponse();
    }
}
