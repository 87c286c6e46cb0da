// Stand-in for the maker's binary-store library: told when the binary store's application context is up and when it goes down.
package org.jalrenor.storage.binstore.ifc;

public interface ContextListener {

    void contextCreated();

    void contextDestroyed();
}
