/* Replacement for the shop's server (not served): the in-memory store behind it, seeded from catalogue.json,
 * with the views (JSON shapes the app reads), paging, SMS codes, sessions, order pricing and the files it serves. */
package com.melbenix.shop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Store {

    /** A shopper and everything that is theirs. */
    public static class User {
        public String id, username, password, mobile, nickname, avatar, birthday;
        public int sex = 3, credit;
        public BigDecimal balance = BigDecimal.ZERO;
        final List<JsonObject> addresses = new ArrayList<>(), cart = new ArrayList<>(), coupons = new ArrayList<>(),
                clearances = new ArrayList<>(), messages = new ArrayList<>(), balanceStream = new ArrayList<>(),
                creditStream = new ArrayList<>();
        final LinkedHashSet<String> favorites = new LinkedHashSet<>();
        final List<String[]> rushReminders = new ArrayList<>();   // {rushId, productId}
    }

    final JsonObject cat;
    final long started = System.currentTimeMillis();
    /** A paid order is shipped this long after payment (the store has no warehouse to wait for). */
    long shipAfterMs = Long.getLong("shop.shipAfterMs", 60_000L);
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    final Map<String, JsonObject> goods = new LinkedHashMap<>(), skus = new HashMap<>(), brands = new LinkedHashMap<>(),
            nations = new LinkedHashMap<>(), categories = new HashMap<>(), couponTpl = new LinkedHashMap<>(),
            bulletins = new LinkedHashMap<>(), help = new LinkedHashMap<>(), regions = new HashMap<>(),
            giftCards = new HashMap<>(), prepaid = new HashMap<>(), redeem = new HashMap<>(), rushes = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), comments = new LinkedHashMap<>();
    final Map<String, String> skuOwner = new HashMap<>(), categoryParent = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    final Map<String, String> sms = new HashMap<>(), validationTokens = new HashMap<>(), platformUids = new HashMap<>();
    final Map<String, byte[][]> files = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();

    Store(JsonObject cat) {
        this.cat = cat;
        for (JsonElement e : cat.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            goods.put(s(g, "id"), g);
            for (JsonElement k : g.getAsJsonArray("skus")) {
                skus.put(s(k.getAsJsonObject(), "id"), k.getAsJsonObject());
                skuOwner.put(s(k.getAsJsonObject(), "id"), s(g, "id"));
            }
        }
        index("brands", brands); index("nations", nations); index("coupons", couponTpl); index("bulletins", bulletins);
        index("help", help); index("rushes", rushes);
        for (JsonElement e : cat.getAsJsonArray("giftCards")) giftCards.put(s(e.getAsJsonObject(), "cardCode"), e.getAsJsonObject());
        for (JsonElement e : cat.getAsJsonArray("prepaidCards")) prepaid.put(s(e.getAsJsonObject(), "cardCode"), e.getAsJsonObject());
        for (JsonElement e : cat.getAsJsonArray("redeemCodes")) redeem.put(s(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        tree(cat.getAsJsonArray("categories"), null, categories, categoryParent);
        tree(cat.getAsJsonArray("regions"), null, regions, new HashMap<>());
        for (JsonElement e : cat.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = newUser(s(u, "mobile"));
            user.username = s(u, "username"); user.password = s(u, "password"); user.nickname = s(u, "nickname");
            user.balance = dec(u, "balance"); user.credit = u.get("credit").getAsInt();
        }
    }

    public static Store load(File catalogue) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(catalogue.toPath()), StandardCharsets.UTF_8)) {
            return new Store(new JsonParser().parse(r).getAsJsonObject());
        }
    }

    private void index(String key, Map<String, JsonObject> into) {
        for (JsonElement e : cat.getAsJsonArray(key)) into.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
    }

    private static void tree(JsonArray nodes, String parent, Map<String, JsonObject> into, Map<String, String> parents) {
        if (nodes == null) return;
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            into.put(s(n, "id"), n);
            if (parent != null) parents.put(s(n, "id"), parent);
            tree(n.getAsJsonArray("children"), s(n, "id"), into, parents);
        }
    }

    // ---- small helpers ----

    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    static int n(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    static boolean b(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
    static BigDecimal dec(JsonObject o, String k) { String v = s(o, k); return v == null ? BigDecimal.ZERO : new BigDecimal(v); }
    static String money(BigDecimal d) { return d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], ShopServer.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    String id(String prefix) { return prefix + (++seq); }

    long now() { return System.currentTimeMillis(); }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static long parseTime(String t) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t).getTime(); } catch (Exception e) { return 0; }
    }

    /** One page of a list: {"list","currentPage","total","pageSize","totalPage"}; pageIndex below 1 counts as 1. */
    static JsonObject page(List<?> all, ShopServer.Req r) {
        int size = Math.max(1, r.i("pageSize", 30)), index = Math.max(1, r.i("pageIndex", 1));
        int from = Math.min(all.size(), (index - 1) * size), to = Math.min(all.size(), from + size);
        return obj("list", new ArrayList<>(all.subList(from, to)), "currentPage", index, "total", all.size(),
                "pageSize", size, "totalPage", (all.size() + size - 1) / size);
    }

    // ---- users, sessions, SMS codes ----

    User newUser(String mobile) {
        User u = new User();
        u.id = id("u"); u.mobile = mobile;
        users.put(u.id, u);
        message(u, 2, "欢迎加入", "注册成功，祝您购物愉快。", null);
        for (JsonElement e : cat.getAsJsonArray("activities")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("notificationType", 1); m.addProperty("createdTime", time(now())); m.addProperty("read", false);
            u.messages.add(0, m);
        }
        return u;
    }

    User userByToken(String token) { return token == null ? null : tokens.get(token); }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (mobile != null && mobile.equals(u.mobile)) return u;
        return null;
    }

    User userByName(String name) {
        for (User u : users.values()) if (name != null && (name.equals(u.username) || name.equals(u.mobile))) return u;
        return null;
    }

    /** A new session for the user: LoginUserBean with its token. */
    JsonObject login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject o = userView(u);
        o.addProperty("token", token);
        return o;
    }

    JsonObject userView(User u) {
        return obj("id", u.id, "mobile", u.mobile, "nickname", u.nickname, "username", u.username, "avatar", u.avatar,
                "sex", u.sex, "birthday", u.birthday);
    }

    void logoutAll(User u) { tokens.values().removeIf(x -> x == u); }

    /** Makes a 6-digit code for (mobile, type), logs it and returns it. */
    public String sendSms(String mobile, int type) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        sms.put(type + ":" + mobile, code);
        System.out.println("[shop server] SMS code for " + mobile + " (type " + type + "): " + code);
        return code;
    }

    /** The code last sent to (mobile, type) and not yet used, or null. */
    public String smsCode(String mobile, int type) { return sms.get(type + ":" + mobile); }

    /** Checks a code and uses it up; a wrong code fails. */
    void checkSms(String mobile, int type, String code) {
        String key = type + ":" + mobile;
        if (code == null || !code.equals(sms.get(key))) throw new ShopServer.Fail(1, "验证码错误或已失效");
        sms.remove(key);
    }

    void message(User u, int type, String title, String content, String url) {
        u.messages.add(0, obj("notificationType", type, "notificationAbstract", title, "notificationContent", content,
                "createdTime", time(now()), "url", url, "img", null, "read", false));
    }

    void balance(User u, int type, BigDecimal amount, String desc) {
        u.balance = u.balance.add(amount);
        u.balanceStream.add(0, obj("typeCode", type, "amount", (amount.signum() > 0 ? "+" : "") + money(amount),
                "desc", desc, "createdTime", time(now())));
    }

    void credit(User u, int change, String desc) {
        u.credit += change;
        u.creditStream.add(0, obj("desc", desc, "changeValue", (change > 0 ? "+" : "") + change, "createdTime", time(now())));
    }

    // ---- catalogue views ----

    JsonObject product(String id) {
        JsonObject g = id == null ? null : goods.get(id);
        if (g == null) throw new ShopServer.Fail(3, "商品不存在");
        return g;
    }

    JsonObject sku(JsonObject g, String specId) {
        if (specId != null && g.get("id").getAsString().equals(skuOwner.get(specId))) return skus.get(specId);
        if (specId != null) throw new ShopServer.Fail(35, "商品规格不存在");
        JsonObject first = null;
        for (JsonElement e : g.getAsJsonArray("skus")) {
            if (first == null) first = e.getAsJsonObject();
            if (n(e.getAsJsonObject(), "stock") > 0) return e.getAsJsonObject();
        }
        return first;
    }

    static String img(String id) { return "upload/img/" + id + ".png"; }

    boolean onSale(JsonObject g) { return !b(g, "offShelf"); }

    JsonObject goodsCard(JsonObject g) {
        JsonObject k = sku(g, null), nation = nations.get(s(g, "nationId"));
        return obj("id", s(g, "id"), "specId", s(k, "id"), "name", s(g, "name"), "retailPrice", s(k, "retailPrice"),
                "labels", s(g, "labels"), "image", img(s(g, "id")), "displayCountryName", s(nation, "countryName"),
                "countryLogo", s(nation, "logo"), "productId", s(g, "id"), "productName", s(g, "name"),
                "productImage", img(s(g, "id")));
    }

    List<JsonObject> cards(Iterable<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : list) if (onSale(g)) out.add(goodsCard(g));
        return out;
    }

    List<JsonObject> recommended() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : goods.values()) if (n(g, "recommend") == 1 && onSale(g)) out.add(g);
        return cards(out);
    }

    /** The base URL of the current call (set by the server under the store's lock). */
    String base = "http://127.0.0.1/";

    /** A link the app opens as a route of its own (JumpProtocolHelper turns melbenix/appAction/ into melbenix://). */
    String link(String route) { return base + "melbenix/appAction/" + route; }

    JsonObject share(String title, String desc, String url, String img) {
        return obj("title", title, "desc", desc, "url", url, "img", img);
    }

    JsonObject brandView(JsonObject b) {
        String id = s(b, "id");
        JsonObject nation = nations.get(s(b, "nationId"));
        return obj("id", id, "brandName", s(b, "brandName"), "abstractDesc", s(b, "abstractDesc"), "desc", s(b, "desc"),
                "logo", img(id + "-logo"), "img", img(id), "imgSquare", img(id + "-square"), "coverImage", img(id + "-cover"),
                "countryName", s(nation, "countryName"), "countryLogo", s(nation, "logo"),
                "shareInfo", share(s(b, "brandName"), s(b, "abstractDesc"), link("brandDetail?id=") + id, img(id)));
    }

    /** The running (state 1) or next (state 2) flash sale, with its times worked out from the server's start. */
    JsonObject rush(int state) {
        for (JsonObject r : rushes.values()) if (n(r, "state") == state) return r;
        return null;
    }

    long rushStart(JsonObject r) { return n(r, "state") == 1 ? started - 3_600_000L : started + 3 * 3_600_000L; }
    long rushEnd(JsonObject r) { return rushStart(r) + (n(r, "state") == 1 ? 4 : 3) * 3_600_000L; }

    /** The rush entry of a product in a flash sale now running, or null. */
    JsonObject rushItem(String productId, boolean runningOnly) {
        for (JsonObject r : rushes.values()) {
            if (runningOnly && !(rushStart(r) <= now() && now() < rushEnd(r))) continue;
            for (JsonElement e : r.getAsJsonArray("products"))
                if (productId.equals(s(e.getAsJsonObject(), "productId"))) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject rushOf(JsonObject item) {
        for (JsonObject r : rushes.values()) for (JsonElement e : r.getAsJsonArray("products")) if (e == item) return r;
        return null;
    }

    // ---- groups ----

    /** Brings a group up to date: success when the paid members reach the limit, failure (refund) after expiry. */
    JsonObject groupState(JsonObject grp) {
        if (n(grp, "groupState") == 1 && now() > grp.get("expireAt").getAsLong()) {
            grp.addProperty("groupState", 2);
            for (JsonElement e : grp.getAsJsonArray("members")) {
                JsonObject o = orders.get(s(e.getAsJsonObject(), "orderId"));
                if (o == null) continue;
                if (n(o, "orderState") == 2) {
                    User u = users.get(s(o, "userId"));
                    balance(u, 4, dec(o, "paidPrice"), "拼团失败退款");
                    o.addProperty("postSaleState", 4); o.addProperty("refundReason", 8);
                    o.addProperty("refundPrice", s(o, "paidPrice"));
                    message(u, 2, "拼团失败", "拼团未成功，款项已退回余额。", "melbenix://orderDetail?id=" + s(o, "id"));
                }
                if (n(o, "orderState") <= 2) o.addProperty("orderState", 6);
            }
        }
        return grp;
    }

    int paidMembers(JsonObject grp) {
        int paid = 0;
        for (JsonElement e : grp.getAsJsonArray("members")) {
            JsonObject o = orders.get(s(e.getAsJsonObject(), "orderId"));
            if (o != null && n(o, "orderState") >= 2 && n(o, "orderState") <= 5) paid++;
        }
        return paid;
    }

    int groupRemain(JsonObject grp) { return Math.max(0, n(grp, "groupLimit") - paidMembers(grp)); }

    JsonObject groupCard(JsonObject grp) {
        groupState(grp);
        User head = users.get(s(grp, "userId"));
        return obj("id", s(grp, "id"), "headName", head == null ? "已注销用户" : head.nickname != null ? head.nickname : head.mobile, "headAvatar", head == null ? null : head.avatar,
                "groupRemain", groupRemain(grp), "countdownMillisecond", Math.max(0, grp.get("expireAt").getAsLong() - now()));
    }

    JsonObject groupGoods(JsonObject g) {
        JsonObject k = sku(g, null);
        return obj("id", s(g, "id"), "productId", s(g, "id"), "name", s(g, "name"), "image", img(s(g, "id")),
                "groupPrice", s(k, "groupPrice"), "retailPrice", s(k, "retailPrice"), "groupLimit", n(g, "groupLimit"),
                "isSoldOut", n(k, "stock") == 0, "isNewcomer", false, "productName", s(g, "name"), "productImage", img(s(g, "id")));
    }

    // ---- orders ----

    /** Items of a productInfo/refundInfo/commentInfo field (a JSON array of objects), read key by key. */
    static List<Map<String, String>> items(String json) {
        List<Map<String, String>> out = new ArrayList<>();
        if (json == null) return out;
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[\\d.]+|true|false|null)").matcher(json);
        Map<String, String> cur = null;
        while (m.find()) {
            String k = m.group(1), v = m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\") : m.group(2);
            if (k.equals("productId")) { cur = new HashMap<>(); out.add(cur); }
            if (cur == null) continue;
            if (k.equals("url")) cur.merge("imgs", v, (a, c) -> a + "\n" + c);
            else if (!cur.containsKey(k)) cur.put(k, v);
        }
        return out;
    }

    static int qty(Map<String, String> it) {
        try { return Math.max(1, (int) Double.parseDouble(it.getOrDefault("quantity", "1"))); } catch (NumberFormatException e) { return 1; }
    }

    /** Prices a basket (prepareOrder and submitOrder share it); nothing is changed. */
    JsonObject quote(User u, ShopServer.Req r) {
        List<Map<String, String>> items = items(r.s("productInfo"));
        JsonObject gift = null;
        if (r.s("giftCardId") != null) {
            for (JsonObject c : giftCards.values()) if (r.s("giftCardId").equals(s(c, "id")) && u.id.equals(s(c, "userId"))) gift = c;
            if (gift == null || b(gift, "used")) throw new ShopServer.Fail(1, "礼品卡不可用");
            items = items(gift.get("productInfo").toString());
        }
        if (items.isEmpty()) throw new ShopServer.Fail(1, "请选择商品");
        int orderType = r.i("orderType", 1);
        BigDecimal goodsTotal = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        boolean cross = false;
        JsonArray lines = new JsonArray();
        for (Map<String, String> it : items) {
            JsonObject g = product(it.get("productId"));
            JsonObject k = sku(g, it.get("specId"));
            int q = qty(it);
            if (!onSale(g)) throw new ShopServer.Fail(35, s(g, "name") + "已下架");
            if (n(k, "stock") < q) throw new ShopServer.Fail(1, s(g, "name") + "库存不足");
            String price = s(k, "retailPrice");
            if (orderType == 2) {
                if (s(k, "groupPrice") == null) throw new ShopServer.Fail(1, s(g, "name") + "不是拼团商品");
                price = s(k, "groupPrice");
            } else if (orderType == 3) {
                JsonObject ri = rushItem(s(g, "id"), true);
                if (ri == null) throw new ShopServer.Fail(1, s(g, "name") + "不在抢购中");
                if (q > n(ri, "rushAmount")) throw new ShopServer.Fail(1, "超过限购数量");
                if (n(ri, "rushStock") - n(ri, "sold") < q) throw new ShopServer.Fail(1, "已抢光");
                price = s(ri, "rushPrice");
            }
            BigDecimal line = new BigDecimal(price).multiply(BigDecimal.valueOf(q));
            goodsTotal = goodsTotal.add(line);
            if (b(g, "crossBorder")) { cross = true; tax = tax.add(line.multiply(dec(g, "taxRate"))); }
            lines.add(obj("productId", s(g, "id"), "specId", s(k, "id"), "name", s(g, "name"), "image", img(s(g, "id")),
                    "unitPrice", price, "orderQuantity", q, "specName", s(k, "spec"), "cartId", it.get("cartId")));
        }
        JsonArray deliverTypes = new JsonArray();
        JsonObject deliver = null;
        for (JsonElement e : cat.getAsJsonArray("deliverTypes")) {
            JsonObject d = e.getAsJsonObject();
            boolean chosen = r.s("deliverType") == null ? deliver == null : s(d, "key").equals(r.s("deliverType"));
            if (chosen) deliver = d;
            deliverTypes.add(obj("key", s(d, "key"), "desc", s(d, "desc"), "isDefault", deliverTypes.size() == 0));
        }
        if (deliver == null) throw new ShopServer.Fail(1, "配送方式不存在");
        BigDecimal fare = s(deliver, "freeOver") != null && goodsTotal.compareTo(dec(deliver, "freeOver")) >= 0 ? BigDecimal.ZERO : dec(deliver, "fare");
        // coupons: the user's unused ones, usable when the goods reach the threshold
        List<JsonObject> ok = new ArrayList<>(), notOk = new ArrayList<>();
        JsonObject coupon = null;
        for (JsonObject c : u.coupons) {
            couponExpire(c);
            if (n(c, "couponMemberState") != 1) continue;
            JsonObject tpl = couponTpl.get(s(c, "id"));
            boolean usable = gift == null && goodsTotal.compareTo(dec(tpl, "threshold")) >= 0;
            (usable ? ok : notOk).add(couponView(c, usable));
            if (usable && s(c, "couponMemberId").equals(r.s("couponMemberId"))) coupon = c;
        }
        if (r.s("couponMemberId") != null && coupon == null) throw new ShopServer.Fail(1, "优惠券不可用");
        JsonArray fees = new JsonArray();
        fees.add(obj("feeName", "商品金额", "feePrice", money(goodsTotal)));
        fees.add(obj("feeName", "运费", "feePrice", money(fare), "desc", s(deliver, "freeOver") != null ? "满" + s(deliver, "freeOver") + "包邮" : null));
        if (cross) fees.add(obj("feeName", "税费", "feePrice", money(tax), "desc", "跨境商品按商品金额的9.1%计税"));
        BigDecimal total = goodsTotal.add(fare).add(tax);
        if (coupon != null) {
            BigDecimal off = dec(couponTpl.get(s(coupon, "id")), "discountPrice").min(total);
            fees.add(obj("feeName", "优惠券", "feePrice", "-" + money(off)));
            total = total.subtract(off);
        }
        if (gift != null) {
            fees.add(obj("feeName", "礼品卡", "feePrice", "-" + money(goodsTotal)));
            total = total.subtract(goodsTotal);
        }
        JsonObject receiver = null;
        for (JsonObject a : u.addresses) if (b(a, "isDefault")) receiver = a;
        return obj("products", lines, "fees", fees, "orderPriceTotal", money(total), "defaultReceiver", receiver,
                "isNeedClearance", cross, "couponsAvailable", ok, "couponsUnAvailable", notOk, "deliverTypes", deliverTypes,
                "_goodsTotal", money(goodsTotal), "_coupon", coupon == null ? null : s(coupon, "couponMemberId"),
                "_gift", gift == null ? null : s(gift, "cardCode"));
    }

    /** Brings an order up to date: a paid order is shipped after {@link #shipAfterMs}. */
    JsonObject orderState(JsonObject o) {
        if (n(o, "orderType") == 2) groupState(groups.get(s(o, "groupId")));
        int post = n(o, "postSaleState");   // no parcel leaves while an after-sale request is open
        if (n(o, "orderState") == 2 && now() - o.get("paidAt").getAsLong() >= shipAfterMs && (post == 7 || post == 4 || post == 5 || post == 6)
                && (n(o, "orderType") != 2 || n(groups.get(s(o, "groupId")), "groupState") == 3)) {
            JsonObject courier = cat.getAsJsonArray("couriers").get(0).getAsJsonObject();
            long t = o.get("paidAt").getAsLong();
            JsonArray packs = new JsonArray();   // one parcel per warehouse: domestic goods, then cross-border goods
            for (boolean cross : new boolean[]{false, true}) {
                JsonArray lines = new JsonArray();
                for (JsonElement e : o.getAsJsonArray("products")) if (b(goods.get(s(e.getAsJsonObject(), "productId")), "crossBorder") == cross) lines.add(e);
                if (lines.size() == 0) continue;
                String logisticsId = id("l");
                JsonArray hist = new JsonArray();
                hist.add(obj("time", time(t + shipAfterMs), "desc", "已发货，运单号 SF" + logisticsId.substring(1) + "0000"));
                hist.add(obj("time", time(t), "desc", "商家正在打包"));
                packs.add(obj("id", logisticsId, "courierName", s(courier, "courierName"), "trackingNumber", "SF" + logisticsId.substring(1) + "0000",
                        "histories", hist, "goods", lines));
            }
            o.addProperty("orderState", 3);
            o.addProperty("logisticsId", s(packs.get(0).getAsJsonObject(), "id"));
            o.addProperty("logisticsNum", packs.size());
            o.add("packs", packs);
            User u = users.get(s(o, "userId"));
            message(u, 3, "订单已发货", "您的订单" + s(o, "orderCode") + "已发货。", "melbenix://orderDetail?id=" + s(o, "id"));
        }
        return o;
    }

    /** The warehouse ships a paid order now rather than after {@link #shipAfterMs}. */
    public void ship(String orderId) {
        JsonObject o = orders.get(orderId);
        o.addProperty("paidAt", now() - shipAfterMs);
        orderState(o);
    }

    JsonObject userOrder(User u, String id) {
        JsonObject o = id == null ? null : orders.get(id);
        if (o == null || !u.id.equals(s(o, "userId")) || n(o, "orderState") == 7) throw new ShopServer.Fail(1, "订单不存在");
        return orderState(o);
    }

    /** Marks an order paid: stock, group, recharge and points follow. */
    void paid(JsonObject o, String how) {
        User u = users.get(s(o, "userId"));
        o.addProperty("paidPrice", s(o, "unpaidPrice"));
        o.addProperty("unpaidPrice", "0.00");
        o.addProperty("payType", how);
        o.addProperty("paidAt", now());
        if (n(o, "orderType") == 5) {
            o.addProperty("orderState", 15);
            balance(u, 1, dec(o, "totalPrice"), "在线充值");
            return;
        }
        o.addProperty("orderState", 2);
        int points = dec(o, "paidPrice").intValue();
        if (points > 0) credit(u, points, "订单" + s(o, "orderCode") + "获得积分");
        if (n(o, "orderType") == 2) {
            JsonObject grp = groups.get(s(o, "groupId"));
            if (groupRemain(grp) == 0) {
                grp.addProperty("groupState", 3);
                for (JsonElement e : grp.getAsJsonArray("members")) {
                    JsonObject mo = orders.get(s(e.getAsJsonObject(), "orderId"));
                    if (mo != null && n(mo, "orderState") == 2) {
                        mo.addProperty("paidAt", now());
                        message(users.get(s(mo, "userId")), 2, "拼团成功", "您参与的拼团已成团，我们将尽快发货。", "melbenix://groupDetail?id=" + s(grp, "id"));
                    }
                }
            }
        }
    }

    // ---- coupons ----

    void couponExpire(JsonObject c) {
        if (n(c, "couponMemberState") == 1 && parseTime(s(c, "endTime")) < now()) c.addProperty("couponMemberState", 3);
    }

    JsonObject couponView(JsonObject instance, boolean enable) {
        JsonObject tpl = couponTpl.get(s(instance, "id"));
        return obj("id", s(tpl, "id"), "couponMemberId", s(instance, "couponMemberId"), "couponName", s(tpl, "couponName"),
                "couponDesc", s(tpl, "couponDesc"), "desc", s(tpl, "desc"), "discountPrice", s(tpl, "discountPrice"), "unit", "元",
                "thresholdDesc", dec(tpl, "threshold").signum() == 0 ? "无门槛" : "满" + s(tpl, "threshold") + "可用",
                "startTime", s(instance, "startTime"), "endTime", s(instance, "endTime"), "isEnable", enable,
                "couponMemberState", instance.get("couponMemberState"));
    }

    JsonObject giveCoupon(User u, String tplId) {
        JsonObject tpl = couponTpl.get(tplId);
        if (tpl == null) throw new ShopServer.Fail(1, "优惠券不存在");
        JsonObject c = obj("id", tplId, "couponMemberId", id("cm"), "couponMemberState", 1, "startTime", time(now()),
                "endTime", time(now() + n(tpl, "days") * 86_400_000L));
        u.coupons.add(0, c);
        return c;
    }

    // ---- files: generated pictures, uploads, the APK, the static pages ----

    void putFile(String path, String type, byte[] bytes) { files.put(path, new byte[][]{type.getBytes(StandardCharsets.UTF_8), bytes}); }

    byte[][] file(String path) {
        byte[][] f = files.get(path);
        if (f != null) return f;
        if (path.startsWith("upload/img/") && path.endsWith(".png")) {
            int h = path.hashCode();
            return new byte[][]{"image/png".getBytes(StandardCharsets.UTF_8), png(0x60 + (h & 0x7f), 0x60 + (h >> 8 & 0x7f), 0x60 + (h >> 16 & 0x7f))};
        }
        if (path.equals("upload/app/shop.apk"))
            return new byte[][]{"application/vnd.android.package-archive".getBytes(StandardCharsets.UTF_8), Arrays.copyOf("PK\u0005\u0006 placeholder apk".getBytes(StandardCharsets.ISO_8859_1), 1536 * 1024)}; // the app counts an APK under 1 MB as not downloaded
        Matcher m = Pattern.compile("upload/html/(\\w+)\\.html").matcher(path), b = Pattern.compile("upload/html/bulletin-(\\w+)\\.html").matcher(path);
        if (b.matches() && bulletins.containsKey(b.group(1)))
            return html(s(bulletins.get(b.group(1)), "title"), s(bulletins.get(b.group(1)), "content"));
        if (m.matches() && cat.getAsJsonObject("pages").has(m.group(1))) {
            JsonArray p = cat.getAsJsonObject("pages").getAsJsonArray(m.group(1));
            return html(p.get(0).getAsString(), "<p>" + p.get(1).getAsString() + "</p>");
        }
        return null;
    }

    private static byte[][] html(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        return new byte[][]{"text/html;charset=UTF-8".getBytes(StandardCharsets.UTF_8), html.getBytes(StandardCharsets.UTF_8)};
    }

    /** A 48x48 PNG of one colour. */
    static byte[] png(int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 48; y++) { raw.write(0); for (int x = 0; x < 48; x++) { raw.write(r); raw.write(g); raw.write(b); } }
            Deflater d = new Deflater(); d.setInput(raw.toByteArray()); d.finish();
            byte[] buf = new byte[4096]; int len = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 48, 0, 0, 0, 48, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(t); out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
