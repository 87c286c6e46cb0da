/*
 * Declares the configuration type that LicenseManager holds for its network check.
 */
package com.jalrenor.sysconf;

public class SysConfig {
}
