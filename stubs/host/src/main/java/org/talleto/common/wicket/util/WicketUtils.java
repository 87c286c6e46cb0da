// Stand-in for the server core's web UI: the servlet request and response behind the current Wicket request, code
// snippets.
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
     * The URL of the page, from the root of the web application.
     */
    public static String absoluteMountPathForPage(Class<? extends org.apache.wicket.Page> pageClass) {
        return "/" + RequestCycle.get().urlFor(pageClass, null).toString().replaceFirst("^(\\.\\./|\\./)+", "");
    }
}
