/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

public enum ProgramFieldType {
    TITLE_TYPE, EPISODE_TYPE
}
