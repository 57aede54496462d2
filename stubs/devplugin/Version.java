/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

public class Version {
    private final String text;

    public Version(int major, int minor, int subMinor, boolean stable) {
        text = major + "." + minor + "." + subMinor;
    }

    public String toString() {
        return text;
    }
}
