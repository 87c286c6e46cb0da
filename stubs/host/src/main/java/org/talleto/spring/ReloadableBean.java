// Stand-in for the server core: a service that the core initialises (and converts on upgrade) in order.
package org.talleto.spring;

public interface ReloadableBean {
}
