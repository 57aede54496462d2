/*
 * Runs the CysaDex plug-in inside HostWindow and checks it against a RecorderCgi server on the
 * loopback address, answering its dialogs through Ui as a user would. Each test gets a new server
 * with the stations ARD, ZDF and arte, whose clock runs five minutes behind, and its own temporary
 * settings file. Entries seeded with entry and cgi.add before open are what the plug-in finds when
 * it loads. open then writes the settings, starts the host on stubs/programs.tsv and waits for the
 * plug-in to be ready. The tests then compare programme marks, menu texts, the entries the server
 * holds and the messages of error dialogs; stop tears all of this down again.
 */
package cysadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgi.RecorderCgi;
import devplugin.Plugin;
import devplugin.Program;
import host.HostWindow;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the plug-in, as the stand-in host joins it, against the CGI stand-in on 127.0.0.1. */
public class CysaDexTest {
    private RecorderCgi cgi;
    private Path settingsFile;
    private HostWindow host;
    private Plugin plugin;
    // programmes of stubs/programs.tsv
    private Program tagesschau;
    private Program tatort;
    private Program heute;
    private Program kuechenschlacht;
    private Program kulturzeit;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back through getPort. The
        // list order gives the station numbers the server reports, ARD 1, ZDF 2 and arte 3, so ZDF
        // goes out as "2" in the record test.
        cgi = new RecorderCgi(0, Arrays.asList("ARD", "ZDF", "arte"), 5);
        // open overwrites this file on every call, and stop deletes it after each test.
        settingsFile = Files.createTempFile("cysadex", ".properties");
    }

    @After
    public void stop() throws Exception {
        cgi.stop();
        // Disposing every window matters because Ui finds dialogs by title among all showing
        // windows, so one left open could answer for the next test.
        Ui.disposeAll();
        Files.delete(settingsFile);
    }

    /**
     * The server handles every path under "/", so this path only has to match what the settings
     * give as cgiPath.
     */
    private String url() {
        return "http://127.0.0.1:" + cgi.getPort() + "/cgi-bin/cysadex.pl";
    }

    /** Stores the settings with the given key/value pairs and opens the host; waits for the server's stations. */
    private void open(String... keysAndValues) throws Exception {
        Properties settings = new Properties();
        // cgiPath is set first, so a later pair with the same key would replace it; the pairs must
        // come in even numbers or the loop reads past the array.
        settings.setProperty("cgiPath", url());
        for (int i = 0; i < keysAndValues.length; i += 2)
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        try (OutputStream out = Files.newOutputStream(settingsFile)) {
            settings.store(out, null);
        }
        // open builds the window on the event thread and blocks until it is done, so host.plugin
        // and host.programs are set when it returns.
        host = HostWindow.open(Paths.get("stubs/programs.tsv"), settingsFile);
        plugin = host.plugin;
        // The indexes are rows of the data file in file order, since HostWindow creates one
        // Program per line.
        tagesschau = host.programs[0];
        tatort = host.programs[1];
        heute = host.programs[3];
        kuechenschlacht = host.programs[4];
        kulturzeit = host.programs[9];
        // open treats heute's menu reading "CysaDex: Record" as the sign that the server's
        // stations have arrived; waitFor fails the test after ten seconds otherwise.
        Ui.waitFor(() -> menu(heute).equals("CysaDex: Record"));
    }

    /** The fields of a programs line for a programme on December 17th, 2026. */
    private static String[] entry(int hour, int minute, int length, String station, String repeats, String enabled) {
        // Field layout as the server keeps it: 0 title, 1 to 6 year, month, day, hour, minute and
        // second, 7 length in seconds, 11 station, 13 repeats, 15 enabled, and 16 the id that
        // cgi.add fills in; the rest stay empty. For example, entry(20, 15, 90, "ARD", "none",
        // "true") gives 2026, 12, 17, 20, 15, 0 and 5400.
        String[] fields = new String[17];
        Arrays.fill(fields, "");
        String[] numbers = {"2026", "12", "17", Integer.toString(hour), Integer.toString(minute), "0", Integer.toString(length * 60)};
        // Copies the seven numbers into fields 1 to 7, leaving field 0 as an empty title.
        System.arraycopy(numbers, 0, fields, 1, numbers.length);
        fields[11] = station;
        fields[13] = repeats;
        fields[15] = enabled;
        return fields;
    }

    private String menu(Program program) {
        // The menu label is the NAME of the single action the plug-in hands out for the programme.
        return (String) plugin.getContextMenuActions(program).getAction().getValue(Action.NAME);
    }

    /** Chooses the context menu entry as the host's menu item does. */
    private void choose(Program program) {
        Action action = plugin.getContextMenuActions(program).getAction();
        // invokeLater runs the action on the event thread without blocking the test, which may
        // have to answer a modal dialog the action opens; the host frame is the event source.
        SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(host, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME))));
    }

    private JDialog settings() throws Exception {
        Ui.press(host, "Settings");
        // Ui.press only posts the click, so showing waits up to ten seconds for the dialog to
        // appear.
        return Ui.showing("Settings");
    }

    private static void flushEvents() throws Exception {
        // Returns only after every event queued before it has run, such as clicks posted by
        // Ui.press; it does not wait for work the plug-in does on other threads, so the tests
        // below add a short sleep where that matters.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void loadMarksScheduledProgrammesAndOffersTheFittingMenu() throws Exception {
        // Only this enabled entry is expected to mark tatort; the disabled 20:00 entry below must
        // leave tagesschau unmarked.
        cgi.add(entry(20, 15, 90, "ARD", "none", "true"));
        cgi.add(entry(20, 0, 15, "ARD", "none", "false"));
        open("_Das Erste", "ARD");
        // HostWindow builds the title from the plug-in's info name and its static getVersion.
        assertEquals("CysaDex 0.0.4", host.getTitle());
        Ui.waitFor(() -> tatort.isMarkedBy(plugin));
        assertFalse(tagesschau.isMarkedBy(plugin));
        assertTrue(plugin.getMarkIcon().toString().endsWith("cysadex/cysadex.png"));

        assertEquals("CysaDex: Cancel recording", menu(tatort));
        assertEquals("CysaDex: Record", menu(tagesschau));
        // kulturzeit's channel, 3sat as the mapping test shows, has no mapping in these settings,
        // so its menu offers configuration; choosing it opens Settings, which Cancel closes
        // without saving.
        assertEquals("CysaDex: Configure...", menu(kulturzeit));
        choose(kulturzeit);
        Ui.press(Ui.showing("Settings"), "Cancel");
    }

    @Test
    public void checkSetsTheOffsetOrShowsTheError() throws Exception {
        open();
        JDialog settings = settings();
        // The text fields are taken in component order: the first holds the CGI url, the second
        // the time offset, which starts at 0 when the settings give none.
        JTextField urlField = Ui.all(settings, JTextField.class).get(0);
        JTextField offsetField = Ui.all(settings, JTextField.class).get(1);
        assertEquals(url(), urlField.getText());
        assertEquals("0", offsetField.getText());

        Ui.press(settings, "Check");
        Ui.press(Ui.showing("Connection succeeded"), "OK");
        // The server's clock runs five minutes behind, so a successful check is expected to fill
        // in 5.
        assertEquals("5", offsetField.getText());

        // Each row holds a url, an offset and the start of the expected error message; Ui.find
        // matches messages by prefix, so the refused connection on port 1 needs only the exception
        // class.
        String[][] urlOffsetAndError = {
            {"http://<IP_of_EyeTV_Host>/cgi-bin/cysadex.pl", "0", "Invalid CGI url: http://<IP_of_EyeTV_Host>/cgi-bin/cysadex.pl"},
            {url(), "five", "Invalid time offset: five"},
            {"http://127.0.0.1:1/cgi-bin/cysadex.pl", "0", "Cannot get programs: java.net.ConnectException"},
        };
        for (String[] test : urlOffsetAndError) {
            // The fields are changed on the event thread, as Swing components require.
            SwingUtilities.invokeAndWait(() -> {
                    urlField.setText(test[0]);
                    offsetField.setText(test[1]);
                });
            Ui.press(settings, "Check");
            Ui.press(Ui.showing(test[2]), "OK");
            flushEvents();
            // After the queued events have run, no success dialog may show next to the error.
            assertNull(Ui.find("Connection succeeded"));
        }
    }

    @Test
    public void recordSendsTheProgrammeAndMarksIt() throws Exception {
        // The server's clock is 5 minutes behind: 20:15 goes out as 20:10 and is matched back.
        open("timeOffset", "5");
        choose(kuechenschlacht);
        JDialog iteration = Ui.showing("Record");
        Ui.press(iteration, "weekly");
        Ui.press(iteration, "OK");
        Ui.waitFor(() -> kuechenschlacht.isMarkedBy(plugin));
        // Key 1 is the first id the server hands out, since nothing was seeded. The expected
        // minute is 10 because the offset of 5 is taken off 20:15, the length is 60 minutes sent
        // as 3600 seconds, ZDF has station number 2, and weekly repeats on the programme's
        // weekday, a Thursday.
        assertArrayEquals(new String[] {"Die Küchenschlacht", "2026", "12", "17", "20", "10", "0", "3600", "Finale - Kochshow", "", "", "ZDF", "2", "Thursday", "", "true", "1"},
                          cgi.entries().get(1));

        // Cancel after an earlier choice sends nothing.
        choose(heute);
        Ui.press(Ui.showing("Record"), "Cancel");
        flushEvents();
        // The sleep gives any request the plug-in might send from another thread time to reach the
        // server before the count is checked.
        Thread.sleep(200);
        assertEquals(1, cgi.entries().size());
        assertFalse(heute.isMarkedBy(plugin));
    }

    @Test
    public void cancelAsksForSeriesAndShowsTheServerError() throws Exception {
        // The tatort entry repeats on Thursdays and so counts as a series, which is what makes the
        // plug-in ask about deleting it; the two entries get ids 1 and 2.
        cgi.add(entry(20, 15, 90, "ARD", "Thursday", "true"));
        cgi.add(entry(20, 15, 60, "ZDF", "none", "true"));
        open("_Das Erste", "ARD");
        Ui.waitFor(() -> tatort.isMarkedBy(plugin) && kuechenschlacht.isMarkedBy(plugin));

        choose(tatort);
        Ui.press(Ui.showing("Delete series?"), "No");
        flushEvents();
        Thread.sleep(200);
        // Answering No is expected to send no delete, so both entries remain.
        assertEquals(2, cgi.entries().size());

        choose(tatort);
        Ui.press(Ui.showing("Delete series?"), "Yes");
        Ui.waitFor(() -> !tatort.isMarkedBy(plugin));
        // Yes deletes only the tatort entry, id 1, leaving key 2.
        assertEquals("[2]", cgi.entries().keySet().toString());

        // Emptying the server makes the delete for id 2 fail with "unknown id: 2"; the test
        // expects that error in a dialog and the mark to be removed all the same.
        cgi.entries().clear();
        choose(kuechenschlacht);
        Ui.press(Ui.showing("Cannot cancel recording: java.io.IOException: unknown id: 2"), "OK");
        Ui.waitFor(() -> !kuechenschlacht.isMarkedBy(plugin));
    }

    @Test
    public void mappingsAreEditedStoredAndLoaded() throws Exception {
        open("_Das Erste", "ARD");
        JDialog settings = settings();
        JTable table = Ui.all(settings, JTable.class).get(0);
        // The table has one row per host channel, four here, and row 0 is Das Erste mapped to ARD.
        assertEquals(4, table.getRowCount());
        assertEquals("ARD", table.getValueAt(0, 1));
        // The station column is edited through a combo box holding the server's stations in server
        // order.
        JComboBox<?> stations = (JComboBox<?>) ((DefaultCellEditor) table.getColumnModel().getColumn(1).getCellEditor()).getComponent();
        assertEquals(Arrays.asList("ARD", "ZDF", "arte"), Arrays.asList(stations.getItemAt(0), stations.getItemAt(1), stations.getItemAt(2)));
        // 3sat is not on the server: red unless selected
        SwingUtilities.invokeAndWait(() -> {
                assertEquals(table.getBackground(), table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1).getBackground());
                // Row 3 is 3sat, which is not yet mapped to any station the server knows, so it is
                // expected in this red.
                assertEquals(new Color(0xff, 0x3f, 0x3f), table.prepareRenderer(table.getCellRenderer(3, 1), 3, 1).getBackground());
                table.setRowSelectionInterval(3, 3);
                assertEquals(table.getSelectionBackground(), table.prepareRenderer(table.getCellRenderer(3, 1), 3, 1).getBackground());
                // This only changes the table; pressing OK below runs saveSettings, which stores
                // the new mapping.
                table.setValueAt("arte", 3, 1);
            });
        Ui.press(settings, "OK");
        Ui.waitFor(() -> !settings.isShowing());

        Properties stored = plugin.storeSettings();
        // The TreeMap sorts the keys so the string is stable. Mapped channels are stored under
        // their name prefixed with "_", next to cgiPath and timeOffset.
        assertEquals("{_3sat=arte, _Das Erste=ARD, cgiPath=" + url() + ", timeOffset=0}", new TreeMap<Object, Object>(stored).toString());
        Ui.disposeAll();
        // Reopening with the stored pairs checks that loadSettings restores the 3sat row and makes
        // kulturzeit recordable.
        open("_3sat", "arte", "_Das Erste", "ARD");
        assertEquals("arte", Ui.all(settings(), JTable.class).get(0).getValueAt(3, 1));
        assertEquals("CysaDex: Record", menu(kulturzeit));
    }

    @Test
    public void aBadNumberKeepsThePreviousSchedule() throws Exception {
        cgi.add(entry(20, 15, 90, "ARD", "none", "true"));
        open("_Das Erste", "ARD");
        Ui.waitFor(() -> tatort.isMarkedBy(plugin));
        cgi.entries().clear();
        String[] bad = entry(20, 15, 60, "ZDF", "none", "true");
        // Field 4 is the hour, so the server now lists an hour that is not a number.
        bad[4] = "8pm";
        cgi.add(bad);

        Ui.press(settings(), "Check");
        Ui.press(Ui.showing("Server returned invalid hour: 8pm"), "OK");
        flushEvents();
        // The failed reload is expected to keep the marks from the previous successful load.
        assertTrue(tatort.isMarkedBy(plugin));
    }
}
