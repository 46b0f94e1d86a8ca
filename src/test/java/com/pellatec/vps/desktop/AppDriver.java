package com.pellatec.vps.desktop;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pellatec.vps.data.ApiClient;
import stub.ApiStubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real window: starts the stub server and DogeDesktopApp.main, finds components by
 * their labels and answers JOptionPane dialogs.
 */
final class AppDriver {
    private static ApiStubServer stub;

    private AppDriver() {
    }

    /** The stand-in API, started once on the port that DOGEVPS_API_URL names. */
    static synchronized ApiStubServer stub() throws Exception {
        if (stub == null) {
            stub = new ApiStubServer(URI.create(System.getenv("DOGEVPS_API_URL")).getPort(), Paths.get("stubs", "nodes.json"));
            stub.start();
            engine(true);
        }
        return stub;
    }

    /** Puts the engine stand-in where the tests' DOGEVPS_SING_BOX points, or takes it away. */
    static void engine(boolean present) throws Exception {
        Path target = Paths.get(System.getenv("DOGEVPS_SING_BOX"));
        Files.deleteIfExists(target);
        if (present) {
            Files.createDirectories(target.getParent());
            Files.copy(Paths.get("stubs", "sing-box"), target, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Registers an account through ApiClient with the code the stub mailed; returns its auth. */
    static ApiClient.AuthResponse newAccount(String email, String password, String inviteCode) throws Exception {
        ApiStubServer server = stub();
        ApiClient api = new ApiClient();
        api.sendRegisterCode(email);
        return api.register(email, password, server.registerCodes.get(email), "test-device", inviteCode);
    }

    /** Starts the app afresh: no cached subscription, and this session stored (none if null). */
    static void start(ApiClient.AuthResponse session) throws Exception {
        stub();
        new DesktopSessionStore().clear();
        new DesktopSubscriptionCacheStore().clear();
        if (session != null) {
            new DesktopSessionStore().save(session.getToken(), session.getUserId(), session.getUsername());
        }
        restart();
    }

    /** Closes the open windows and starts the app again with whatever is stored. */
    static void restart() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        DogeDesktopApp.main(new String[0]);
        waitFor("the window", () -> frame() != null);
    }

    static JFrame frame() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame && window.isShowing() && "DogeVps Desktop".equals(((JFrame) window).getTitle())) {
                return (JFrame) window;
            }
        }
        return null;
    }

    /** Polls the condition on the event thread; a component not found yet counts as false. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000L;
        while (true) {
            try {
                if (onEdt(condition)) {
                    return;
                }
            } catch (RuntimeException | AssertionError notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50L);
        }
    }

    static <T> T onEdt(Callable<T> work) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return work.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception error) {
                failure.set(error);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Showing components of the given type in every open window. */
    static <T extends Component> List<T> all(Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            collect(window, type, filter, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, Predicate<T> filter, List<T> found) {
        if (!component.isShowing()) {
            return;
        }
        if (type.isInstance(component) && filter.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, filter, found);
            }
        }
    }

    static boolean showing(String buttonText) {
        return !all(AbstractButton.class, b -> buttonText.equals(b.getText())).isEmpty();
    }

    /** Waits until a showing, enabled button with this text exists, then clicks it. */
    static void click(String text) throws Exception {
        waitFor("button " + text, () -> !all(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()).isEmpty());
        AbstractButton button = onEdt(() -> all(AbstractButton.class, b -> text.equals(b.getText())).get(0));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Fills the text field that follows the label in its form. */
    static void type(String label, String text) throws Exception {
        onEdt(() -> {
            JLabel found = all(JLabel.class, l -> label.equals(l.getText())).get(0);
            Component[] siblings = found.getParent().getComponents();
            for (int i = List.of(siblings).indexOf(found) + 1; i < siblings.length; i++) {
                if (siblings[i] instanceof JTextComponent) {
                    ((JTextComponent) siblings[i]).setText(text);
                    return null;
                }
            }
            throw new AssertionError("no field after " + label);
        });
    }

    /** The text of the text area in the card headed by this title. */
    static String area(String title) throws Exception {
        return onEdt(() -> {
            JLabel found = all(JLabel.class, l -> title.equals(l.getText())).get(0);
            for (Component sibling : found.getParent().getComponents()) {
                if (sibling instanceof JTextComponent) {
                    return ((JTextComponent) sibling).getText();
                }
            }
            throw new AssertionError("no text under " + title);
        });
    }

    static JOptionPane dialogPane(String title) throws Exception {
        waitFor("dialog " + title, () -> !all(JDialog.class, d -> title.equals(d.getTitle())).isEmpty());
        return onEdt(() -> all(JOptionPane.class, p -> title.equals(((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle())).get(0));
    }

    /** Waits for the dialog with this title, closes it with the given answer, returns its message. */
    static String answer(String title, Object value) throws Exception {
        JOptionPane pane = dialogPane(title);
        String message = String.valueOf(onEdt(pane::getMessage));
        SwingUtilities.invokeLater(() -> pane.setValue(value));
        waitFor("dialog " + title + " to close", () -> !pane.isShowing());
        return message;
    }

    static String dialog(String title) throws Exception {
        return answer(title, JOptionPane.OK_OPTION);
    }

    /** The texts of the showing labels, in layout order. */
    static List<String> labels() throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (JLabel label : all(JLabel.class, l -> l.getText() != null)) {
                texts.add(label.getText());
            }
            return texts;
        });
    }

    static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Decodes the QR code that the first showing label with an image under this container shows. */
    static String qrText(Container container) throws Exception {
        BufferedImage image = onEdt(() -> {
            for (JLabel label : all(JLabel.class, l -> l.getIcon() != null)) {
                if (SwingUtilities.isDescendingFrom(label, container)) {
                    return (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
                }
            }
            throw new AssertionError("no QR code shown");
        });
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
