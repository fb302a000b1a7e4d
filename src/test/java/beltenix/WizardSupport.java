/*
 * Runs the program inside the test JVM and operates it from the test thread. start calls main and
 * polls until a new wizard frame appears. edt and click pass work to the Swing event thread and
 * wait for the result. answer starts a daemon thread that waits for each new modal dialog in turn
 * and applies an action such as reply or choose to it, so a test must call answer before the click
 * that opens the dialog. field reads private fields by reflection, while localEntry and
 * startArchive supply PDB files, either unpacked locally or through a server process reached via
 * the JVM's proxy properties.
 */
package beltenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the wizard as a user does: starts it, clicks, and answers the modal dialogs it opens.
 */
public final class WizardSupport {

    /**
     * Base folder for the stubs tree: the project.root system property, or else the working
     * directory.
     */
    public static final Path ROOT = Paths.get(System.getProperty("project.root", ".")).toAbsolutePath();
    /**
     * One server process shared by every test in the JVM; it is null until startArchive first
     * runs.
     */
    private static Process iArchive = null;

    private WizardSupport() {
    }

    /** Starts the program as its main does and returns the wizard window it opens. */
    public static jMainFrame start(String... args) throws Exception {
        // Frames already open are recorded by identity, so a frame left over from an earlier test
        // is not taken for the new one.
        Set<Frame> before = Collections.newSetFromMap(new IdentityHashMap<>());
        before.addAll(Arrays.asList(Frame.getFrames()));
        // main only queues the frame's creation on the event thread and returns, so the frame has
        // to be polled for.
        JBeltenix.main(args);
        jMainFrame[] found = new jMainFrame[1];
        // The one-element array lets the lambda hand back its find. When several new frames show,
        // the last one in getFrames order wins.
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof jMainFrame && f.isShowing() && !before.contains(f)) {
                    found[0] = (jMainFrame) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the action on the event thread; fails when it is still blocked after a minute. */
    public static <T> T edt(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any throwable from the action, assertion errors included, completes the future
        // exceptionally, so the failure reaches the calling test.
        SwingUtilities.invokeLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // If the action opens a modal dialog, the call does not return until the dialog
            // closes, so the matching answer must already be running or this times out after 60
            // seconds.
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // A checked or runtime exception from the action is rethrown as it is. An Error cause
            // stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public static void click(AbstractButton button) throws Exception {
        edt(() -> {
            // doClick runs the button's listeners at once, so a modal dialog they open holds up
            // this call until it is answered.
            button.doClick();
            return null;
        });
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to a minute, then fails with an AssertionError so the timeout
        // shows as a test failure.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Answers the next modal dialogs in order, each with its own action run on the event thread;
     * the future holds what each action returned.
     */
    @SafeVarargs
    public static CompletableFuture<List<String>> answer(Function<JDialog, String>... actions) {
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Windows open before the click count as already seen, so only dialogs opened later are
        // answered.
        seen.addAll(Arrays.asList(Window.getWindows()));
        CompletableFuture<List<String>> result = new CompletableFuture<>();
        // A separate thread is needed because the test thread is blocked in the click that opens
        // the dialog.
        Thread t = new Thread(() -> {
            List<String> answers = new ArrayList<>();
            try {
                for (Function<JDialog, String> action : actions) {
                    JDialog[] dialog = new JDialog[1];
                    waitFor(() -> {
                        for (Window w : Window.getWindows()) {
                            // When several new dialogs are showing, the last one in getWindows
                            // order is taken.
                            if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
                                dialog[0] = (JDialog) w;
                            }
                        }
                        return dialog[0] != null;
                    });
                    // The handled dialog joins the seen set, so the next action waits for a
                    // different window even while this one is still closing.
                    seen.add(dialog[0]);
                    // The action runs on the event thread while the modal dialog's own event loop
                    // is dispatching, so it can work the dialog even though the original click has
                    // not returned.
                    answers.add(edt(() -> action.apply(dialog[0])));
                }
                result.complete(answers);
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A daemon thread, so a dialog that never appears does not keep the JVM alive; waitFor's
        // timeout then completes the future exceptionally.
        t.setDaemon(true);
        t.start();
        return result;
    }

    public static List<String> answers(CompletableFuture<List<String>> future) throws Exception {
        // Waits up to 60 seconds for every answer. A failed action comes back as an
        // ExecutionException.
        return future.get(60, TimeUnit.SECONDS);
    }

    /** Closes an option pane with the given value and returns its message. */
    public static Function<JDialog, String> reply(Object value) {
        return d -> {
            // Takes the first JOptionPane in the dialog. A message that is not a String, such as a
            // component, is returned as an empty string.
            JOptionPane pane = find(d, JOptionPane.class, 0);
            String message = pane.getMessage() instanceof String ? (String) pane.getMessage() : "";
            // Setting the value closes a dialog built by JOptionPane.
            pane.setValue(value);
            return message;
        };
    }

    public static Function<JDialog, String> ok() {
        return reply(JOptionPane.OK_OPTION);
    }

    /** Picks the files in a file chooser dialog. */
    public static Function<JDialog, String> choose(File... files) {
        return d -> {
            JFileChooser chooser = find(d, JFileChooser.class, 0);
            // A single-selection chooser receives only the first file. The returned text is always
            // the first file's name.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            // Acts as the approve button and closes the chooser.
            chooser.approveSelection();
            return files[0].getName();
        };
    }

    /** The index-th component of the given type inside c, depth first. */
    public static <T> T find(Container c, Class<T> type, int index) {
        List<T> all = new ArrayList<>();
        collect(c, type, all);
        // Matches are counted in pre-order, each parent before its children, and index 0 is the
        // first. Null is returned instead of an exception when there are too few matches.
        return index < all.size() ? all.get(index) : null;
    }

    private static <T> void collect(Container c, Class<T> type, List<T> all) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                all.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, all);
            }
        }
    }

    /**
     * Walks from the object's class up through its superclasses, so a field declared in a subclass
     * hides one of the same name higher up. NoSuchFieldException names the field when no class has
     * it. The read happens on the caller's thread.
     */
    public static <T> T field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                T value = (T) f.get(o);
                return value;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static jWizardBase pane(jMainFrame frame, int index) throws Exception {
        // iPanes is private in jMainFrame and follows the wizard's step order, so index 3 is the
        // export pane.
        jWizardBase[] panes = field(frame, "iPanes");
        return panes[index];
    }

    /** An archive entry of the stand-in, unzipped as a local file. */
    public static File localEntry(String id, File dir) throws Exception {
        // The two middle characters of the id pick the subfolder: "1hpv" reads hp/pdb1hpv.ent.gz.
        Path gz = ROOT.resolve("stubs/archive/pub/databases/pdb/data/structures/divided/pdb/"
                + id.substring(1, 3) + "/pdb" + id + ".ent.gz");
        // The unpacked file is named after the id in dir and replaces any file already there.
        File out = new File(dir, id + ".pdb");
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(gz));
                OutputStream os = Files.newOutputStream(out.toPath())) {
            in.transferTo(os);
        }
        return out;
    }

    /**
     * Starts the stand-in archive and search server once and points the JVM's proxies at it.
     */
    public static synchronized void startArchive() throws Exception {
        if (iArchive != null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server source with the same Java installation as the tests, working from ROOT.
        // stderr is merged into stdout so that the first line read can come from either.
        iArchive = new ProcessBuilder(java, "stubs/ArchiveServer.java", "0").directory(ROOT.toFile())
                .redirectErrorStream(true).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(iArchive::destroy));
        // Blocks until the server prints its first line. The port is taken as the text after the
        // last colon, so that line must end with the port number.
        String line = new BufferedReader(new InputStreamReader(iArchive.getInputStream())).readLine();
        String port = line.substring(line.lastIndexOf(':') + 1);
        // Java's URL connections honour these system properties, so the program's ftp and http
        // requests go to the local server.
        for (String scheme : new String[] {"ftp", "http"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }
}
