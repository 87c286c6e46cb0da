// Stand-in for the server core's web UI: the languages a code snippet can be highlighted as.
package org.talleto.common.wicket.component.label.highlighter;

public enum Syntax {
    plain, xml, javascript, groovy, properties, shell, shellForDistManagement
}
