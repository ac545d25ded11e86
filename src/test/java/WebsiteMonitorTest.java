/*
 * End-to-end tests drive WebsiteMonitor.main through its real Swing dialogs and window, against a
 * local HTTP server that serves a titled page for each path and counts requests per path. Each
 * test starts the program on its own thread, clicks OK through the startup dialogs, then presses
 * buttons and fills input dialogs found by walking the live component tree. Page loads and reloads
 * happen asynchronously, so assertions wait with poll. The request counts let tests tell a
 * reloading frame from a stopped one, and the main window is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebsiteMonitorTest {
    private static HttpServer server;
    /**
     * Static, so counts build up across every test in the class; tests use distinct paths and
     * measure reloads relative to the current count.
     */
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private Window window;

    @BeforeAll
    static void serve() throws Exception {
        // Each page has a title and counts its requests
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // An atomic counter per path lets the test thread read counts while the server thread
            // raises them.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // A request for /one gets the title "Page /one", the exact text the title assertions
            // compare against.
            byte[] page = ("<html><head><title>Page " + path + "</title></head><body>" + path + "</body></html>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void dispose() throws Exception {
        // The window is still null if start failed before finding the main window, so nothing is
        // disposed then.
        if (window != null) SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    void startShowsDisclaimerInstructionsAndWindow() throws Exception {
        start();
        JTextArea notes = all(window, JTextArea.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // KEY_TYPED events sent on the event thread type into the notes area as real
            // keystrokes would.
            for (char c : "notes".toCharArray())
                notes.dispatchEvent(new KeyEvent(notes, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        });
        assertEquals("notes", notes.getText());
        assertEquals(1, buttons(window, "Add Frame").size());
    }

    @Test
    void addFrameShowsEachPageInItsOwnFrame() throws Exception {
        start();
        addFrame(url("/one"), "60");
        addFrame(url("/two"), "60");
        List<JFXPanel> views = all(window, JFXPanel.class);
        assertEquals(2, views.size());
        // The WebView title stays null until its page has loaded, so the check is retried.
        poll(() -> "Page /one".equals(title(views.get(0))) && "Page /two".equals(title(views.get(1))));
    }

    @Test
    void addFrameRejectsBadUrlAndInterval() throws Exception {
        start();
        // No interval is answered because the test expects an invalid URL to be rejected before
        // the interval is asked for.
        prompt("ftp://127.0.0.1/", null);
        assertEquals("Invalid URL. Frame not added.", message());
        prompt(url("/bad"), "soon");
        assertEquals("Invalid interval. Frame not added.", message());
        prompt(url("/bad"), "0");
        assertEquals("Invalid interval. Frame not added.", message());
        assertEquals(0, all(window, JFXPanel.class).size());
    }

    @Test
    void frameReloadsEveryInterval() throws Exception {
        start();
        addFrame(url("/refresh"), "1");
        poll(() -> hits("/refresh") >= 3);
    }

    @Test
    void closeStopsAndRemovesOnlyThatFrame() throws Exception {
        start();
        addFrame(url("/keep"), "1");
        addFrame(url("/gone"), "1");
        poll(() -> hits("/gone") >= 2);
        // Presses the second Close button, the one this test expects to belong to /gone.
        press(window, "Close", 1);
        assertEquals(1, buttons(window, "Close").size());
        // Two more /keep reloads give any /gone request already in flight time to land before its
        // count is taken. The count must then stay unchanged over three further /keep reloads.
        waitForReloads("/keep", 2);
        int gone = hits("/gone");
        waitForReloads("/keep", 3);
        assertEquals(gone, hits("/gone"));

        // Closing the last frame must leave Add Frame working
        press(window, "Close", 0);
        addFrame(url("/again"), "60");
        JFXPanel view = all(window, JFXPanel.class).get(0);
        poll(() -> "Page /again".equals(title(view)));
    }

    // Runs main as a user would: OK on both dialogs, then the window
    private void start() throws Exception {
        // main runs on its own thread because its dialogs block until they are answered.
        new Thread(() -> WebsiteMonitor.main(new String[0])).start();
        press(window("Disclaimer"), "OK", 0);
        press(window("Instructions"), "OK", 0);
        window = window("Website Monitor");
    }

    // Adds a frame and waits for it, so that the next click is not handled inside this one's dialogs
    private void addFrame(String url, String interval) throws Exception {
        int frames = buttons(window, "Close").size();
        prompt(url, interval);
        poll(() -> buttons(window, "Close").size() == frames + 1);
    }

    // Presses "Add Frame" and answers its prompts; a null interval is not asked for
    private void prompt(String url, String interval) throws Exception {
        // invokeLater rather than invokeAndWait, since the click opens input dialogs that block
        // the event call until answered, which would hang this thread.
        SwingUtilities.invokeLater(buttons(window, "Add Frame").get(0)::doClick);
        answer(url);
        if (interval != null) answer(interval);
    }

    private void answer(String text) throws Exception {
        Window input = window("Input");
        SwingUtilities.invokeAndWait(() -> all(input, JTextField.class).get(0).setText(text));
        press(input, "OK", 0);
    }

    private String message() throws Exception {
        Window dialog = window("Message");
        String message = (String) all(dialog, JOptionPane.class).get(0).getMessage();
        press(dialog, "OK", 0);
        return message;
    }

    private void waitForReloads(String path, int more) throws Exception {
        // The target is relative because the counts keep whatever earlier steps added. For
        // example, 4 hits plus 2 more waits for 6.
        int target = hits(path) + more;
        poll(() -> hits(path) >= target);
    }

    private static int hits(String path) {
        // An unseen path reads as 0 instead of failing on a missing entry.
        return requests.computeIfAbsent(path, p -> new AtomicInteger()).get();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The page title the WebView reports, or null while there is none
    private static String title(JFXPanel panel) throws Exception {
        CompletableFuture<String> title = new CompletableFuture<>();
        // The WebView is only read on the JavaFX thread; a panel whose scene is not set yet
        // reports null.
        Platform.runLater(() -> title.complete(panel.getScene() == null ? null
                : ((WebView) panel.getScene().getRoot()).getEngine().getTitle()));
        // If the JavaFX thread does not answer within 5 seconds, null is returned so poll retries
        // instead of blocking.
        return title.completeOnTimeout(null, 5, TimeUnit.SECONDS).get();
    }

    // The showing dialog or frame with this title
    private static Window window(String title) throws Exception {
        // Window.getWindows also lists hidden earlier dialogs with the same title, so only showing
        // ones match. Windows that are neither Dialog nor Frame give a null title and never match.
        return poll(() -> List.of(Window.getWindows()).stream().filter(w -> w.isShowing()
                && title.equals(w instanceof Dialog d ? d.getTitle() : w instanceof Frame f ? f.getTitle() : null)).findFirst().orElse(null));
    }

    private static List<JButton> buttons(Container container, String text) {
        return all(container, JButton.class).stream().filter(b -> b.getText().equals(text)).toList();
    }

    private static void press(Container container, String text, int index) throws Exception {
        SwingUtilities.invokeAndWait(buttons(container, text).get(index)::doClick);
    }

    /**
     * A depth-first walk in component order, which the index-based lookups such as get(0) and
     * press index depend on.
     */
    private static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }

    // Polls until the check gives a value other than null or false; machines here are slow
    private static <T> T poll(Callable<T> check) throws Exception {
        // The first check runs at once; the sleep sits in the update step, and checks stop after a
        // 60 second deadline.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = check.call();
            // Returning the value itself lets window reuse poll to get the dialog it found.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }
}
