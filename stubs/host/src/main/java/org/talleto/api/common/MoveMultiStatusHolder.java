// Stand-in for the server core: the outcome of a move (or copy) of items.
package org.talleto.api.common;

public class MoveMultiStatusHolder extends BasicStatusHolder {
}
