// Stand-in for the maker's Conda repository-metadata library: the order of Conda package versions (conda's
// VersionOrder: an epoch "N!", then components split at ".", "_" and "-", each a run of numbers and letters;
// missing parts count as 0; "dev" < other letters < numbers < "post"; a local version "+..." breaks ties).
package org.jalrenor.repomd.conda.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CondaVersionComparator implements Comparator<String> {

    private static final Pattern PART = Pattern.compile("\\d+|[a-z]+|\\*");

    @Override
    public int compare(String v1, String v2) {
        String a = v1 == null ? "" : v1.trim().toLowerCase();
        String b = v2 == null ? "" : v2.trim().toLowerCase();
        int result = Long.compare(epoch(a), epoch(b));
        if (result != 0) {
            return result;
        }
        result = compareParts(parts(main(a)), parts(main(b)));
        return result != 0 ? result : compareParts(parts(local(a)), parts(local(b)));
    }

    private static long epoch(String version) {
        int bang = version.indexOf('!');
        return bang < 0 ? 0 : Long.parseLong(version.substring(0, bang));
    }

    private static String main(String version) {
        String withoutEpoch = version.substring(version.indexOf('!') + 1);
        int plus = withoutEpoch.indexOf('+');
        return plus < 0 ? withoutEpoch : withoutEpoch.substring(0, plus);
    }

    private static String local(String version) {
        int plus = version.indexOf('+');
        return plus < 0 ? "" : version.substring(plus + 1);
    }

    /**
     * The components of the version, each a list of numbers and words (a component starting with a word gets a 0
     * before it, as conda does).
     */
    private static List<List<Object>> parts(String version) {
        List<List<Object>> components = new ArrayList<>();
        if (version.isEmpty()) {
            return components;
        }
        for (String component : version.split("[._-]")) {
            List<Object> parts = new ArrayList<>();
            Matcher matcher = PART.matcher(component);
            while (matcher.find()) {
                String part = matcher.group();
                if (Character.isDigit(part.charAt(0))) {
                    parts.add(Long.parseLong(part));
                } else {
                    if (parts.isEmpty()) {
                        parts.add(0L);
                    }
                    parts.add(part);
                }
            }
            components.add(parts);
        }
        return components;
    }

    private static int compareParts(List<List<Object>> a, List<List<Object>> b) {
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            List<Object> x = i < a.size() ? a.get(i) : List.of(0L);
            List<Object> y = i < b.size() ? b.get(i) : List.of(0L);
            for (int j = 0; j < Math.max(x.size(), y.size()); j++) {
                int result = comparePart(j < x.size() ? x.get(j) : 0L, j < y.size() ? y.get(j) : 0L);
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }

    private static int comparePart(Object x, Object y) {
        int rank = Integer.compare(rank(x), rank(y));
        if (rank != 0) {
            return rank;
        }
        if (x instanceof Long) {
            return Long.compare((Long) x, (Long) y);
        }
        return ((String) x).compareTo((String) y);
    }

    /**
     * "*" < "dev" < other words < numbers < "post".
     */
    private static int rank(Object part) {
        if (part instanceof Long) {
            return 3;
        }
        switch ((String) part) {
            case "*":
                return 0;
            case "dev":
                return 1;
            case "post":
                return 4;
            default:
                return 2;
        }
    }
}
