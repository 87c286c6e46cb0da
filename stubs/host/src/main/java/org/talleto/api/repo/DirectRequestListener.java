// Stand-in for the server core: told when a request of a client address begins and ends (direct request events).
package org.talleto.api.repo;

public interface DirectRequestListener {

    void onBeginRequest(String remoteAddress);

    void onEndRequest(String remoteAddress);

    void onException(String remoteAddress);
}
