/*
 * CocoaPods interceptor for virtual repos; it adds only a logger, so its behaviour comes entirely
 * from VirtualRepoInterceptorBase.
 */
package org.talleto.addon.cocoapods.repo.interceptor;

import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CocoaPodsVirtualInterceptor extends VirtualRepoInterceptorBase {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsVirtualInterceptor.class);
}
