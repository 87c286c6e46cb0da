/*
 * Checked IOException thrown when a package.json attribute, such as keywords, cannot be parsed.
 */
package org.jalrenor.repomd.npm.model.exceptions;

import java.io.IOException;

public class InvalidPackageAttributeException extends IOException {

  public InvalidPackageAttributeException(String message) {
    super(message);
  }

  public InvalidPackageAttributeException(String message, Throwable cause) {
    super(message, cause);
  }
}
