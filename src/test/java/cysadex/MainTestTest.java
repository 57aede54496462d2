/*
 * Runs MainTest on its own thread with System.out captured, answers its Record dialog, and
 * compares what it printed: weekly gives the weekday name, daily gives "daily", and Cancel prints
 * nothing.
 */
package cysadex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

public class MainTestTest {
    @After
    public void closeWindows() {
        Ui.disposeAll();
    }

    /** Runs MainTest, presses the given buttons in its dialog and returns what it printed. */
    private String run(String... buttons) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Thread main = new Thread(() -> new MainTest());
            main.start();
            JDialog dialog = Ui.showing("Record");
            for (String button : buttons)
                Ui.press(dialog, button);
            main.join(10000);
        }
        finally {
            // Standard output is restored even when a press fails, so later tests print normally.
            System.setOut(stdout);
        }
        return printed.toString().trim();
    }

    @Test
    public void weeklyPrintsTheWeekdayAndCancelPrintsNothing() throws Exception {
        assertEquals("Sunday", run("weekly", "OK"));
        assertEquals("daily", run("daily", "OK"));
        assertEquals("", run("Cancel"));
    }
}
