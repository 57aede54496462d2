/*
 * Asks the user, in a modal dialog, how a new recording should repeat. Radio buttons offer none,
 * daily, weekly, weekdays and weekends. Opening the dialog clears the stored choice, OK stores the
 * selected label, and getIteration returns it with "weekly" replaced by an English weekday name,
 * or "" when the dialog was cancelled or closed.
 */
package cysadex;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class IterationDialog extends JDialog implements ActionListener {
    /**
     * English weekday names indexed like the Calendar constants, 1 for Sunday to 7 for Saturday.
     */
    private static final String[] weekdays = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
    private static final String[] radioButtonLabels = new String[]{"none", "daily", "weekly", "weekdays", "weekends"};
    private final JRadioButton[] radioButtons;
    private String iteration;

    IterationDialog() {
        JPanel iterationPanel = new JPanel();
        iterationPanel.setBorder(BorderFactory.createTitledBorder("Select iteration"));
        iterationPanel.setLayout(new GridLayout(radioButtonLabels.length, 1));

        radioButtons = new JRadioButton[radioButtonLabels.length];
        ButtonGroup buttonGroup = new ButtonGroup();
        for (int i = 0; i < radioButtonLabels.length; ++i) {
            radioButtons[i] = new JRadioButton(radioButtonLabels[i]);
            radioButtons[i].setActionCommand(radioButtonLabels[i]);
            iterationPanel.add(radioButtons[i]);
            buttonGroup.add(radioButtons[i]);
        }
        // "none" is preselected only here. Since the buttons are reused, the last selection stays
        // for the next opening.
        radioButtons[0].setSelected(true);

        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        setTitle("Record");
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(iterationPanel);
        getContentPane().add(buttonPanel);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    @Override
    public final void setVisible(boolean visible) {
        // The choice is cleared on every opening, so closing by Cancel or the window frame leaves
        // "".
        if (visible)
            iteration = "";
        super.setVisible(visible);
    }

    public final void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            String newIteration = "";
            for (JRadioButton radioButton : radioButtons)
                if (radioButton.isSelected()) {
                    newIteration = radioButton.getActionCommand();
                    break;
                }
            iteration = newIteration;
            setVisible(false);
        }
        else if ("Cancel".equals(e.getActionCommand())) {
            setVisible(false);
        }
    }

    public final String getIteration(int programWeekday) {
        // For example, "weekly" with programWeekday 2 returns "Monday"; any other choice is
        // returned as stored.
        return "weekly".equals(iteration) ? weekdays[programWeekday] : iteration;
    }
}
