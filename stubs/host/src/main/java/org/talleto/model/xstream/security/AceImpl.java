// Stand-in for the server core: the stored form of an access control entry.
package org.talleto.model.xstream.security;

import java.util.Objects;

import org.talleto.security.AceInfo;

public class AceImpl implements AceInfo {

    private String principal;
    private boolean group;
    private int mask;

    public AceImpl() {
    }

    public AceImpl(String principal, boolean group, int mask) {
        this.principal = principal;
        this.group = group;
        this.mask = mask;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    @Override
    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    /**
     * One entry a principal (a user or a group of that name).
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AceImpl && group == ((AceImpl) o).group && Objects.equals(principal, ((AceImpl) o).principal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principal, group);
    }
}
