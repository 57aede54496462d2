package cysadex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Answers the dialogs the way a user does: finds the showing window and presses its buttons. */
final class Ui {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out");
    }

    /** The showing dialog with this title, or with a message that starts with this text. */
    static JDialog showing(String text) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor(() -> (found[0] = find(text)) != null);
        return found[0];
    }

    static JDialog find(String text) {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing()) {
                JDialog dialog = (JDialog) window;
                if (text.equals(dialog.getTitle()))
                    return dialog;
                for (JOptionPane pane : all(dialog, JOptionPane.class))
                    if (String.valueOf(pane.getMessage()).startsWith(text))
                        return dialog;
            }
        return null;
    }

    /** Clicks on the event thread without waiting, since the click may open a modal dialog. */
    static void press(Container container, String buttonText) {
        for (AbstractButton button : all(container, AbstractButton.class))
            if (buttonText.equals(button.getText())) {
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        fail("no button " + buttonText);
    }

    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(all((Container) component, type));
        }
        return found;
    }

    static void disposeAll() {
        for (Window window : Window.getWindows())
            window.dispose();
    }
}
