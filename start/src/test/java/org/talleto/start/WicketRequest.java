package org.talleto.start;

import org.apache.wicket.ThreadContext;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.mock.MockWebResponse;
import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.WicketTester;
import org.springframework.context.ApplicationContext;

/**
 * A Wicket request on the test's thread, as the web UI would run one, with the program's Spring beans injected into
 * the components; for the tests of the parts' panels.
 */
public final class WicketRequest {

    private WicketRequest() {
    }

    public static void run(ApplicationContext context, Runnable code) {
        MockApplication app = new MockApplication();
        app.setName("ui");
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        MockServletContext servletContext = new MockServletContext(app, null);
        app.setServletContext(servletContext);
        ThreadContext.setApplication(app);
        try {
            app.initApplication();
            MockHttpServletRequest request = new MockHttpServletRequest(app, new MockHttpSession(servletContext),
                    servletContext);
            ThreadContext.setRequestCycle(app.createRequestCycle(new ServletWebRequest(request, ""),
                    new MockWebResponse()));
            code.run();
        } finally {
            app.internalDestroy();
            ThreadContext.detach();
        }
    }

    /**
     * A WicketTester (panels rendered and clicked as the browser would) of a mock application whose components get
     * the program's Spring beans; call destroy() on it when done.
     */
    public static WicketTester tester(ApplicationContext context) {
        MockApplication app = new MockApplication();
        WicketTester tester = new WicketTester(app);
        app.getComponentInstantiationListeners().add(new SpringComponentInjector(app, context, false));
        return tester;
    }
}
