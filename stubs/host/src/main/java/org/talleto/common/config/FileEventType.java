// Stand-in for the server core: how a shared configuration file changed.
package org.talleto.common.config;

public enum FileEventType {
    CREATE, MODIFY, DELETE
}
