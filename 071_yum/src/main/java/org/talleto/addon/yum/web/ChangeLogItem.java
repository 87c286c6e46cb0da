/*
 * Renders one RPM change-log entry as a titled field set. The entry's author goes into a label,
 * and its text goes into a plain-syntax highlighter. The field set's title is the entry's date,
 * formatted as a weekday, month, day and year in US English.
 */
package org.talleto.addon.yum.web;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter;
import org.jalrenor.metadata.extractor.model.ChangeLog;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChangeLogItem extends FieldSetBorder {
    /**
     * Shared by all instances; Joda formatters are immutable, so a single static one can serve
     * every render.
     */
    private static final DateTimeFormatter format = DateTimeFormat.forPattern("EEE MMM dd yyyy").withLocale(Locale.US);
    private ChangeLog changeLog;

    public ChangeLogItem(String id, ChangeLog changeLog) {
        super(id, Model.<String>of());
        this.changeLog = changeLog;
        add(new Label("author", changeLog.author));
        add(new SyntaxHighlighter("changeLog", changeLog.text, Syntax.plain));
    }

    @Override
    public String getTitle() {
        // The change-log date is counted in seconds, so it is scaled to milliseconds before
        // formatting; a date of 90 becomes 90000 ms.
        return format.print(TimeUnit.SECONDS.toMillis(changeLog.date));
    }
}
