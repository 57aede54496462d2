/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Program {
    private final Channel channel;
    private final Date date;
    private final int hours;
    private final int minutes;
    private final int length;
    private final String title;
    private final String episode;
    private final String description;
    private final Set<Plugin> markers = ConcurrentHashMap.newKeySet();
    private final Runnable markListener;

    /** length is in minutes; markListener runs, on the calling thread, whenever a mark is set or removed. */
    public Program(Channel channel, Date date, int hours, int minutes, int length, String title, String episode, String description, Runnable markListener) {
        this.channel = channel;
        this.date = date;
        this.hours = hours;
        this.minutes = minutes;
        this.length = length;
        this.title = title;
        this.episode = episode;
        this.description = description;
        this.markListener = markListener;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTextField(ProgramFieldType type) {
        return type == ProgramFieldType.TITLE_TYPE ? title : episode;
    }

    public Date getDate() {
        return date;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getLength() {
        return length;
    }

    public Channel getChannel() {
        return channel;
    }

    public void mark(Plugin plugin) {
        if (markers.add(plugin))
            markListener.run();
    }

    public void unmark(Plugin plugin) {
        if (markers.remove(plugin))
            markListener.run();
    }

    public boolean isMarkedBy(Plugin plugin) {
        return markers.contains(plugin);
    }
}
