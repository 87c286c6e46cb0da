// Stand-in for the server core: Ivy file naming.
package org.talleto.ivy;

public abstract class IvyNaming {

    /**
     * Whether the file name is an Ivy descriptor's: ivy.xml, ivy-<revision>.xml or <module>-ivy.xml.
     */
    public static boolean isIvyFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return "ivy.xml".equals(fileName) || (fileName.startsWith("ivy-") && fileName.endsWith(".xml"))
                || fileName.endsWith("-ivy.xml");
    }
}
