// Stand-in for the server core's web UI: shows when the cron expression of a field runs next.
package org.talleto.webapp.wicket.page.config.services.cron;

import java.util.Date;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.talleto.webapp.wicket.util.CronUtils;

public class CronNextDatePanel extends Panel {

    public CronNextDatePanel(String id, final FormComponent<String> cronExpField) {
        super(id);
        setOutputMarkupId(true);
        add(new Label("nextRun", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                String cronExp = cronExpField.getValue();
                Date next = cronExp == null ? null : CronUtils.getNextExecution(cronExp);
                return next == null ? "The expression is not valid" : "Next run: " + next;
            }
        }));
    }
}
