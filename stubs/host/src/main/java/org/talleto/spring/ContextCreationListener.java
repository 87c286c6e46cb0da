// Stand-in for the server core: a bean told once the application context is created.
package org.talleto.spring;

public interface ContextCreationListener {
    void onContextCreated();
}
