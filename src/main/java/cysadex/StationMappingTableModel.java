/*
 * Backs the station mapping table, with one row per subscribed channel: column 0 holds the local
 * name and is read-only, and column 1 holds the editable remote name. A row is valid when its
 * remote name appears in the copied set of server stations.
 */
package cysadex;

import devplugin.Channel;
import devplugin.Plugin;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public final class StationMappingTableModel extends AbstractTableModel {
    /**
     * Each row is {local name, remote name}; rowCount is kept equal to the array's length.
     */
    private String[][] stationMapping = new String[0][];
    private final HashMap<String, Integer> remoteStations = new HashMap<String, Integer>();
    private int rowCount = 0;

    public final void setRemoteStations(Map<String, Integer> newRemoteStations) {
        remoteStations.clear();
        remoteStations.putAll(newRemoteStations);
        fireTableDataChanged();
    }
    
    /**
     * Channels without a mapping show their own name as the remote name. Mappings for channels
     * that are no longer subscribed are not shown.
     */
    public final void setStationMapping(HashMap<String, String> newStationMapping) {
        Channel[] channels = Plugin.getPluginManager().getSubscribedChannels();
        rowCount = channels.length;
        stationMapping = new String[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            String localStationName = channels[i].getName();
            String remoteStationName = newStationMapping.get(localStationName);
            stationMapping[i] = new String[] {localStationName, remoteStationName == null ? localStationName : remoteStationName};
        }
        fireTableDataChanged();
    }

    /**
     * Returns every row, including rows whose remote name equals the local one.
     */
    public final HashMap<String, String> getStationMapping() {
        HashMap<String, String> newStationMapping = new HashMap<String, String>(rowCount);
        for (String[] localAndRemoteStationName : stationMapping)
            newStationMapping.put(localAndRemoteStationName[0], localAndRemoteStationName[1]);
        return newStationMapping;
    }

    /**
     * For example, a row reading "News HD" is valid only if the last channels reply listed exactly
     * that name.
     */
    public final boolean isValidMapping(int rowIndex) {
        return remoteStations.containsKey(stationMapping[rowIndex][1]);
    }

    public final Object getValueAt(int rowIndex, int columnIndex) {
        return stationMapping[rowIndex][columnIndex];
    }

    public final int getColumnCount() {
        return 2;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final String getColumnName(int columnIndex) {
        return columnIndex == 0 ? "TV-Browser" : "EyeTV";
    }

    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex > 0;
    }

    /**
     * Always writes column 1, which isCellEditable makes the only editable column.
     */
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        stationMapping[rowIndex][1] = aValue.toString();
    }

}
