/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import javax.swing.Action;

public class ActionMenu {
    private final Action action;

    public ActionMenu(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
