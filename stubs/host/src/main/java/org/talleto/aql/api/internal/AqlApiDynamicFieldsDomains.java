// Stand-in for the server core: the fields of the domains an item query reaches from the item (its statistics).
package org.talleto.aql.api.internal;

public class AqlApiDynamicFieldsDomains {

    /**
     * The download statistics of the item.
     */
    public static class AqlApiStatisticDynamicFieldsDomain {

        public AqlBase.AqlField downloads() {
            return new AqlBase.AqlField("downloads", false);
        }
    }
}
