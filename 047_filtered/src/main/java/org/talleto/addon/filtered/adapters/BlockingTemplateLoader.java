/*
 * Stops FreeMarker from obtaining any template source through this loader. Each of the four
 * TemplateLoader callbacks throws TemplateSecurityException instead of returning, so any lookup
 * that reaches it fails at once.
 */
package org.talleto.addon.filtered.adapters;

import freemarker.cache.TemplateLoader;

import java.io.Reader;

/**
 * Disable the loader from loading source using the template.
 */
public class BlockingTemplateLoader implements TemplateLoader {

    private static final String LOADING_TEMPLATES_IS_FORBIDDEN = "Loading templates is forbidden";

    @Override
    public Object findTemplateSource(String name) {
        // Throwing rather than returning null, which TemplateLoader treats as "not found", makes
        // the attempt show up as an error.
        throw new TemplateSecurityException(LOADING_TEMPLATES_IS_FORBIDDEN);
    }

    @Override
    public long getLastModified(Object templateSource) {
        throw new TemplateSecurityException(LOADING_TEMPLATES_IS_FORBIDDEN);
    }

    @Override
    public Reader getReader(Object templateSource, String encoding) {
        throw new TemplateSecurityException(LOADING_TEMPLATES_IS_FORBIDDEN);
    }

    @Override
    public void closeTemplateSource(Object templateSource) {
        throw new TemplateSecurityException(LOADING_TEMPLATES_IS_FORBIDDEN);
    }
}
