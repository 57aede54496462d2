/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

/** The host shows only the name. */
public class PluginInfo {
    private final String name;

    public PluginInfo(Class<?> pluginClass, String name, String description, String author, String license, String url) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
