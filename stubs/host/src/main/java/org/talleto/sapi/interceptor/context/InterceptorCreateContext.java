// Stand-in for the server core: what a storage interceptor is told of a creation besides the item.
package org.talleto.sapi.interceptor.context;

public class InterceptorCreateContext {
}
