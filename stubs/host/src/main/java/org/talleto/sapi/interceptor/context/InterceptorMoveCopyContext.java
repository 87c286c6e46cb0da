// Stand-in for the server core: what a storage interceptor is told of a move or copy besides the items.
package org.talleto.sapi.interceptor.context;

public class InterceptorMoveCopyContext {
}
