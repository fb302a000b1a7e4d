/*
 * End-to-end tests that open the wizard, press its buttons through WizardSupport and read pane
 * state back through reflection on private field names. Each test starts a fresh frame, and close
 * disposes it afterwards. Panes are addressed by their index in the frame's pane array, from 0 for
 * the list pane to 5 for the processing pane. Dialogs the program opens are answered by answer
 * futures set up before the click, and the messages they show are compared with expected texts.
 * Files go to a per-test temporary folder, and one test reaches a local archive server through the
 * proxies that startArchive sets.
 */
package beltenix;

import static beltenix.WizardSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import engine.JBeltenixOptions;
import engine.JPDBItemList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.jPDBAtom;
import parser.jPDBRegex;
import statistics.JPDBStatistics;
import statistics.JPDBStatisticsList;

class WizardTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    File tmp;
    private jMainFrame frame;

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            // Disposal runs on the event thread, as Swing requires for its components.
            edt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    /**
     * A null path makes a remote entry whose stored path is the literal "NA"; any other path makes
     * a local entry.
     */
    private static JPDBItemList.JPDBItem item(String id, String path) {
        JPDBItemList.JPDBItem item = new JPDBItemList.JPDBItem();
        item.sPDBID = id;
        item.isLocal = path != null;
        item.sPDBPath = path == null ? "NA" : path;
        return item;
    }

    /**
     * Adds entries straight to the shared item list and has the list pane redraw from it, skipping
     * the file dialogs. Both steps run on the event thread because updatePane changes Swing
     * components.
     */
    private void addItems(JPDBItemList.JPDBItem... items) throws Exception {
        edt(() -> {
            frame.iOptionMap.getItemList().addAll(Arrays.asList(items));
            pane(frame, 0).updatePane();
            return null;
        });
    }

    /**
     * Joins columns 0 and 1 of each row with "|", for example "1hpv|Local file". The table is
     * fetched by reflection off the event thread, while the rows are read on it.
     */
    private List<String> rows(jWizardBase pane, String table) throws Exception {
        DefaultTableModel model = ((jTablePro) field(pane, table)).getTableModel();
        return edt(() -> {
            List<String> rows = new java.util.ArrayList<>();
            for (int i = 0; i < model.getRowCount(); i++) {
                rows.add(model.getValueAt(i, 0) + "|" + model.getValueAt(i, 1));
            }
            return rows;
        });
    }

    private String title() throws Exception {
        return edt(frame::getTitle);
    }

    @Test
    void startShowsListPaneAndNextWalksAllPanesThenFinishCloses() throws Exception {
        frame = start();
        assertEquals("Please select a list of PDB input data", title());
        addItems(item("1hpv", localEntry("1hpv", tmp).getPath()));
        // The export pane does not let Next pass until it has a usable directory, so the path is
        // filled in before the walk.
        JTextField path = field(pane(frame, 3), "jTextPath");
        edt(() -> {
            path.setText(tmp.getPath());
            return null;
        });
        for (String t : new String[] {"Choose primary and secondary data to export",
                "Select statistic analysis to perform", "Choose your export options", "Summary", "Processing"}) {
            click(frame.nextButton);
            assertEquals(t, title());
        }
        javax.swing.ListModel<?> log = ((JList<?>) field(pane(frame, 5), "jListLog")).getModel();
        // The processing pane logs as it works. The test waits until the last log entry's private
        // sMessage reads "Process completed." and Finish is enabled. A failed reflective read
        // counts as not ready yet.
        waitFor(() -> {
            try {
                return log.getSize() > 0 && field(log.getElementAt(log.getSize() - 1), "sMessage")
                        .equals("Process completed.") && frame.finishButton.isEnabled();
            } catch (Exception e) {
                return false;
            }
        });
        // Previous from the last pane returns to Summary. Finish then disposes the frame, which
        // isDisplayable confirms.
        click(frame.previousButton);
        assertEquals("Summary", title());
        click(frame.finishButton);
        assertFalse(frame.isDisplayable());
    }

    @Test
    void listAddsLocalFilesRemovesSelectedClearsAndNeedsOneEntry() throws Exception {
        frame = start();
        jWizardBase list = pane(frame, 0);
        // The answer is registered before the click. With an empty list, Next shows a message and
        // the title stays on the list pane.
        var message = answer(ok());
        click(frame.nextButton);
        assertEquals(List.of("Please, insert at least one PDB."), answers(message));
        assertEquals("Please select a list of PDB input data", title());

        // Both files come from one multi-select chooser. Each appears as a local row, and the
        // counter label reads 2.
        answer(choose(localEntry("1hpv", tmp), localEntry("3al1", tmp)));
        click(field(list, "jButtonAdd"));
        assertEquals(List.of("1hpv|Local file", "3al1|Local file"), rows(list, "jTablePDB"));
        assertEquals("2 selected PDBs.", ((JLabel) field(list, "jLabelPDBs")).getText());

        edt(() -> {
            ((jTablePro) field(list, "jTablePDB")).setRowSelectionInterval(0, 0);
            return null;
        });
        // Only the selected first row is removed. Clear then empties the table, and the label
        // falls back to "no data".
        click(field(list, "jButtonRemove"));
        assertEquals(List.of("3al1|Local file"), rows(list, "jTablePDB"));
        click(field(list, "jButtonClear"));
        assertTrue(rows(list, "jTablePDB").isEmpty());
        assertEquals("no data", ((JLabel) field(list, "jLabelPDBs")).getText());
    }

    @Test
    void csvExportIsReadBackByImportAndAOneFieldLineStopsTheImport() throws Exception {
        frame = start();
        jWizardBase list = pane(frame, 0);
        // Mixed input: one local entry, and one remote entry whose id is upper case.
        addItems(item("1hpv", "/data/1hpv.pdb"), item("3AL1", null));
        File csv = new File(tmp, "list.csv");
        answer(choose(csv));
        click(field(list, "jButtonExport"));
        // Each entry becomes an "id,path" line. A remote entry's path is written as "null", not as
        // its stored "NA".
        assertEquals(List.of("1hpv,/data/1hpv.pdb", "3AL1,null"), Files.readAllLines(csv.toPath()));

        click(field(list, "jButtonClear"));
        answer(choose(csv));
        click(field(list, "jButtonImport"));
        // On import, "null" makes a remote row and any other path a local row with that path kept.
        assertEquals(List.of("1hpv|Local file", "3AL1|RCSB Item"), rows(list, "jTablePDB"));
        assertEquals("/data/1hpv.pdb", frame.iOptionMap.getItemList().get(0).sPDBPath);

        click(field(list, "jButtonClear"));
        // The line without a comma ends the import with a message. Only the line before it is
        // kept, and "2ABC" is never added.
        Files.write(csv.toPath(), List.of("1ABC,null", "broken", "2ABC,null"));
        var message = answer(choose(csv), ok());
        click(field(list, "jButtonImport"));
        answers(message);
        assertEquals(List.of("1ABC|RCSB Item"), rows(list, "jTablePDB"));

        // a location that cannot be written is reported
        message = answer(choose(new File(tmp, "missing" + File.separator + "list.csv")), ok());
        click(field(list, "jButtonExport"));
        // Index 0 holds the chooser's file name, and index 1 holds the error message.
        assertEquals("Unable to export the list!", answers(message).get(1));
    }

    @Test
    void pruneByHalfLeavesHalfTheList() throws Exception {
        frame = start();
        jWizardBase list = pane(frame, 0);
        // Four remote entries. With the confirmation dialog answered OK, Prune leaves two, and the
        // counter label follows.
        addItems(item("1AAA", null), item("1BBB", null), item("1CCC", null), item("1DDD", null));
        answer(ok());
        click(field(list, "jButtonPrune"));
        assertEquals(2, frame.iOptionMap.getItemList().size());
        assertEquals("2 selected PDBs.", ((JLabel) field(list, "jLabelPDBs")).getText());
    }

    /**
     * In one event-thread call, types the query into the search dialog, runs the search, records
     * the status label and then presses the named button. Checked exceptions are wrapped because
     * Function cannot throw them.
     */
    private static java.util.function.Function<JDialog, String> search(String query, String button) {
        return d -> {
            try {
                ((JTextArea) field(d, "jTextSearch")).setText(query);
                ((JButton) field(d, "jButtonSearch")).doClick();
                String status = ((JLabel) field(d, "jLabelStatus")).getText();
                ((JButton) field(d, button)).doClick();
                return status;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Wraps the words in the XML keyword query that the search dialog's text area takes.
     */
    private static String keywords(String words) {
        return "<orgPdbQuery><queryType>org.pdb.query.simple.AdvancedKeywordQuery</queryType><keywords>"
                + words + "</keywords></orgPdbQuery>";
    }

    @Test
    void rcsbSearchAddsAndRemovesTheEntriesWhoseHeadersHoldTheKeyword() throws Exception {
        // The archive server answers the searches. Each of "protease" and "peptide" finds exactly
        // one entry, and Add appends it as a remote row.
        startArchive();
        frame = start();
        jWizardBase list = pane(frame, 0);
        JButton searchButton = field(list, "jButtonSearch");
        var found = answer(search(keywords("protease"), "jButtonAdd"));
        click(searchButton);
        assertEquals(List.of("1 results!"), answers(found));
        found = answer(search(keywords("peptide"), "jButtonAdd"));
        click(searchButton);
        assertEquals(List.of("1 results!"), answers(found));
        assertEquals(List.of("1HPV|RCSB Item", "3AL1|RCSB Item"), rows(list, "jTablePDB"));

        // Repeating the "protease" search and pressing Remove drops only the entry it finds.
        found = answer(search(keywords("protease"), "jButtonRemove"));
        click(searchButton);
        answers(found);
        assertEquals(List.of("3AL1|RCSB Item"), rows(list, "jTablePDB"));

        // Two dialogs are answered in order: an empty query gives the status "no data", and an
        // unmatched keyword gives "No data". Closing adds nothing, so one entry remains.
        found = answer(search("", "jButtonClose"), search(keywords("kinase"), "jButtonClose"));
        click(searchButton);
        click(searchButton);
        assertEquals(List.of("no data", "No data"), answers(found));
        assertEquals(1, frame.iOptionMap.getItemList().size());
    }

    /**
     * The name and regex fields belong to the structure pane and are filled while its add dialog
     * is open. OK then closes that dialog.
     */
    private static java.util.function.Function<JDialog, String> regex(jWizardBase pane, String name, String regex) {
        return d -> {
            try {
                ((JTextField) field(pane, "jTextName")).setText(name);
                ((JTextField) field(pane, "jTextRegex")).setText(regex);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return reply(JOptionPane.OK_OPTION).apply(d);
        };
    }

    @Test
    void structureChoiceStoresModelTypesAndValidatedRegexes() throws Exception {
        frame = start();
        addItems(item("1AAA", null));
        click(frame.nextButton);
        jWizardBase structure = pane(frame, 1);
        jComboCheck types = field(structure, "jComboStructureExport");
        // Model combo index 1 is later stored as UseDSSP true. Unticking type 0 and then inverting
        // leaves type 0 ticked and type 1 unticked, so inversion flips every tick.
        edt(() -> {
            ((JComboBox<?>) field(structure, "jComboSSModel")).setSelectedIndex(1);
            types.setSelectionStatus(0, false);
            return null;
        });
        click(field(structure, "jButtonInvertSelection"));
        assertTrue(types.isSelected(0) && !types.isSelected(1));

        click(field(structure, "jCheckExportCustom"));
        // The answers alternate between the regex dialog and error messages. An empty name is
        // refused, then the pattern "([" fails to compile and is refused, and the third attempt is
        // accepted.
        var messages = answer(regex(structure, "", "LL"), ok(), regex(structure, "leu", "(["), ok(),
                regex(structure, "leu", "LL"));
        click(field(structure, "jButtonCustomAdd"));
        assertEquals(List.of("", "Please, insert regex and name", "", "Please, insert a valid regex", ""),
                answers(messages));
        answer(regex(structure, "two leu", "LL+"));
        click(field(structure, "jButtonCustomAdd"));
        edt(() -> {
            ((jTablePro) field(structure, "jTableCustom")).setRowSelectionInterval(0, 0);
            return null;
        });
        // Editing the selected first row replaces both its name and its pattern, while the other
        // row is unchanged.
        answer(regex(structure, "leu", "L{2}"));
        click(field(structure, "jButtonCustomEdit"));
        assertEquals(List.of("leu|L{2}", "two leu|LL+"), rows(structure, "jTableCustom"));
        edt(() -> {
            ((jTablePro) field(structure, "jTableCustom")).setRowSelectionInterval(0, 0);
            return null;
        });
        click(field(structure, "jButtonCustomRemove"));
        assertEquals(List.of("two leu|LL+"), rows(structure, "jTableCustom"));

        // Leaving the pane writes the choices into the options. Exactly one regex remains after
        // the removal.
        click(frame.nextButton);
        JBeltenixOptions options = frame.iOptionMap;
        assertEquals(true, options.getOption("UseDSSP", false));
        assertEquals(true, options.getOption("ExportStructureHelix_Alpha", false));
        assertEquals(false, options.getOption("ExportStructureHelix_310", true));
        assertEquals(1, options.<jPDBRegex>getOption("CustomExport", null).size());

        // unticking custom export afterwards switches it off again
        click(frame.previousButton);
        // With the table cleared and the check box unticked, Next removes the CustomExport option,
        // so it reads back as null.
        click(field(structure, "jButtonCustomClear"));
        assertTrue(rows(structure, "jTableCustom").isEmpty());
        click(field(structure, "jCheckExportCustom"));
        click(frame.nextButton);
        assertNull(options.getOption("CustomExport", null));
    }

    @Test
    void statisticsTreeOffersTenAnalysesAndTheOptionsDialogChecksNumbers() throws Exception {
        frame = start();
        addItems(item("1AAA", null));
        click(frame.nextButton);
        click(frame.nextButton);
        jWizardBase statistics = pane(frame, 2);
        // The tree holds a Distributions group and a Correlations group. Names are compared by
        // prefix because a leaf's name can carry option suffixes, as in "Atom Distance_1_CA-CA".
        jWizardStatisticsPane.jTreeStatistics tree = field(statistics, "jTreeStatistics");
        List<String> names = edt(() -> {
            List<String> all = new java.util.ArrayList<>();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) group.getChildAt(j);
                    all.add(group + ": " + ((JPDBStatistics) leaf.getUserObject()).getName());
                }
            }
            return all;
        });
        String[] expected = {"Distributions: Atom Distance", "Distributions: Bond angle", "Distributions: Dihedral angle",
            "Distributions: Gr bonded", "Distributions: Gr non bonded", "Correlations: Teta(+), Teta(-)",
            "Correlations: R1-3, Teta", "Correlations: Phi, Teta(+)", "Correlations: Phi, Teta, R1-4(+)",
            "Correlations: Phi, Psi"};
        assertEquals(10, names.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(names.get(i).startsWith(expected[i]), names.get(i));
        }

        edt(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            DefaultMutableTreeNode first = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0);
            // Selecting the first leaf and pressing Add opens that analysis's options dialog.
            tree.setSelectionPath(new TreePath(first.getPath()));
            return null;
        });
        // Putting "abc" in text field 1 is refused with "Invalid parameters definition" and the
        // dialog comes back. "10" is then accepted and becomes the first variable's iMax.
        var messages = answer(d -> {
            find(d, JTextField.class, 1).setText("abc");
            return reply(JOptionPane.OK_OPTION).apply(d);
        }, ok(), d -> {
            find(d, JTextField.class, 1).setText("10");
            return reply(JOptionPane.OK_OPTION).apply(d);
        });
        click(field(statistics, "jButtonAdd"));
        assertEquals("Invalid parameters definition", answers(messages).get(1));
        JPDBStatisticsList selected = field(statistics, "iSelectedList");
        assertEquals(10, selected.get(0).getVariables()[0].iMax);

        // Add All appends all ten analyses to the one already chosen, making 11. Removing list row
        // 0 brings the count back to 10.
        click(field(statistics, "jButtonAddAll"));
        assertEquals(11, selected.size());
        JList<?> list = field(statistics, "jListStatistics");
        edt(() -> {
            list.setSelectedIndex(0);
            return null;
        });
        click(field(statistics, "jButtonRemove"));
        assertEquals(10, selected.size());

        JTextField temperature = field(statistics, "jTextTemperature");
        edt(() -> {
            // With a non-numeric temperature, Next shows a message and stays. After the BI check
            // box is clicked, Next passes and the ten analyses are stored.
            temperature.setText("3x");
            return null;
        });
        answer(ok());
        click(frame.nextButton);
        assertEquals("Select statistic analysis to perform", title());
        click(field(statistics, "jCheckBI"));
        click(frame.nextButton);
        assertEquals("Choose your export options", title());
        assertEquals(10, frame.iOptionMap.<JPDBStatisticsList>getOption("StatisticsList", null).size());

        click(frame.previousButton);
        // Removing every analysis and moving on clears the StatisticsList option.
        click(field(statistics, "jButtonRemoveAll"));
        click(frame.nextButton);
        assertNull(frame.iOptionMap.getOption("StatisticsList", null));
    }

    @Test
    void exportChoiceNeedsDirectoryAndFolderAndStoresTheAtoms() throws Exception {
        frame = start();
        jWizardBase export = pane(frame, 3);
        JTextField path = field(export, "jTextPath");
        JTextField folder = field(export, "jTextFolder");
        // The folder field starts with a default name beginning "Results_".
        assertTrue(folder.getText().startsWith("Results_"));
        frame.iOptionMap.getItemList().add(item("1AAA", null));
        edt(() -> {
            // The entry is added without a redraw, and the jump skips the earlier panes' checks.
            // With an empty path, Next stays on the export pane.
            frame.jumpToPane("Choose your export options");
            path.setText("");
            return null;
        });
        click(frame.nextButton);
        assertEquals("Choose your export options", title());

        jComboCheck atoms = field(export, "jComboCustomAtoms");
        edt(() -> {
            path.setText(tmp.getPath());
            ((JComboBox<?>) field(export, "jComboAtoms")).setSelectedIndex(1);
            atoms.setSelectionStatus(1, true);
            return null;
        });
        click(frame.nextButton);
        assertEquals("Summary", title());
        assertEquals(tmp.getPath() + File.separator, frame.iOptionMap.getOption("ExportDir", ""));
        jPDBAtom.jAtomBitmask mask = frame.iOptionMap.getOption("Bitmask", null);
        assertTrue(mask.isEnable(" CA ") && !mask.isEnable(" N  "));

        click(frame.previousButton);
        edt(() -> {
            ((JComboBox<?>) field(export, "jComboAtoms")).setSelectedIndex(0);
            return null;
        });
        click(frame.nextButton);
        assertNull(frame.iOptionMap.getOption("Bitmask", null));
    }

    /**
     * Fills the options with one remote and one local entry, one helix type, one named regex, two
     * statistics built with null options, and an export folder.
     */
    private void fillOptions(JBeltenixOptions options) throws Exception {
        options.getItemList().add(item("1HPV", null));
        options.getItemList().add(item("3al1", "/data/3al1.pdb"));
        options.setOption("ExportStructureHelix_Alpha", true);
        jPDBRegex regexes = new jPDBRegex();
        regexes.add("leu", "LL");
        options.setOption("CustomExport", regexes);
        JPDBStatisticsList statistics = new JPDBStatisticsList();
        statistics.add(new statistics.JDistributionAtomDistance(null));
        statistics.add(new statistics.JCorrelationPhiPsi(null));
        options.setOption("StatisticsList", statistics);
        options.setOption("ExportDir", tmp.getPath() + File.separator);
        options.setOption("ExportFolder", "Out");
    }

    @Test
    void summaryListsInputsFragmentsAndStatisticsAndSavesSettingsInDevelopMode() throws Exception {
        // The frame runs with -develop. The summary lists the input count, each fragment type,
        // each regex as "name (pattern)" and each statistic by getName; its save button writes the
        // settings as XML.
        frame = start("-develop");
        fillOptions(frame.iOptionMap);
        edt(() -> {
            frame.jumpToPane("Summary");
            return null;
        });
        String summary = ((JTextArea) field(pane(frame, 4), "jTextSummary")).getText();
        assertEquals("Number of input files: 2\n\nFragments to export:\n - Helix_Alpha\n - leu (LL)\n\n"
                + "Selected statistics:\n - Atom Distance_1_CA-CA\n - Phi, Psi\n", summary);

        File xml = new File(tmp, "settings.xml");
        answer(choose(xml));
        click(field(pane(frame, 4), "jButtonSave"));
        assertTrue(Files.readString(xml.toPath()).contains("<regex name=\"leu\">LL</regex>"));
    }

    @Test
    void loadingSavedSettingsFillsEveryPaneAndJumpsToSummary() throws Exception {
        JBeltenixOptions saved = new JBeltenixOptions();
        fillOptions(saved);
        saved.setOption("UseDSSP", true);
        File xml = new File(tmp, "saved.xml");
        // Settings are saved outside the program, then opened from the list pane. Every pane fills
        // from them, and the wizard jumps straight to Summary.
        assertTrue(saved.saveXML(xml));

        frame = start("-develop");
        answer(choose(xml));
        click(field(pane(frame, 0), "jButtonOpen"));
        assertEquals("Summary", title());
        // a local entry is saved by its path alone
        assertEquals(List.of("1HPV|RCSB Item", "NA|Local file"), rows(pane(frame, 0), "jTablePDB"));
        // The local entry's path survives the round trip, even though its row shows "NA" as the
        // id.
        assertEquals("/data/3al1.pdb", frame.iOptionMap.getItemList().get(1).sPDBPath);
        assertEquals(List.of("leu|LL"), rows(pane(frame, 1), "jTableCustom"));
        // UseDSSP true comes back as model combo index 1, the same mapping the structure test
        // checks. The two saved statistics give two list rows.
        assertEquals(1, ((JComboBox<?>) field(pane(frame, 1), "jComboSSModel")).getSelectedIndex());
        assertTrue(((JCheckBox) field(pane(frame, 1), "jCheckExportCustom")).isSelected());
        assertEquals(2, ((JList<?>) field(pane(frame, 2), "jListStatistics")).getModel().getSize());
        assertEquals("Out", ((JTextField) field(pane(frame, 3), "jTextFolder")).getText());
        assertTrue(((JTextArea) field(pane(frame, 4), "jTextSummary")).getText().contains(" - Phi, Psi"));
    }
}
