/*
 * Path and query parameter names shared by the NpmSubResource routes, plus the "@scope/name"
 * format used to join scoped package names.
 */
package org.jalrenor.repomd.npm.rest;

public interface NpmSubResourceConstants {
  String PACKAGE_NAME = "name";
  String SCOPE = "scope";
  String TAG_NAME = "tag";
  String PACKAGE_VERSION = "version";
  String FILENAME = "filename";
  String CHECKSUM = "checksum";
  String REV = "rev";
  String START_KEY = "startkey";
  String SCOPED_PACKAGE_NAME = "@%s/%s";
}
