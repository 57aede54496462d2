/*
 * Marks the programs a remote recording server already has scheduled and lets the user schedule or
 * cancel recordings from a program's context menu. Every server call goes through getUrl, which
 * sends an action to the configured CGI URL and returns tab-separated text lines whose first line
 * must be "OK". Settings flow from the panel fields into cgiUrl, timeOffset and stationMapping
 * through checkSettings and saveSettings, and are persisted as Properties. Network work after
 * startup and after record or cancel runs on fresh threads, so scheduledPrograms is shared between
 * those threads and the UI. The context menu's single entry is chosen from configured,
 * remoteStations and scheduledPrograms.
 */
package cysadex;

import devplugin.ActionMenu;
import devplugin.Date;
import devplugin.Plugin;
import devplugin.PluginInfo;
import devplugin.Program;
import devplugin.ProgramFieldType;
import devplugin.SettingsTab;
import devplugin.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import util.exc.TvBrowserException;

public final class CysaDex extends Plugin implements SettingsTab {
    private static final Version VERSION = new Version(0, 0, 4, true);
    private static final PluginInfo INFO = new PluginInfo(CysaDex.class, "CysaDex", "Exports program schedules from TV-Browser to EyeTV", "CysaDex Developer (dev@cysadex.example)", "GPL", "http://cysadex.example/cysadex");
    /**
     * Order of the date and time columns (index 0 year to 5 second), also used as the label in
     * parse error messages.
     */
    private static final String[] DATETIMENAME = {"year", "month", "day", "hour", "minute", "second"};
    /**
     * Background for mapping rows whose remote name is not in the server's channel list.
     */
    private static final Color ERRORCOLOR = new Color(0xff, 0x3f, 0x3f);

    /**
     * Maps each marked program to {server id, repeats value} from the last programs reply. It is
     * synchronized because worker threads replace its contents while menu actions read it.
     */
    private final Map<Program, String[]> scheduledPrograms = Collections.synchronizedMap(new HashMap<Program, String[]>());

    private final ImageIcon smiley;

    private final JTextField cgiUrlField = new JTextField();
    private final JTextField timeOffsetField = new JTextField();
    /**
     * cgiUrl and timeOffset hold the committed values; the text fields above may hold unsaved
     * edits until checkSettings copies them.
     */
    private String cgiUrl;
    private int timeOffset;
    
    private final JPanel settingsPanel = new JPanel();
    private final StationMappingTableModel stationMappingModel = new StationMappingTableModel();
    private final JTable stationMappingTable = new JTable(stationMappingModel);

    /**
     * Local channel name to remote station name. A missing key means both sides use the same name,
     * which both lookup helpers fall back to.
     */
    private final HashMap<String, String> stationMapping = new HashMap<String, String>();
    /**
     * Remote station name to channel number from the last channels reply. A TreeMap keeps the
     * names sorted for the combo box.
     */
    private final TreeMap<String, Integer> remoteStations = new TreeMap<String, Integer>();
    private final JComboBox remoteStationsComboBox = new JComboBox();

    private final IterationDialog iterationDialog = new IterationDialog();
    
    /**
     * Set by checkSettings and gates the Check chain, the startup load and which context-menu
     * entry is offered.
     */
    private boolean configured = false;

    /**
     * Id of the thread that built the plugin; showError opens its dialog directly only on this
     * thread and queues it on the Swing event thread otherwise.
     */
    private final long mainThreadId = Thread.currentThread().getId();
    
    public CysaDex() {
        smiley = createImageIcon("smiley.png");
        
        JButton checkButton = new JButton("Check");
        checkButton.addActionListener(new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // Each step runs only if the previous one returned true, and each failing step
                    // has already shown its own error, so the success dialog appears only after
                    // all three server replies parsed. These calls run on the button's event
                    // thread.
                    checkSettings(true);
                    if (configured)
                        if (loadPrograms())
                            if (loadRemoteStations())
                                if (loadDatetime())
                                    JOptionPane.showMessageDialog(null, "Connection succeeded", "CysaDex", JOptionPane.INFORMATION_MESSAGE, smiley);
                }
            });
        
        JPanel serverPanel = new JPanel();
        serverPanel.setBorder(BorderFactory.createTitledBorder("Server settings"));
        
        JLabel urlLabel = new JLabel("Url:");
        
        JLabel timeLabel = new JLabel("Time offset:");
        timeOffsetField.setToolTipText("Time in minutes that the server is behind");
        
        GroupLayout serverLayout = new GroupLayout(serverPanel);
        // Horizontally the URL pair, the offset pair and the button sit one after another in a
        // single row, and the vertical baseline group aligns them on one line.
        serverLayout.setHorizontalGroup(
                                        serverLayout.createSequentialGroup()
                                        .addGroup(serverLayout.createSequentialGroup()
                                                  .addComponent(urlLabel)
                                                  .addComponent(cgiUrlField, GroupLayout.PREFERRED_SIZE, 200, Integer.MAX_VALUE)
                                                  .addContainerGap())
                                        .addGroup(serverLayout.createSequentialGroup()
                                                  .addComponent(timeLabel)
                                                  .addComponent(timeOffsetField, GroupLayout.PREFERRED_SIZE, 50, 50)
                                                  .addContainerGap())
                                        .addComponent(checkButton));
        serverLayout.setVerticalGroup(
                                      serverLayout.createSequentialGroup()
                                      .addGroup(
                                                serverLayout.createBaselineGroup(false, false)
                                                .addComponent(urlLabel)
                                                .addComponent(cgiUrlField)
                                                .addComponent(timeLabel)
                                                .addComponent(timeOffsetField)
                                                .addComponent(checkButton)));
        serverPanel.setLayout(serverLayout);

        remoteStationsComboBox.setEditable(true);
        // The editable combo lets the user pick a listed remote station or type a name the server
        // has not reported yet.
        stationMappingTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(remoteStationsComboBox));
        stationMappingTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
                public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // Selected rows keep the selection color. Otherwise a row turns red when its
                    // remote name is unknown; before loadRemoteStations has run, the known set is
                    // empty and every row is red.
                    if (isSelected)
                        cell.setBackground(table.getSelectionBackground());
                    else if (stationMappingModel.isValidMapping(row))
                        cell.setBackground(table.getBackground());
                    else
                        cell.setBackground(ERRORCOLOR);
                    return cell;
                }
            });

        JPanel mappingPanel = new JPanel();
        mappingPanel.setLayout(new BoxLayout(mappingPanel, BoxLayout.PAGE_AXIS));
        mappingPanel.setBorder(BorderFactory.createTitledBorder("Station mappings"));
        mappingPanel.add(new JScrollPane(stationMappingTable));
                
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.PAGE_AXIS));
        settingsPanel.add(serverPanel);
        settingsPanel.add(mappingPanel);
    }
    
    private void showError(final String errMsg) {
        Runnable run = new Runnable() {
                public final void run() {
                    JOptionPane.showMessageDialog(null, errMsg, "CysaDex", JOptionPane.ERROR_MESSAGE);
                }
            };
        if (mainThreadId == Thread.currentThread().getId())
            run.run();
        else
            SwingUtilities.invokeLater(run);
    }
    
    /**
     * Returns null after showing an error, and every caller aborts on null. For example, "12a" for
     * the hour gives "Server returned invalid hour: 12a".
     */
    private Integer tryInteger(String src, String errMsg) {
        try {
            return Integer.parseInt(src);
        }
        catch (Exception e) {
            showError("Server returned invalid " + errMsg + ": " + src);
            return null;
        }
    }
    
    /**
     * Rebuilds the set of marked programs from the server's programs list. Each enabled row is
     * matched to a local program by start minute, length and channel, and the matches are marked.
     * A parse or search failure returns false before the old marks are touched.
     */
    private boolean loadPrograms() {
        String[] lines;
        try {
            lines = getUrl("programs", null);
        }
        catch (IOException e) {
            showError("Cannot get programs: " + e);
            return false;
        }

        HashMap<Program, String[]> newScheduledPrograms = new HashMap<Program, String[]>(scheduledPrograms.size());

        Integer[] dates = new Integer[DATETIMENAME.length];
        // Starts at 1 because lines[0] is the "OK" status that getUrl has already checked.
        for (int lineNum = 1; lineNum < lines.length; lineNum++) {
            String[] fields = lines[lineNum].split("\t");
            // Column 15 is the enabled flag. Columns 1 to 6 hold the date and time, 7 the
            // duration, 11 the station, 13 repeats and 16 the id.
            boolean enabled = Boolean.parseBoolean(fields[15]);
            if (enabled) {
                for (int numDate = DATETIMENAME.length - 1; numDate >= 0; numDate--) {
                    dates[numDate] = tryInteger(fields[numDate + 1], DATETIMENAME[numDate]);
                    if (dates[numDate] == null)
                        return false;
                }
                // Compared below with getLength() * 60, so a 90-minute program matches a duration
                // of 5400.
                Integer duration = tryInteger(fields[7], "duration");
                if (duration == null)
                    return false;
                // The server's clock runs timeOffset minutes behind, so its start is moved on to
                // local time before the match.
                LocalDateTime start = LocalDateTime.of(dates[0], dates[1], dates[2], dates[3], dates[4]).plusMinutes(timeOffset);
                // The server's station name goes through the reverse mapping so it can match a
                // local channel name.
                String station = getLocalStationName(fields[11]);
                String repeats = fields[13];
                String id = fields[16];

                Program[] programs;
                try {
                    // A ".*" title pattern starting at the start's date gives a broad list. The
                    // exact matching on date, time, length and channel happens in the loop below.
                    programs = getPluginManager().createProgramSearcher(3, ".*", true).search(new ProgramFieldType[] {ProgramFieldType.TITLE_TYPE}, new Date(start.getYear(), start.getMonthValue(), start.getDayOfMonth()), 1, null, false);
                }
                catch (TvBrowserException e) {
                    showError("Cannot search for programs: " + e);
                    return false;
                }

                for (Program program : programs) {
                    Date date = program.getDate();
                    if (date.getYear() == start.getYear() && date.getMonth() == start.getMonthValue() && date.getDayOfMonth() == start.getDayOfMonth() &&
                        program.getHours() == start.getHour() && program.getMinutes() == start.getMinute() &&
                        program.getLength() * 60 == duration &&
                        program.getChannel().getName().equals(station)) {
                        program.mark(this);
                        newScheduledPrograms.put(program, new String[] {id, repeats});
                    }
                }
            }
        }

        // unmark programs that are no longer scheduled
        synchronized (scheduledPrograms) {
            // Programs still scheduled were just marked again above, so only those missing from
            // the new set lose their mark.
            for (Program program : scheduledPrograms.keySet())
                if (!newScheduledPrograms.containsKey(program))
                    program.unmark(this);

            // The contents are replaced rather than the field being reassigned, so the same map
            // and lock stay shared with readers.
            scheduledPrograms.clear();
            scheduledPrograms.putAll(newScheduledPrograms);
        }
        return true;
    }
    
    private void recordProgram(final Program program) {
        final Date date = program.getDate();
        // The server's clock runs timeOffset minutes behind, so the start goes out in its time.
        final LocalDateTime start = LocalDateTime.of(date.getYear(), date.getMonth(), date.getDayOfMonth(), program.getHours(), program.getMinutes()).minusMinutes(timeOffset);
        final String description = program.getDescription();
        final String episode = program.getTextField(ProgramFieldType.EPISODE_TYPE);
        iterationDialog.setLocationRelativeTo(getParentFrame());
        // The dialog is application-modal, so this call blocks until OK or Cancel hides it. An
        // empty iteration afterwards means the user cancelled.
        iterationDialog.setVisible(true);
        final String iteration = iterationDialog.getIteration(program.getDate().getDayOfWeek());
        if (iteration.isEmpty())
            return;
        // The request runs off the UI thread. loadPrograms runs afterwards even when the request
        // failed, so the marks follow the server's actual list.
        Thread thr = new Thread() {
                public final void run() {
                    try {
                        // The description is "episode - description" when both are present. A null
                        // part becomes "", and an empty episode drops the dash; for example
                        // "Pilot" and "Intro" give "Pilot - Intro". The duration is sent in
                        // seconds.
                        getUrl("record", "station=" + encode(getRemoteStationName(program.getChannel().getName())) + "&title=" + encode(program.getTitle()) + "&description=" + encode((episode == null ? "" : episode + (episode.isEmpty() ? "" : " - ")) + (description == null ? "" : description)) + "&duration=" + program.getLength() * 60 + "&year=" + start.getYear() + "&month=" + start.getMonthValue() + "&day=" + start.getDayOfMonth() + "&hour=" + start.getHour() + "&minute=" + start.getMinute() + "&repeats=" + iteration);
                    }
                    catch (Exception e) {
                        showError("Cannot record program: " + e);
                    }
                    loadPrograms();
                }
            };
        thr.start();
    }

    /**
     * Only programs in the last programs reply can be cancelled. When repeats is anything other
     * than "none", the user must confirm deleting the series first.
     */
    private void cancelProgram(final Program program) {
        final String[] idAndRepeats = scheduledPrograms.get(program);
        if (idAndRepeats == null)
            return;
        if (!"none".equals(idAndRepeats[1]))
            if (JOptionPane.showConfirmDialog(null, "Delete series?", "CysaDex", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;
        Thread thr = new Thread() {
                public final void run() {
                    try {
                        getUrl("deleteprogram", "id=" + idAndRepeats[0]);
                    }
                    catch (Exception e) {
                        showError("Cannot cancel recording: " + e);
                    }
                    loadPrograms();
                }
            };
        thr.start();
    }

    /**
     * Percent-encodes in ISO-8859-1, so "ü" becomes "%FC" and a space becomes "+".
     */
    private String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "ISO-8859-1");
    }
    
    /**
     * Each reply line of the form "name<TAB>number" adds a station, and lines with another column
     * count, such as the status line, are skipped. On a bad number it returns false before the
     * table model and combo box are updated.
     */
    private boolean loadRemoteStations() {
        String[] lines;
        try {
            lines = getUrl("channels", null);
        }
        catch (Exception e) {
            showError("Cannot get channels: " + e);
            return false;
        }

        remoteStations.clear();
        for (String line : lines) {
            String[] nameAndNumber = line.split("\t");
            if (nameAndNumber.length == 2) {
                Integer channel = tryInteger(nameAndNumber[1], "channel number");
                if (channel == null)
                    return false;
                remoteStations.put(nameAndNumber[0], channel);
            }
        }
        stationMappingModel.setRemoteStations(remoteStations);

        remoteStationsComboBox.removeAllItems();
        for (String name : remoteStations.keySet())
            remoteStationsComboBox.addItem(name);

        return true;
    }
    
    /**
     * Computes how many minutes the local clock is ahead of the server and writes the result only
     * into the offset field; timeOffset changes when the settings are next checked. For example,
     * local 12:05:00 against server 12:00:00 gives 300000 ms and the text "5".
     */
    private boolean loadDatetime() {
        String[] lines;
        try {
            lines = getUrl("datetime", null);
        }
        catch (Exception e) {
            showError("Cannot get date and time: " + e);
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        int[] datetime = new int[DATETIMENAME.length];
        for (String line : lines) {
            String[] datetimeStr = line.split("\t");
            // Only a line with exactly six columns is read, which skips the status line.
            if (datetimeStr.length == DATETIMENAME.length)
                for (int i = DATETIMENAME.length - 1; i >= 0; --i) {
                    Integer field = tryInteger(datetimeStr[i], DATETIMENAME[i]);
                    if (field == null)
                        return false;
                    datetime[i] = field;
                }
        }
        // Calendar months are zero-based, so the server's month is reduced by one.
        calendar.set(datetime[0], datetime[1] - 1, datetime[2], datetime[3], datetime[4], datetime[5]);
        // Integer division truncates, so 299999 ms becomes 4 minutes.
        long offset = Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis();
        timeOffsetField.setText(Long.toString(offset / 60000));
        return true;
    }

    /**
     * Requests cgiUrl with "?output=text&action=" plus the optional extra query, reads the whole
     * body and splits it on newlines. A first line other than "OK" becomes an IOException carrying
     * the second line as its message. The returned array still includes the status line at index
     * 0.
     */
    private String[] getUrl(String action, String query) throws IOException {
        StringBuilder raw = new StringBuilder();
        
        try (InputStream is = new URL(cgiUrl + "?output=text&action=" + action + (query == null ? "" : "&" + query)).openStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int readlen = is.read(buffer);
                if (readlen < 0)
                    break;
                raw.append(new String(buffer, 0, readlen));
            }
        }
        
        // the first line of the reply is the status, "OK" on success
        String[] lines = raw.toString().split("\n");
        if (lines.length <= 0)
            throw new IOException("no reply from server");
        if (!"OK".equals(lines[0]))
            throw new IOException(lines.length > 1 ? lines[1] : "error from server without further details");

        return lines;
    }

    /**
     * Copies both fields into cgiUrl and timeOffset. The URL must parse both as a URL and as a
     * URI. With showDialog false, failures produce no message.
     */
    private void checkSettings(boolean showDialog) {
        configured = false;

        cgiUrl = cgiUrlField.getText();
        try {
            new URL(cgiUrl).toURI();
        }
        catch (Exception e) {
            if (showDialog)
                showError("Invalid CGI url: " + cgiUrl);
            return;
        }

        try {
            timeOffset = Integer.parseInt(timeOffsetField.getText());
        }
        catch (Exception e) {
            if (showDialog) {
                showError("Invalid time offset: " + timeOffsetField.getText());
                return;
            }
        }

        configured = true;
    }

    /**
     * Linear reverse lookup that returns the first local name mapped to this remote name. If
     * several local names share it, the HashMap's iteration order decides which one is returned.
     * An unmapped name is returned unchanged.
     */
    private String getLocalStationName(String remoteStationName) {
        for (Map.Entry<String, String> entry : stationMapping.entrySet())
            if (remoteStationName.equals(entry.getValue()))
                return entry.getKey();
        return remoteStationName;
    }
    
    private String getRemoteStationName(String localStationName) {
        String remoteStationName = stationMapping.get(localStationName);
        return remoteStationName == null ? localStationName : remoteStationName;
    }
    
    private boolean isScheduled(Program program) {
        return scheduledPrograms.containsKey(program);
    }
            
    /**
     * Each time the panel is requested, the URL field is reset and the rows are rebuilt from the
     * currently subscribed channels. The offset field keeps whatever it last held.
     */
    public final JPanel createSettingsPanel() {
        cgiUrlField.setText(cgiUrl);
        stationMappingModel.setStationMapping(stationMapping);
        return settingsPanel;
    }
    
    public final Icon getIcon() {
        return null;
    }
    
    public final String getTitle() {
        return null;
    }

    /**
     * The table's rows, including rows mapped to the same name, are merged into stationMapping.
     */
    public final void saveSettings() {
        checkSettings(true);

        stationMapping.putAll(stationMappingModel.getStationMapping());
    }
    
    /**
     * Mappings to the same name are not written, and the others are stored under "_" plus the
     * local name, for example "_News=News HD".
     */
    public final Properties storeSettings() {
        Properties settings = new Properties();

        settings.setProperty("cgiPath", cgiUrl);
        settings.setProperty("timeOffset", Integer.toString(timeOffset));
        for (Map.Entry<String, String> entry : stationMapping.entrySet())
            if (!entry.getKey().equals(entry.getValue()))
                settings.setProperty("_" + entry.getKey(), entry.getValue());
        
        return settings;
    }

    /**
     * An unparsable stored offset falls back to 0, and every "_" key becomes a mapping again. The
     * settings are checked silently, and when they pass, programs and stations are loaded on a
     * background thread.
     */
    public final void loadSettings(Properties settings) {
        cgiUrl = settings.getProperty("cgiPath", "http://<IP_of_EyeTV_Host>/cgi-bin/cysadex.pl");
        
        try {
            timeOffset = Integer.parseInt(settings.getProperty("timeOffset", "0"));
        }
        catch (Exception e) {
            timeOffset = 0;
        }

        for (Map.Entry<Object, Object> entry : settings.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith("_"))
                stationMapping.put(key.substring(1), entry.getValue().toString());
        }

        cgiUrlField.setText(cgiUrl);
        timeOffsetField.setText(Integer.toString(timeOffset));
        stationMappingModel.setStationMapping(stationMapping);

        checkSettings(false);

        if (configured) {
            Thread thr = new Thread() {
                    public final void run() {
                        loadPrograms();
                        loadRemoteStations();
                    }
                };
            thr.start();
        }
    }
    
    public final SettingsTab getSettingsTab() {
        return this;
    }
    
    protected final String getMarkIconName() {
        return "cysadex.png";
    }
    
    public final int getMarkPriorityForProgram(Program program) {
        return 2;
    }

    public static Version getVersion() {
        return VERSION;
    }

    public final PluginInfo getInfo() {
        return INFO;
    }

    /**
     * One action is built whose label decides what a click does, since the menu item's action
     * command falls back to that label. Configure is offered when the settings failed or the
     * channel's remote name is not in the last station list, Cancel when the program is marked,
     * and Record otherwise.
     */
    public final ActionMenu getContextMenuActions(final Program program) {
        final String cmdConfigure = "CysaDex: Configure...";
        final String cmdCancel = "CysaDex: Cancel recording";
        final String cmdRecord = "CysaDex: Record";
        final Plugin plugin = this;
        AbstractAction action = new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    String cmd = e.getActionCommand();
                    if (cmd.equals(cmdConfigure))
                        getPluginManager().showSettings(plugin);
                    else if (cmd.equals(cmdCancel))
                        cancelProgram(program);
                    else if (cmd.equals(cmdRecord))
                        recordProgram(program);
                }
            };
        String localStationName = program.getChannel().getName();
        String remoteStationName = stationMapping.get(localStationName);
        action.putValue(Action.SMALL_ICON, createImageIcon(getMarkIconName()));
        if (!configured || !remoteStations.containsKey(remoteStationName == null ? localStationName : remoteStationName))
            action.putValue(Action.NAME, cmdConfigure);
        else if (isScheduled(program))
            action.putValue(Action.NAME, cmdCancel);
        else
            action.putValue(Action.NAME, cmdRecord);
        return new ActionMenu(action);
    }
    
}
