// Stand-in for the server core: the states of a release bundle's transaction.
package org.talleto.bundle;

public enum BundleTransactionStatus {
    INPROGRESS, CLOSE_INPROGRESS, COMPLETE, FAILED
}
