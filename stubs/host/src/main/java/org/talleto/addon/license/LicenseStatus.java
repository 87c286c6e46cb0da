// Stand-in for the server core: the licence states a licence search asks for.
package org.talleto.addon.license;

public enum LicenseStatus {
    all, approved, unapproved, neutral, unknown, notfound
}
