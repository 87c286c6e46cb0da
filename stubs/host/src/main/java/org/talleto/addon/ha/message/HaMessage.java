// Stand-in for the server core: a message that a cluster node sends to the others.
package org.talleto.addon.ha.message;

public interface HaMessage {
}
