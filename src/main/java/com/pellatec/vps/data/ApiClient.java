/*
 * Wraps the service's HTTP API for the app. Each public method builds a path and, for POSTs, a
 * JSON body, then calls get or post, which pass through newRequest and send. send returns the
 * parsed JSON object or throws. Callers either drop that object, turn it into a list, or wrap it
 * in one of the nested response classes. Those classes read fields from the held JSONObject on
 * each call with org.json opt getters, so a missing key gives "", 0, false or an empty list rather
 * than an error. All requests share one HttpClient and the base URL fixed at construction.
 */
package com.pellatec.vps.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP + JSON client for the service API. The base URL comes from the DOGEVPS_API_URL variable;
 * without it the placeholder host is used. Every string getter returns "" rather than null.
 */
public final class ApiClient {

    private static final String DEFAULT_BASE_URL = "https://invite.example/api";

    /**
     * Holds no trailing slash, so appending a path that starts with "/" gives exactly one
     * separator.
     */
    private final String baseUrl;
    private final HttpClient httpClient;

    public ApiClient() {
        String envUrl = System.getenv("DOGEVPS_API_URL");
        // A value of only spaces counts as unset; otherwise surrounding spaces are trimmed before
        // the slash check, so " host/api/ " ends up as "host/api".
        String url = envUrl == null || envUrl.isBlank() ? DEFAULT_BASE_URL : envUrl.trim();
        // Only one trailing slash is removed, so "api//" keeps one.
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // The 10-second limit covers only opening the connection; newRequest adds a separate
        // 20-second limit on each whole request.
        httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    /**
     * Sent with an empty token, so no Authorization header goes out; the token in the answer is
     * what the authenticated calls below take.
     */
    public AuthResponse login(String email, String password, String deviceId) throws IOException, InterruptedException {
        return new AuthResponse(post("/auth/login", "", new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("deviceId", deviceId)));
    }

    /**
     * A null argument leaves its key out of the body, because JSONObject.put removes a key whose
     * value is null; an empty invite code is sent as "".
     */
    public AuthResponse register(String email, String password, String code, String deviceId, String inviteCode) throws IOException, InterruptedException {
        return new AuthResponse(post("/auth/register", "", new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("code", code)
                .put("deviceId", deviceId)
                .put("inviteCode", inviteCode)));
    }

    /**
     * The parsed reply is discarded, so the only sign of failure is an ApiException for a non-2xx
     * status.
     */
    public void sendRegisterCode(String email) throws IOException, InterruptedException {
        post("/auth/register-code", "", new JSONObject().put("email", email));
    }

    public void sendPasswordResetCode(String email) throws IOException, InterruptedException {
        post("/auth/reset-code", "", new JSONObject().put("email", email));
    }

    public void resetPassword(String email, String code, String password) throws IOException, InterruptedException {
        post("/auth/reset-password", "", new JSONObject()
                .put("email", email)
                .put("code", code)
                .put("password", password));
    }

    /**
     * The only /auth call here that passes a token, so it alone carries the bearer header.
     */
    public void changePassword(String token, String currentPassword, String newPassword) throws IOException, InterruptedException {
        post("/auth/change-password", token, new JSONObject()
                .put("currentPassword", currentPassword)
                .put("newPassword", newPassword));
    }

    /**
     * List nodes carry no connection secrets; their latency starts as LATENCY_CHECKING_MS.
     */
    public List<VpnNode> fetchNodes(String token) throws IOException, InterruptedException {
        List<VpnNode> nodes = new ArrayList<>();
        // A missing or non-array "nodes" key gives null, and the loop guard then yields an empty
        // list instead of failing.
        JSONArray array = get("/nodes", token).optJSONArray("nodes");
        for (int i = 0; array != null && i < array.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw JSONException, which
            // is unchecked and not one of the declared IOExceptions.
            nodes.add(parseNode(array.getJSONObject(i)));
        }
        return nodes;
    }

    /**
     * Answers 402 when the account has no access to the node.
     */
    public NodeDetailResponse fetchNodeDetail(String token, String nodeId) throws IOException, InterruptedException {
        // The id goes out as one encoded path segment, so "a/b" is sent as "a%2Fb" and adds no
        // extra segment; a 402 arrives as ApiException with status 402.
        return new NodeDetailResponse(get("/nodes/" + encode(nodeId), token));
    }

    public SubscriptionResponse fetchSubscriptionResponse(String token) throws IOException, InterruptedException {
        return new SubscriptionResponse(get("/subscription", token));
    }

    /**
     * Parses the text that SubscriptionResponse.getRawJson and
     * NodeDetailResponse.getSubscriptionRawJson return.
     */
    public Subscription parseSubscriptionRaw(String rawJson) {
        // Throws JSONException on text that is not a JSON object, including the "" that
        // getSubscriptionRawJson returns when the node detail had no subscription.
        return new Subscription(new JSONObject(rawJson));
    }

    public PlansResponse fetchPlans(String token) throws IOException, InterruptedException {
        return new PlansResponse(get("/plans", token));
    }

    /**
     * Returns null when the account has no open order.
     */
    public Order fetchCurrentOrder(String token) throws IOException, InterruptedException {
        // optJSONObject gives null when "order" is missing, JSON null or any non-object value, and
        // each of these becomes a null return.
        JSONObject order = get("/orders/current", token).optJSONObject("order");
        return order == null ? null : new Order(order);
    }

    public Order fetchOrder(String token, String orderId) throws IOException, InterruptedException {
        // Here the whole body is the order, unlike fetchCurrentOrder, where it is nested under
        // "order".
        return new Order(get("/orders/" + encode(orderId), token));
    }

    public Order createOrder(String token, String planId, String currencyId) throws IOException, InterruptedException {
        return new Order(post("/orders", token, new JSONObject()
                .put("planId", planId)
                .put("currencyId", currencyId)));
    }

    public AppConfig fetchAppConfig(String token) throws IOException, InterruptedException {
        return new AppConfig(get("/app-config", token));
    }

    /**
     * The answer is the account's subscription after the request was recorded.
     */
    public SubscriptionResponse requestReferralWithdrawalResponse(String token, String chain, String address) throws IOException, InterruptedException {
        // The reply has the same top-level shape as fetchSubscriptionResponse, so the same wrapper
        // reads it.
        return new SubscriptionResponse(post("/referral/withdrawals", token, new JSONObject()
                .put("chain", chain)
                .put("address", address)));
    }

    public void reportConnectionStatus(String token, String status, String nodeId, String nodeName) throws IOException, InterruptedException {
        // The reply is discarded; only a non-2xx status surfaces, as ApiException.
        post("/connection-status", token, new JSONObject()
                .put("status", status)
                .put("nodeId", nodeId)
                .put("nodeName", nodeName));
    }

    private JSONObject get(String path, String token) throws IOException, InterruptedException {
        return send(newRequest(path, token).GET());
    }

    private JSONObject post(String path, String token, JSONObject body) throws IOException, InterruptedException {
        // The body is serialized with toString and encoded as UTF-8 to match the charset declared
        // in the header.
        return send(newRequest(path, token)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
    }

    private HttpRequest.Builder newRequest(String path, String token) {
        // URI.create throws IllegalArgumentException on text that is not a valid URI, which is why
        // ids inserted into paths go through encode first.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
        // Null and "" both mean unauthenticated, so the /auth calls that pass "" send no
        // Authorization header.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    /**
     * Any non-2xx answer becomes an ApiException carrying the status code and the server's
     * message, or "HTTP <code>" when the body holds none.
     */
    private JSONObject send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        // Blocks until the whole body has arrived; the body is decoded as UTF-8 whatever charset
        // the response declares.
        HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Trimming makes a body of only whitespace count as empty.
        String body = response.body() == null ? "" : response.body().trim();
        JSONObject json;
        try {
            // An empty body, such as from a 204, becomes an empty object, so void callers and
            // wrappers just see missing fields.
            json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException error) {
            // A 2xx reply with unparsable text fails outright, since there is no error status to
            // report; a non-2xx reply with, say, an HTML error page falls through with an empty
            // object so that its status is still reported.
            if (response.statusCode() / 100 == 2) {
                throw new IOException("Invalid server response: " + error.getMessage());
            }
            json = new JSONObject();
        }
        if (response.statusCode() / 100 != 2) {
            // Example: a 402 with body {"message":"x"} throws ApiException(402, "x"); a 502 with a
            // non-JSON body throws ApiException(502, "HTTP 502").
            throw new ApiException(response.statusCode(), json.optString("message", "HTTP " + response.statusCode()));
        }
        return json;
    }

    private static String encode(String value) {
        // URLEncoder form-encodes, turning a space into "+", and the replace turns it into "%20"
        // for a path. A literal "+" was already encoded as "%2B", so only spaces change: "de
        // fra+1" becomes "de%20fra%2B1". Null is encoded as "", which leaves an empty trailing
        // segment.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static VpnNode parseNode(JSONObject json) {
        // Absent fields fall back to "", 0 or false, and status falls back to "unknown". Latency
        // is never read from the JSON; every parsed node starts at LATENCY_CHECKING_MS.
        return new VpnNode(
                json.optString("id"),
                json.optString("name"),
                json.optString("host"),
                json.optInt("port"),
                json.optString("uuid"),
                json.optString("security"),
                json.optString("transport"),
                json.optString("sni"),
                json.optString("hostHeader"),
                json.optString("path"),
                json.optString("flow"),
                json.optString("fingerprint"),
                json.optBoolean("allowInsecure"),
                json.optString("rawUri"),
                json.optString("region"),
                json.optString("city"),
                json.optString("countryCode"),
                VpnNode.LATENCY_CHECKING_MS,
                json.optString("status", "unknown")
        );
    }

    /**
     * Because it extends IOException it fits every throws clause here; a catch block must list it
     * before IOException to read the status.
     */
    public static final class ApiException extends IOException {
        private final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Each getter returns "" when the key is absent. An empty token passed back into newRequest
     * sends no Authorization header.
     */
    public static final class AuthResponse {
        private final JSONObject json;

        AuthResponse(JSONObject json) {
            this.json = json;
        }

        public String getToken() {
            return json.optString("token");
        }

        public String getUserId() {
            return json.optString("userId");
        }

        public String getUsername() {
            return json.optString("username");
        }
    }

    /**
     * Times are epoch seconds and sizes are bytes, as the server sends them.
     */
    public static final class Subscription {
        private final JSONObject json;

        Subscription(JSONObject json) {
            this.json = json;
        }

        /**
         * A member, a trial in use and a trial not yet started all may connect.
         */
        public boolean hasAccess() {
            // Any one of the three flags is enough, so a true isTrialEnded does not deny access
            // while active is true.
            return isActive() || isTrialActive() || isTrialAvailable();
        }

        public boolean isActive() {
            return json.optBoolean("active");
        }

        public boolean isSubscriptionTimeActive() {
            return json.optBoolean("subscriptionTimeActive");
        }

        public boolean isSubscriptionTrafficExhausted() {
            return json.optBoolean("subscriptionTrafficExhausted");
        }

        public long getSubscriptionUntil() {
            return json.optLong("subscriptionUntil");
        }

        public long getSubscriptionRemainingBytes() {
            return json.optLong("subscriptionRemainingBytes");
        }

        public boolean isTrialAvailable() {
            return json.optBoolean("trialAvailable");
        }

        public boolean isTrialActive() {
            return json.optBoolean("trialActive");
        }

        public boolean isTrialEnded() {
            return json.optBoolean("trialEnded");
        }

        public boolean isTrialTimeExpired() {
            return json.optBoolean("trialTimeExpired");
        }

        public boolean isTrialTrafficExhausted() {
            return json.optBoolean("trialTrafficExhausted");
        }

        public long getTrialRemainingBytes() {
            return json.optLong("trialRemainingBytes");
        }

        public long getTrialExpiresAt() {
            return json.optLong("trialExpiresAt");
        }

        public String getInviteCode() {
            return json.optString("inviteCode");
        }

        public long getReferralPointsBalance() {
            return json.optLong("referralPointsBalance");
        }

        public long getReferralPointsTotalEarned() {
            return json.optLong("referralPointsTotalEarned");
        }

        public long getReferralMinWithdrawPoints() {
            return json.optLong("referralMinWithdrawPoints");
        }

        public boolean canWithdrawReferral() {
            return json.optBoolean("canWithdrawReferral");
        }

        public boolean hasPendingReferralWithdrawal() {
            return json.optBoolean("hasPendingReferralWithdrawal");
        }

        public String getPendingWithdrawalChain() {
            return json.optString("pendingWithdrawalChain");
        }

        /**
         * A missing or non-numeric value gives 0.0.
         */
        public double getPendingWithdrawalUsdc() {
            return json.optDouble("pendingWithdrawalUsdc", 0d);
        }

        public String getReferralWithdrawChain() {
            return json.optString("referralWithdrawChain");
        }

        public String getReferralWithdrawAddress() {
            return json.optString("referralWithdrawAddress");
        }

        /**
         * Newest first, as the server lists them.
         */
        public List<ReferralWithdrawal> getReferralWithdrawals() {
            List<ReferralWithdrawal> withdrawals = new ArrayList<>();
            // A missing array gives an empty list, as in fetchNodes.
            JSONArray array = json.optJSONArray("referralWithdrawals");
            for (int i = 0; array != null && i < array.length(); i++) {
                withdrawals.add(new ReferralWithdrawal(array.getJSONObject(i)));
            }
            return withdrawals;
        }
    }

    /**
     * getRawJson is the subscription object's own text, which parseSubscriptionRaw reads back.
     */
    public static final class SubscriptionResponse {
        private final Subscription subscription;
        private final String rawJson;

        /**
         * The whole response body is the subscription; rawJson is serialized from that same object
         * once, at construction.
         */
        SubscriptionResponse(JSONObject json) {
            this.subscription = new Subscription(json);
            this.rawJson = json.toString();
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public String getRawJson() {
            return rawJson;
        }
    }

    /**
     * The node carries the full VLESS config. The subscription is null when the server sent none.
     */
    public static final class NodeDetailResponse {
        private final VpnNode node;
        private final Subscription subscription;
        private final String subscriptionRawJson;

        NodeDetailResponse(JSONObject json) {
            JSONObject nodeJson = json.optJSONObject("node");
            JSONObject subscriptionJson = json.optJSONObject("subscription");
            // A missing node still yields a non-null VpnNode with empty strings, port 0 and status
            // "unknown".
            this.node = parseNode(nodeJson == null ? new JSONObject() : nodeJson);
            // The subscription is null exactly when subscriptionRawJson is "", so checking either
            // one is enough.
            this.subscription = subscriptionJson == null ? null : new Subscription(subscriptionJson);
            this.subscriptionRawJson = subscriptionJson == null ? "" : subscriptionJson.toString();
        }

        public VpnNode getNode() {
            return node;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public String getSubscriptionRawJson() {
            return subscriptionRawJson;
        }
    }

    public static final class PlansResponse {
        /**
         * Both lists are filled once in the constructor, and the getters return these same list
         * objects.
         */
        private final List<Plan> plans = new ArrayList<>();
        private final List<PaymentCurrency> paymentCurrencies = new ArrayList<>();

        PlansResponse(JSONObject json) {
            // Each array is read on its own, so a missing "plans" key still lets the currencies
            // load, and the reverse.
            JSONArray planArray = json.optJSONArray("plans");
            for (int i = 0; planArray != null && i < planArray.length(); i++) {
                plans.add(new Plan(planArray.getJSONObject(i)));
            }
            JSONArray currencyArray = json.optJSONArray("paymentCurrencies");
            for (int i = 0; currencyArray != null && i < currencyArray.length(); i++) {
                paymentCurrencies.add(new PaymentCurrency(currencyArray.getJSONObject(i)));
            }
        }

        public List<Plan> getPlans() {
            return plans;
        }

        public List<PaymentCurrency> getPaymentCurrencies() {
            return paymentCurrencies;
        }
    }

    /**
     * Prices are decimal USD strings. getAmountUsd is what this account pays: the invite price when
     * hasInviteDiscount is true, otherwise the original price.
     */
    public static final class Plan {
        private final JSONObject json;

        Plan(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getName() {
            return json.optString("name");
        }

        public String getDescription() {
            return json.optString("description");
        }

        public String getAmountUsd() {
            return json.optString("amountUsd");
        }

        public String getOriginalAmountUsd() {
            return json.optString("originalAmountUsd");
        }

        public String getInviteAmountUsd() {
            return json.optString("inviteAmountUsd");
        }

        public boolean hasInviteDiscount() {
            return json.optBoolean("hasInviteDiscount");
        }

        public int getDurationDays() {
            return json.optInt("durationDays");
        }

        public int getTrafficLimitGb() {
            return json.optInt("trafficLimitGb");
        }
    }

    public static final class PaymentCurrency {
        private final JSONObject json;

        PaymentCurrency(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getLabel() {
            return json.optString("label");
        }
    }

    /**
     * An on-chain order carries network, asset, exact amount and address; a card order carries a
     * payment URL instead. Times are epoch seconds.
     */
    public static final class Order {
        private final JSONObject json;

        Order(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getStatus() {
            return json.optString("status");
        }

        public String getPlanId() {
            return json.optString("planId");
        }

        public String getPlanName() {
            return json.optString("planName");
        }

        public String getPayCurrency() {
            return json.optString("payCurrency");
        }

        public String getAmountUsd() {
            return json.optString("amountUsd");
        }

        public String getPaymentProvider() {
            return json.optString("paymentProvider");
        }

        public String getPaymentNetwork() {
            return json.optString("paymentNetwork");
        }

        public String getPaymentAsset() {
            return json.optString("paymentAsset");
        }

        public String getPaymentAmount() {
            return json.optString("paymentAmount");
        }

        public String getPaymentAddress() {
            return json.optString("paymentAddress");
        }

        public String getPaymentUrl() {
            return json.optString("paymentUrl");
        }

        public long getExpiresAt() {
            // 0 when the key is absent.
            return json.optLong("expiresAt");
        }

        public long getSubscriptionUntil() {
            return json.optLong("subscriptionUntil");
        }
    }

    public static final class AppConfig {
        private final JSONObject json;

        AppConfig(JSONObject json) {
            this.json = json;
        }

        public String getUsdcInviteUrl() {
            // "" when the server sends no URL.
            return json.optString("usdcInviteUrl");
        }
    }

    public static final class ReferralWithdrawal {
        private final JSONObject json;

        ReferralWithdrawal(JSONObject json) {
            this.json = json;
        }

        public String getStatus() {
            return json.optString("status");
        }

        public String getChain() {
            return json.optString("chain");
        }

        public String getChainLabel() {
            return json.optString("chainLabel");
        }

        public double getAmountUsdc() {
            // A missing or non-numeric amount gives 0.0.
            return json.optDouble("amountUsdc", 0d);
        }

        public long getPoints() {
            return json.optLong("points");
        }

        public String getAddress() {
            return json.optString("address");
        }

        public String getTxid() {
            return json.optString("txid");
        }

        public long getCreatedAt() {
            return json.optLong("createdAt");
        }

        public long getPaidAt() {
            // 0 when the key is absent.
            return json.optLong("paidAt");
        }
    }
}
