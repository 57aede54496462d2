/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import util.exc.TvBrowserException;

public interface ProgramSearcher {
    /** Returns the programmes on the nrDays days from startDate of which one of the given fields matches. */
    Program[] search(ProgramFieldType[] fieldTypes, Date startDate, int nrDays, Object progress, boolean sortResults) throws TvBrowserException;
}
