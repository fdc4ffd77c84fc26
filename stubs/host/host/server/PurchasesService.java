// Stand-in for the app's purchases web service (purchases.url): active subscriptions, authorizations,
// receipts and the external catalog, in the JSON shapes VPReceiptManager parses. No store stands behind it,
// so no receipt is ever found paid: the only authorizations are those a test grants with
// StandInServer.grantAuthorization, and the only active subscriptions are the granted skus that a catalog
// sells as subscriptions.
package host.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static host.server.Exchange.utf8;

class PurchasesService implements Exchange.Handler {

    private static final String JSON = "application/json";

    /** Granted authorizations: id to the skus it unlocks (lower case, as the app stores them). */
    private final Map<String, List<String>> authorizations = new LinkedHashMap<>();
    /** Granted subscriptions: sku to the end of the period, epoch ms. */
    private final Map<String, Long> subscriptions = new LinkedHashMap<>();
    private final ContentFolder content;

    PurchasesService(ContentFolder content) {
        this.content = content;
    }

    synchronized String grant(String sku) {
        String id = "auth-" + (authorizations.size() + 1);
        List<String> skus = new ArrayList<>();
        skus.add(sku.toLowerCase());
        authorizations.put(id, skus);
        try {
            if (content.isSubscription(sku)) {
                subscriptions.put(sku.toLowerCase(), System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            }
        } catch (IOException | java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    synchronized boolean grants(String authId, String sku) {
        List<String> skus = authorizations.get(authId);
        return skus != null && sku != null && skus.contains(sku.toLowerCase());
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path.substring("/purchases".length());
        if (path.equals("/getActiveSubscriptions")) {
            // A list of ActiveSubscription {sku, store, endDate}: the granted subscriptions.
            exchange.send(200, JSON, utf8(activeSubscriptionsJson(exchange.query.get("store"))));
        } else if (path.equals("/getAuthorizations")) {
            exchange.send(200, JSON, utf8(authorizationsJson()));
        } else if (path.equals("/sendReceipts") && "POST".equals(exchange.method)) {
            // The body is the list of SendReceipt. No store stands behind the stand-in to confirm a payment,
            // so each receipt is unpaid and grants nothing: the map of authorization id to ReceiptResponse is
            // empty, which the app takes as a failed purchase.
            new ObjectMapper().readValue(exchange.body, List.class);
            exchange.send(200, JSON, utf8("{}"));
        } else if (path.equals("/user/getExternalCatalog")) {
            // An ExternalCatalog with nothing bought elsewhere.
            exchange.send(200, JSON, utf8("{\"issues\":[],\"subscriptions\":[]}"));
        } else {
            exchange.send(404, null, null);
        }
    }

    private synchronized String activeSubscriptionsJson(String store) throws IOException {
        List<Map<String, Object>> active = new ArrayList<>();
        for (Map.Entry<String, Long> s : subscriptions.entrySet()) {
            Map<String, Object> subscription = new LinkedHashMap<>();
            subscription.put("sku", s.getKey());
            subscription.put("store", store);
            subscription.put("endDate", s.getValue());
            active.add(subscription);
        }
        return new ObjectMapper().writeValueAsString(active);
    }

    /** A map of authorization id to ReceiptResponse {"expired":false,"skus":[...]}. */
    private synchronized String authorizationsJson() throws IOException {
        Map<String, Map<String, Object>> response = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> a : authorizations.entrySet()) {
            Map<String, Object> receiptResponse = new LinkedHashMap<>();
            receiptResponse.put("expired", false);
            receiptResponse.put("skus", a.getValue());
            response.put(a.getKey(), receiptResponse);
        }
        return new ObjectMapper().writeValueAsString(response);
    }
}
