/*
 * Adds a single initialization call, annotated with Lock, to the licenses service.
 */
package org.talleto.addon.license.service;

import org.talleto.sapi.common.Lock;

public interface InternalLicensesService extends LicensesService {

    @Lock
    void initLicensesInfo();
}
