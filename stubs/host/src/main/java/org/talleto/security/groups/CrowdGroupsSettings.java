// Stand-in for the server core: the current user's groups from Crowd.
package org.talleto.security.groups;

public class CrowdGroupsSettings implements RealmAwareGroupsSettings {
}
