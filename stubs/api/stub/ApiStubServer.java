/*
 * STAND-IN for the VPN service's HTTP API, for development and tests only. It is not the real
 * service: it keeps its state in memory, "mails" codes by printing them, serves the nodes in
 * stubs/nodes.json (all on this machine) and takes no payment. It is a billing stand-in: nothing
 * here ever marks an order paid.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApiStubServer {
    public static final int DEFAULT_PORT = 18089;
    public static final long TRIAL_SECONDS = 3600L;
    public static final long TRIAL_BYTES = 100L * 1024 * 1024;
    public static final long MIN_WITHDRAW_POINTS = 1000L;
    /** Points an inviter earns per USD an invitee pays: 20 % of the amount, 100 points a USDC. */
    public static final int POINTS_PER_USD_PAID = 20;
    private static final long ORDER_SECONDS = 1800L;

    private static final JSONArray PLANS = new JSONArray()
            .put(plan("monthly", "月度会员", "30 天，100GB 流量", "9.99", "8.99", 30, 100))
            .put(plan("yearly", "年度会员", "365 天，1200GB 流量", "99.00", "89.00", 365, 1200));

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, String> registerCodes = new HashMap<>();
    public final Map<String, String> resetCodes = new HashMap<>();
    public String usdcInviteUrl = "https://invite.example/usdc";

    private final Map<String, Account> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final JSONArray nodes;
    private final JSONArray currencies;
    private final HttpServer server;
    private final String baseUrl;

    /**
     * A node whose port is 0 in the data file gets this server's own port, so it accepts
     * connections.
     */
    public ApiStubServer(int port, Path nodesFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        nodes = new JSONArray(Files.readString(nodesFile, StandardCharsets.UTF_8));
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).optInt("port") == 0) {
                nodes.getJSONObject(i).put("port", server.getAddress().getPort());
            }
        }
        currencies = new JSONArray()
                .put(new JSONObject().put("id", "usdc-bsc").put("label", "USDC（BSC）").put("network", "BSC").put("address", "0x" + randomHex(40)))
                .put(new JSONObject().put("id", "usdc-polygon").put("label", "USDC（Polygon）").put("network", "Polygon").put("address", "0x" + randomHex(40)))
                .put(new JSONObject().put("id", "card").put("label", "信用卡 / 借记卡"));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiStubServer stub = new ApiStubServer(port, Paths.get("stubs", "nodes.json"));
        stub.start();
        System.out.println("API stand-in listening on " + stub.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Account account(String email) {
        return accounts.get(email.trim().toLowerCase());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/pay/")) {
                Order order = orders.get(path.substring(5));
                type = "text/html; charset=utf-8";
                body = "<html><body><p>计费替身：订单 " + (order == null ? "-" : order.id + "，金额 $" + order.amountUsd)
                        + "。此页面不收款，订单保持未支付。</p></body></html>";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = text.isBlank() ? new JSONObject() : new JSONObject(text);
                body = route(exchange.getRequestMethod() + " " + path, exchange, request).toString();
            }
        } catch (StubError error) {
            status = error.status;
            body = new JSONObject().put("message", error.getMessage()).toString();
        } catch (RuntimeException error) {
            status = 400;
            body = new JSONObject().put("message", "请求无效：" + error.getMessage()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Object route(String call, HttpExchange exchange, JSONObject request) {
        switch (call) {
            case "POST /auth/register-code":
                return sendRegisterCode(request.optString("email"));
            case "POST /auth/register":
                return register(request);
            case "POST /auth/login":
                return login(request.optString("email"), request.optString("password"));
            case "POST /auth/reset-code":
                return sendResetCode(request.optString("email"));
            case "POST /auth/reset-password":
                return resetPassword(request);
            default:
                break;
        }
        Account account = authenticate(exchange);
        long now = now();
        switch (call) {
            case "POST /auth/change-password":
                if (!account.password.equals(request.optString("currentPassword"))) {
                    throw new StubError(400, "当前密码错误。");
                }
                account.password = checkPassword(request.optString("newPassword"));
                tokens.remove(account.token);
                account.token = "";
                return new JSONObject();
            case "GET /nodes":
                JSONArray list = new JSONArray();
                for (int i = 0; i < nodes.length(); i++) {
                    JSONObject node = nodes.getJSONObject(i);
                    JSONObject item = new JSONObject();
                    for (String key : new String[] {"id", "name", "host", "port", "region", "city", "countryCode", "status"}) {
                        item.put(key, node.get(key));
                    }
                    list.put(item);
                }
                return new JSONObject().put("nodes", list);
            case "GET /subscription":
                return subscription(account, now);
            case "GET /plans":
                return plans(account);
            case "GET /orders/current":
                Order open = openOrder(account, now);
                return new JSONObject().put("order", open == null ? JSONObject.NULL : open.toJson(now));
            case "POST /orders":
                return createOrder(account, request.optString("planId"), request.optString("currencyId"), now).toJson(now);
            case "GET /app-config":
                return new JSONObject().put("usdcInviteUrl", usdcInviteUrl);
            case "POST /referral/withdrawals":
                return withdraw(account, request.optString("chain"), request.optString("address"), now);
            case "POST /connection-status":
                String report = request.optString("status") + " " + request.optString("nodeId") + " " + request.optString("nodeName");
                account.connectionReports.add(report);
                System.out.println("connection status from " + account.email + ": " + report);
                return new JSONObject();
            default:
                break;
        }
        if (call.startsWith("GET /nodes/")) {
            return nodeDetail(account, call.substring("GET /nodes/".length()), now);
        }
        if (call.startsWith("GET /orders/")) {
            Order order = orders.get(call.substring("GET /orders/".length()));
            if (order == null || order.account != account) {
                throw new StubError(404, "订单不存在。");
            }
            return order.toJson(now);
        }
        throw new StubError(404, "没有这个接口：" + call);
    }

    /**
     * A taken email still gets a code; registering with it is refused.
     */
    private JSONObject sendRegisterCode(String email) {
        String key = checkEmail(email);
        registerCodes.put(key, mail(key));
        return new JSONObject();
    }

    private JSONObject register(JSONObject request) {
        String email = checkEmail(request.optString("email"));
        if (accounts.containsKey(email)) {
            throw new StubError(409, "该邮箱已注册。");
        }
        if (!request.optString("code").equals(registerCodes.get(email))) {
            throw new StubError(400, "验证码错误或已失效。");
        }
        String password = checkPassword(request.optString("password"));
        String inviteCode = request.optString("inviteCode").trim();
        Account inviter = accountByInviteCode(inviteCode);
        if (!inviteCode.isEmpty() && inviter == null) {
            throw new StubError(400, "邀请码不存在。");
        }
        registerCodes.remove(email);
        String inviteCodeOfNew;
        do {
            inviteCodeOfNew = randomHex(8).toUpperCase();
        } while (accountByInviteCode(inviteCodeOfNew) != null);
        Account account = new Account("u" + (accounts.size() + 1), email, password, inviteCodeOfNew, inviter);
        accounts.put(email, account);
        return login(email, password);
    }

    private Account accountByInviteCode(String code) {
        for (Account account : accounts.values()) {
            if (account.inviteCode.equalsIgnoreCase(code)) {
                return account;
            }
        }
        return null;
    }

    /**
     * One live token an account: a new login replaces the old token, which then answers 401.
     */
    private JSONObject login(String email, String password) {
        Account account = account(email);
        if (account == null || !account.password.equals(password)) {
            throw new StubError(400, "邮箱或密码错误。");
        }
        tokens.remove(account.token);
        account.token = randomHex(32);
        tokens.put(account.token, account);
        return new JSONObject().put("token", account.token).put("userId", account.id).put("username", account.username);
    }

    /**
     * An unknown email gets no code and no error, so the answer does not tell who is registered.
     */
    private JSONObject sendResetCode(String email) {
        String key = checkEmail(email);
        if (accounts.containsKey(key)) {
            resetCodes.put(key, mail(key));
        }
        return new JSONObject();
    }

    private JSONObject resetPassword(JSONObject request) {
        String email = checkEmail(request.optString("email"));
        if (!accounts.containsKey(email) || !request.optString("code").equals(resetCodes.get(email))) {
            throw new StubError(400, "验证码错误或已失效。");
        }
        accounts.get(email).password = checkPassword(request.optString("password"));
        resetCodes.remove(email);
        return new JSONObject();
    }

    private Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (account == null) {
            throw new StubError(401, "登录已失效，请重新登录。");
        }
        return account;
    }

    /**
     * A member or a trial in use gets the node; a trial not yet used starts here; otherwise 402.
     */
    private JSONObject nodeDetail(Account account, String nodeId, long now) {
        JSONObject node = null;
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("id").equals(nodeId)) {
                node = nodes.getJSONObject(i);
            }
        }
        if (node == null) {
            throw new StubError(404, "节点不存在。");
        }
        JSONObject subscription = subscription(account, now);
        if (!subscription.getBoolean("active") && !subscription.getBoolean("trialActive")) {
            if (!subscription.getBoolean("trialAvailable")) {
                throw new StubError(402, "请先开通会员。");
            }
            account.trialStartedAt = now;
            subscription = subscription(account, now);
        }
        return new JSONObject().put("node", node).put("subscription", subscription);
    }

    private JSONObject subscription(Account account, long now) {
        long until = 0L;
        long trafficBytes = 0L;
        for (Order order : orders.values()) {
            if (order.account == account && order.subscriptionUntil() > until) {
                until = order.subscriptionUntil();
                trafficBytes = order.plan.getLong("trafficLimitGb") * 1024L * 1024L * 1024L;
            }
        }
        long remaining = Math.max(0L, trafficBytes - account.usedBytes);
        boolean timeActive = until > now;
        boolean trialStarted = account.trialStartedAt > 0;
        boolean trialTimeExpired = trialStarted && now >= account.trialStartedAt + TRIAL_SECONDS;
        boolean trialTrafficExhausted = trialStarted && account.usedBytes >= TRIAL_BYTES;
        boolean trialActive = trialStarted && !trialTimeExpired && !trialTrafficExhausted;

        long earned = 0L;
        for (Order order : orders.values()) {
            if (order.account.inviter == account && order.isPaid()) {
                earned += new BigDecimal(order.amountUsd).multiply(BigDecimal.valueOf(POINTS_PER_USD_PAID)).longValue();
            }
        }
        long withdrawn = 0L;
        JSONObject pending = null;
        JSONArray history = new JSONArray();
        for (int i = account.withdrawals.size() - 1; i >= 0; i--) {
            JSONObject withdrawal = account.withdrawals.get(i);
            withdrawn += withdrawal.getLong("points");
            if ("pending".equals(withdrawal.getString("status"))) {
                pending = withdrawal;
            }
            history.put(withdrawal);
        }
        long balance = earned - withdrawn;
        return new JSONObject()
                .put("active", timeActive && remaining > 0)
                .put("subscriptionTimeActive", timeActive)
                .put("subscriptionTrafficExhausted", timeActive && remaining <= 0)
                .put("subscriptionUntil", until)
                .put("subscriptionRemainingBytes", remaining)
                .put("trialAvailable", !trialStarted)
                .put("trialActive", trialActive)
                .put("trialEnded", trialStarted && !trialActive)
                .put("trialTimeExpired", trialTimeExpired)
                .put("trialTrafficExhausted", trialTrafficExhausted)
                .put("trialRemainingBytes", Math.max(0L, TRIAL_BYTES - account.usedBytes))
                .put("trialExpiresAt", trialStarted ? account.trialStartedAt + TRIAL_SECONDS : 0L)
                .put("inviteCode", account.inviteCode)
                .put("referralPointsBalance", balance)
                .put("referralPointsTotalEarned", earned)
                .put("referralMinWithdrawPoints", MIN_WITHDRAW_POINTS)
                .put("canWithdrawReferral", pending == null && balance >= MIN_WITHDRAW_POINTS)
                .put("hasPendingReferralWithdrawal", pending != null)
                .put("pendingWithdrawalChain", pending == null ? "" : pending.getString("chain"))
                .put("pendingWithdrawalUsdc", pending == null ? 0d : pending.getDouble("amountUsdc"))
                .put("referralWithdrawChain", account.withdrawChain)
                .put("referralWithdrawAddress", account.withdrawAddress)
                .put("referralWithdrawals", history);
    }

    /**
     * An account with an inviter pays the invite price.
     */
    private JSONObject plans(Account account) {
        JSONArray plans = new JSONArray();
        for (int i = 0; i < PLANS.length(); i++) {
            JSONObject plan = new JSONObject(PLANS.getJSONObject(i).toMap());
            plan.put("hasInviteDiscount", account.inviter != null);
            plan.put("amountUsd", plan.getString(account.inviter != null ? "inviteAmountUsd" : "originalAmountUsd"));
            plans.put(plan);
        }
        JSONArray paymentCurrencies = new JSONArray();
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject currency = currencies.getJSONObject(i);
            paymentCurrencies.put(new JSONObject().put("id", currency.getString("id")).put("label", currency.getString("label")));
        }
        return new JSONObject().put("plans", plans).put("paymentCurrencies", paymentCurrencies);
    }

    private Order openOrder(Account account, long now) {
        Order open = null;
        for (Order order : orders.values()) {
            if (order.account == account && "waiting".equals(order.status) && order.expiresAt > now) {
                open = order;
            }
        }
        return open;
    }

    /**
     * While an order is open it is the answer, so "显示当前订单" shows it again. Otherwise an
     * on-chain order asks for the price plus a few millionths, so each order's exact amount tells
     * it apart, and a card order points at this server's own payment page.
     */
    private Order createOrder(Account account, String planId, String currencyId, long now) {
        Order open = openOrder(account, now);
        if (open != null) {
            return open;
        }
        JSONObject plan = null;
        for (Object item : plans(account).getJSONArray("plans")) {
            if (((JSONObject) item).getString("id").equals(planId)) {
                plan = (JSONObject) item;
            }
        }
        JSONObject currency = null;
        for (int i = 0; i < currencies.length(); i++) {
            if (currencies.getJSONObject(i).getString("id").equals(currencyId)) {
                currency = currencies.getJSONObject(i);
            }
        }
        if (plan == null || currency == null) {
            throw new StubError(400, "套餐或支付方式不存在。");
        }
        Order order = new Order("o" + (orders.size() + 1), account, plan, currency, now + ORDER_SECONDS);
        if (currency.has("address")) {
            order.paymentAmount = new BigDecimal(order.amountUsd).add(BigDecimal.valueOf(1 + random.nextInt(9999), 6)).toPlainString();
        } else {
            order.paymentUrl = baseUrl + "/pay/" + order.id;
        }
        orders.put(order.id, order);
        return order;
    }

    private JSONObject withdraw(Account account, String chain, String address, long now) {
        JSONObject subscription = subscription(account, now);
        if (subscription.getBoolean("hasPendingReferralWithdrawal")) {
            throw new StubError(400, "已有提现申请正在处理中。");
        }
        if (!"bsc".equals(chain) && !"polygon".equals(chain)) {
            throw new StubError(400, "只支持 BSC 和 Polygon。");
        }
        if (!address.matches("^0x[a-fA-F0-9]{40}$")) {
            throw new StubError(400, "USDC 地址格式错误。");
        }
        long points = subscription.getLong("referralPointsBalance");
        if (points < MIN_WITHDRAW_POINTS) {
            throw new StubError(400, "积分不足 " + MIN_WITHDRAW_POINTS + "，不能提现。");
        }
        account.withdrawChain = chain;
        account.withdrawAddress = address;
        account.withdrawals.add(new JSONObject()
                .put("status", "pending")
                .put("chain", chain)
                .put("chainLabel", "bsc".equals(chain) ? "BSC" : "Polygon")
                .put("amountUsdc", points / 100d)
                .put("points", points)
                .put("address", address)
                .put("txid", "")
                .put("createdAt", now)
                .put("paidAt", 0L));
        System.out.println("withdrawal requested by " + account.email + ": " + points + " points to " + chain + " " + address);
        return subscription(account, now);
    }

    private String mail(String email) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("mail to " + email + ": " + code);
        return code;
    }

    private String checkEmail(String email) {
        String key = email == null ? "" : email.trim().toLowerCase();
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new StubError(400, "邮箱格式错误。");
        }
        return key;
    }

    private String checkPassword(String password) {
        if (password.length() < 6) {
            throw new StubError(400, "密码至少 6 位。");
        }
        return password;
    }

    private String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JSONObject plan(String id, String name, String description, String original, String invite, int days, int trafficGb) {
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("originalAmountUsd", original).put("inviteAmountUsd", invite)
                .put("durationDays", days).put("trafficLimitGb", trafficGb);
    }

    public static final class Account {
        public final String id;
        public final String email;
        public final String username;
        public final String inviteCode;
        public final Account inviter;
        public final List<JSONObject> withdrawals = new ArrayList<>();
        public final List<String> connectionReports = new ArrayList<>();
        public String password;
        public String token = "";
        /** Epoch seconds; 0 while the trial is unused. */
        public long trialStartedAt;
        /** Nothing here counts traffic; it stays 0 unless a test sets it. */
        public long usedBytes;
        String withdrawChain = "";
        String withdrawAddress = "";

        Account(String id, String email, String password, String inviteCode, Account inviter) {
            this.id = id;
            this.email = email;
            this.username = email.substring(0, email.indexOf('@'));
            this.password = password;
            this.inviteCode = inviteCode;
            this.inviter = inviter;
        }
    }

    /**
     * An order is "waiting" from creation on, and reads "expired" after expiresAt. Nothing in this
     * server pays it: status, paidAt and expiresAt are public for tests alone.
     */
    public static final class Order {
        public final String id;
        public final Account account;
        public final String amountUsd;
        public String status = "waiting";
        /** Epoch seconds. */
        public long paidAt;
        /** Epoch seconds. */
        public long expiresAt;
        final JSONObject plan;
        final JSONObject currency;
        String paymentAmount = "";
        String paymentUrl = "";

        Order(String id, Account account, JSONObject plan, JSONObject currency, long expiresAt) {
            this.id = id;
            this.account = account;
            this.plan = plan;
            this.currency = currency;
            this.amountUsd = plan.getString("amountUsd");
            this.expiresAt = expiresAt;
        }

        boolean isPaid() {
            return "paid".equals(status);
        }

        long subscriptionUntil() {
            return isPaid() ? paidAt + plan.getLong("durationDays") * 86400L : 0L;
        }

        JSONObject toJson(long now) {
            boolean onChain = currency.has("address");
            return new JSONObject()
                    .put("id", id)
                    .put("status", "waiting".equals(status) && expiresAt <= now ? "expired" : status)
                    .put("planId", plan.getString("id"))
                    .put("planName", plan.getString("name"))
                    .put("payCurrency", currency.getString("id"))
                    .put("amountUsd", amountUsd)
                    .put("paymentProvider", onChain ? "onchain" : "card")
                    .put("paymentNetwork", currency.optString("network"))
                    .put("paymentAsset", onChain ? "USDC" : "")
                    .put("paymentAmount", paymentAmount)
                    .put("paymentAddress", currency.optString("address"))
                    .put("paymentUrl", paymentUrl)
                    .put("expiresAt", expiresAt)
                    .put("subscriptionUntil", subscriptionUntil());
        }
    }

    private static final class StubError extends RuntimeException {
        private final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
