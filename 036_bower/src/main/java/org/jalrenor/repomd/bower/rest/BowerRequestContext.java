// Stand-in for the maker's Bower repository-metadata library: the HTTP request a Bower call came with.
package org.jalrenor.repomd.bower.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class BowerRequestContext {
    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
