/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package devplugin;

import java.time.LocalDate;

public class Date {
    final LocalDate localDate;

    /** month runs from 1 to 12. */
    public Date(int year, int month, int dayOfMonth) {
        localDate = LocalDate.of(year, month, dayOfMonth);
    }

    public int getYear() {
        return localDate.getYear();
    }

    public int getMonth() {
        return localDate.getMonthValue();
    }

    public int getDayOfMonth() {
        return localDate.getDayOfMonth();
    }

    /** java.util.Calendar's day constants: Sunday is 1, Saturday 7. */
    public int getDayOfWeek() {
        return localDate.getDayOfWeek().getValue() % 7 + 1;
    }

    public String toString() {
        return localDate.toString();
    }
}
