// Stand-in for the server core: a status holder that callers fill in.
package org.talleto.common;

import org.talleto.api.common.BasicStatusHolder;

public class MutableStatusHolder extends BasicStatusHolder {
}
