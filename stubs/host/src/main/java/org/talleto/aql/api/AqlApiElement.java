// Stand-in for the server core: an element of an AQL query (a query being built, or a criterion of one) on the items
// of type T.
package org.talleto.aql.api;

import org.talleto.aql.api.internal.AqlBase;

public interface AqlApiElement<T> extends AqlBase.Criterion {
}
