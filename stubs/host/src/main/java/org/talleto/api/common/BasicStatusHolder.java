// Stand-in for the server core: collects the outcome (status, messages, errors) of an operation.
package org.talleto.api.common;

import org.talleto.common.MutableStatusHolder;

public class BasicStatusHolder extends MutableStatusHolder {
}
