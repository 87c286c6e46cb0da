/*
 * Query parameter names read by the npm v1 search endpoint.
 */
package org.jalrenor.repomd.npm.rest;

public interface NpmSearchConstants {
  String TEXT = "text";
  String SIZE = "size";
  String FROM = "from";
  String QUALITY = "quality";
  String POPULARITY = "popularity";
}
