// Stand-in for the server core: the move or copy an item went through, as the storage interceptors see it.
package org.talleto.sapi.interceptor.context;

public class InterceptorMoveCopyContext {
}
