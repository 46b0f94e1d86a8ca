/*
 * Runs a Swing desktop client that switches among eight screens in one CardLayout: sign-in,
 * sign-up, password reset, password change, a node list with connect and disconnect, membership
 * payment, account and referral. Each screen is an inner panel, and the matching show method calls
 * its onShow right after its card becomes visible, so that is where the screen reloads its state.
 * Network calls run through runAsync on a daemon thread pool and hand their results back through
 * ui, so Swing components are touched on the event thread. The screens share the session store,
 * the node list, the selected node id and the last subscription, which is kept in memory and
 * mirrored to a per-user cache that counts as fresh for two minutes. A 401 reply from any request
 * ends the session through handleAuthExpired and returns to sign-in.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.NodeLatencyTester;
import com.pellatec.vps.data.VpnNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;

/**
 * Owns every window, store and background thread of the client; main creates one instance on the
 * event thread, and start builds all screens before any of them is shown.
 */
public final class DogeDesktopApp {
    /**
     * CardLayout keys; the same strings are passed to buildAppHeader, so each page header can tell
     * which navigation button to draw as active by comparing against them.
     */
    private static final String CARD_LOGIN = "login";
    private static final String CARD_REGISTER = "register";
    private static final String CARD_RESET = "reset";
    private static final String CARD_MAIN = "main";
    private static final String CARD_PAYMENT = "payment";
    private static final String CARD_ACCOUNT = "account";
    private static final String CARD_REFERRAL = "referral";
    private static final String CARD_CHANGE_PASSWORD = "changePassword";
    /**
     * Prefix for invite links; inviteUrl appends the URL-encoded invite code directly after it, so
     * the prefix has to end with the query parameter name and its equals sign.
     */
    private static final String INVITE_URL_BASE = "https://invite.example/register?invite=";
    /**
     * 120000 ms is two minutes: while the cached subscription for the current user is younger than
     * this, onShow of the main, account and referral screens skips the automatic server refresh.
     */
    private static final long SUBSCRIPTION_CACHE_TTL_MS = 120000L;

    /**
     * Shared palette: BRAND fills selected node rows, BRAND_DARK fills primary buttons and the
     * active badge text, ACCENT colours the payment countdown and the inactive badge, DIVIDER
     * draws borders and lines.
     */
    private static final Color BRAND = new Color(23, 107, 91);
    private static final Color BRAND_DARK = new Color(15, 74, 66);
    private static final Color ACCENT = new Color(217, 72, 59);
    private static final Color BG = new Color(245, 247, 246);
    private static final Color SURFACE = Color.WHITE;
    private static final Color TEXT_PRIMARY = new Color(20, 33, 31);
    private static final Color TEXT_SECONDARY = new Color(102, 115, 112);
    private static final Color DIVIDER = new Color(221, 229, 226);

    /**
     * Fonts are built once and reused by every helper; if the named family is not installed, AWT
     * falls back to a logical font at the same style and size.
     */
    private static final Font TITLE_FONT = new Font("Microsoft YaHei UI", Font.BOLD, 30);
    private static final Font SECTION_FONT = new Font("Microsoft YaHei UI", Font.BOLD, 18);
    private static final Font BODY_FONT = new Font("Microsoft YaHei UI", Font.PLAIN, 14);
    private static final Font SMALL_FONT = new Font("Microsoft YaHei UI", Font.PLAIN, 12);
    /**
     * Shown on the account screen only; it is a fixed string and is not sent with any request in
     * this class.
     */
    private static final String DESKTOP_VERSION = "0.1.0";

    /**
     * One client serves every screen; every direct request made through it in this class is issued
     * inside a runAsync task, so slow replies never block the event thread.
     */
    private final ApiClient apiClient = new ApiClient();
    /**
     * Holds the token, user id and username; start reads isLoggedIn to choose the first screen,
     * and clearSessionAndReturnToLogin wipes it.
     */
    private final DesktopSessionStore sessionStore = new DesktopSessionStore();
    /**
     * Supplies the device id sent with both login and registration, so the server sees the same
     * device for both.
     */
    private final DesktopDeviceStore deviceStore = new DesktopDeviceStore();
    /**
     * Persists the subscription JSON per user id; restoreCachedSubscription reads it back and
     * shouldRefreshSubscription asks whether it is still fresh.
     */
    private final DesktopSubscriptionCacheStore subscriptionCacheStore = new DesktopSubscriptionCacheStore();
    /**
     * Brings the tunnel up and down and reports its status; connect and disconnect are called from
     * pool threads, while status queries are made from the event thread during rendering.
     */
    private final DesktopConnectionService connectionService = new SingBoxDesktopConnectionService();
    /**
     * A cached pool grows when several requests are in flight and reuses idle threads afterwards;
     * daemon threads mean a pending request cannot keep the JVM running once the window is closed.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "dogevps-desktop");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set once in start; every show method uses cardLayout and cards to flip screens, and dialogs
     * use frame as their parent.
     */
    private JFrame frame;
    private CardLayout cardLayout;
    private JPanel cards;

    /**
     * Each screen is created once in start and kept for the whole run, so field contents and
     * button states carry over between visits unless onShow resets them.
     */
    private LoginScreen loginScreen;
    private RegisterScreen registerScreen;
    private ResetPasswordScreen resetPasswordScreen;
    private MainScreen mainScreen;
    private PaymentScreen paymentScreen;
    private AccountScreen accountScreen;
    private ReferralScreen referralScreen;
    private ChangePasswordScreen changePasswordScreen;

    /**
     * Replaced with a new list on every fetch, latency test and logout and never edited in place,
     * so a copy taken by a worker stays consistent; read and replaced on the event thread.
     */
    private List<VpnNode> currentNodes = new ArrayList<>();
    /**
     * Empty means no node is chosen; the id survives list reloads so renderNodeList can select the
     * same node again after a refresh.
     */
    private String selectedNodeId = "";
    /**
     * Null until a cache restore or a server fetch fills it, and again after logout or a 402 reply
     * to a connect; hasAccess treats null as no access.
     */
    private ApiClient.Subscription latestSubscription;
    /**
     * Raw JSON of the last subscription, kept next to the parsed object; cacheSubscription and
     * clearCachedSubscription keep the two in step.
     */
    private String latestSubscriptionRawJson = "";

    public static void main(String[] args) {
        // Both properties are set before any socket is opened, so the Java networking stack
        // prefers IPv4 addresses for the whole run.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        // The UI is built on the event dispatch thread, as Swing requires; main itself returns at
        // once.
        SwingUtilities.invokeLater(() -> new DogeDesktopApp().start());
    }

    private void start() {
        try {
            // The cross-platform look and feel is applied before any component exists, so every
            // panel is created with it; if setting it fails, the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        frame = new JFrame("DogeVps Desktop");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The minimum of 1180 by 820 keeps the split pane and two-column account layout from being
        // squeezed below the widths they are laid out for.
        frame.setMinimumSize(new Dimension(1180, 820));
        frame.setSize(1320, 900);
        // A null reference component centres the window on the screen.
        frame.setLocationRelativeTo(null);
        // The icon is optional; loadAppIcon returns null when the resource is missing or
        // unreadable and the platform default icon stays.
        Image icon = loadAppIcon();
        if (icon != null) {
            frame.setIconImage(icon);
        }

        cardLayout = new CardLayout();
        cards = new JPanel(cardLayout);
        cards.setBackground(BG);

        // Constructors build each screen's full layout, including its own header, so all eight
        // exist before any card is shown.
        loginScreen = new LoginScreen();
        registerScreen = new RegisterScreen();
        resetPasswordScreen = new ResetPasswordScreen();
        mainScreen = new MainScreen();
        paymentScreen = new PaymentScreen();
        accountScreen = new AccountScreen();
        referralScreen = new ReferralScreen();
        changePasswordScreen = new ChangePasswordScreen();

        // CardLayout displays the first card added until show is called; the branch below picks
        // the real first screen right after the frame appears.
        cards.add(loginScreen, CARD_LOGIN);
        cards.add(registerScreen, CARD_REGISTER);
        cards.add(resetPasswordScreen, CARD_RESET);
        cards.add(mainScreen, CARD_MAIN);
        cards.add(paymentScreen, CARD_PAYMENT);
        cards.add(accountScreen, CARD_ACCOUNT);
        cards.add(referralScreen, CARD_REFERRAL);
        cards.add(changePasswordScreen, CARD_CHANGE_PASSWORD);

        frame.setContentPane(cards);
        frame.setVisible(true);

        // A stored session skips sign-in without checking the token here; an expired token first
        // shows up as a 401 from the main screen's node request, which handleAuthExpired turns
        // back into the login screen.
        if (sessionStore.isLoggedIn()) {
            showMain();
        } else {
            showLogin();
        }
    }

    /**
     * Each show method flips the card first and then calls onShow, so focus requests and refreshes
     * inside onShow act on a screen that is already visible.
     */
    private void showLogin() {
        cardLayout.show(cards, CARD_LOGIN);
        loginScreen.onShow();
    }

    private void showRegister() {
        cardLayout.show(cards, CARD_REGISTER);
        registerScreen.onShow();
    }

    private void showResetPassword() {
        cardLayout.show(cards, CARD_RESET);
        resetPasswordScreen.onShow();
    }

    private void showMain() {
        cardLayout.show(cards, CARD_MAIN);
        mainScreen.onShow();
    }

    private void showPayment() {
        cardLayout.show(cards, CARD_PAYMENT);
        paymentScreen.onShow();
    }

    private void showAccount() {
        cardLayout.show(cards, CARD_ACCOUNT);
        accountScreen.onShow();
    }

    private void showReferral() {
        cardLayout.show(cards, CARD_REFERRAL);
        referralScreen.onShow();
    }

    private void showChangePassword() {
        cardLayout.show(cards, CARD_CHANGE_PASSWORD);
        changePasswordScreen.onShow();
    }

    /**
     * Submits work to the daemon pool; exceptions are expected to be caught inside work, since the
     * Future from submit is discarded and nothing reports a failure.
     */
    private void runAsync(String name, Runnable work) {
        executor.submit(() -> {
            // Pool threads are reused, so the thread is renamed for each task; a thread dump shows
            // the name of the latest task each thread ran.
            Thread.currentThread().setName(name);
            work.run();
        });
    }

    /**
     * Runs Swing updates on the event thread; worker lambdas wrap every component change in ui.
     */
    private void ui(Runnable runnable) {
        // On the event thread the work runs inline, so its effects are complete before the
        // caller's next line; in ChangePasswordScreen the login card is therefore already showing
        // when the follow-up dialog opens.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Loads the cached subscription for the current user into memory; a null result leaves the
     * in-memory copy untouched, and the returned flag is ignored by every caller here.
     */
    private boolean restoreCachedSubscription() {
        DesktopSubscriptionCacheStore.CachedSubscription cached = subscriptionCacheStore.load(sessionStore.getUserId(), apiClient);
        if (cached == null) {
            return false;
        }
        latestSubscription = cached.getSubscription();
        latestSubscriptionRawJson = cached.getRawJson();
        return true;
    }

    /**
     * True when the cache entry for this user is older than two minutes or absent, which makes
     * onShow start a background refresh.
     */
    private boolean shouldRefreshSubscription() {
        return !subscriptionCacheStore.isFresh(sessionStore.getUserId(), SUBSCRIPTION_CACHE_TTL_MS);
    }

    /**
     * A null subscription is ignored so a failed parse cannot wipe the last known state; otherwise
     * memory is updated at once and the store is written only when there is raw JSON to save.
     */
    private void cacheSubscription(ApiClient.Subscription subscription, String rawJson) {
        if (subscription == null) {
            return;
        }
        latestSubscription = subscription;
        // A null raw string is stored as empty so later code can call string methods without a
        // null check.
        latestSubscriptionRawJson = rawJson == null ? "" : rawJson;
        if (rawJson != null && !rawJson.isBlank()) {
            subscriptionCacheStore.save(sessionStore.getUserId(), rawJson);
        }
    }

    /**
     * Drops both in-memory fields and the whole store; clear takes no user id.
     */
    private void clearCachedSubscription() {
        latestSubscription = null;
        latestSubscriptionRawJson = "";
        subscriptionCacheStore.clear();
    }

    /**
     * Shared by logout, password change and 401 handling; works from any thread because only the
     * final screen switch goes through ui.
     */
    private void clearSessionAndReturnToLogin(String message) {
        try {
            // Disconnect errors are swallowed so a failing tunnel shutdown cannot stop the session
            // from being cleared.
            connectionService.disconnect();
        } catch (Exception ignored) {
        }
        // Session, cache and node state are cleared before the login card appears, so the next
        // user starts with no nodes, no selection and no subscription.
        sessionStore.clear();
        clearCachedSubscription();
        currentNodes = new ArrayList<>();
        selectedNodeId = "";
        // A null or blank message skips the dialog; logout and password change pass null, the 401
        // path passes a notice.
        ui(() -> {
            if (message != null && !message.isBlank()) {
                showInfo("会话已失效", message);
            }
            showLogin();
        });
    }

    /**
     * Returns true when it handled the error, and callers then skip their own error dialog; only
     * an ApiException with status 401 counts, other codes such as 402 are left to the caller.
     */
    private boolean handleAuthExpired(Exception error) {
        if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).getStatusCode() == 401) {
            clearSessionAndReturnToLogin("账号已在其他设备登录，请重新登录。");
            return true;
        }
        return false;
    }

    /**
     * Sends the connection state to the server in a separate task, so the connect and disconnect
     * flows do not wait for it.
     */
    private void reportConnectionStatusAsync(String status, VpnNode node) {
        // Without a session there is no token to send, so nothing is reported.
        if (!sessionStore.isLoggedIn()) {
            return;
        }
        runAsync("report-connection-status", () -> {
            try {
                // Failures are ignored; a missed report changes nothing on this client.
                apiClient.reportConnectionStatus(
                        sessionStore.getToken(),
                        status,
                        node == null ? "" : node.getId(),
                        node == null ? "" : node.getName()
                );
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Empty text shows a notice instead of replacing the clipboard; the owner argument is null, so
     * no callback follows when another program takes the clipboard.
     */
    private void copyToClipboard(String text, String successMessage) {
        if (text == null || text.isBlank()) {
            showInfo("提示", "没有可复制的内容。");
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        showInfo("已复制", successMessage);
    }

    /**
     * Blank links show a notice; otherwise the system browser is asked to open the link.
     */
    private void openUrl(String url) {
        if (url == null || url.isBlank()) {
            showInfo("提示", "当前没有可打开的链接。");
            return;
        }
        try {
            // Turning the unsupported case into an exception sends it to the same error dialog as
            // a malformed link from URI.create or a failed browse call.
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("当前系统不支持自动打开浏览器。");
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception error) {
            showError("打开失败", "无法打开链接：\n" + errorMessage(error));
        }
    }

    /**
     * Modal dialog centred on the frame; it blocks the event thread's caller until dismissed, so
     * code after it runs only once the user closes it.
     */
    private void showInfo(String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    private void showError(String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Reads the icon from the classpath root; try-with-resources closes the stream, and a missing
     * resource or a decode error both yield null.
     */
    private Image loadAppIcon() {
        try (InputStream input = DogeDesktopApp.class.getResourceAsStream("/assets/icon.png")) {
            if (input == null) {
                return null;
            }
            return ImageIO.read(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Centres a white card holding a title, subtitle and form; used by the three screens shown
     * before sign-in.
     */
    private JPanel buildAuthShell(String title, String subtitle, JComponent form) {
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(BG);

        JPanel card = createCardPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(TITLE_FONT);
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(BODY_FONT);
        subtitleLabel.setForeground(TEXT_SECONDARY);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        form.setAlignmentX(Component.LEFT_ALIGNMENT);

        card.add(titleLabel);
        card.add(Box.createVerticalStrut(10));
        card.add(subtitleLabel);
        card.add(Box.createVerticalStrut(22));
        card.add(form);

        // Default GridBag constraints give the single card its preferred size and centre it both
        // ways, so the form does not stretch with the window.
        root.add(card, new GridBagConstraints());
        return root;
    }

    /**
     * Builds a fresh header per page; activeKey is compared with the card keys, so the page built
     * with a given key draws that navigation button as active for its whole life.
     */
    private JPanel buildAppHeader(String activeKey) {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DIVIDER),
                BorderFactory.createEmptyBorder(14, 24, 14, 24)
        ));

        JLabel brandLabel = new JLabel("DogeVps Desktop");
        brandLabel.setFont(SECTION_FONT);
        brandLabel.setForeground(TEXT_PRIMARY);
        header.add(brandLabel, BorderLayout.WEST);

        JPanel nav = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        nav.setOpaque(false);
        // Each navigation button calls a show method, which also runs that screen's onShow, so
        // navigating always refreshes the target screen.
        nav.add(createNavButton("主页", CARD_MAIN.equals(activeKey), this::showMain));
        nav.add(createNavButton("开通会员", CARD_PAYMENT.equals(activeKey), this::showPayment));
        nav.add(createNavButton("我的", CARD_ACCOUNT.equals(activeKey), this::showAccount));
        nav.add(createNavButton("拉新赚USDC", CARD_REFERRAL.equals(activeKey), this::showReferral));
        header.add(nav, BorderLayout.EAST);
        return header;
    }

    /**
     * Wraps content under a header and a large title; scroll is chosen by the caller, and the
     * payment and referral pages use it because their cards can exceed the window height.
     */
    private JPanel buildAppPage(String title, String activeKey, JComponent content, boolean scroll) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG);
        root.add(buildAppHeader(activeKey), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, 22));
        body.setBackground(BG);
        body.setBorder(BorderFactory.createEmptyBorder(28, 32, 32, 32));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(TITLE_FONT);
        titleLabel.setForeground(TEXT_PRIMARY);
        body.add(titleLabel, BorderLayout.NORTH);

        if (scroll) {
            // The scroll pane takes the page background so its edges blend with the body.
            JScrollPane scrollPane = new JScrollPane(content);
            styleScrollPane(scrollPane);
            body.add(scrollPane, BorderLayout.CENTER);
        } else {
            body.add(content, BorderLayout.CENTER);
        }

        root.add(body, BorderLayout.CENTER);
        return root;
    }

    /**
     * White panel with a rounded line border and inner padding; callers set their own layout
     * afterwards.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(SURFACE);
        panel.setBorder(cardBorder());
        return panel;
    }

    /**
     * A 1-pixel rounded divider line outside, 18 pixels of padding inside.
     */
    private Border cardBorder() {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DIVIDER, 1, true),
                BorderFactory.createEmptyBorder(18, 18, 18, 18)
        );
    }

    /**
     * Same styling as the scrolling page body, used for the node list.
     */
    private JScrollPane wrapInScroll(JComponent component) {
        JScrollPane scrollPane = new JScrollPane(component);
        styleScrollPane(scrollPane);
        return scrollPane;
    }

    private void styleScrollPane(JScrollPane scrollPane) {
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(BG);
        scrollPane.setBackground(BG);
        // 18 pixels per scroll unit, so the mouse wheel moves a visible distance per step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);
    }

    /**
     * Opaque with a filled content area and no painted border, so the dark background actually
     * shows under the cross-platform look and feel.
     */
    private JButton createPrimaryButton(String text, Runnable action) {
        final JButton button = new JButton(text);
        button.setFont(BODY_FONT);
        button.setForeground(Color.WHITE);
        button.setBackground(BRAND_DARK);
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(11, 16, 11, 16));
        // The action ignores the event object; the Runnable runs on the event thread, which is why
        // screen handlers can touch components directly.
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Same construction as the primary button, but with a light fill and a brand-coloured rounded
     * outline.
     */
    private JButton createOutlineButton(String text, Runnable action) {
        final JButton button = new JButton(text);
        button.setFont(BODY_FONT);
        button.setForeground(BRAND_DARK);
        button.setBackground(new Color(236, 243, 241));
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BRAND, 1, true),
                BorderFactory.createEmptyBorder(11, 16, 11, 16)
        ));
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Active pages get the filled primary style, others the outline style; both are then shrunk to
     * small text and tighter padding, and the inactive outline is recoloured to the divider tone.
     */
    private JButton createNavButton(String text, boolean active, Runnable action) {
        final JButton button = active ? createPrimaryButton(text, action) : createOutlineButton(text, action);
        button.setFont(SMALL_FONT);
        button.setBorder(active
                ? BorderFactory.createEmptyBorder(8, 14, 8, 14)
                : BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DIVIDER, 1, true),
                        BorderFactory.createEmptyBorder(8, 14, 8, 14)
                ));
        return button;
    }

    /**
     * The maximum height of 42 lets BoxLayout stretch the field to the form width while keeping
     * its height fixed.
     */
    private JTextField createTextField() {
        final JTextField field = new JTextField();
        field.setFont(BODY_FONT);
        field.setForeground(TEXT_PRIMARY);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DIVIDER, 1, true),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)
        ));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        return field;
    }

    /**
     * Same sizing rule as the text field, so both field kinds line up in a form.
     */
    private JPasswordField createPasswordField() {
        final JPasswordField field = new JPasswordField();
        field.setFont(BODY_FONT);
        field.setForeground(TEXT_PRIMARY);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DIVIDER, 1, true),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)
        ));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        return field;
    }

    private JLabel createFieldLabel(String text) {
        final JLabel label = new JLabel(text);
        label.setFont(BODY_FONT);
        label.setForeground(TEXT_PRIMARY);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Read-only, non-focusable text used as a label that wraps at word boundaries; rows sets the
     * preferred height, 20 columns the preferred width.
     */
    private JTextArea createInfoArea(int rows) {
        final JTextArea area = new JTextArea(rows, 20);
        area.setFont(BODY_FONT);
        area.setForeground(TEXT_PRIMARY);
        area.setBackground(SURFACE);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        return area;
    }

    private JLabel createSectionLabel(String text) {
        final JLabel label = new JLabel(text);
        label.setFont(SECTION_FONT);
        label.setForeground(TEXT_PRIMARY);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Transparent panel stacking children top to bottom; children that set LEFT_ALIGNMENT line up
     * on the left edge.
     */
    private JPanel createVerticalStack() {
        final JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Transparent row with 10-pixel gaps that wraps buttons onto new lines when the width runs
     * out.
     */
    private JPanel createHorizontalFlow() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * dialog never shows empty text; an IllegalStateException with no message shows as
     * IllegalStateException.
     */
    private String errorMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    private boolean isEmail(String value) {
        return value != null && value.contains("@") && value.indexOf('@') > 0 && value.lastIndexOf('.') > value.indexOf('@') + 1;
    }

    /**
     * Exactly 0x followed by 40 hex digits, 42 characters in total, in either letter case.
     */
    private boolean isValidUsdcAddress(String address) {
        return address != null && address.matches("^0x[a-fA-F0-9]{40}$");
    }

    /**
     * Zero or negative times show as a dash; seconds are multiplied by 1000 for Date and formatted
     * in the JVM's default time zone, with US locale digits.
     */
    private String formatTime(long epochSeconds) {
        if (epochSeconds <= 0) {
            return "-";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochSeconds * 1000L));
    }

    /**
     * Below 1024 the raw count is shown; otherwise the value is divided by 1024 until it drops
     * below 1024 or reaches TB. 1536 gives "1.5 KB"; 157286400 divides twice to 150 and gives "150
     * MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = new String[] {"KB", "MB", "GB", "TB"};
        int unitIndex = -1;
        // The unit index stops at TB, so 1024^5 bytes ends at 1024 after four divisions and shows
        // as "1024 TB" rather than running off the array.
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        // Values of 100 or more drop the decimal, smaller ones keep one place, which keeps the
        // width short.
        return String.format(Locale.US, value >= 100 ? "%.0f %s" : "%.1f %s", value, units[unitIndex]);
    }

    /**
     * Negative input is clamped to zero. 3725 seconds gives hours 1, minutes 125/60 = 2, seconds
     * 5, shown with two-digit padding for minutes and seconds; below one hour the hours part is
     * omitted.
     */
    private String formatDuration(long totalSeconds) {
        long safeSeconds = Math.max(0L, totalSeconds);
        long hours = safeSeconds / 3600L;
        long minutes = (safeSeconds % 3600L) / 60L;
        long seconds = safeSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d小时%02d分%02d秒", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d分%02d秒", minutes, seconds);
    }

    /**
     * Case-insensitive match on the two chain ids; any other value, including null, falls back to
     * the asset name.
     */
    private String formatChain(String chain) {
        if ("polygon".equalsIgnoreCase(chain)) {
            return "Polygon";
        }
        if ("bsc".equalsIgnoreCase(chain)) {
            return "BSC";
        }
        return "USDC";
    }

    /**
     * A non-blank server label wins over the fixed mapping in formatChain.
     */
    private String formatChainLabel(String chain, String chainLabel) {
        return chainLabel == null || chainLabel.isBlank() ? formatChain(chain) : chainLabel;
    }

    /**
     * Blank codes give an empty string, which callers treat as no link; the code is URL-encoded as
     * UTF-8 so spaces and symbols survive in the query.
     */
    private String inviteUrl(String inviteCode) {
        return inviteCode == null || inviteCode.isBlank()
                ? ""
                : INVITE_URL_BASE + URLEncoder.encode(inviteCode, StandardCharsets.UTF_8);
    }

    /**
     * Checks run in priority order: active membership, membership time left but traffic used up,
     * running trial, unused trial, ended trial, then not subscribed; the first match decides the
     * text.
     */
    private String buildSubscriptionSummary(ApiClient.Subscription subscription) {
        if (subscription == null) {
            return "会员信息暂未加载。";
        }
        if (subscription.isActive()) {
            return "会员状态：已开通\n到期时间：" + formatTime(subscription.getSubscriptionUntil())
                    + "\n剩余流量：" + formatBytes(subscription.getSubscriptionRemainingBytes());
        }
        // Reached only when isActive is false, so an active-time membership whose traffic is
        // exhausted gets its own message instead of falling through to the trial text.
        if (subscription.isSubscriptionTimeActive() && subscription.isSubscriptionTrafficExhausted()) {
            return "套餐流量已用完\n请续费会员后继续使用。";
        }
        if (subscription.isTrialActive()) {
            return "免费试用：使用中\n剩余流量：" + formatBytes(subscription.getTrialRemainingBytes())
                    + "\n到期时间：" + formatTime(subscription.getTrialExpiresAt());
        }
        if (subscription.isTrialAvailable()) {
            return "免费试用：100MB 或 1 小时\n首次连接后开始计时。";
        }
        // Traffic exhaustion is reported ahead of time expiry; if neither flag is set, a generic
        // ended text is used.
        if (subscription.isTrialEnded()) {
            String reason = subscription.isTrialTrafficExhausted()
                    ? "流量已用完"
                    : (subscription.isTrialTimeExpired() ? "时间已结束" : "已结束");
            return "免费试用：" + reason + "\n请开通会员继续使用。";
        }
        return "会员状态：未开通\n开通会员后即可连接节点。";
    }

    /**
     * Extends the subscription summary with the invite code, when there is one, and the points
     * balance.
     */
    private String buildAccountSummary(ApiClient.Subscription subscription) {
        if (subscription == null) {
            return "会员信息暂未加载。";
        }
        StringBuilder builder = new StringBuilder(buildSubscriptionSummary(subscription));
        if (subscription.getInviteCode() != null && !subscription.getInviteCode().isBlank()) {
            builder.append("\n\n邀请码：").append(subscription.getInviteCode());
        }
        builder.append("\n积分余额：").append(subscription.getReferralPointsBalance());
        return builder.toString();
    }

    /**
     * The invite code shows as a dash when missing; the withdrawal line compares the balance
     * against the server's minimum via canWithdrawReferral.
     */
    private String buildReferralSummary(ApiClient.Subscription subscription) {
        if (subscription == null) {
            return "邀请信息暂未加载。";
        }
        String inviteCode = subscription.getInviteCode();
        if (inviteCode == null || inviteCode.isBlank()) {
            inviteCode = "-";
        }
        String withdrawText = subscription.canWithdrawReferral()
                ? "已达到提现门槛"
                : ("满 " + subscription.getReferralMinWithdrawPoints() + " 积分可提现");
        // A pending withdrawal replaces the threshold line with its chain and amount, formatted to
        // two decimals.
        if (subscription.hasPendingReferralWithdrawal()) {
            withdrawText = "提现申请处理中："
                    + formatChain(subscription.getPendingWithdrawalChain())
                    + " / "
                    + String.format(Locale.US, "%.2f USDC", subscription.getPendingWithdrawalUsdc());
        }
        return "邀请码：" + inviteCode
                + "\n当前积分：" + subscription.getReferralPointsBalance()
                + "\n累计积分：" + subscription.getReferralPointsTotalEarned()
                + "\n" + withdrawText;
    }

    /**
     * Lists at most limit withdrawals in the order the server returns them; null or empty lists
     * give a single line.
     */
    private String buildWithdrawalHistory(ApiClient.Subscription subscription, int limit) {
        if (subscription == null || subscription.getReferralWithdrawals() == null || subscription.getReferralWithdrawals().isEmpty()) {
            return "提现历史：暂无";
        }
        StringBuilder builder = new StringBuilder("提现历史");
        List<ApiClient.ReferralWithdrawal> withdrawals = subscription.getReferralWithdrawals();
        // With 12 records and a limit of 8, entries 0 to 7 are shown and the footer names 8.
        int count = Math.min(withdrawals.size(), limit);
        for (int i = 0; i < count; i++) {
            ApiClient.ReferralWithdrawal withdrawal = withdrawals.get(i);
            boolean pending = "pending".equalsIgnoreCase(withdrawal.getStatus());
            builder.append("\n\n").append(pending ? "处理中" : "已完成")
                    .append(" / ").append(formatChainLabel(withdrawal.getChain(), withdrawal.getChainLabel()))
                    .append(" / ").append(String.format(Locale.US, "%.2f USDC", withdrawal.getAmountUsdc()))
                    .append("（").append(withdrawal.getPoints()).append(" 积分）");
            if (withdrawal.getAddress() != null && !withdrawal.getAddress().isBlank()) {
                builder.append("\n地址：").append(withdrawal.getAddress());
            }
            if (withdrawal.getTxid() != null && !withdrawal.getTxid().isBlank()) {
                builder.append("\nTXID：").append(withdrawal.getTxid());
            }
            // Pending entries show their creation time; finished ones show the later of creation
            // and payment time, so a zero paid time falls back to the creation time.
            long time = pending ? withdrawal.getCreatedAt() : Math.max(withdrawal.getCreatedAt(), withdrawal.getPaidAt());
            builder.append("\n时间：").append(formatTime(time));
        }
        if (withdrawals.size() > count) {
            builder.append("\n\n仅显示最近 ").append(count).append(" 条记录。");
        }
        return builder.toString();
    }

    /**
     * Renders text as a size-by-size QR image; WriterException is passed to the caller, which
     * shows its own error dialog.
     */
    private BufferedImage createQrImage(String text, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded; a margin of 1 keeps a thin quiet border inside the
        // requested size.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        // Passing the same width and height makes the matrix match the image size, so the loop
        // below can copy pixel by pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each set module becomes a black pixel and every other pixel white, so the image
                // has no transparency.
                image.setRGB(x, y, matrix.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
            }
        }
        return image;
    }

    /**
     * Linear search over currentNodes; returns null for an empty list or an unknown id, and
     * Objects.equals keeps a null id from throwing.
     */
    private VpnNode findNodeById(String nodeId) {
        for (VpnNode node : currentNodes) {
            if (Objects.equals(node.getId(), nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Access depends on the server-side hasAccess flag of the last known subscription; a null
     * subscription means no access.
     */
    private boolean hasAccess() {
        return latestSubscription != null && latestSubscription.hasAccess();
    }

    /**
     * Sign-in form; the button is disabled during the request and re-enabled only on failure,
     * because on success the screen is left.
     */
    private final class LoginScreen extends JPanel {
        private final JTextField emailField = createTextField();
        private final JPasswordField passwordField = createPasswordField();
        private final JButton loginButton = createPrimaryButton("登录", this::attemptLogin);
        private final JButton registerButton = createOutlineButton("注册账号", DogeDesktopApp.this::showRegister);
        private final JButton resetButton = createOutlineButton("忘记密码", DogeDesktopApp.this::showResetPassword);

        LoginScreen() {
            JPanel form = createVerticalStack();
            form.add(createFieldLabel("邮箱"));
            form.add(Box.createVerticalStrut(8));
            form.add(emailField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(passwordField);
            form.add(Box.createVerticalStrut(22));
            form.add(loginButton);
            form.add(Box.createVerticalStrut(10));
            form.add(registerButton);
            form.add(Box.createVerticalStrut(10));
            form.add(resetButton);

            setLayout(new BorderLayout());
            add(buildAuthShell("欢迎回来", "登录 DogeVps，继续使用节点、会员和邀请功能。", form), BorderLayout.CENTER);
        }

        /**
         * Resets the button after a previous successful login and clears only the password, so the
         * last email stays filled in.
         */
        void onShow() {
            loginButton.setEnabled(true);
            loginButton.setText("登录");
            passwordField.setText("");
            emailField.requestFocusInWindow();
        }

        /**
         * Validates on the event thread, then sends the credentials from a pool thread.
         */
        private void attemptLogin() {
            String email = emailField.getText().trim();
            String password = new String(passwordField.getPassword());
            if (email.isBlank() || password.isBlank()) {
                showInfo("提示", "请输入邮箱和密码。");
                return;
            }
            // Input without @ is accepted as it is, so a non-email account name can sign in; only
            // input containing @ must pass isEmail.
            if (email.contains("@") && !isEmail(email)) {
                showInfo("提示", "请输入正确的邮箱地址。");
                return;
            }
            // Disabling the button first stops double submission while the request is in flight.
            loginButton.setEnabled(false);
            loginButton.setText("登录中...");
            runAsync("desktop-login", () -> {
                try {
                    ApiClient.AuthResponse response = apiClient.login(email, password, deviceStore.getDeviceId());
                    // The session is saved on the worker before the screen switch is queued, so
                    // the main screen's onShow already finds the new token.
                    sessionStore.save(response.getToken(), response.getUserId(), response.getUsername());
                    ui(DogeDesktopApp.this::showMain);
                } catch (Exception error) {
                    // On failure the button is restored and the server's message, or the exception
                    // type, is shown.
                    ui(() -> {
                        loginButton.setEnabled(true);
                        loginButton.setText("登录");
                        showError("登录失败", errorMessage(error));
                    });
                }
            });
        }
    }

    /**
     * Sign-up form with an email code and a 60-second resend cooldown; four flags plus the seconds
     * counter drive all button states through updateButtons.
     */
    private final class RegisterScreen extends JPanel {
        private final JTextField emailField = createTextField();
        private final JTextField codeField = createTextField();
        private final JPasswordField passwordField = createPasswordField();
        private final JTextField inviteCodeField = createTextField();
        private final JButton sendCodeButton = createOutlineButton("发送验证码", this::sendCode);
        private final JButton registerButton = createPrimaryButton("注册", this::register);

        /**
         * codeSending covers the code request, codeCoolingDown the 60-second wait, codeRequested
         * whether any code was sent, registerLoading the sign-up request.
         */
        private boolean codeSending;
        private boolean codeCoolingDown;
        private boolean codeRequested;
        private boolean registerLoading;
        private int cooldownSecondsRemaining;
        /**
         * Kept so a new cooldown can stop the previous timer instead of running two countdowns at
         * once.
         */
        private Timer cooldownTimer;

        RegisterScreen() {
            JPanel form = createVerticalStack();
            form.add(createFieldLabel("邮箱"));
            form.add(Box.createVerticalStrut(8));
            form.add(emailField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("验证码"));
            form.add(Box.createVerticalStrut(8));
            form.add(codeField);
            form.add(Box.createVerticalStrut(10));
            form.add(sendCodeButton);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(passwordField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("邀请码（可选）"));
            form.add(Box.createVerticalStrut(8));
            form.add(inviteCodeField);
            form.add(Box.createVerticalStrut(22));
            form.add(registerButton);
            form.add(Box.createVerticalStrut(10));
            form.add(createOutlineButton("返回登录", DogeDesktopApp.this::showLogin));

            setLayout(new BorderLayout());
            add(buildAuthShell("注册账号", "邮箱验证码 60 秒冷却，邀请码可以留空。", form), BorderLayout.CENTER);
        }

        /**
         * Only refreshes button states; field contents and any running cooldown survive leaving
         * and returning to the screen.
         */
        void onShow() {
            updateButtons();
            emailField.requestFocusInWindow();
        }

        /**
         * Requires a valid email before asking the server to send a code.
         */
        private void sendCode() {
            String email = emailField.getText().trim();
            if (!isEmail(email)) {
                showInfo("提示", "请输入正确的邮箱地址。");
                return;
            }
            // Setting the flag before updateButtons disables both buttons until the request ends.
            codeSending = true;
            updateButtons();
            runAsync("desktop-register-code", () -> {
                try {
                    apiClient.sendRegisterCode(email);
                    // On success the cooldown starts at once, so the resend button is locked
                    // before the info dialog opens.
                    ui(() -> {
                        codeSending = false;
                        codeRequested = true;
                        startCooldown();
                        showInfo("验证码已发送", "请前往邮箱查看注册验证码。");
                    });
                } catch (Exception error) {
                    // Failures clear the sending flag without starting a cooldown, so the user may
                    // retry immediately.
                    ui(() -> {
                        codeSending = false;
                        updateButtons();
                        showError("发送失败", errorMessage(error));
                    });
                }
            });
        }

        /**
         * All three required fields are checked, then the email shape and a minimum password
         * length of six characters; the invite code may be empty.
         */
        private void register() {
            String email = emailField.getText().trim();
            String code = codeField.getText().trim();
            String password = new String(passwordField.getPassword());
            String inviteCode = inviteCodeField.getText().trim();
            if (email.isBlank() || code.isBlank() || password.isBlank()) {
                showInfo("提示", "请输入邮箱、验证码和密码。");
                return;
            }
            if (!isEmail(email)) {
                showInfo("提示", "请输入正确的邮箱地址。");
                return;
            }
            if (password.length() < 6) {
                showInfo("提示", "密码至少 6 位。");
                return;
            }
            // The loading flag also disables the send-code button, so a new code cannot be
            // requested mid sign-up.
            registerLoading = true;
            updateButtons();
            runAsync("desktop-register", () -> {
                try {
                    ApiClient.AuthResponse response = apiClient.register(email, password, code, deviceStore.getDeviceId(), inviteCode);
                    // As with login, the session is stored on the worker before the switch to the
                    // main screen is queued.
                    sessionStore.save(response.getToken(), response.getUserId(), response.getUsername());
                    ui(() -> {
                        registerLoading = false;
                        updateButtons();
                        showMain();
                    });
                } catch (Exception error) {
                    ui(() -> {
                        registerLoading = false;
                        updateButtons();
                        showError("注册失败", errorMessage(error));
                    });
                }
            });
        }

        /**
         * Restarting stops any old timer, sets 60 seconds and ticks once a second; after the first
         * tick the button reads 59, and after the sixtieth the flag clears and the timer stops
         * itself.
         */
        private void startCooldown() {
            if (cooldownTimer != null) {
                cooldownTimer.stop();
            }
            codeCoolingDown = true;
            cooldownSecondsRemaining = 60;
            updateButtons();
            cooldownTimer = new Timer(1000, event -> {
                cooldownSecondsRemaining -= 1;
                if (cooldownSecondsRemaining <= 0) {
                    codeCoolingDown = false;
                    cooldownSecondsRemaining = 0;
                    cooldownTimer.stop();
                }
                updateButtons();
            });
            cooldownTimer.start();
        }

        /**
         * Derives every button state from the flags, so each transition only has to set flags and
         * call this; sending text wins over cooldown text, which wins over the resend text.
         */
        private void updateButtons() {
            registerButton.setEnabled(!registerLoading && !codeSending);
            sendCodeButton.setEnabled(!registerLoading && !codeSending && !codeCoolingDown);
            registerButton.setText(registerLoading ? "注册中..." : "注册");
            if (codeSending) {
                sendCodeButton.setText("发送中...");
            } else if (codeCoolingDown) {
                sendCodeButton.setText(cooldownSecondsRemaining + " 秒后重新发送");
            } else if (codeRequested) {
                sendCodeButton.setText("重新发送验证码");
            } else {
                sendCodeButton.setText("发送验证码");
            }
        }
    }

    /**
     * Password reset form; its flags, cooldown timer and button rules mirror the sign-up screen
     * but are kept separately, so each screen's cooldown runs independently.
     */
    private final class ResetPasswordScreen extends JPanel {
        private final JTextField emailField = createTextField();
        private final JTextField codeField = createTextField();
        private final JPasswordField passwordField = createPasswordField();
        private final JPasswordField confirmPasswordField = createPasswordField();
        private final JButton sendCodeButton = createOutlineButton("发送验证码", this::sendCode);
        private final JButton resetButton = createPrimaryButton("重置密码", this::resetPassword);

        private boolean codeSending;
        private boolean codeCoolingDown;
        private boolean codeRequested;
        private boolean resetLoading;
        private int cooldownSecondsRemaining;
        private Timer cooldownTimer;

        ResetPasswordScreen() {
            JPanel form = createVerticalStack();
            form.add(createFieldLabel("邮箱"));
            form.add(Box.createVerticalStrut(8));
            form.add(emailField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("验证码"));
            form.add(Box.createVerticalStrut(8));
            form.add(codeField);
            form.add(Box.createVerticalStrut(10));
            form.add(sendCodeButton);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("新密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(passwordField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("确认新密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(confirmPasswordField);
            form.add(Box.createVerticalStrut(22));
            form.add(resetButton);
            form.add(Box.createVerticalStrut(10));
            form.add(createOutlineButton("返回登录", DogeDesktopApp.this::showLogin));

            setLayout(new BorderLayout());
            add(buildAuthShell("找回密码", "发送验证码后 60 秒内不能重复发送。", form), BorderLayout.CENTER);
        }

        void onShow() {
            updateButtons();
            emailField.requestFocusInWindow();
        }

        private void sendCode() {
            String email = emailField.getText().trim();
            if (!isEmail(email)) {
                showInfo("提示", "请输入正确的邮箱地址。");
                return;
            }
            codeSending = true;
            updateButtons();
            runAsync("desktop-reset-code", () -> {
                try {
                    apiClient.sendPasswordResetCode(email);
                    ui(() -> {
                        codeSending = false;
                        codeRequested = true;
                        startCooldown();
                        // The message does not say whether the email is registered, because the
                        // server's answer is treated the same either way.
                        showInfo("验证码已发送", "如果邮箱已注册，验证码会发送到该邮箱。");
                    });
                } catch (Exception error) {
                    ui(() -> {
                        codeSending = false;
                        updateButtons();
                        showError("发送失败", errorMessage(error));
                    });
                }
            });
        }

        private void resetPassword() {
            String email = emailField.getText().trim();
            String code = codeField.getText().trim();
            String password = new String(passwordField.getPassword());
            String confirmPassword = new String(confirmPasswordField.getPassword());
            // All four fields are required before the format, length and match checks run.
            if (email.isBlank() || code.isBlank() || password.isBlank() || confirmPassword.isBlank()) {
                showInfo("提示", "请填写邮箱、验证码和两次密码。");
                return;
            }
            if (!isEmail(email)) {
                showInfo("提示", "请输入正确的邮箱地址。");
                return;
            }
            if (password.length() < 6) {
                showInfo("提示", "密码至少 6 位。");
                return;
            }
            // The confirmation must match exactly; no trimming is applied to either password.
            if (!password.equals(confirmPassword)) {
                showInfo("提示", "两次输入的新密码不一致。");
                return;
            }
            resetLoading = true;
            updateButtons();
            runAsync("desktop-reset-password", () -> {
                try {
                    apiClient.resetPassword(email, code, password);
                    ui(() -> {
                        resetLoading = false;
                        updateButtons();
                        showInfo("密码已重置", "请使用新密码重新登录。");
                        // After a reset the user is sent to sign-in; no session is stored by this
                        // flow.
                        showLogin();
                    });
                } catch (Exception error) {
                    ui(() -> {
                        resetLoading = false;
                        updateButtons();
                        showError("重置失败", errorMessage(error));
                    });
                }
            });
        }

        private void startCooldown() {
            if (cooldownTimer != null) {
                cooldownTimer.stop();
            }
            codeCoolingDown = true;
            cooldownSecondsRemaining = 60;
            updateButtons();
            cooldownTimer = new Timer(1000, event -> {
                cooldownSecondsRemaining -= 1;
                if (cooldownSecondsRemaining <= 0) {
                    codeCoolingDown = false;
                    cooldownSecondsRemaining = 0;
                    cooldownTimer.stop();
                }
                updateButtons();
            });
            cooldownTimer.start();
        }

        private void updateButtons() {
            resetButton.setEnabled(!resetLoading && !codeSending);
            sendCodeButton.setEnabled(!resetLoading && !codeSending && !codeCoolingDown);
            resetButton.setText(resetLoading ? "重置中..." : "重置密码");
            if (codeSending) {
                sendCodeButton.setText("发送中...");
            } else if (codeCoolingDown) {
                sendCodeButton.setText(cooldownSecondsRemaining + " 秒后重新发送");
            } else if (codeRequested) {
                sendCodeButton.setText("重新发送验证码");
            } else {
                sendCodeButton.setText("发送验证码");
            }
        }
    }

    /**
     * Password change for a signed-in user; it is built as an app page with the account key, so
     * the header highlights the account button.
     */
    private final class ChangePasswordScreen extends JPanel {
        private final JPasswordField currentPasswordField = createPasswordField();
        private final JPasswordField newPasswordField = createPasswordField();
        private final JPasswordField confirmPasswordField = createPasswordField();
        private final JButton saveButton = createPrimaryButton("保存新密码", this::changePassword);
        private final JButton backButton = createOutlineButton("返回我的", DogeDesktopApp.this::showAccount);

        ChangePasswordScreen() {
            JPanel form = createVerticalStack();
            form.add(createFieldLabel("当前密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(currentPasswordField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("新密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(newPasswordField);
            form.add(Box.createVerticalStrut(14));
            form.add(createFieldLabel("确认新密码"));
            form.add(Box.createVerticalStrut(8));
            form.add(confirmPasswordField);
            form.add(Box.createVerticalStrut(22));
            form.add(saveButton);
            form.add(Box.createVerticalStrut(10));
            form.add(backButton);

            setLayout(new BorderLayout());
            add(buildAppPage("修改密码", CARD_ACCOUNT, form, false), BorderLayout.CENTER);
        }

        /**
         * Clears all three fields and restores the buttons each time, so stale passwords never
         * stay on screen after leaving.
         */
        void onShow() {
            currentPasswordField.setText("");
            newPasswordField.setText("");
            confirmPasswordField.setText("");
            saveButton.setEnabled(true);
            saveButton.setText("保存新密码");
            backButton.setEnabled(true);
            currentPasswordField.requestFocusInWindow();
        }

        /**
         * Checks run in order: all fields filled, new password at least six characters,
         * confirmation matches, new differs from current; the first failed check shows its notice
         * and stops.
         */
        private void changePassword() {
            String currentPassword = new String(currentPasswordField.getPassword());
            String newPassword = new String(newPasswordField.getPassword());
            String confirmPassword = new String(confirmPasswordField.getPassword());
            if (currentPassword.isBlank() || newPassword.isBlank() || confirmPassword.isBlank()) {
                showInfo("提示", "请填写当前密码、新密码和确认密码。");
                return;
            }
            if (newPassword.length() < 6) {
                showInfo("提示", "新密码至少 6 位。");
                return;
            }
            if (!newPassword.equals(confirmPassword)) {
                showInfo("提示", "两次输入的新密码不一致。");
                return;
            }
            if (currentPassword.equals(newPassword)) {
                showInfo("提示", "新密码不能和当前密码相同。");
                return;
            }
            // The back button is also disabled so the user cannot leave while the request is
            // running.
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            backButton.setEnabled(false);
            runAsync("desktop-change-password", () -> {
                try {
                    // The current token authorises the change; a 401 here ends the session like
                    // any other request.
                    apiClient.changePassword(sessionStore.getToken(), currentPassword, newPassword);
                    ui(() -> {
                        // On success the tunnel, the local session, the cached subscription and
                        // the node list are dropped as on logout, and the user has to sign in
                        // again with the new password.
                        clearSessionAndReturnToLogin(null);
                        // Runs after the login card is already shown, because
                        // clearSessionAndReturnToLogin switches screens inline on the event
                        // thread.
                        showInfo("密码已修改", "请重新登录。");
                    });
                } catch (Exception error) {
                    ui(() -> {
                        saveButton.setEnabled(true);
                        saveButton.setText("保存新密码");
                        backButton.setEnabled(true);
                        // A 401 is handled by returning to sign-in, so no second error dialog
                        // follows.
                        if (!handleAuthExpired(error)) {
                            showError("修改失败", errorMessage(error));
                        }
                    });
                }
            });
        }
    }

    /**
     * Node list on the left, status, membership and engine cards plus actions on the right; four
     * flags block duplicate background tasks for nodes, connection, latency and subscription.
     */
    private final class MainScreen extends JPanel {
        private final DefaultListModel<VpnNode> nodeModel = new DefaultListModel<>();
        private final JList<VpnNode> nodeList = new JList<>(nodeModel);
        private final JTextArea statusArea = createInfoArea(4);
        private final JTextArea subscriptionArea = createInfoArea(5);
        private final JTextArea engineArea = createInfoArea(4);
        private final JButton connectButton = createPrimaryButton("连接", this::toggleConnection);
        private final JButton refreshNodesButton = createOutlineButton("刷新节点", this::loadNodes);
        private final JButton refreshLatencyButton = createOutlineButton("刷新延迟", () -> refreshLatencies(true));
        private final JButton refreshSubscriptionButton = createOutlineButton("刷新会员", () -> refreshSubscription(false));
        private final JButton openPaymentButton = createOutlineButton("开通会员", DogeDesktopApp.this::showPayment);
        private final JButton accountButton = createOutlineButton("我的", DogeDesktopApp.this::showAccount);

        /**
         * Each flag is set before its task starts and cleared in the task's ui callback on both
         * success and failure.
         */
        private boolean nodesLoading;
        private boolean connecting;
        private boolean latencyRefreshing;
        private boolean subscriptionRefreshing;

        MainScreen() {
            nodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            nodeList.setCellRenderer(new NodeCellRenderer());
            nodeList.setFont(BODY_FONT);
            nodeList.setBackground(SURFACE);
            // A fixed height of 68 fits the two-line HTML row and spares the list from measuring
            // every cell.
            nodeList.setFixedCellHeight(68);
            // Every selection change updates the shared selectedNodeId, including changes made in
            // code by renderNodeList.
            nodeList.addListSelectionListener(this::onNodeSelected);

            JPanel leftPanel = createCardPanel();
            leftPanel.setLayout(new BorderLayout(0, 14));
            leftPanel.add(createSectionLabel("节点列表"), BorderLayout.NORTH);
            leftPanel.add(wrapInScroll(nodeList), BorderLayout.CENTER);

            JPanel rightStack = createVerticalStack();
            rightStack.add(buildInfoCard("连接状态", statusArea));
            rightStack.add(Box.createVerticalStrut(14));
            rightStack.add(buildInfoCard("会员信息", subscriptionArea));
            rightStack.add(Box.createVerticalStrut(14));
            rightStack.add(buildInfoCard("连接核心", engineArea));
            rightStack.add(Box.createVerticalStrut(14));

            JPanel actionsCard = createCardPanel();
            actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
            actionsCard.add(createSectionLabel("操作"));
            actionsCard.add(Box.createVerticalStrut(14));
            JPanel actionRow1 = createHorizontalFlow();
            actionRow1.add(connectButton);
            actionRow1.add(openPaymentButton);
            actionRow1.add(accountButton);
            JPanel actionRow2 = createHorizontalFlow();
            actionRow2.add(refreshNodesButton);
            actionRow2.add(refreshLatencyButton);
            actionRow2.add(refreshSubscriptionButton);
            actionsCard.add(actionRow1);
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(actionRow2);
            rightStack.add(actionsCard);

            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightStack);
            splitPane.setOpaque(false);
            splitPane.setBorder(BorderFactory.createEmptyBorder());
            // The node list gets 46 percent of any extra width when the window grows; 520 pixels
            // is the starting divider position.
            splitPane.setResizeWeight(0.46);
            splitPane.setDividerLocation(520);

            setLayout(new BorderLayout());
            add(buildAppPage("主页", CARD_MAIN, splitPane, false), BorderLayout.CENTER);
        }

        /**
         * Shows cached data first, then either fetches nodes when none are loaded or refreshes a
         * stale subscription quietly; when nodes are empty this call does not refresh the
         * subscription.
         */
        void onShow() {
            restoreCachedSubscription();
            renderAll();
            if (currentNodes.isEmpty()) {
                loadNodes();
            } else if (shouldRefreshSubscription()) {
                refreshSubscription(true);
            }
        }

        private JPanel buildInfoCard(String title, JTextArea area) {
            JPanel card = createCardPanel();
            card.setLayout(new BorderLayout(0, 12));
            card.add(createSectionLabel(title), BorderLayout.NORTH);
            card.add(area, BorderLayout.CENTER);
            return card;
        }

        /**
         * Ignores intermediate events during a drag so only the final selection updates the id and
         * the status text.
         */
        private void onNodeSelected(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }
            VpnNode selected = nodeList.getSelectedValue();
            selectedNodeId = selected == null ? "" : selected.getId();
            renderStatus();
        }

        /**
         * The nodesLoading flag makes repeated clicks a no-op until the fetch finishes.
         */
        private void loadNodes() {
            if (nodesLoading) {
                return;
            }
            nodesLoading = true;
            refreshNodesButton.setEnabled(false);
            renderStatus();
            // renderStatus updates the buttons first, then this text replaces its status line
            // while the fetch runs.
            statusArea.setText("正在从服务器获取节点...");
            runAsync("desktop-fetch-nodes", () -> {
                try {
                    List<VpnNode> nodes = apiClient.fetchNodes(sessionStore.getToken());
                    ui(() -> {
                        nodesLoading = false;
                        refreshNodesButton.setEnabled(true);
                        // A copy is stored so later changes to the list returned by the client
                        // cannot affect currentNodes.
                        currentNodes = new ArrayList<>(nodes);
                        renderNodeList();
                        renderAll();
                        // A latency test starts right after every successful fetch, without a
                        // dialog.
                        refreshLatencies(false);
                    });
                } catch (Exception error) {
                    ui(() -> {
                        nodesLoading = false;
                        refreshNodesButton.setEnabled(true);
                        // Errors other than 401 show a dialog and restore the normal status text
                        // that the loading message replaced.
                        if (!handleAuthExpired(error)) {
                            showError("获取节点失败", errorMessage(error));
                            renderStatus();
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds the model from currentNodes and restores the selection by id: a blank id takes
         * the first node; an id not found in the list also falls back to the first row.
         */
        private void renderNodeList() {
            nodeModel.clear();
            for (VpnNode node : currentNodes) {
                nodeModel.addElement(node);
            }
            if ((selectedNodeId == null || selectedNodeId.isBlank()) && !currentNodes.isEmpty()) {
                selectedNodeId = currentNodes.get(0).getId();
            }
            for (int i = 0; i < nodeModel.size(); i++) {
                if (Objects.equals(nodeModel.get(i).getId(), selectedNodeId)) {
                    // setSelectedIndex fires onNodeSelected, which writes the chosen id back into
                    // selectedNodeId.
                    nodeList.setSelectedIndex(i);
                    return;
                }
            }
            // Reached when the stored id is not in the new list; selecting row 0 makes the
            // listener replace the stale id.
            if (!currentNodes.isEmpty()) {
                nodeList.setSelectedIndex(0);
            }
        }

        /**
         * quiet true is used for automatic refreshes and suppresses both the success and the error
         * dialog; a 401 still ends the session either way.
         */
        private void refreshSubscription(boolean quiet) {
            if (subscriptionRefreshing) {
                return;
            }
            subscriptionRefreshing = true;
            refreshSubscriptionButton.setEnabled(false);
            refreshSubscriptionButton.setText("刷新中...");
            runAsync("desktop-refresh-subscription", () -> {
                try {
                    ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                    ui(() -> {
                        subscriptionRefreshing = false;
                        refreshSubscriptionButton.setEnabled(true);
                        refreshSubscriptionButton.setText("刷新会员");
                        cacheSubscription(response.getSubscription(), response.getRawJson());
                        renderAll();
                        // Only a manual refresh reports the outcome in a dialog.
                        if (!quiet) {
                            showInfo("会员状态已刷新", response.getSubscription().isActive() ? "会员已开通。" : "会员信息已同步。");
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        subscriptionRefreshing = false;
                        refreshSubscriptionButton.setEnabled(true);
                        refreshSubscriptionButton.setText("刷新会员");
                        if (!handleAuthExpired(error) && !quiet) {
                            showError("刷新失败", errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Does nothing while a test runs or with no nodes; showDialog is true only for the
         * refresh-latency button.
         */
        private void refreshLatencies(boolean showDialog) {
            if (latencyRefreshing || currentNodes.isEmpty()) {
                return;
            }
            latencyRefreshing = true;
            refreshLatencyButton.setEnabled(false);
            refreshLatencyButton.setText("测速中...");
            // The worker iterates its own copy, so the event thread may replace currentNodes
            // during the test without disturbing the loop.
            List<VpnNode> snapshot = new ArrayList<>(currentNodes);
            runAsync("desktop-refresh-latency", () -> {
                int successCount = 0;
                List<VpnNode> updated = new ArrayList<>();
                for (VpnNode node : snapshot) {
                    // Nodes are tested one after another, so total time grows with the node count;
                    // a negative result counts as a failure.
                    int latencyMs = NodeLatencyTester.measureTcpLatency(node, 3000);
                    if (latencyMs >= 0) {
                        successCount += 1;
                    }
                    // Every node is kept, failed ones included, so the list keeps its length; the
                    // new list replaces currentNodes when the test finishes.
                    updated.add(node.withLatencyMs(latencyMs));
                }
                int finalSuccessCount = successCount;
                ui(() -> {
                    latencyRefreshing = false;
                    refreshLatencyButton.setEnabled(true);
                    refreshLatencyButton.setText("刷新延迟");
                    // renderNodeList then restores the selected node by id, so the selection
                    // survives the swap.
                    currentNodes = updated;
                    renderNodeList();
                    renderStatus();
                    if (showDialog) {
                        showInfo("测速完成", "在线节点：" + finalSuccessCount + " / " + updated.size());
                    }
                });
            });
        }

        /**
         * Toggles: an active tunnel is disconnected; otherwise access and a selected node are
         * required before the node's full configuration is fetched and connected.
         */
        private void toggleConnection() {
            if (connecting) {
                return;
            }
            // The connected check comes before the access check, so a user whose membership lapsed
            // can still disconnect.
            if (connectionService.isConnected()) {
                disconnect();
                return;
            }
            // Without access the payment page opens instead of any request.
            if (!hasAccess()) {
                showPayment();
                return;
            }

            // The id is resolved against currentNodes; a stale or empty id gives null and a
            // notice.
            VpnNode selected = findNodeById(selectedNodeId);
            if (selected == null) {
                showInfo("提示", "请先选择一个节点。");
                return;
            }
            connecting = true;
            connectButton.setEnabled(false);
            connectButton.setText("获取配置中...");
            runAsync("desktop-connect", () -> {
                try {
                    // The list entries lack connection details, so the full node is fetched by id
                    // just before connecting.
                    ApiClient.NodeDetailResponse detail = apiClient.fetchNodeDetail(sessionStore.getToken(), selected.getId());
                    VpnNode node = detail.getNode();
                    // Throwing here sends an incomplete reply to the same error dialog as a
                    // network failure.
                    if (!node.hasConnectionConfig()) {
                        throw new IllegalStateException("服务器没有返回完整的连接配置。");
                    }
                    // A subscription returned with the node is cached on the event thread; the
                    // update is queued, so it may run while connect is still in progress.
                    ui(() -> {
                        ApiClient.Subscription subscription = detail.getSubscription();
                        if (subscription != null) {
                            cacheSubscription(subscription, detail.getSubscriptionRawJson());
                        }
                    });
                    // The connection is set up on the pool thread, so whatever time it takes never
                    // freezes the window.
                    connectionService.connect(node);
                    // Reported only after connect returned without throwing.
                    reportConnectionStatusAsync("connected", node);
                    ui(() -> {
                        connecting = false;
                        connectButton.setEnabled(true);
                        // renderAll sets the button text from the new connection state through
                        // renderStatus, which is why the text is not set here.
                        renderAll();
                    });
                } catch (Exception error) {
                    ui(() -> {
                        connecting = false;
                        connectButton.setEnabled(true);
                        connectButton.setText("连接");
                        // A 402 means the server refused for lack of membership: the in-memory
                        // subscription is dropped so hasAccess reports false, and the payment page
                        // opens.
                        if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).getStatusCode() == 402) {
                            latestSubscription = null;
                            showInfo("需要会员", "请先开通会员。");
                            showPayment();
                            return;
                        }
                        if (!handleAuthExpired(error)) {
                            renderAll();
                            showError("连接失败", errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Reuses the connecting flag so the button stays disabled and toggleConnection ignores
         * clicks during shutdown.
         */
        private void disconnect() {
            connecting = true;
            connectButton.setEnabled(false);
            connectButton.setText("断开中...");
            // Looked up on the event thread before the worker starts, so the report names the node
            // that was active when the user clicked.
            VpnNode node = findNodeById(connectionService.getActiveNodeId());
            runAsync("desktop-disconnect", () -> {
                try {
                    connectionService.disconnect();
                } catch (Exception ignored) {
                }
                // The report is sent even if disconnect threw, since errors are swallowed above.
                reportConnectionStatusAsync("disconnected", node);
                ui(() -> {
                    connecting = false;
                    connectButton.setEnabled(true);
                    renderAll();
                });
            });
        }

        /**
         * Refreshes all three right-hand cards from shared state without any request.
         */
        private void renderAll() {
            renderStatus();
            subscriptionArea.setText(buildSubscriptionSummary(latestSubscription));
            // The engine card combines the service's availability text with its current status on
            // two lines.
            engineArea.setText(connectionService.getAvailabilityMessage() + "\n当前状态：" + connectionService.getStatusMessage());
        }

        /**
         * Chooses one of three states: connected, not connected with access, or no access; each
         * sets the status text, connect button and payment button visibility.
         */
        private void renderStatus() {
            VpnNode selected = findNodeById(selectedNodeId);
            String selectedLabel = selected == null ? "未选择节点" : selected.getDisplayLocation();
            // The connected branch returns early and leaves the latency button as it was.
            if (connectionService.isConnected()) {
                VpnNode activeNode = findNodeById(connectionService.getActiveNodeId());
                // Falls back to the selected node's label when the active node id is no longer in
                // the current list.
                statusArea.setText("已连接：" + (activeNode == null ? selectedLabel : activeNode.getDisplayLocation())
                        + "\n" + connectionService.getStatusMessage());
                connectButton.setText("断开连接");
                connectButton.setEnabled(!connecting);
                openPaymentButton.setVisible(false);
                return;
            }
            if (hasAccess()) {
                statusArea.setText("当前未连接\n已选择：" + selectedLabel);
                connectButton.setText(connecting ? "获取配置中..." : "连接");
                // Connecting needs a loaded node list as well as access.
                connectButton.setEnabled(!connecting && !currentNodes.isEmpty());
                openPaymentButton.setVisible(false);
            } else {
                statusArea.setText("会员未开通，开通后即可连接节点。\n已选择：" + selectedLabel);
                connectButton.setText("连接");
                connectButton.setEnabled(false);
                openPaymentButton.setVisible(true);
            }
            // Latency testing needs nodes and no test already running.
            refreshLatencyButton.setEnabled(!latencyRefreshing && !currentNodes.isEmpty());
        }
    }

    /**
     * Plan and asset choice, order creation, a live expiry countdown and a QR code for the
     * receiving address; lastOrder and lastOrderId tie refresh, countdown and copy actions to the
     * shown order.
     */
    private final class PaymentScreen extends JPanel {
        private final JTextArea statusArea = createInfoArea(7);
        private final JLabel countdownLabel = new JLabel("", SwingConstants.CENTER);
        private final JLabel qrLabel = new JLabel("", SwingConstants.CENTER);
        private final JLabel qrHintLabel = new JLabel("", SwingConstants.CENTER);
        private final JPanel planPanel = createVerticalStack();
        private final JPanel currencyPanel = createVerticalStack();
        private final ButtonGroup planGroup = new ButtonGroup();
        private final ButtonGroup currencyGroup = new ButtonGroup();
        private final JButton createOrderButton = createPrimaryButton("创建支付订单", this::createOrder);
        private final JButton refreshButton = createOutlineButton("刷新会员状态", () -> refreshSubscription(false));
        private final JButton copyAddressButton = createOutlineButton("复制收款地址", this::copyPaymentAddress);
        private final JButton getUsdcButton = createOutlineButton("获取 USDC", this::openUsdcInvite);
        private final JButton backButton = createOutlineButton("返回主页", DogeDesktopApp.this::showMain);
        /**
         * Ticks once a second while an unpaid order is shown; created in the constructor because
         * it reads this screen's own label.
         */
        private final Timer countdownTimer;

        /**
         * The shown order; the countdown and the copy-address button read it, and lastOrderId lets
         * the refresh ask for that order directly.
         */
        private ApiClient.Order lastOrder;
        private String lastOrderId = "";
        private String usdcInviteUrl = "";
        /**
         * Stops a second plan fetch while the first is running.
         */
        private boolean loadingOptions;

        PaymentScreen() {
            countdownLabel.setFont(SECTION_FONT);
            countdownLabel.setForeground(ACCENT);
            qrHintLabel.setFont(SMALL_FONT);
            qrHintLabel.setForeground(TEXT_SECONDARY);

            JPanel content = createVerticalStack();
            content.add(buildInfoCard("支付状态", statusArea));
            content.add(Box.createVerticalStrut(12));

            JPanel countdownCard = createCardPanel();
            countdownCard.setLayout(new BorderLayout());
            countdownCard.add(countdownLabel, BorderLayout.CENTER);
            content.add(countdownCard);
            content.add(Box.createVerticalStrut(12));

            JPanel qrCard = createCardPanel();
            qrCard.setLayout(new BoxLayout(qrCard, BoxLayout.Y_AXIS));
            qrLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            qrHintLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            qrCard.add(qrLabel);
            qrCard.add(Box.createVerticalStrut(10));
            qrCard.add(qrHintLabel);
            content.add(qrCard);
            content.add(Box.createVerticalStrut(12));

            content.add(buildSelectionCard("套餐", planPanel));
            content.add(Box.createVerticalStrut(12));
            content.add(buildSelectionCard("支付资产", currencyPanel));
            content.add(Box.createVerticalStrut(12));

            JPanel actionsCard = createCardPanel();
            actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
            actionsCard.add(createSectionLabel("操作"));
            actionsCard.add(Box.createVerticalStrut(14));
            JPanel row1 = createHorizontalFlow();
            row1.add(createOrderButton);
            row1.add(refreshButton);
            row1.add(copyAddressButton);
            JPanel row2 = createHorizontalFlow();
            row2.add(getUsdcButton);
            row2.add(backButton);
            actionsCard.add(row1);
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(row2);
            content.add(actionsCard);

            setLayout(new BorderLayout());
            add(buildAppPage("开通会员", CARD_PAYMENT, content, true), BorderLayout.CENTER);
            // The timer is created but not started; the QR area and countdown begin empty until an
            // order is rendered.
            countdownTimer = new Timer(1000, event -> updateCountdown());
            showPaymentQr(null);
            stopCountdown();
        }

        /**
         * Shows the cached summary at once, then loads plans and the app config in parallel; the
         * current order is loaded only after the plans, inside loadOptions.
         */
        void onShow() {
            statusArea.setText(buildSubscriptionSummary(latestSubscription));
            loadOptions();
            loadAppConfig();
        }

        /**
         * Same card shape as the main screen's info card; kept here because that helper is private
         * to MainScreen.
         */
        private JPanel buildInfoCard(String title, JTextArea area) {
            JPanel card = createCardPanel();
            card.setLayout(new BorderLayout(0, 12));
            card.add(createSectionLabel(title), BorderLayout.NORTH);
            card.add(area, BorderLayout.CENTER);
            return card;
        }

        /**
         * Titled card around a panel of radio options.
         */
        private JPanel buildSelectionCard(String title, JPanel inner) {
            JPanel card = createCardPanel();
            card.setLayout(new BorderLayout(0, 12));
            card.add(createSectionLabel(title), BorderLayout.NORTH);
            card.add(inner, BorderLayout.CENTER);
            return card;
        }

        /**
         * Fetches plans and payment assets, builds the radio buttons, then loads the current order
         * so its plan and asset can be selected among buttons that already exist.
         */
        private void loadOptions() {
            if (loadingOptions) {
                return;
            }
            loadingOptions = true;
            createOrderButton.setEnabled(false);
            statusArea.setText("正在获取套餐...");
            runAsync("desktop-fetch-plans", () -> {
                try {
                    ApiClient.PlansResponse response = apiClient.fetchPlans(sessionStore.getToken());
                    ui(() -> {
                        loadingOptions = false;
                        renderPlans(response);
                        // Without any payment asset no order can be made, so the create button
                        // stays disabled.
                        createOrderButton.setEnabled(!response.getPaymentCurrencies().isEmpty());
                        statusArea.setText(response.getPaymentCurrencies().isEmpty()
                                ? "服务器还没有配置收款地址。"
                                : "选择套餐和支付网络后创建链上支付订单。");
                        // Runs only after the radio buttons exist, because renderOrder selects the
                        // order's plan and asset by id among them.
                        loadCurrentOrder();
                    });
                } catch (Exception error) {
                    ui(() -> {
                        loadingOptions = false;
                        // On failure the button is re-enabled, so the user can still try to create
                        // an order from earlier options.
                        createOrderButton.setEnabled(true);
                        if (!handleAuthExpired(error)) {
                            statusArea.setText("获取套餐失败：" + errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Shows the server's current order if there is one; otherwise resets the page to the
         * no-order state with selections unlocked.
         */
        private void loadCurrentOrder() {
            runAsync("desktop-current-order", () -> {
                try {
                    ApiClient.Order order = apiClient.fetchCurrentOrder(sessionStore.getToken());
                    ui(() -> {
                        if (order != null) {
                            renderOrder(order);
                        } else {
                            lastOrder = null;
                            lastOrderId = "";
                            showPaymentQr(null);
                            stopCountdown();
                            createOrderButton.setText("创建支付订单");
                            setSelectionsEnabled(true);
                            statusArea.setText(buildSubscriptionSummary(latestSubscription));
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        if (!handleAuthExpired(error)) {
                            statusArea.setText("获取当前订单失败：" + errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * The asset link button is shown only when the server returns a non-blank link; any
         * failure hides it.
         */
        private void loadAppConfig() {
            runAsync("desktop-app-config", () -> {
                try {
                    ApiClient.AppConfig config = apiClient.fetchAppConfig(sessionStore.getToken());
                    ui(() -> {
                        usdcInviteUrl = config.getUsdcInviteUrl();
                        getUsdcButton.setVisible(usdcInviteUrl != null && !usdcInviteUrl.isBlank());
                    });
                } catch (Exception error) {
                    ui(() -> {
                        usdcInviteUrl = "";
                        getUsdcButton.setVisible(false);
                        // A 401 still ends the session; other errors only hide the button, without
                        // a dialog.
                        handleAuthExpired(error);
                    });
                }
            });
        }

        /**
         * Rebuilds both option lists from scratch; the groups are emptied first so buttons from an
         * earlier load cannot stay linked and block a new selection.
         */
        private void renderPlans(ApiClient.PlansResponse response) {
            planPanel.removeAll();
            currencyPanel.removeAll();
            clearButtonGroup(planGroup);
            clearButtonGroup(currencyGroup);

            for (ApiClient.Plan plan : response.getPlans()) {
                JRadioButton radio = new JRadioButton();
                radio.setBackground(SURFACE);
                radio.setFont(BODY_FONT);
                radio.setForeground(TEXT_PRIMARY);
                // The action command carries the plan id, which selectedGroupValue and
                // selectGroupValue use to read and set the choice.
                radio.setActionCommand(plan.getId());
                // With an invite discount the discounted and the original price are shown;
                // otherwise the original price and the invite price are listed side by side.
                radio.setText(plan.getName() + " / "
                        + (plan.hasInviteDiscount()
                        ? ("优惠价 $" + plan.getAmountUsd() + "（原价 $" + plan.getOriginalAmountUsd() + "）")
                        : ("原价 $" + plan.getOriginalAmountUsd() + " / 有邀请人 $" + plan.getInviteAmountUsd()))
                        + " / " + plan.getDurationDays() + " 天 / " + plan.getTrafficLimitGb() + "GB");
                planGroup.add(radio);

                JPanel wrapper = createVerticalStack();
                wrapper.setBackground(SURFACE);
                wrapper.setOpaque(true);
                wrapper.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DIVIDER, 1, true),
                        BorderFactory.createEmptyBorder(10, 10, 10, 10)
                ));
                wrapper.add(radio);
                if (plan.getDescription() != null && !plan.getDescription().isBlank()) {
                    JLabel desc = new JLabel(plan.getDescription());
                    desc.setFont(SMALL_FONT);
                    desc.setForeground(TEXT_SECONDARY);
                    desc.setAlignmentX(Component.LEFT_ALIGNMENT);
                    wrapper.add(Box.createVerticalStrut(4));
                    wrapper.add(desc);
                }
                planPanel.add(wrapper);
                planPanel.add(Box.createVerticalStrut(8));
            }
            // The first plan is preselected so an order can be created without extra clicks.
            if (planPanel.getComponentCount() > 0 && response.getPlans().size() > 0) {
                selectGroupValue(planGroup, response.getPlans().get(0).getId());
            }

            for (ApiClient.PaymentCurrency currency : response.getPaymentCurrencies()) {
                JRadioButton radio = new JRadioButton(currency.getLabel());
                radio.setBackground(SURFACE);
                radio.setFont(BODY_FONT);
                radio.setForeground(TEXT_PRIMARY);
                // The asset id is the action command, matched later against the order's pay
                // currency.
                radio.setActionCommand(currency.getId());
                currencyGroup.add(radio);

                JPanel wrapper = createVerticalStack();
                wrapper.setBackground(SURFACE);
                wrapper.setOpaque(true);
                wrapper.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DIVIDER, 1, true),
                        BorderFactory.createEmptyBorder(10, 10, 10, 10)
                ));
                wrapper.add(radio);
                currencyPanel.add(wrapper);
                currencyPanel.add(Box.createVerticalStrut(8));
            }
            if (!response.getPaymentCurrencies().isEmpty()) {
                selectGroupValue(currencyGroup, response.getPaymentCurrencies().get(0).getId());
            }

            // Components were added after the panel was shown, so layout and painting must be
            // requested explicitly.
            planPanel.revalidate();
            planPanel.repaint();
            currencyPanel.revalidate();
            currencyPanel.repaint();
        }

        /**
         * Requires a selected plan and asset, clears the old QR and countdown, then creates the
         * order on a pool thread.
         */
        private void createOrder() {
            String planId = selectedGroupValue(planGroup);
            String currencyId = selectedGroupValue(currencyGroup);
            if (planId.isBlank() || currencyId.isBlank()) {
                showInfo("提示", "请选择套餐和支付网络。");
                return;
            }
            createOrderButton.setEnabled(false);
            createOrderButton.setText("创建中...");
            statusArea.setText("正在创建支付订单...");
            // The previous order's QR is removed first, so an old address is not shown while the
            // new order is being made.
            showPaymentQr(null);
            stopCountdown();
            runAsync("desktop-create-order", () -> {
                try {
                    ApiClient.Order order = apiClient.createOrder(sessionStore.getToken(), planId, currencyId);
                    ui(() -> {
                        createOrderButton.setEnabled(true);
                        createOrderButton.setText("创建支付订单");
                        renderOrder(order);
                        // A pending order with a payment page opens it in the browser right away;
                        // on-chain orders have no page and rely on the QR and address.
                        if (isOrderPending(order) && order.getPaymentUrl() != null && !order.getPaymentUrl().isBlank()) {
                            openUrl(order.getPaymentUrl());
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        createOrderButton.setEnabled(true);
                        createOrderButton.setText("创建支付订单");
                        if (!handleAuthExpired(error)) {
                            statusArea.setText("创建订单失败：" + errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Re-reads the shown order, or failing that the current one, and then the subscription;
         * the button is disabled, but no flag stops a second run started elsewhere.
         */
        private void refreshSubscription(boolean quiet) {
            refreshButton.setEnabled(false);
            refreshButton.setText("刷新中...");
            runAsync("desktop-payment-refresh", () -> {
                try {
                    ApiClient.Order order = null;
                    // A failed lookup of the known order is swallowed and falls through to the
                    // current-order request.
                    if (lastOrderId != null && !lastOrderId.isBlank()) {
                        try {
                            order = apiClient.fetchOrder(sessionStore.getToken(), lastOrderId);
                        } catch (Exception ignored) {
                            order = null;
                        }
                    }
                    // Also reached when no order id is known yet.
                    if (order == null) {
                        order = apiClient.fetchCurrentOrder(sessionStore.getToken());
                    }
                    // A failure in this request or in the current-order request lands in the catch
                    // block below.
                    ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                    ApiClient.Order finalOrder = order;
                    ui(() -> {
                        refreshButton.setEnabled(true);
                        refreshButton.setText("刷新会员状态");
                        cacheSubscription(response.getSubscription(), response.getRawJson());
                        // A returned order is rendered normally; with none, the page resets and
                        // shows the new subscription summary.
                        if (finalOrder != null) {
                            renderOrder(finalOrder);
                        } else {
                            lastOrder = null;
                            lastOrderId = "";
                            showPaymentQr(null);
                            stopCountdown();
                            setSelectionsEnabled(true);
                            createOrderButton.setText("创建支付订单");
                            statusArea.setText(buildSubscriptionSummary(response.getSubscription()));
                        }
                        // The success dialog appears only on a manual refresh and only once the
                        // membership is active.
                        if (!quiet && response.getSubscription().isActive()) {
                            showInfo("会员已开通", "支付已确认，会员状态已更新。");
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        refreshButton.setEnabled(true);
                        refreshButton.setText("刷新会员状态");
                        if (!handleAuthExpired(error) && !quiet) {
                            showError("刷新失败", errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Stores the order and selects its plan and asset; a pending order that has not expired
         * locks the selections and starts the countdown and QR, anything else unlocks them and
         * clears both.
         */
        private void renderOrder(ApiClient.Order order) {
            lastOrder = order;
            lastOrderId = order.getId();
            selectGroupValue(planGroup, order.getPlanId());
            selectGroupValue(currencyGroup, order.getPayCurrency());
            boolean pending = isOrderPending(order);
            // Expiry is judged both from the local clock and from the server's status, so either
            // one ends the pending display.
            boolean expired = isOrderExpired(order) || "expired".equalsIgnoreCase(order.getStatus());
            if (pending && !expired) {
                setSelectionsEnabled(false);
                // While an order is pending the create button's text changes, and the plan and
                // asset choices stay locked to the order's values.
                createOrderButton.setText("显示当前订单");
                statusArea.setText(buildOrderText(order));
                startCountdown(order);
                showPaymentQr(order);
            } else {
                setSelectionsEnabled(true);
                createOrderButton.setText("创建支付订单");
                showPaymentQr(null);
                stopCountdown();
                statusArea.setText(buildOrderText(order));
            }
        }

        /**
         * Picks one of four texts: paid, expired, on-chain payment details, or card payment.
         */
        private String buildOrderText(ApiClient.Order order) {
            // A positive membership end date is appended only when the order carries one.
            if (isOrderPaid(order)) {
                String until = order.getSubscriptionUntil() > 0
                        ? ("\n会员到期时间：" + formatTime(order.getSubscriptionUntil()))
                        : "";
                return "订单已支付，会员已开通。\n\n套餐：" + order.getPlanName()
                        + "\n金额：$" + order.getAmountUsd()
                        + "\n订单：" + order.getId()
                        + until;
            }
            if (isOrderExpired(order) || "expired".equalsIgnoreCase(order.getStatus())) {
                return "订单已过期，请重新创建支付订单。\n\n订单：" + order.getId();
            }
            // On-chain orders carry no payment page; card orders open one
            if (!"stripe".equalsIgnoreCase(order.getPaymentProvider()) && (order.getPaymentUrl() == null || order.getPaymentUrl().isBlank())) {
                return "未支付订单，请在 " + formatTime(order.getExpiresAt()) + " 前付款。\n\n网络："
                        + order.getPaymentNetwork()
                        + "\n资产：" + order.getPaymentAsset()
                        + "\n金额：" + order.getPaymentAmount() + " " + order.getPaymentAsset()
                        + "\n地址：" + order.getPaymentAddress()
                        + "\n\n必须发送精确金额，到账后点击“刷新会员状态”。\n订单："
                        + order.getId();
            }
            // Any other order, one marked for the card provider or carrying a payment URL, gets
            // the card text.
            return "未支付订单，请在 " + formatTime(order.getExpiresAt()) + " 前完成支付。"
                    + "\n\n支付方式：信用卡 / 借记卡"
                    + "\n套餐：" + order.getPlanName()
                    + "\n金额：$" + order.getAmountUsd()
                    + "\n\n支付页面会自动打开。付款完成后点击“刷新会员状态”。\n订单："
                    + order.getId();
        }

        /**
         * Shows the first value at once instead of waiting one second for the first tick.
         */
        private void startCountdown(ApiClient.Order order) {
            lastOrder = order;
            updateCountdown();
            countdownTimer.start();
        }

        /**
         * Stops the timer and blanks the label; used whenever no unpaid order is on screen.
         */
        private void stopCountdown() {
            countdownTimer.stop();
            countdownLabel.setText("");
        }

        /**
         * Stops for a missing order, a missing expiry or a paid order; otherwise shows the time
         * left.
         */
        private void updateCountdown() {
            if (lastOrder == null || lastOrder.getExpiresAt() <= 0) {
                stopCountdown();
                return;
            }
            if (isOrderPaid(lastOrder)) {
                stopCountdown();
                return;
            }
            // Seconds until expiry by the local clock; an order expiring 3725 seconds from now
            // shows 1 hour, 02 minutes, 05 seconds.
            long remainingSeconds = lastOrder.getExpiresAt() - (System.currentTimeMillis() / 1000L);
            if (remainingSeconds <= 0) {
                countdownLabel.setText("订单已过期，请重新创建。");
                // At expiry the timer stops but the label keeps the expired notice instead of
                // being blanked.
                countdownTimer.stop();
                return;
            }
            countdownLabel.setText("订单倒计时：" + formatDuration(remainingSeconds));
        }

        /**
         * Draws a 220-pixel QR of the receiving address; orders without an address, such as card
         * orders, hide the QR and the copy button.
         */
        private void showPaymentQr(ApiClient.Order order) {
            String address = order == null ? "" : order.getPaymentAddress();
            if (address == null || address.isBlank()) {
                qrLabel.setIcon(null);
                qrLabel.setText("");
                qrHintLabel.setText("");
                copyAddressButton.setVisible(false);
                return;
            }
            copyAddressButton.setVisible(true);
            try {
                // Only the address is encoded, not the amount, so the hint beneath asks for the
                // exact order amount.
                BufferedImage image = createQrImage(address, 220);
                qrLabel.setIcon(new ImageIcon(image));
                qrHintLabel.setText("扫描二维码或复制地址转账，金额必须与订单完全一致。");
            } catch (WriterException error) {
                qrLabel.setIcon(null);
                qrHintLabel.setText("");
                showError("二维码生成失败", errorMessage(error));
            }
        }

        /**
         * Copies the address of the order currently held, not one typed by the user.
         */
        private void copyPaymentAddress() {
            String address = lastOrder == null ? "" : lastOrder.getPaymentAddress();
            if (address == null || address.isBlank()) {
                showInfo("提示", "当前没有可复制的收款地址。");
                return;
            }
            copyToClipboard(address, "收款地址已复制。");
        }

        /**
         * Uses the link loaded by loadAppConfig; a blank link shows a notice.
         */
        private void openUsdcInvite() {
            if (usdcInviteUrl == null || usdcInviteUrl.isBlank()) {
                showInfo("提示", "当前没有可用的 USDC 获取链接。");
                return;
            }
            openUrl(usdcInviteUrl);
        }

        /**
         * Locks or unlocks both radio groups together.
         */
        private void setSelectionsEnabled(boolean enabled) {
            setGroupEnabled(planGroup, enabled);
            setGroupEnabled(currencyGroup, enabled);
        }

        private void setGroupEnabled(ButtonGroup group, boolean enabled) {
            Enumeration<AbstractButton> elements = group.getElements();
            while (elements.hasMoreElements()) {
                elements.nextElement().setEnabled(enabled);
            }
        }

        /**
         * Returns the selected button's action command, or an empty string when nothing is
         * selected.
         */
        private String selectedGroupValue(ButtonGroup group) {
            return group.getSelection() == null ? "" : group.getSelection().getActionCommand();
        }

        /**
         * Selects the button whose action command equals value; blank values and ids with no
         * matching button leave the selection unchanged.
         */
        private void selectGroupValue(ButtonGroup group, String value) {
            if (value == null || value.isBlank()) {
                return;
            }
            Enumeration<AbstractButton> elements = group.getElements();
            while (elements.hasMoreElements()) {
                AbstractButton button = elements.nextElement();
                if (value.equals(button.getActionCommand())) {
                    button.setSelected(true);
                    return;
                }
            }
        }

        /**
         * The buttons are collected into a list first, so the group is not changed while its
         * enumeration is still being walked.
         */
        private void clearButtonGroup(ButtonGroup group) {
            Enumeration<AbstractButton> elements = group.getElements();
            List<AbstractButton> buttons = new ArrayList<>();
            while (elements.hasMoreElements()) {
                buttons.add(elements.nextElement());
            }
            for (AbstractButton button : buttons) {
                group.remove(button);
            }
        }

        /**
         * Waiting, detecting and creating count as pending, compared in lower case; a null order
         * is not pending.
         */
        private boolean isOrderPending(ApiClient.Order order) {
            if (order == null) {
                return false;
            }
            String status = order.getStatus().toLowerCase(Locale.US);
            return "waiting".equals(status) || "detecting".equals(status) || "creating".equals(status);
        }

        /**
         * A positive membership end date also counts as paid, even when the status string is
         * something else.
         */
        private boolean isOrderPaid(ApiClient.Order order) {
            if (order == null) {
                return false;
            }
            String status = order.getStatus().toLowerCase(Locale.US);
            return "paid".equals(status) || "finished".equals(status) || order.getSubscriptionUntil() > 0;
        }

        /**
         * An expiry of zero or less means none is known and never counts as expired.
         */
        private boolean isOrderExpired(ApiClient.Order order) {
            return order != null && order.getExpiresAt() > 0 && order.getExpiresAt() <= (System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Account overview with an access badge, points and expiry cards on the left and shortcut
     * buttons on the right.
     */
    private final class AccountScreen extends JPanel {
        private final JLabel usernameLabel = new JLabel();
        private final JTextArea summaryArea = createInfoArea(7);
        private final JLabel versionLabel = new JLabel("Version: " + DESKTOP_VERSION);
        private final JLabel accessBadgeLabel = new JLabel("未开通");
        private final JLabel pointsValueLabel = new JLabel("--");
        private final JLabel expiryValueLabel = new JLabel("--");

        /**
         * Metric values use a larger bold font; the badge is opaque so its background colour
         * shows.
         */
        AccountScreen() {
            usernameLabel.setFont(BODY_FONT);
            usernameLabel.setForeground(TEXT_PRIMARY);
            versionLabel.setFont(SMALL_FONT);
            versionLabel.setForeground(TEXT_SECONDARY);
            versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            accessBadgeLabel.setOpaque(true);
            accessBadgeLabel.setFont(SMALL_FONT);
            accessBadgeLabel.setHorizontalAlignment(SwingConstants.CENTER);
            accessBadgeLabel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
            pointsValueLabel.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 20));
            pointsValueLabel.setForeground(TEXT_PRIMARY);
            expiryValueLabel.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 20));
            expiryValueLabel.setForeground(TEXT_PRIMARY);

            JPanel leftColumn = createVerticalStack();
            leftColumn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));

            JPanel userCard = createCardPanel();
            userCard.setLayout(new BorderLayout(0, 14));
            JPanel profileTop = new JPanel(new BorderLayout(12, 0));
            profileTop.setOpaque(false);
            JLabel titleLabel = new JLabel("账户信息");
            titleLabel.setFont(SECTION_FONT);
            titleLabel.setForeground(TEXT_PRIMARY);
            profileTop.add(titleLabel, BorderLayout.WEST);
            profileTop.add(accessBadgeLabel, BorderLayout.EAST);
            userCard.add(profileTop, BorderLayout.NORTH);
            userCard.add(usernameLabel, BorderLayout.CENTER);
            leftColumn.add(userCard);
            leftColumn.add(Box.createVerticalStrut(14));

            JPanel metricsRow = new JPanel(new GridLayout(1, 2, 14, 0));
            metricsRow.setOpaque(false);
            metricsRow.add(createMetricCard("当前积分", pointsValueLabel, "邀请消费后会累计到这里"));
            metricsRow.add(createMetricCard("会员到期", expiryValueLabel, "有试用或会员时会显示时间"));
            leftColumn.add(metricsRow);
            leftColumn.add(Box.createVerticalStrut(14));

            JPanel summaryCard = createCardPanel();
            summaryCard.setLayout(new BorderLayout(0, 12));
            summaryCard.add(createSectionLabel("账户概览"), BorderLayout.NORTH);
            summaryCard.add(summaryArea, BorderLayout.CENTER);
            leftColumn.add(summaryCard);

            JPanel rightColumn = createVerticalStack();
            // The right column is fixed at 330 pixels wide, and BorderLayout gives the rest of the
            // width to the left column.
            rightColumn.setPreferredSize(new Dimension(330, 0));
            rightColumn.setMaximumSize(new Dimension(330, Integer.MAX_VALUE));
            rightColumn.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

            JPanel actionsCard = createCardPanel();
            actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
            actionsCard.add(createSectionLabel("快捷操作"));
            actionsCard.add(Box.createVerticalStrut(14));
            actionsCard.add(createPrimaryButton("拉新赚 USDC", DogeDesktopApp.this::showReferral));
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(createPrimaryButton("续费会员", DogeDesktopApp.this::showPayment));
            actionsCard.add(Box.createVerticalStrut(18));
            actionsCard.add(createSectionLabel("账户设置"));
            actionsCard.add(Box.createVerticalStrut(14));
            actionsCard.add(createOutlineButton("修改密码", DogeDesktopApp.this::showChangePassword));
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(createOutlineButton("获取 USDC", this::openUsdcInvite));
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(createOutlineButton("返回主页", DogeDesktopApp.this::showMain));
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(createOutlineButton("退出登录", this::logout));
            // Pins the card's height so the vertical box does not stretch it to fill the column.
            lockColumnCardWidth(actionsCard);
            rightColumn.add(actionsCard);
            rightColumn.add(Box.createVerticalStrut(14));

            JPanel versionCard = createCardPanel();
            versionCard.setLayout(new BorderLayout());
            versionCard.add(versionLabel, BorderLayout.CENTER);
            lockColumnCardWidth(versionCard);
            rightColumn.add(versionCard);

            JPanel content = new JPanel(new BorderLayout(0, 0));
            content.setOpaque(false);
            content.add(leftColumn, BorderLayout.CENTER);
            content.add(rightColumn, BorderLayout.EAST);

            setLayout(new BorderLayout());
            add(buildAppPage("我的", CARD_ACCOUNT, content, false), BorderLayout.CENTER);
        }

        /**
         * The username comes from the session store; the cached subscription is shown first, then
         * refreshed in the background when stale.
         */
        void onShow() {
            usernameLabel.setText("账号：" + sessionStore.getUsername());
            restoreCachedSubscription();
            renderSubscription();
            if (shouldRefreshSubscription()) {
                refreshSubscription();
            }
        }

        /**
         * Renders from latestSubscription only; a null value shows placeholder dashes and a
         * neutral badge.
         */
        private void renderSubscription() {
            summaryArea.setText(buildAccountSummary(latestSubscription));
            if (latestSubscription == null) {
                accessBadgeLabel.setText("未加载");
                accessBadgeLabel.setForeground(TEXT_SECONDARY);
                accessBadgeLabel.setBackground(new Color(240, 243, 244));
                pointsValueLabel.setText("--");
                expiryValueLabel.setText("--");
                return;
            }
            boolean active = latestSubscription.hasAccess();
            accessBadgeLabel.setText(active ? "可连接" : "未开通");
            accessBadgeLabel.setForeground(active ? BRAND_DARK : ACCENT);
            accessBadgeLabel.setBackground(active ? new Color(230, 244, 241) : new Color(251, 235, 232));
            pointsValueLabel.setText(String.valueOf(latestSubscription.getReferralPointsBalance()));
            // The expiry card shows the membership end while membership is active, otherwise the
            // trial end; zero shows a dash.
            long expiry = latestSubscription.isActive() ? latestSubscription.getSubscriptionUntil() : latestSubscription.getTrialExpiresAt();
            expiryValueLabel.setText(expiry > 0 ? formatTime(expiry) : "--");
        }

        /**
         * Silent refresh: success re-renders; failure shows a message only if nothing was loaded
         * before.
         */
        private void refreshSubscription() {
            runAsync("desktop-account-subscription", () -> {
                try {
                    ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                    ui(() -> {
                        cacheSubscription(response.getSubscription(), response.getRawJson());
                        renderSubscription();
                    });
                } catch (Exception error) {
                    ui(() -> {
                        // With cached data already on screen, a failed refresh keeps it and stays
                        // silent.
                        if (!handleAuthExpired(error) && latestSubscription == null) {
                            summaryArea.setText("会员信息获取失败，请稍后重试。");
                        }
                    });
                }
            });
        }

        /**
         * Fetches the link on each click rather than reusing the payment screen's copy, so the
         * latest server value is used.
         */
        private void openUsdcInvite() {
            runAsync("desktop-account-usdc", () -> {
                try {
                    ApiClient.AppConfig config = apiClient.fetchAppConfig(sessionStore.getToken());
                    ui(() -> {
                        if (config.getUsdcInviteUrl() == null || config.getUsdcInviteUrl().isBlank()) {
                            showInfo("提示", "当前没有可用的 USDC 链接。");
                        } else {
                            openUrl(config.getUsdcInviteUrl());
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        if (!handleAuthExpired(error)) {
                            showError("获取失败", errorMessage(error));
                        }
                    });
                }
            });
        }

        /**
         * Logout shares the full session teardown, including disconnecting the tunnel.
         */
        private void logout() {
            clearSessionAndReturnToLogin(null);
        }

        /**
         * Title, value and note stacked and left-aligned; the value label is passed in so
         * renderSubscription can update it later.
         */
        private JPanel createMetricCard(String title, JLabel valueLabel, String note) {
            JPanel card = createCardPanel();
            card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(SMALL_FONT);
            titleLabel.setForeground(TEXT_SECONDARY);
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel noteLabel = new JLabel(note);
            noteLabel.setFont(SMALL_FONT);
            noteLabel.setForeground(TEXT_SECONDARY);
            noteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(titleLabel);
            card.add(Box.createVerticalStrut(8));
            card.add(valueLabel);
            card.add(Box.createVerticalStrut(8));
            card.add(noteLabel);
            return card;
        }
    }

    /**
     * Lets a card stretch to the column width while capping its height at its preferred height;
     * the max with 1 keeps the height above zero for an empty card.
     */
    private void lockColumnCardWidth(JPanel card) {
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension preferred = card.getPreferredSize();
        int preferredHeight = Math.max(preferred.height, 1);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHeight));
    }

    /**
     * Referral overview, invite sharing and withdrawals; all text is derived from
     * latestSubscription.
     */
    private final class ReferralScreen extends JPanel {
        private final JTextArea summaryArea = createInfoArea(5);
        private final JTextArea historyArea = createInfoArea(10);
        private final JButton withdrawButton = createOutlineButton("提现", this::showWithdrawDialog);
        /**
         * The manual refresh passes true to show a confirmation dialog; the automatic one on show
         * passes false.
         */
        private final JButton refreshButton = createOutlineButton("刷新", () -> refreshReferral(true));

        ReferralScreen() {
            JPanel content = createVerticalStack();

            JPanel summaryCard = createCardPanel();
            summaryCard.setLayout(new BorderLayout(0, 12));
            summaryCard.add(createSectionLabel("邀请概览"), BorderLayout.NORTH);
            summaryCard.add(summaryArea, BorderLayout.CENTER);
            content.add(summaryCard);
            content.add(Box.createVerticalStrut(12));

            JPanel actionsCard = createCardPanel();
            actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
            actionsCard.add(createSectionLabel("操作"));
            actionsCard.add(Box.createVerticalStrut(14));
            JPanel row1 = createHorizontalFlow();
            row1.add(createPrimaryButton("复制邀请码", this::copyInviteCode));
            row1.add(createPrimaryButton("邀请加入", this::showInviteDialog));
            JPanel row2 = createHorizontalFlow();
            row2.add(withdrawButton);
            row2.add(refreshButton);
            row2.add(createOutlineButton("返回我的", DogeDesktopApp.this::showAccount));
            actionsCard.add(row1);
            actionsCard.add(Box.createVerticalStrut(10));
            actionsCard.add(row2);
            content.add(actionsCard);
            content.add(Box.createVerticalStrut(12));

            JPanel historyCard = createCardPanel();
            historyCard.setLayout(new BorderLayout(0, 12));
            historyCard.add(createSectionLabel("提现历史"), BorderLayout.NORTH);
            historyCard.add(historyArea, BorderLayout.CENTER);
            content.add(historyCard);

            setLayout(new BorderLayout());
            add(buildAppPage("拉新赚USDC", CARD_REFERRAL, content, true), BorderLayout.CENTER);
        }

        /**
         * Shows cached data first and refreshes only when the cache is stale.
         */
        void onShow() {
            restoreCachedSubscription();
            renderReferral();
            if (shouldRefreshSubscription()) {
                refreshReferral(false);
            }
        }

        /**
         * Shows up to 8 withdrawals.
         */
        private void renderReferral() {
            summaryArea.setText(buildReferralSummary(latestSubscription));
            historyArea.setText(buildWithdrawalHistory(latestSubscription, 8));
            // Withdrawing is blocked while the subscription is unknown or a withdrawal is still
            // pending; the balance check happens when the dialog is opened.
            withdrawButton.setEnabled(latestSubscription != null && !latestSubscription.hasPendingReferralWithdrawal());
        }

        /**
         * Re-fetches the subscription, which carries the referral data, and caches it for the
         * other screens as well.
         */
        private void refreshReferral(boolean showMessage) {
            refreshButton.setEnabled(false);
            refreshButton.setText("刷新中...");
            runAsync("desktop-referral-refresh", () -> {
                try {
                    ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                    ui(() -> {
                        refreshButton.setEnabled(true);
                        refreshButton.setText("刷新");
                        cacheSubscription(response.getSubscription(), response.getRawJson());
                        renderReferral();
                        if (showMessage) {
                            showInfo("已刷新", "邀请和提现信息已同步。");
                        }
                    });
                } catch (Exception error) {
                    ui(() -> {
                        refreshButton.setEnabled(true);
                        refreshButton.setText("刷新");
                        // Keeps existing text on failure and replaces it only when nothing was
                        // ever loaded.
                        if (!handleAuthExpired(error) && latestSubscription == null) {
                            summaryArea.setText("邀请信息获取失败，请稍后重试。");
                        }
                    });
                }
            });
        }

        /**
         * Copies the code itself, not the invite link.
         */
        private void copyInviteCode() {
            if (latestSubscription == null || latestSubscription.getInviteCode() == null || latestSubscription.getInviteCode().isBlank()) {
                showInfo("提示", "当前没有邀请码。");
                return;
            }
            copyToClipboard(latestSubscription.getInviteCode(), "邀请码已复制。");
        }

        /**
         * Shows a QR of the invite link in an option dialog; the first option copies the code.
         */
        private void showInviteDialog() {
            if (latestSubscription == null || latestSubscription.getInviteCode() == null || latestSubscription.getInviteCode().isBlank()) {
                showInfo("提示", "当前没有邀请码。");
                return;
            }
            String url = inviteUrl(latestSubscription.getInviteCode());
            // Guard for a code that inviteUrl still turns into an empty link.
            if (url.isBlank()) {
                showInfo("提示", "当前没有邀请码。");
                return;
            }
            JPanel content = createVerticalStack();
            JLabel qr = new JLabel("", SwingConstants.CENTER);
            qr.setAlignmentX(Component.CENTER_ALIGNMENT);
            try {
                qr.setIcon(new ImageIcon(createQrImage(url, 220)));
            } catch (WriterException error) {
                showError("二维码生成失败", errorMessage(error));
                return;
            }
            JLabel note = new JLabel("让朋友扫码注册，邀请码会自动带入。");
            note.setFont(BODY_FONT);
            note.setForeground(TEXT_SECONDARY);
            note.setAlignmentX(Component.CENTER_ALIGNMENT);
            content.add(qr);
            content.add(Box.createVerticalStrut(12));
            content.add(note);
            // Option index 0 copies and index 1 closes; the close option is the default button.
            Object[] options = {"复制邀请码", "关闭"};
            int result = JOptionPane.showOptionDialog(
                    frame,
                    content,
                    "邀请加入",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    options[1]
            );
            // Closing the dialog with the window button returns a negative value, so only an
            // explicit copy choice copies.
            if (result == 0) {
                copyInviteCode();
            }
        }

        /**
         * Checks the loaded state, pending requests and the server minimum before opening the
         * form.
         */
        private void showWithdrawDialog() {
            if (latestSubscription == null) {
                showInfo("提示", "邀请信息还在加载。");
                return;
            }
            if (latestSubscription.hasPendingReferralWithdrawal()) {
                showInfo("提示", "当前已有提现申请正在处理中。");
                return;
            }
            // The balance is compared against the server's minimum, while the notice text states a
            // fixed figure.
            if (latestSubscription.getReferralPointsBalance() < latestSubscription.getReferralMinWithdrawPoints()) {
                showInfo("提示", "最低 1000 积分（10 USDC）才可以提现。");
                return;
            }

            JComboBox<String> chainBox = new JComboBox<>(new String[] {"BSC", "Polygon"});
            // Preselects the chain last used for withdrawals; anything other than the second chain
            // id defaults to the first option.
            chainBox.setSelectedItem("polygon".equalsIgnoreCase(latestSubscription.getReferralWithdrawChain()) ? "Polygon" : "BSC");
            JTextField addressField = createTextField();
            addressField.setText(latestSubscription.getReferralWithdrawAddress());

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(createFieldLabel("提现链"));
            panel.add(Box.createVerticalStrut(8));
            panel.add(chainBox);
            panel.add(Box.createVerticalStrut(12));
            panel.add(createFieldLabel("USDC 地址"));
            panel.add(Box.createVerticalStrut(8));
            panel.add(addressField);
            panel.add(Box.createVerticalStrut(12));
            JLabel note = new JLabel("最低提现 1000 积分 = 10 USDC，只支持 BSC 和 Polygon。");
            note.setFont(SMALL_FONT);
            note.setForeground(TEXT_SECONDARY);
            panel.add(note);

            // Cancel or closing the dialog drops the input without a request.
            int result = JOptionPane.showConfirmDialog(frame, panel, "申请提现", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            // The displayed option is mapped back to the lower-case chain id expected by the
            // request.
            String chain = "Polygon".equals(chainBox.getSelectedItem()) ? "polygon" : "bsc";
            String address = addressField.getText().trim();
            submitWithdrawal(chain, address);
        }

        /**
         * Validates the address format, then submits on a pool thread; on success the server's
         * updated subscription replaces the cached one.
         */
        private void submitWithdrawal(String chain, String address) {
            if (!isValidUsdcAddress(address)) {
                showInfo("提示", "请输入正确的 USDC 地址。");
                return;
            }
            // Stays disabled on success, because renderReferral disables it while the new
            // withdrawal is pending.
            withdrawButton.setEnabled(false);
            runAsync("desktop-withdrawal", () -> {
                try {
                    ApiClient.SubscriptionResponse response = apiClient.requestReferralWithdrawalResponse(sessionStore.getToken(), chain, address);
                    ui(() -> {
                        // The response already carries the updated subscription, so no second
                        // fetch is needed.
                        cacheSubscription(response.getSubscription(), response.getRawJson());
                        renderReferral();
                        showInfo("申请已提交", "提现申请已提交，等待后台处理。");
                    });
                } catch (Exception error) {
                    ui(() -> {
                        withdrawButton.setEnabled(true);
                        if (!handleAuthExpired(error)) {
                            showError("提交失败", errorMessage(error));
                        }
                    });
                }
            });
        }
    }

    /**
     * Draws each node as two HTML lines: bold name, then location, latency text and status;
     * selected rows use the brand colour.
     */
    private final class NodeCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The default renderer handles selection and focus first; the label it returns is then
            // restyled.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof VpnNode node) {
                String latency;
                // The two sentinel values are checked before the non-negative case; any other
                // negative value shows as not yet tested.
                if (node.getLatencyMs() == VpnNode.LATENCY_CHECKING_MS) {
                    latency = "测速中";
                } else if (node.getLatencyMs() == VpnNode.LATENCY_FAILED_MS) {
                    latency = "测速失败";
                } else if (node.getLatencyMs() >= 0) {
                    latency = node.getLatencyMs() + " ms";
                } else {
                    latency = "未测速";
                }
                // Server-supplied text is escaped before being placed in the HTML, so a name
                // containing angle brackets prints as text instead of changing the markup.
                String html = "<html><div style='padding:6px 2px'><b>"
                        + escapeHtml(node.getName()) + "</b>"
                        + "<br><span style='color:#667370'>"
                        + escapeHtml(node.getDisplayLocation()) + " / "
                        + escapeHtml(latency) + " / "
                        + escapeHtml(node.getStatus())
                        + "</span></div></html>";
                label.setText(html);
            }
            // The border, background and foreground are set after the parent call, so they
            // override its defaults for every row, node or not.
            label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            label.setBackground(isSelected ? BRAND : SURFACE);
            label.setForeground(isSelected ? Color.WHITE : TEXT_PRIMARY);
            return label;
        }

        /**
         * A null value becomes an empty string, so a missing field leaves an empty slot in the
         * row.
         */
        private String escapeHtml(String value) {
            if (value == null) {
                return "";
            }
            // The ampersand is replaced first. Doing it later would turn the &lt; and &gt; just
            // produced into &amp;lt; and &amp;gt;. Example: a<b&c becomes a&lt;b&amp;c.
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
