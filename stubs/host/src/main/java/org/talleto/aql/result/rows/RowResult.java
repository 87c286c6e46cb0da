// Stand-in for the server core: a row type of a lazy item query that is given the row's fields one by one.
package org.talleto.aql.result.rows;

import org.talleto.aql.model.DomainSensitiveField;

public interface RowResult {

    void put(DomainSensitiveField field, Object value);

    Object get(DomainSensitiveField field);
}
