// Stand-in for the server core: how the criteria of composed item queries are joined.
package org.talleto.aql.model;

public enum AqlOperatorEnum {
    and, or
}
