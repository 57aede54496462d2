/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface SettingsTab {
    JPanel createSettingsPanel();

    void saveSettings();

    Icon getIcon();

    String getTitle();
}
