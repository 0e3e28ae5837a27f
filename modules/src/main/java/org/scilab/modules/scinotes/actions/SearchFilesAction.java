/*
 * Drives a search across files. doAction gets a word from getWord, which subclasses may override,
 * and asks for a folder starting at the current file's folder. It then runs search, which walks
 * the folder tree and collects a Match for every line containing the word. Results appear in a
 * list dialog, where a double click asks the editor to open the match's file at its line. An empty
 * result shows an information dialog instead. The search runs on the calling thread before any
 * dialog opens.
 */
package org.scilab.modules.scinotes.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.scilab.modules.gui.messagebox.ScilabModalDialog;
import org.scilab.modules.scinotes.SciNotes;
import org.scilab.modules.scinotes.ScilabEditorPane;
import org.scilab.modules.scinotes.utils.SciNotesMessages;

/**
 * Asks for a word and a folder, lists the lines of the program's files under the folder that hold
 * the word, and opens the file of the line chosen (double click) at that line.
 */
public class SearchFilesAction extends DefaultAction {

    public SearchFilesAction(String label, SciNotes editor) {
        super(label, editor);
    }

    /** The word to search for, or null to cancel: asked, the word at the caret proposed. */
    protected String getWord() {
        ScilabEditorPane pane = getEditor().getTextPane();
        // With no open tab the input field starts empty, and cancelling the dialog returns null.
        return JOptionPane.showInputDialog(getEditor(), SciNotesMessages.SEARCH_WORD, pane == null ? "" : pane.getHelpableKeyword(false));
    }

    @Override
    public void doAction() {
        String word = getWord();
        // Both a cancel (null) and an empty entry stop here, so search never runs with an empty
        // word, which contains would match on every line.
        if (word == null || word.isEmpty()) {
            return;
        }
        ScilabEditorPane pane = getEditor().getTextPane();
        // An untitled pane or a name without a parent gives a null start folder, and JFileChooser
        // then opens on its default directory.
        JFileChooser chooser = new JFileChooser(pane == null || pane.getName() == null ? null : new File(pane.getName()).getParentFile());
        // Only folders can be chosen, because search walks a directory tree.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(getEditor()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<Match> matches = search(chooser.getSelectedFile().toPath(), word);
        if (matches.isEmpty()) {
            ScilabModalDialog.show(getEditor(), String.format(SciNotesMessages.NO_FILE_FOUND, word), SciNotesMessages.SEARCH_FILES,
                                   ScilabModalDialog.IconType.INFORMATION_ICON);
            return;
        }
        JList<Match> list = new JList<>(matches.toArray(new Match[0]));
        // The selection is read when the click happens; a single click only selects, and a double
        // click opens the file at the 1-based line stored in the Match.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Match match = list.getSelectedValue();
                if (e.getClickCount() == 2 && match != null) {
                    getEditor().openFile(match.file.toString(), match.line, null);
                }
            }
        });
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(getEditor()), SciNotesMessages.SEARCH_FILES + ": " + word);
        dialog.add(new JScrollPane(list));
        dialog.setSize(700, 400);
        dialog.setLocationRelativeTo(getEditor());
        dialog.setVisible(true);
    }

    /** The lines holding word in the files under folder whose names end with one of the program's extensions. */
    static List<Match> search(Path folder, String word) {
        List<Match> matches = new ArrayList<>();
        // Files.walk visits the folder and everything below it, and try-with-resources closes the
        // stream. Sorting the paths orders results by path, for example a/b.sce before a/c.sci.
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(SearchFilesAction::isScilabFile).sorted().forEach(file -> {
                try {
                    // readAllLines decodes as UTF-8, so a file that cannot be read or decoded adds
                    // no match but does not stop the walk.
                    List<String> lines = Files.readAllLines(file);
                    for (int i = 0; i < lines.size(); i++) {
                        if (lines.get(i).contains(word)) {
                            // The stored line is 1-based (i + 1), as openFile takes it, and the
                            // text is trimmed only for display.
                            matches.add(new Match(file, i + 1, lines.get(i).trim()));
                        }
                    }
                } catch (IOException e) {
                    // An unreadable file (or not UTF-8) holds no match.
                }
            });
        } catch (IOException e) {
            // An IOException from the walk returns the matches gathered so far, the same as a
            // normal end.
            return matches;
        }
        return matches;
    }

    private static boolean isScilabFile(Path file) {
        // The name is lowercased before the comparison, so FOO.SCE matches a lowercase extension.
        String name = file.getFileName().toString().toLowerCase();
        for (String extension : SciNotes.getScilabExtensions()) {
            if (name.endsWith(extension)) {
                // A matching name counts only for a regular file, so a folder named like a script
                // is skipped.
                return Files.isRegularFile(file);
            }
        }
        return false;
    }

    /** A line holding the word. */
    static final class Match {
        final Path file;
        final int line;
        final String text;

        Match(Path file, int line, String text) {
            this.file = file;
            this.line = line;
            this.text = text;
        }

        @Override
        public String toString() {
            // Each list row reads path:line: text, for example dir/a.sce:12: x = 1.
            return file + ":" + line + ": " + text;
        }
    }
}
