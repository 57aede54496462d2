/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import util.exc.TvBrowserException;

/** Holds the host's channels and programmes; each Program is created once and handed out on every search. */
public class PluginManager {
    private final Channel[] channels;
    private final Program[] programs;
    private final Consumer<Plugin> settingsDialog;

    public PluginManager(Channel[] channels, Program[] programs, Consumer<Plugin> settingsDialog) {
        this.channels = channels;
        this.programs = programs;
        this.settingsDialog = settingsDialog;
    }

    public Channel[] getSubscribedChannels() {
        return channels.clone();
    }

    public void showSettings(Plugin plugin) {
        settingsDialog.accept(plugin);
    }

    /** searchMode is ignored: the term is always taken as a regular expression. */
    public ProgramSearcher createProgramSearcher(int searchMode, String term, boolean caseSensitive) {
        return (fieldTypes, startDate, nrDays, progress, sortResults) -> {
            Pattern pattern;
            try {
                pattern = Pattern.compile(term, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            }
            catch (PatternSyntaxException e) {
                throw new TvBrowserException("Invalid search expression: " + term, e);
            }
            LocalDate end = startDate.localDate.plusDays(nrDays);
            List<Program> found = new ArrayList<Program>();
            for (Program program : programs) {
                LocalDate day = program.getDate().localDate;
                if (day.isBefore(startDate.localDate) || !day.isBefore(end))
                    continue;
                for (ProgramFieldType type : fieldTypes) {
                    String field = program.getTextField(type);
                    if (field != null && pattern.matcher(field).matches()) {
                        found.add(program);
                        break;
                    }
                }
            }
            return found.toArray(new Program[0]);
        };
    }
}
