// Stand-in for the server core: which outside realm a plugin asks for the current user's groups.
package org.talleto.security.groups;

public interface RealmAwareGroupsSettings {
}
