// Stand-in for the server core: a replication asked for over REST (target URL, credentials, what to sync).
package org.talleto.api.rest.replication;

public class ReplicationRequest {
    public String url;
    public String username;
    public String password;
    public String proxy;
    public Boolean properties;
    public Boolean deletes;
}
