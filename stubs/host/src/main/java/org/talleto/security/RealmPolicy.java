// Stand-in for the server core: how a realm's login counts (on its own, or added to a login made elsewhere).
package org.talleto.security;

public enum RealmPolicy {
    SUFFICIENT, ADDITIVE
}
