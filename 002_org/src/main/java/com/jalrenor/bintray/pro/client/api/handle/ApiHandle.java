package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.pro.client.api.ApiClient;

/**
 * The services of the license service API, reached through one client.
 */
public class ApiHandle {

    private final ApiClient apiClient;

    public ApiHandle(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public LicenseService license() {
        return new LicenseActivator(apiClient);
    }
}
