// Stand-in for the server core: a user plugin's job closure, as the scheduled plugin command runs it.
package org.talleto.schedule.quartz;

import org.talleto.addon.plugin.PluginAction;

public interface ExecuteAction extends PluginAction {

    void execute();
}
