// Stand-in for the server core: the layout tokens of distribution rules, written in brackets ("[module]").
package org.talleto.util.distribution;

public abstract class DistributionConstants {

    /**
     * "[module]" gives "module"; a token without brackets stays as it is.
     */
    public static String stripTokenBrackets(String token) {
        return token.startsWith("[") && token.endsWith("]") ? token.substring(1, token.length() - 1) : token;
    }

    /**
     * "module" gives "[module]".
     */
    public static String wrapToken(String token) {
        return "[" + token + "]";
    }
}
