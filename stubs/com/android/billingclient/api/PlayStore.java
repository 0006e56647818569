// Stand-in for Play's store service behind the billing stand-in (com.android.billingclient.api here): not
// on this host. It sells the products of catalog.txt beside it (id | type | title | price | period; a
// subscription's price "A then B" is an introductory price A for its first period, then B) and
// takes no payment: every purchase flow ends as the user's cancel. A purchase exists only where a test's
// own call (record) puts one; the store keeps it in the device's storage, which each test starts empty. A
// purchase the app's server has verified is acknowledged (acknowledge, the server's call to Play), as Play answers it.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayStore {
    /** A line of the catalog. */
    private static final class Item {
        final String id, type, title, currency, period;
        /** The price of each period; with two, the first is an introductory price for the first period. */
        final long[] micros;

        Item(String[] f) {
            id = f[0];
            type = f[1];
            title = f[2];
            String[] price = f[3].split(" ", 2);
            currency = price[0];
            String[] amounts = price[1].split(" then ");
            micros = new long[amounts.length];
            for (int i = 0; i < amounts.length; i++) micros[i] = new BigDecimal(amounts[i]).movePointRight(6).longValueExact();
            period = f[4];
            if (!type.equals(BillingClient.ProductType.INAPP) && !(type.equals(BillingClient.ProductType.SUBS) && period.startsWith("P"))) {
                throw new IllegalStateException("catalog.txt: " + id + " is neither inapp nor subs with a period");
            }
        }
    }

    private static Map<String, Item> catalog;

    private static synchronized Map<String, Item> catalog() {
        if (catalog != null) return catalog;
        Map<String, Item> items = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PlayStore.class.getResourceAsStream("catalog.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                Item item = new Item(line.trim().split("\\s*\\|\\s*"));
                items.put(item.id, item);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return catalog = items;
    }

    /** The purchase tokens the app's server has acknowledged: Play's own record, not the device's. */
    private static final Set<String> acknowledged = ConcurrentHashMap.newKeySet();

    /** The app's server's call, once it has verified the purchase under [token]: Play answers it as acknowledged. */
    public static void acknowledge(String token) {
        acknowledged.add(token);
    }

    /** The number of orders made, kept beside the purchases. */
    private static final String ORDERS = "#orders";

    private final SharedPreferences owned;
    private final String packageName;

    PlayStore(Context context) {
        owned = context.getApplicationContext().getSharedPreferences("play_store_stand_in", Context.MODE_PRIVATE);
        packageName = context.getPackageName();
    }

    /** The test's own call: the store records [productId] of its catalog as bought by the device's user. */
    public static Purchase record(Context context, String productId) {
        Item item = catalog().get(productId);
        if (item == null) throw new IllegalArgumentException(productId + " is not in the catalog");
        PlayStore store = new PlayStore(context);
        String token = UUID.randomUUID().toString();
        int order = store.owned.getInt(ORDERS, 0) + 1;
        String orderId = "GPA." + order;
        store.owned.edit().putInt(ORDERS, order).putString(token, item.type + "|" + productId + "|" + orderId).commit();
        return new Purchase(orderId, store.packageName, productId, token, false);
    }

    /** What a purchase of [productId] is charged, as Play's order gives it to the app's server: its first period's price ("29.99"). */
    public static String price(String productId) {
        return BigDecimal.valueOf(catalog().get(productId).micros[0], 6).setScale(2).toPlainString();
    }

    /** [id] as the store lists it under [type], or null where the catalog has no such product. */
    ProductDetails details(String id, String type) {
        Item item = catalog().get(id);
        if (item == null || !item.type.equals(type)) return null;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(item.currency));
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        for (int i = 0; i < item.micros.length; i++) {
            int mode = i < item.micros.length - 1 ? ProductDetails.RecurrenceMode.FINITE_RECURRING : ProductDetails.RecurrenceMode.INFINITE_RECURRING;
            phases.add(new ProductDetails.PricingPhase(format.format(BigDecimal.valueOf(item.micros[i], 6)), item.micros[i], item.currency, mode));
        }
        if (type.equals(BillingClient.ProductType.INAPP)) {
            return new ProductDetails(id, type, new ProductDetails.OneTimePurchaseOfferDetails(phases.get(0)), null);
        }
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
            id + ":" + item.period, new ProductDetails.PricingPhases(phases));
        return new ProductDetails(id, type, null, Collections.singletonList(offer));
    }

    /** The purchases of [type] the store holds, in the order they were made. */
    List<Purchase> purchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : owned.getAll().entrySet()) {
            if (e.getKey().equals(ORDERS)) continue;
            String[] p = e.getValue().toString().split("\\|");
            if (p[0].equals(type)) list.add(new Purchase(p[2], packageName, p[1], e.getKey(), acknowledged.contains(e.getKey())));
        }
        list.sort((a, b) -> Integer.compare(number(a), number(b)));
        return list;
    }

    private static int number(Purchase p) {
        return Integer.parseInt(p.getOrderId().substring(4));
    }

    /** Uses up a one-time purchase; false where the store holds no such one. */
    boolean consume(String token) {
        String p = owned.getString(token, null);
        if (p == null || !p.startsWith(BillingClient.ProductType.INAPP + "|")) return false;
        return owned.edit().remove(token).commit();
    }
}
