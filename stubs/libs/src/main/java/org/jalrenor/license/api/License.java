// Stand-in for the maker's licence library: a verified licence, its products by name.
package org.jalrenor.license.api;

import java.util.Map;

public class License {

    private Map<String, Product> products;
    private Boolean validateOnline;
    private int version;

    public Map<String, Product> getProducts() {
        return products;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    public Boolean getValidateOnline() {
        return validateOnline;
    }

    public void setValidateOnline(Boolean validateOnline) {
        this.validateOnline = validateOnline;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
