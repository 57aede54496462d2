/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import java.awt.Frame;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class Plugin {
    private static PluginManager pluginManager;
    private static Frame parentFrame;

    /** Called by the host before it creates a plug-in. */
    public static void setHost(PluginManager manager, Frame mainWindow) {
        pluginManager = manager;
        parentFrame = mainWindow;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public Frame getParentFrame() {
        return parentFrame;
    }

    /** Loads the named file from the plug-in class's own package. */
    public ImageIcon createImageIcon(String fileName) {
        return new ImageIcon(getClass().getResource(fileName));
    }

    /** The icon the host shows on the programmes this plug-in has marked. */
    public Icon getMarkIcon() {
        return createImageIcon(getMarkIconName());
    }

    public abstract PluginInfo getInfo();

    public abstract SettingsTab getSettingsTab();

    protected abstract String getMarkIconName();

    public abstract int getMarkPriorityForProgram(Program program);

    public abstract ActionMenu getContextMenuActions(Program program);

    public abstract Properties storeSettings();

    public abstract void loadSettings(Properties settings);
}
