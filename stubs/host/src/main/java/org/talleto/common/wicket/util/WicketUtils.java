// Stand-in for the server core's web UI: the servlet request behind the current Wicket request.
package org.talleto.common.wicket.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.cycle.RequestCycle;

public abstract class WicketUtils {

    public static HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) RequestCycle.get().getRequest().getContainerRequest();
    }
}
