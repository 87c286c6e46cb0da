package org.jalrenor.repomd.npm.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

/**
 * The HTTP request an npm handler answers.
 */
public class NpmRequestContext {

    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
