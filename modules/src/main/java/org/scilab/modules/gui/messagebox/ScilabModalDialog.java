package org.scilab.modules.gui.messagebox;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A modal message box: show blocks until the user answers and returns the answer.
 */
public final class ScilabModalDialog {

    /** The answer given. */
    public enum AnswerOption { YES_OPTION, NO_OPTION, OK_OPTION, CANCEL_OPTION, CLOSED_OPTION }

    /** The icon shown. */
    public enum IconType {
        ERROR_ICON(JOptionPane.ERROR_MESSAGE), INFORMATION_ICON(JOptionPane.INFORMATION_MESSAGE),
        QUESTION_ICON(JOptionPane.QUESTION_MESSAGE), WARNING_ICON(JOptionPane.WARNING_MESSAGE);

        private final int type;

        IconType(int type) {
            this.type = type;
        }
    }

    /** The buttons offered, with the answer each gives. */
    public enum ButtonType {
        OK(AnswerOption.OK_OPTION), YES_NO(AnswerOption.YES_OPTION, AnswerOption.NO_OPTION),
        YES_NO_CANCEL(AnswerOption.YES_OPTION, AnswerOption.NO_OPTION, AnswerOption.CANCEL_OPTION),
        OK_CANCEL(AnswerOption.OK_OPTION, AnswerOption.CANCEL_OPTION);

        private final AnswerOption[] answers;

        ButtonType(AnswerOption... answers) {
            this.answers = answers;
        }
    }

    private static final String[] LABELS = {"Yes", "No", "OK", "Cancel"};

    private ScilabModalDialog() { }

    /** Shows a message with an OK button and waits until it is closed. */
    public static AnswerOption show(Component parent, String message, String title, IconType icon) {
        return show(parent, message, title, icon, ButtonType.OK);
    }

    /** Shows a question with the given buttons and returns the one pressed (CLOSED_OPTION if none). */
    public static AnswerOption show(Component parent, String message, String title, IconType icon, ButtonType buttons) {
        String[] labels = new String[buttons.answers.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LABELS[buttons.answers[i].ordinal()];
        }
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, icon.type, null, labels, labels[0]);
        return choice < 0 ? AnswerOption.CLOSED_OPTION : buttons.answers[choice];
    }
}
