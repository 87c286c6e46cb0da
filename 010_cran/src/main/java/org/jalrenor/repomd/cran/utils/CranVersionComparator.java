package org.jalrenor.repomd.cran.utils;

public class CranVersionComparator {

    /**
     * Compares version strings.
     *
     * @param version1 version to compare
     * @param version2 version to compare with
     * @return  a negative integer, zero, or a positive integer as this version1
     *          is less than, equal to, or greater than other
     */
    public static int compare(String version1, String version2) {
        // At most four components, split on '.' or '-'. For example, "1.2-3" gives 1, 2 and 3.
        // Each component must parse as an int, or NumberFormatException is thrown.
        String[] version1Components = version1.trim().split("[.-]", 4);
        String[] version2Components = version2.trim().split("[.-]", 4);

        int ver1Size = version1Components.length;
        int ver2Size = version2Components.length;

        //compare each version component to the corresponding components of version2 (if any)
        for (int i = 0; i < ver1Size; i++) {
            int version1Component = Integer.parseInt(version1Components[i]);
            if (i < ver2Size) {
                int version2Component = Integer.parseInt(version2Components[i]);
                if (version1Component != version2Component) {
                    // The result is the difference, not just its sign. For example, 1.5 compared
                    // with 1.2 returns 3.
                    return version1Component - version2Component;
                }
            } else {
                // Extra trailing components count only when they are non-zero. For example,
                // "1.2.0" equals "1.2", but "1.2.1" is greater than "1.2".
                if (version1Component != 0) {
                    return 1;
                }
            }
        }

        if (ver2Size > ver1Size) {
            for (int i = ver1Size; i < ver2Size; i++) {
                int version2Component = Integer.parseInt(version2Components[i]);
                if (version2Component > 0) {
                    return -1;
                }
            }
        }

        return 0;
    }

    /**
     * @param version1 version to compare
     * @param version2 version to compare with
     * @return {@literal true} if first version is later than second; otherwise, {@literal false}
     */
    public static boolean isAfter(String version1, String version2) {
        return compare(version1, version2) > 0;
    }
}
