// Stand-in for the server core: how an item came to be created, as the storage interceptors see it.
package org.talleto.sapi.interceptor.context;

public class InterceptorCreateContext {
}
