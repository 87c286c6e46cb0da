// Stand-in for the maker's licence library: the licensed product that a licence key carries.
package org.jalrenor.license.api;

import java.util.Date;

import org.jalrenor.license.legacy.SignedLicense;

public class Product {

    public enum Type {
        OSS, TRIAL, COMMERCIAL, ENTERPRISE
    }

    private String id;
    private String owner;
    private Type type;
    private Date validFrom;
    private Date expires;

    public Product() {
    }

    public Product(Product other) {
        this(other.id, other.owner, other.type, other.validFrom, other.expires);
    }

    public Product(SignedLicense signedLicense) {
        this(signedLicense.getId(), signedLicense.getOwner(), signedLicense.getType(), signedLicense.getValidFrom(),
                signedLicense.getExpires());
    }

    private Product(String id, String owner, Type type, Date validFrom, Date expires) {
        this.id = id;
        this.owner = owner;
        this.type = type;
        this.validFrom = validFrom;
        this.expires = expires;
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
