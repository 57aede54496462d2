/*
 * Manual check that opens the repeat dialog over an empty frame and prints the choice, with
 * "weekly" printed as "Sunday".
 */
package cysadex;

import javax.swing.JFrame;

public final class MainTest extends JFrame {
    MainTest() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
        IterationDialog iterationDialog = new IterationDialog();
        iterationDialog.setVisible(true);
        System.out.println(iterationDialog.getIteration(1));
    }

    public static final void main(String[] args) throws Exception {
        new MainTest();
    }
}
