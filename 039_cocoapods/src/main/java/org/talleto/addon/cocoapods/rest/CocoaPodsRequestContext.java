/*
 * Groups the servlet request, response and headers of one CocoaPods REST call. Lombok generates a
 * builder, getters, equals, hashCode and toString.
 */
package org.talleto.addon.cocoapods.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CocoaPodsRequestContext {

    private final HttpServletRequest httpRequest;
    private final HttpServletResponse httpResponse;
    private final HttpHeaders httpHeaders;
}
