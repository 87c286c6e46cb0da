// Stand-in for the maker's access library: the status of a user.
package org.jalrenor.access.model;

public enum UserStatus {
    ENABLED, DISABLED
}
