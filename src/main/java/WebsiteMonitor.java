import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Window with a notes area and a grid of WebView frames, each reloaded by its own timer.
 */
public class WebsiteMonitor extends JFrame {
    private JPanel mainPanel;
    private JTextArea textEditor;
    private ArrayList<JPanel> framePanels; // Store each frame
    private ArrayList<Timer> timers; // Store each timer

    public WebsiteMonitor() {
        // Set up the main frame
        setTitle("Website Monitor");
        setSize(800, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // Text Editor (for pasting URLs or taking notes)
        textEditor = new JTextArea(5, 50);
        textEditor.setLineWrap(true);
        textEditor.setWrapStyleWord(true);
        JScrollPane textEditorScrollPane = new JScrollPane(textEditor);
        textEditorScrollPane.setBorder(BorderFactory.createTitledBorder("Text Editor (Paste URLs or Notes Here)"));
        add(textEditorScrollPane, BorderLayout.NORTH);

        // Main Panel to hold WebView frames
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayout(1, 1));
        add(mainPanel, BorderLayout.CENTER);

        // Initialize lists
        framePanels = new ArrayList<>();
        timers = new ArrayList<>();

        // Keep JavaFX running when the last frame is closed, so that new frames still load
        Platform.setImplicitExit(false);

        // "Add Frame" Button
        JButton addButton = new JButton("Add Frame");
        addButton.addActionListener(e -> addWebFrame());
        add(addButton, BorderLayout.SOUTH);

        setVisible(true);
    }

    private void addWebFrame() {
        // Get the URL and refresh interval
        String url = JOptionPane.showInputDialog(this, "Enter URL to monitor:");
        // Null means the dialog was cancelled. The prefix check is case-sensitive.
        if (url == null || url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            JOptionPane.showMessageDialog(this, "Invalid URL. Frame not added.");
            return;
        }

        String intervalStr = JOptionPane.showInputDialog(this, "Enter refresh interval (in seconds):");
        int refreshInterval;
        try {
            // Cancel returns null, which parseInt rejects with NumberFormatException. Zero and
            // negative seconds are rejected below. Inputs above 2,147,483 seconds overflow when
            // multiplied by 1000.
            refreshInterval = Integer.parseInt(intervalStr) * 1000; // Convert to milliseconds
            if (refreshInterval <= 0) throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Invalid interval. Frame not added.");
            return;
        }

        // Calculate the grid size
        int rows = (int) Math.ceil(Math.sqrt(framePanels.size() + 1));
        // The row count includes the frame about to be added: 4 existing frames give ceil(sqrt(5))
        // = 3 rows. With rows non-zero, GridLayout ignores the column argument and derives columns
        // from the component count, so 5 panels in 3 rows use 2 columns.
        mainPanel.setLayout(new GridLayout(rows, rows));

        // Create a panel to hold the WebView and controls
        JPanel framePanel = new JPanel(new BorderLayout());
        // Creating a JFXPanel starts the JavaFX runtime, which the Platform.runLater call below
        // needs.
        JFXPanel fxPanel = new JFXPanel();
        framePanel.add(fxPanel, BorderLayout.CENTER);

        // Initialize the WebView with the URL
        Platform.runLater(() -> {
            WebView webView = new WebView();
            WebEngine webEngine = webView.getEngine();
            webEngine.setJavaScriptEnabled(true);
            webEngine.load(url);
            Scene scene = new Scene(webView);
            fxPanel.setScene(scene);
        });

        // Create a "Close" button for the frame
        JButton closeButton = new JButton("Close");
        framePanel.add(closeButton, BorderLayout.SOUTH);

        // Set up the timer for refreshing
        Timer timer = new Timer(refreshInterval, e -> Platform.runLater(() -> {
            try {
                // Reload the web page every time the timer triggers
                WebView webView = (WebView) fxPanel.getScene().getRoot();
                webView.getEngine().reload();  // This will reload the current page
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error refreshing page: " + ex.getMessage());
            }
        }));
        // The timer repeats, and its first reload comes one full interval after start.
        timer.start();

        // Remove the frame when its "Close" button is clicked
        closeButton.addActionListener(e -> {
            // Stop the timer
            timer.stop();

            // Remove the frame from the main panel and list
            mainPanel.remove(framePanel);
            framePanels.remove(framePanel);
            timers.remove(timer);

            // Adjust the grid layout (GridLayout rejects zero rows and columns)
            int newRows = Math.max(1, (int) Math.ceil(Math.sqrt(framePanels.size())));
            // Sized from the frames that remain, so removing the only frame keeps a 1x1 grid.
            mainPanel.setLayout(new GridLayout(newRows, newRows));
            mainPanel.revalidate();
            mainPanel.repaint();
        });

        // Add the frame and its timer to the list
        framePanels.add(framePanel);
        timers.add(timer);

        // Add the frame panel to the main panel
        mainPanel.add(framePanel);
        // The frame is already visible, so the added panel only shows up after revalidation.
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    public static void main(String[] args) {
        // Display a disclaimer message to the user
        String disclaimer = """
                DISCLAIMER:

                This software is provided "as-is," without any express or implied warranties. In no event shall the developers be held liable for any damages arising from the use of this software.

                No support or maintenance is provided, and use of this program is entirely at your own risk.

                By proceeding, you agree to these terms.

                Click OK to continue.""";
        JOptionPane.showMessageDialog(null, disclaimer, "Disclaimer", JOptionPane.WARNING_MESSAGE);

        // Display instructions to the user
        String instructions = """
                Welcome to the Website Monitor!

                1. Paste URLs into the text editor to keep track of websites.
                2. Click 'Add Frame' to create new monitoring frames.
                3. Set a refresh interval for each frame to automatically reload the pages.
                4. You can remove any frame by clicking the 'Close' button within it.

                Click OK to proceed and start monitoring!""";
        JOptionPane.showMessageDialog(null, instructions, "Instructions", JOptionPane.INFORMATION_MESSAGE);

        // Start the application
        SwingUtilities.invokeLater(WebsiteMonitor::new);
    }
}
