package org.jalrenor.repomd.vagrant.rest;

import javax.ws.rs.core.Response;

/**
 * Answers a HEAD request for a box's metadata: whether the box exists.
 */
public interface BoxHeadHandler {

    Response head(String box, String properties);
}
