// Stand-in for the server core: the comparators of the item query language.
package org.talleto.aql.model;

public enum AqlComparatorEnum {
    equals, notEquals, greater, greaterEquals, less, lessEquals, matches, notMatches
}
