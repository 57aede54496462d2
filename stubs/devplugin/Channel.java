/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

public class Channel {
    private final String name;

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
