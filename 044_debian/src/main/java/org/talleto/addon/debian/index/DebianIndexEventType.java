package org.talleto.addon.debian.index;

/**
 * What happened at the coordinates (distribution, component, architecture) of a Debian calculation event: a
 * package added, deleted or overridden there, a forced reindex of them, or all of them to index.
 */
public enum DebianIndexEventType {
    ADD, DELETE, OVERRIDE, FORCED, ALL
}
