// Stand-in for the server core: the package types (those the parts name).
package org.talleto.common.repo;

public enum PackageType {
    CONAN
}
