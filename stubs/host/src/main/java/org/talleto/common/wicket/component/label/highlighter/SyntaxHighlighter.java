// Stand-in for the server core's web UI: a label showing a code snippet in the language of its syntax.
package org.talleto.common.wicket.component.label.highlighter;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;

public class SyntaxHighlighter extends Label {

    private final Syntax syntax;
    private boolean autoLinksEnabled = true;

    public SyntaxHighlighter(String id, String text, Syntax syntax) {
        super(id, Model.of(text));
        this.syntax = syntax;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public boolean isAutoLinksEnabled() {
        return autoLinksEnabled;
    }

    /**
     * Whether URLs in the snippet are turned into links.
     */
    public SyntaxHighlighter setAutoLinksEnabled(boolean autoLinksEnabled) {
        this.autoLinksEnabled = autoLinksEnabled;
        return this;
    }
}
