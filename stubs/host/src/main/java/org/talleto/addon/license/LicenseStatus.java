// Stand-in for the server core: the licence states a licence search asks for (each one on or off), and whether
// licences are looked for in the files where none is set.
package org.talleto.addon.license;

public class LicenseStatus {

    private boolean approved;
    private boolean unapproved;
    private boolean unknown;
    private boolean notFound;
    private boolean neutral;
    private boolean autofind;

    public LicenseStatus() {
    }

    public LicenseStatus(boolean approved, boolean unapproved, boolean unknown, boolean notFound, boolean neutral,
            boolean autofind) {
        this.approved = approved;
        this.unapproved = unapproved;
        this.unknown = unknown;
        this.notFound = notFound;
        this.neutral = neutral;
        this.autofind = autofind;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isUnapproved() {
        return unapproved;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public boolean isNotFound() {
        return notFound;
    }

    public boolean isNeutral() {
        return neutral;
    }

    public boolean isAutofind() {
        return autofind;
    }
}
