package engine;

import static beltenix.WizardSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import beltenix.jMainFrame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.jPDBAtom;
import parser.jPDBRegex;
import parser.jPDBSStructure;
import statistics.*;

class ProcessingTest {

    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    @TempDir
    File tmp;

    @BeforeAll
    static void listen() {
        jTaskLog.getInstance().addLogListener((sMessage, iEvent) -> LOG.add(iEvent + " " + sMessage));
    }

    private static JPDBItemList.JPDBItem item(String id, File local) {
        JPDBItemList.JPDBItem item = new JPDBItemList.JPDBItem();
        item.sPDBID = id;
        item.isLocal = local != null;
        item.sPDBPath = local == null ? "NA" : local.getPath();
        return item;
    }

    /** Options as the panes store them: every structure type, regex "leu" = LL, results in tmp/Out. */
    private JBeltenixOptions options(boolean bDSSP, JPDBItemList.JPDBItem... items) {
        JBeltenixOptions options = new JBeltenixOptions();
        options.getItemList().addAll(Arrays.asList(items));
        options.setOption("UseDSSP", bDSSP);
        for (jPDBSStructure.eStructureType type : jPDBSStructure.eStructureType.values()) {
            options.setOption("ExportStructure" + type.name(), true);
        }
        jPDBRegex regexes = new jPDBRegex();
        regexes.add("leu", "LL");
        options.setOption("CustomExport", regexes);
        options.setOption("ExportDir", tmp.getPath() + File.separator);
        options.setOption("ExportFolder", "Out");
        return options;
    }

    private static JPDBStatisticsList allStatistics(boolean bBI) throws Exception {
        jTaskOptions amino = new jTaskOptions();
        JDistributionAA.jAminoList all = new JDistributionAA.jAminoList("ALA;GLY;ILE;LEU;VAL;PRO;THR;ASP;GLU;ARG;LYS");
        amino.setOption("AA List A", all);
        amino.setOption("AA List B", all);
        JPDBStatisticsList list = new JPDBStatisticsList();
        list.addAll(List.of(new JDistributionAtomDistance(null), new JDistributionBondAngle(null),
                new JDistributionDihedralAngle(null), new JDistributionGrBonded(amino),
                new JDistributionGrNonBonded(amino), new JCorrelationTeta(null), new JCorrelationR13Teta(null),
                new JCorrelationPhiTeta(null), new JCorrelationR14PhiTeta(null), new JCorrelationPhiPsi(null)));
        list.setCalculateBI(bBI);
        return list;
    }

    private File out(String path) {
        return new File(tmp, "Out" + File.separator + path);
    }

    private List<String> names(String folder) {
        String[] names = out(folder).list();
        return names == null ? List.of() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    private static List<double[]> table(File dat) throws Exception {
        try (Stream<String> lines = Files.lines(dat.toPath())) {
            return lines.map(l -> Arrays.stream(l.trim().split("\\s+"))
                    .mapToDouble(v -> v.equals("infinite") ? Double.POSITIVE_INFINITY : Double.parseDouble(v))
                    .toArray()).collect(Collectors.toList());
        }
    }

    @Test
    void processingPaneFetchesArchiveEntriesAndWritesFragmentsAndStatistics() throws Exception {
        startArchive();
        Files.deleteIfExists(Path.of("cache", "1HPV.pdb"));
        Files.deleteIfExists(Path.of("cache", "3AL1.pdb"));
        Files.deleteIfExists(Path.of("cache", "9ZZZ.pdb"));
        jMainFrame frame = start();
        File gone = new File(tmp, "gone.pdb");
        JBeltenixOptions options = options(false, item("1HPV", null), item("3AL1", null), item("gone", gone), item("9ZZZ", null));
        JPDBStatisticsList statistics = new JPDBStatisticsList();
        statistics.add(new JDistributionAtomDistance(null));
        options.setOption("StatisticsList", statistics);
        // the pane's labels, buttons and dialogs are only changed on the event thread
        List<String> offEventThread = new CopyOnWriteArrayList<>();
        javax.swing.RepaintManager.setCurrentManager(new javax.swing.RepaintManager() {
            @Override
            public void addDirtyRegion(javax.swing.JComponent c, int x, int y, int w, int h) {
                if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
                    offEventThread.add(c.getClass().getName());
                }
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        edt(() -> {
            frame.iOptionMap = options;
            frame.jumpToPane("Summary");
            frame.nextButton.doClick();
            return null;
        });
        waitFor(() -> out("Statistics/HlxAlpha/Atom_Distance_1_CA-CA.dat").exists() && frame.finishButton.isEnabled());
        javax.swing.RepaintManager.setCurrentManager(null);
        assertEquals(List.of(), offEventThread);
        // the log shows warnings yellow and errors red
        javax.swing.JList<Object> log = field(pane(frame, 5), "jListLog");
        List<java.awt.Color> colours = edt(() -> {
            List<java.awt.Color> all = new java.util.ArrayList<>();
            for (int i = 0; i < log.getModel().getSize(); i++) {
                all.add(log.getCellRenderer().getListCellRendererComponent(log,
                        log.getModel().getElementAt(i), i, false, false).getBackground());
            }
            frame.dispose();
            return all;
        });
        assertTrue(colours.contains(java.awt.Color.YELLOW) && colours.contains(java.awt.Color.RED));
        assertTrue(LOG.contains("iLogSevere " + gone.getPath() + " (No such file or directory)"));

        assertTrue(new File("cache/1HPV.pdb").exists() && new File("cache/3AL1.pdb").exists());
        // an entry the archive lacks is reported and leaves nothing in the cache
        assertTrue(LOG.contains("iLogSevere 9ZZZ: Unable to retrieve PDB file!"));
        assertFalse(new File("cache/9ZZZ.pdb").exists());
        assertEquals(2, names("HlxAlpha").size());
        assertTrue(names("HlxAlpha").get(0).matches("1HPV_Model1_A-\\d+\\.pdb"));
        List<String> helix = Files.readAllLines(out("HlxAlpha/" + names("HlxAlpha").get(0)).toPath());
        assertTrue(helix.get(0).startsWith("HELIX    1   1 ARG A   87  LEU A   90"));
        assertTrue(helix.stream().skip(1).allMatch(l -> l.startsWith("ATOM") && l.charAt(21) == 'A'
                && Integer.parseInt(l.substring(22, 26).trim()) >= 87 && Integer.parseInt(l.substring(22, 26).trim()) <= 90));
        assertFalse(names("Sheet").isEmpty());
        assertTrue(names("Strand").stream().anyMatch(n -> n.contains("_B-")));
        // 3AL1 has no sheet and ACE caps: its custom hits are still written
        assertTrue(names("Custom/leu").stream().anyMatch(n -> n.startsWith("1HPV_Model1_")));
        assertTrue(names("Custom/leu").stream().anyMatch(n -> n.startsWith("3AL1_Model1_")));
        assertTrue(out("Statistics/Custom/leu/Atom_Distance_1_CA-CA.dat").exists());
        assertTrue(LOG.stream().anyMatch(l -> l.startsWith("iLogWarning 3AL1: Alternative location found")));
    }

    @Test
    void dsspModeFetchesTheDsspFileAndGivesStructuresToEveryChain() throws Exception {
        startArchive();
        Files.deleteIfExists(Path.of("cache", "1HPV.dssp"));
        assertTrue(new JBeltenixWorker(options(true, item("1hpv", localEntry("1hpv", tmp)))).execute());
        assertTrue(new File("cache/1HPV.dssp").exists());
        for (String type : new String[] {"Strand", "Turn", "HlxAlpha"}) {
            assertTrue(names(type).stream().anyMatch(n -> n.contains("_A-")), type);
            assertTrue(names(type).stream().anyMatch(n -> n.contains("_B-")), type);
        }
        // DSSP bends (S) are kept as Bend; each chain's last run (a one-residue coil at PHE 99) is added too
        assertFalse(names("Bend").isEmpty());
        for (String chain : new String[] {"A", "B"}) {
            assertTrue(names("Coil").stream().anyMatch(n -> {
                try {
                    return Files.readAllLines(out("Coil/" + n).toPath()).stream().anyMatch(l -> l.startsWith("ATOM")
                            && l.startsWith("PHE " + chain + "  99", 17));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }), chain);
        }
    }

    @Test
    void aLocalFileWithAShortHeaderAndANumberingGapKeepsItsIdAndFragmentRanges() throws Exception {
        File edited = new File(tmp, "edited.pdb");
        // the HEADER ends at its ID (column 66) and THR 91 of chain A is left out
        Files.write(edited.toPath(), Files.readAllLines(localEntry("1hpv", tmp).toPath()).stream()
                .filter(l -> !(l.startsWith("ATOM") && l.startsWith("A  91", 21)))
                .map(l -> l.startsWith("HEADER") ? l.substring(0, 66) : l)
                .collect(Collectors.toList()));
        assertTrue(new JBeltenixWorker(options(false, item("edited", edited))).execute());

        List<String> helices = names("HlxAlpha");
        assertEquals(2, helices.size());
        for (String line : Files.readAllLines(out("HlxAlpha/" + helices.get(0)).toPath())) {
            if (line.startsWith("ATOM")) {
                assertTrue(Integer.parseInt(line.substring(22, 26).trim()) <= 90, line);
            }
        }
        assertTrue(helices.get(0).startsWith("1HPV_Model1_A-"), helices.toString());
    }

    @Test
    void alternateLocationsGiveOneFileEachAndCustomAtomsAreKeptAlone() throws Exception {
        JBeltenixOptions options = options(false, item("3al1", localEntry("3al1", tmp)));
        options.setOption("ExcludeAltLoc", false);
        jPDBAtom.jAtomBitmask mask = new jPDBAtom.jAtomBitmask();
        mask.enable(jPDBAtom.jAtomBitmask.jAtom.iAtomCA);
        options.setOption("Bitmask", mask);
        assertTrue(new JBeltenixWorker(options).execute());

        // the first location found (A) keeps the plain name, the others get their letter
        List<String> helices = names("HlxAlpha");
        assertEquals(6, helices.size());
        assertTrue(helices.get(0).matches("3AL1_Model1_A-\\d+\\.pdb") && helices.get(2).endsWith("C.pdb"), helices.toString());
        for (String name : helices) {
            char altLoc = Character.isLetter(name.charAt(name.length() - 5)) ? name.charAt(name.length() - 5) : 'A';
            for (String line : Files.readAllLines(out("HlxAlpha/" + name).toPath())) {
                if (line.startsWith("ATOM")) {
                    assertEquals(" CA ", line.substring(12, 16));
                    assertTrue(line.charAt(16) == ' ' || line.charAt(16) == altLoc, line);
                }
            }
        }
    }

    @Test
    void everyStatisticWritesValuesComputedFromTheEntry() throws Exception {
        JBeltenixOptions options = options(false, item("1hpv", localEntry("1hpv", tmp)));
        JPDBStatisticsList statistics = allStatistics(true);
        statistics.setBITemperature(300);
        options.setOption("StatisticsList", statistics);
        assertTrue(new JBeltenixWorker(options).execute());
        assertTrue(statistics.export(tmp.getPath() + File.separator + "Out"));

        String[] files = out("Statistics/PDB").list();
        assertEquals(10, files.length);
        for (String name : files) {
            List<double[]> rows = table(out("Statistics/PDB/" + name));
            // the count column follows the axes
            int column = name.matches("(Atom|Bond|Dihedral|Gr).*") ? 1 : name.startsWith("Phi_Teta_R1-4") ? 3 : 2;
            assertTrue(rows.stream().mapToDouble(r -> r[column]).sum() > 50, name);
        }

        // CA(i)-CA(i+1) peaks at 3.8 A; columns: bin, count, density, normalised, Boltzmann
        List<double[]> distance = table(out("Statistics/PDB/Atom_Distance_1_CA-CA.dat"));
        double[] peak = distance.stream().max((a, b) -> Double.compare(a[1], b[1])).get();
        assertEquals(3.8, peak[0], 0.05);
        assertEquals(5, peak.length);

        // helices gather near (-60, -45) in Phi/Psi; columns: phi, psi, count, density, Boltzmann
        List<double[]> phiPsi = table(out("Statistics/HlxAlpha/Phi_Psi.dat"));
        assertTrue(phiPsi.stream().filter(r -> r[0] > -80 && r[0] < -50 && r[1] > -60 && r[1] < -15)
                .mapToDouble(r -> r[2]).sum() >= 2);
        assertEquals(5, phiPsi.get(0).length);
        // helices 87-90 of both chains: Phi/Psi of 88 and 89 need no atom past 90
        assertEquals(4, phiPsi.stream().mapToDouble(r -> r[2]).sum());
        // ordered pairs from ARG, LEU to a later ARG, LEU (ASN 88 is not listed): 87-89, 87-90, 89-90
        assertEquals(6, table(out("Statistics/HlxAlpha/" + names("Statistics/HlxAlpha").stream()
                .filter(n -> n.startsWith("Gr_bonded")).findFirst().get())).stream().mapToDouble(r -> r[1]).sum());

        // R1-4 comes first, then Phi and Teta
        for (double[] row : table(out("Statistics/PDB/Phi_Teta_R1-4(+).dat"))) {
            assertTrue(row[0] >= 2 && row[0] <= 20 && row[2] >= 0 && row[2] <= 180, Arrays.toString(row));
        }
    }

    @Test
    void savedSettingsFileRunsAsACall() throws Exception {
        File xml = new File(tmp, "settings.xml");
        JBeltenixOptions options = options(false, item("1hpv", localEntry("1hpv", tmp)));
        options.setOption("StatisticsList", allStatistics(false));
        assertTrue(options.saveXML(xml));
        String settings = Files.readString(xml.toPath());
        Files.writeString(xml.toPath(), settings.replace("<iOptions>",
                "<iOptions><variable name=\"Cache\" type=\"parser.JPDBCacheLocal\"></variable>"));
        assertNull(JBeltenixOptions.loadXML(xml).getOption("Cache", (Object) null));

        assertTrue(new JBeltenixWorker(xml).execute());
        assertEquals(2, names("HlxAlpha").size());
        assertFalse(names("Custom/leu").isEmpty());
    }
}
