// Stand-in for the server core: the state of an installed add-on.
package org.talleto.addon;

public enum AddonState {
    ACTIVATED, DISABLED, NOT_CONFIGURED, NOT_LICENSED
}
