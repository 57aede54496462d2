/*
 * Stand-in host: the part of the guide program that loads the plug-in, which can't be had here.
 * It reads the channels and programmes from a tab-separated data file (channel, date, start, length
 * in minutes, title, episode, description), creates cysadex.CysaDex, hands it the settings stored in
 * the working directory, and lists the programmes with the plug-in's marks.
 * Usage: HostWindow <data file>
 */
package host;

import devplugin.Channel;
import devplugin.Date;
import devplugin.Plugin;
import devplugin.PluginManager;
import devplugin.Program;
import devplugin.SettingsTab;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class HostWindow extends JFrame {
    private static final String[] COLUMNS = {"", "Date", "Time", "Length", "Channel", "Title"};

    public final Plugin plugin;
    public final Program[] programs;
    private final JTable table = new JTable();

    private HostWindow(Path dataFile, Path settingsFile) throws Exception {
        Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
        List<Program> programList = new ArrayList<Program>();
        Runnable repaint = () -> SwingUtilities.invokeLater(table::repaint);
        for (String line : Files.readAllLines(dataFile)) {
            String[] fields = line.split("\t", -1);
            LocalDate date = LocalDate.parse(fields[1]);
            LocalTime start = LocalTime.parse(fields[2]);
            programList.add(new Program(channels.computeIfAbsent(fields[0], Channel::new), new Date(date.getYear(), date.getMonthValue(), date.getDayOfMonth()),
                                        start.getHour(), start.getMinute(), Integer.parseInt(fields[3]), fields[4], fields[5], fields[6], repaint));
        }
        programs = programList.toArray(new Program[0]);
        Plugin.setHost(new PluginManager(channels.values().toArray(new Channel[0]), programs, this::showSettings), this);

        // Only this one plug-in class is created, by its fixed name, and its static getVersion is
        // called by reflection for the title, whereas the real host finds and loads its plug-ins
        // itself.
        Class<? extends Plugin> pluginClass = Class.forName("cysadex.CysaDex").asSubclass(Plugin.class);
        plugin = pluginClass.getDeclaredConstructor().newInstance();
        setTitle(plugin.getInfo().getName() + " " + pluginClass.getMethod("getVersion").invoke(null));
        // The settings come from one properties file, the working directory's when started from
        // main, and are written back to it only when the window closes, unlike the host, which
        // keeps plug-in settings in its own settings directory.
        Properties settings = new Properties();
        if (Files.exists(settingsFile))
            try (InputStream in = Files.newInputStream(settingsFile)) {
                settings.load(in);
            }
        plugin.loadSettings(settings);

        Icon markIcon = plugin.getMarkIcon();
        table.setModel(new AbstractTableModel() {
                public int getRowCount() {
                    return programs.length;
                }

                public int getColumnCount() {
                    return COLUMNS.length;
                }

                public String getColumnName(int column) {
                    return COLUMNS[column];
                }

                public Class<?> getColumnClass(int column) {
                    return column == 0 ? Icon.class : String.class;
                }

                public Object getValueAt(int row, int column) {
                    Program program = programs[row];
                    switch (column) {
                    case 0: return program.isMarkedBy(plugin) ? markIcon : null;
                    case 1: return program.getDate().toString();
                    case 2: return String.format("%02d:%02d", program.getHours(), program.getMinutes());
                    case 3: return program.getLength() + " min";
                    case 4: return program.getChannel().getName();
                    default: return program.getTitle();
                    }
                }
            });
        table.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    showContextMenu(e);
                }

                public void mouseReleased(MouseEvent e) {
                    showContextMenu(e);
                }
            });
        JButton settingsButton = new JButton("Settings");
        settingsButton.addActionListener(e -> showSettings(plugin));
        add(new JScrollPane(table));
        add(settingsButton, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    try (OutputStream out = Files.newOutputStream(settingsFile)) {
                        plugin.storeSettings().store(out, null);
                    }
                    catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }
            });
        pack();
        setVisible(true);
    }

    private void showContextMenu(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        if (!e.isPopupTrigger() || row < 0)
            return;
        table.setRowSelectionInterval(row, row);
        JPopupMenu menu = new JPopupMenu();
        // The menu holds just this plug-in's single action, and a null from getContextMenuActions
        // is not checked, while the host gathers entries from every plug-in and leaves out one
        // that returns null.
        menu.add(new JMenuItem(plugin.getContextMenuActions(programs[row]).getAction()));
        menu.show(table, e.getX(), e.getY());
    }

    /**
     * The settings tab is shown alone in a modal dialog, in place of the host's shared settings
     * window; OK saves and Cancel discards, and setVisible blocks until either one disposes the
     * dialog.
     */
    private void showSettings(Plugin settingsPlugin) {
        SettingsTab tab = settingsPlugin.getSettingsTab();
        JDialog dialog = new JDialog(this, "Settings", true);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
                tab.saveSettings();
                dialog.dispose();
            });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(tab.createSettingsPanel());
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Opens the window on the event thread, where the plug-in is created too. */
    public static HostWindow open(Path dataFile, Path settingsFile) throws Exception {
        FutureTask<HostWindow> task = new FutureTask<HostWindow>(() -> new HostWindow(dataFile, settingsFile));
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    public static void main(String[] args) throws Exception {
        open(Paths.get(args[0]), Paths.get("cysadex-settings.properties"));
    }
}
