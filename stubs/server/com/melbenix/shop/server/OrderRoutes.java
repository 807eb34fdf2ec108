/* Replacement for the shop's server (not served): cart, orders, payment, refunds, logistics, reviews, group buying
 * and the reminders, on the in-memory store. */
package com.melbenix.shop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melbenix.shop.server.Store.dec;
import static com.melbenix.shop.server.Store.img;
import static com.melbenix.shop.server.Store.money;
import static com.melbenix.shop.server.Store.n;
import static com.melbenix.shop.server.Store.obj;
import static com.melbenix.shop.server.Store.page;
import static com.melbenix.shop.server.Store.s;

final class OrderRoutes {
    private OrderRoutes() {}

    private static ShopServer.Fail fail(String m) { return new ShopServer.Fail(1, m); }

    static String stateDesc(int state) {
        switch (state) {
            case 1: return "待付款"; case 2: return "待发货"; case 3: return "待收货"; case 4: return "待评价";
            case 5: return "已完成"; case 6: return "已取消"; case 14: return "待充值"; case 15: return "已充值";
            default: return "已删除";
        }
    }

    static String postSaleDesc(int state) {
        switch (state) {
            case 1: return "待寄回"; case 2: case 8: return "审核中"; case 3: return "退款中"; case 4: return "已退款";
            case 5: return "已撤销"; case 6: return "已拒绝"; default: return null;
        }
    }

    static JsonObject newOrder(Store st, Store.User u, int type, BigDecimal total, JsonArray lines) {
        String id = st.id("o");
        JsonObject o = obj("id", id, "orderCode", new SimpleDateFormat("yyyyMMdd").format(new Date()) + id.substring(1),
                "userId", u.id, "orderType", type, "orderState", 1, "postSaleState", 7, "totalPrice", money(total),
                "unpaidPrice", money(total), "refundPrice", null, "products", lines, "refundProducts", new JsonArray(),
                "createdTime", Store.time(st.now()));
        st.orders.put(id, o);
        return o;
    }

    private static JsonObject cartRow(Store.User u, String id) {
        for (JsonObject c : u.cart) if (s(c, "id").equals(id)) return c;
        throw fail("购物车商品不存在");
    }

    private static JsonObject cartView(Store st, JsonObject c) {
        JsonObject g = st.goods.get(s(c, "productId")), k = st.skus.get(s(c, "specId"));
        return obj("id", s(c, "id"), "cartId", s(c, "cartId"), "productId", s(g, "id"), "specId", s(k, "id"), "name", s(g, "name"),
                "spec", s(k, "spec"), "image", img(s(g, "id")), "retailPrice", s(k, "retailPrice"), "quantity", String.valueOf(n(c, "quantity")),
                "isInvalid", !st.onSale(g) || n(k, "stock") == 0);
    }

    /** The pictures of an `imgs` field [{"accessoryId","url"}] as RemoteFileBean {id, fileUrl}. */
    private static JsonArray pictures(String json) {
        JsonArray out = new JsonArray();
        if (json == null) return out;
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(json);
        while (m.find()) {
            Matcher id = Pattern.compile("\"accessoryId\"\\s*:\\s*\"([^\"]*)\"").matcher(m.group());
            Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"").matcher(m.group());
            out.add(obj("id", id.find() ? id.group(1) : null, "fileUrl", url.find() ? url.group(1) : null));
        }
        return out;
    }

    /** Open subscriptions to an upcoming flash sale become a message once it has started. */
    static void rushReminders(Store st, Store.User u) {
        for (Iterator<String[]> it = u.rushReminders.iterator(); it.hasNext(); ) {
            String[] rem = it.next();
            JsonObject rush = st.rushes.get(rem[0]);
            if (st.now() < st.rushStart(rush)) continue;
            JsonObject g = st.goods.get(rem[1]);
            st.message(u, 1, "抢购开始了", s(g, "name") + "的限时抢购已开始。", "melbenix://goodsDetail?id=" + rem[1]);
            it.remove();
        }
    }

    /** Quantities already asked back per sku (refunds not revoked or rejected). */
    private static Map<String, Integer> refunded(JsonObject o) {
        Map<String, Integer> done = new HashMap<>();
        if (!o.has("refunds")) return done;
        for (JsonElement e : o.getAsJsonArray("refunds")) {
            JsonObject rf = e.getAsJsonObject();
            if (n(rf, "state") == 5 || n(rf, "state") == 6) continue;
            for (JsonElement l : rf.getAsJsonArray("items")) done.merge(s(l.getAsJsonObject(), "specId"), n(l.getAsJsonObject(), "orderQuantity"), Integer::sum);
        }
        return done;
    }

    private static JsonObject openRefund(JsonObject o) {
        if (!o.has("refunds")) return null;
        for (JsonElement e : o.getAsJsonArray("refunds")) {
            int state = n(e.getAsJsonObject(), "state");
            if (state != 4 && state != 5) return e.getAsJsonObject();
        }
        return null;
    }

    /** Moves a refund along: auditing → refunded (not shipped) or → waiting for the parcel; refunding → refunded. */
    static void refundState(Store st, JsonObject o) {
        JsonObject rf = openRefund(o);
        if (rf == null || st.now() - rf.get("since").getAsLong() < st.shipAfterMs) return;
        int state = n(rf, "state");
        if (state == 2) setRefund(st, o, rf, n(o, "orderState") == 2 ? 4 : 1);
        else if (state == 3) setRefund(st, o, rf, 4);
    }

    private static void setRefund(Store st, JsonObject o, JsonObject rf, int state) {
        rf.addProperty("state", state);
        rf.addProperty("since", st.now());
        o.addProperty("postSaleState", state);
        for (JsonElement e : o.getAsJsonArray("products")) {
            JsonObject line = e.getAsJsonObject();
            if (refunded(o).containsKey(s(line, "specId"))) {
                line.addProperty("isHasRefundHistory", true);
                line.addProperty("postSaleStateDesc", postSaleDesc(state));
            }
        }
        if (state == 4) {
            Store.User u = st.users.get(s(o, "userId"));
            st.balance(u, 4, dec(rf, "price"), "订单" + s(o, "orderCode") + "退款");
            if (n(o, "orderState") == 2) {
                for (JsonElement e : rf.getAsJsonArray("items")) {
                    JsonObject k = st.skus.get(s(e.getAsJsonObject(), "specId"));
                    k.addProperty("stock", n(k, "stock") + n(e.getAsJsonObject(), "orderQuantity"));
                }
                boolean all = true;   // everything given back before shipping closes the order
                for (JsonElement e : o.getAsJsonArray("products"))
                    all &= refunded(o).getOrDefault(s(e.getAsJsonObject(), "specId"), 0) >= n(e.getAsJsonObject(), "orderQuantity");
                if (all) o.addProperty("orderState", 6);
            }
            st.message(u, 2, "退款成功", "退款" + s(rf, "price") + "元已退回账户余额。", "melbenix://postSaleDetail?id=" + s(o, "id"));
        }
    }

    /** The refund lines of a refundInfo field, checked against what the order can still give back, and their price. */
    private static Object[] refundLines(JsonObject o, String refundInfo) {
        Map<String, Integer> done = refunded(o);
        JsonArray lines = new JsonArray();
        BigDecimal price = BigDecimal.ZERO;
        for (Map<String, String> it : Store.items(refundInfo)) {
            JsonObject line = null;
            for (JsonElement e : o.getAsJsonArray("products"))
                if (s(e.getAsJsonObject(), "specId").equals(it.get("specId")) || it.get("specId") == null && s(e.getAsJsonObject(), "productId").equals(it.get("productId")))
                    line = e.getAsJsonObject();
            if (line == null) throw fail("订单中没有该商品");
            int q = Store.qty(it);
            if (q > n(line, "orderQuantity") - done.getOrDefault(s(line, "specId"), 0)) throw fail("超过可退数量");
            JsonObject l = line.deepCopy();
            l.addProperty("orderQuantity", q);
            l.addProperty("quantity", q);
            lines.add(l);
            price = price.add(dec(line, "unitPrice").multiply(BigDecimal.valueOf(q)));
        }
        if (lines.size() == 0) throw fail("请选择退款商品");
        for (JsonElement e : lines) done.merge(s(e.getAsJsonObject(), "specId"), n(e.getAsJsonObject(), "orderQuantity"), Integer::sum);
        boolean all = n(o, "orderState") == 2;   // everything back before shipping: freight and tax come back too
        for (JsonElement e : o.getAsJsonArray("products")) all &= done.getOrDefault(s(e.getAsJsonObject(), "specId"), 0) >= n(e.getAsJsonObject(), "orderQuantity");
        BigDecimal left = dec(o, "paidPrice");
        if (o.has("refunds")) for (JsonElement e : o.getAsJsonArray("refunds"))
            if (n(e.getAsJsonObject(), "state") == 4) left = left.subtract(dec(e.getAsJsonObject(), "price"));
        return new Object[]{lines, all ? left : price.min(left)};
    }

    static void install(ShopServer srv, Store st) {
        // --- cart ---
        srv.on("shoppingCart/v1/detail", true, r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : r.user.cart) rows.add(0, cartView(st, c));
            return obj("products", rows, "favorites", st.recommended());
        });
        srv.on("shoppingCart/v1/add", true, r -> {
            JsonObject g = st.product(r.s("productId"));
            JsonObject k = st.sku(g, r.s("specId"));
            int q = Math.max(1, r.i("quantity", 1));
            if (!st.onSale(g)) throw new ShopServer.Fail(35, "商品已下架");
            JsonObject row = null;
            for (JsonObject c : r.user.cart) if (s(c, "specId").equals(s(k, "id"))) row = c;
            int total = q + (row == null ? 0 : n(row, "quantity"));
            if (total > n(k, "stock")) throw fail("库存不足");
            if (row == null) r.user.cart.add(row = obj("id", st.id("ci"), "cartId", "cart-" + r.user.id, "productId", s(g, "id"), "specId", s(k, "id")));
            row.addProperty("quantity", Math.min(99, total));
            r.msg("已加入购物车");
            return null;
        });
        srv.on("shoppingCart/v1/adjust", true, r -> {
            JsonObject row = cartRow(r.user, r.s("cartItemId"));
            int stock = n(st.skus.get(s(row, "specId")), "stock");
            row.addProperty("quantity", Math.max(1, Math.min(Math.min(99, Math.max(1, stock)), r.i("quantity", 1))));
            return null;
        });
        srv.on("shoppingCart/v1/delete", true, r -> {
            for (String id : r.need("cartItemId").split(",")) if (!id.trim().isEmpty()) r.user.cart.remove(cartRow(r.user, id.trim()));
            r.msg("删除成功");
            return null;
        });
        srv.on("shoppingCart/v1/moveToFavorite", true, r -> {
            for (String id : r.need("cartItemId").split(",")) {
                if (id.trim().isEmpty()) continue;
                JsonObject row = cartRow(r.user, id.trim());
                r.user.favorites.add(s(row, "productId"));
                r.user.cart.remove(row);
            }
            r.msg("已移入收藏");
            return null;
        });
        // --- orders ---
        srv.on("order/v1/prepare", true, r -> {
            JsonObject q = st.quote(r.user, r);
            for (String k : new String[]{"_goodsTotal", "_coupon", "_gift"}) q.remove(k);
            return q;
        });
        srv.on("order/v1/submit", true, r -> submit(st, r));
        srv.on("order/v1/page", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : st.orders.values()) {
                if (!r.user.id.equals(s(o, "userId")) || n(o, "orderState") == 7 || n(o, "orderType") == 5) continue;
                st.orderState(o);
                refundState(st, o);
                if (r.s("orderState") != null && r.i("orderState", 0) != n(o, "orderState")) continue;
                if (r.i("type", 0) == 1 && !o.has("refunds")) continue;
                list.add(0, o);
            }
            return page(list, r);
        });
        srv.on("order/v1/detail", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id"));
            refundState(st, o);
            return o;
        });
        srv.on("order/v1/statistics", true, r -> {
            int[] counts = new int[5];
            Map<Integer, Integer> post = new HashMap<>();
            for (JsonObject o : st.orders.values()) {
                if (!r.user.id.equals(s(o, "userId")) || n(o, "orderType") == 5) continue;
                st.orderState(o);
                refundState(st, o);
                if (n(o, "orderState") >= 1 && n(o, "orderState") <= 4) counts[n(o, "orderState")]++;
                int ps = n(o, "postSaleState");
                if (ps == 1 || ps == 2 || ps == 3 || ps == 8) post.merge(ps, 1, Integer::sum);
            }
            List<JsonObject> a = new ArrayList<>(), b = new ArrayList<>();
            for (int i = 1; i <= 4; i++) a.add(obj("orderState", i, "num", counts[i]));
            for (Map.Entry<Integer, Integer> e : post.entrySet()) b.add(obj("orderState", e.getKey(), "num", e.getValue()));
            return obj("statisticsOrder", ShopServer.GSON.toJson(a), "statisticsPostSaleOrder", ShopServer.GSON.toJson(b));
        });
        srv.on("order/v1/cancel", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id"));
            if (n(o, "orderState") != 1) throw fail("只有待付款的订单可以取消");
            cancel(st, o);
            r.msg("订单已取消");
            return null;
        });
        srv.on("order/v1/confirm", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id"));
            if (n(o, "orderState") != 3) throw fail("订单不在待收货状态");
            o.addProperty("orderState", 4);
            r.msg("已确认收货");
            return null;
        });
        srv.on("order/v1/delete", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id"));
            if (n(o, "orderState") < 4 || n(o, "orderState") > 6) throw fail("该订单不能删除");
            o.addProperty("orderState", 7);
            r.msg("删除成功");
            return null;
        });
        // --- payment ---
        srv.on("payment/v1/detail", true, r -> {
            JsonObject o = unpaid(st, r);
            List<JsonObject> types = new ArrayList<>();
            types.add(obj("payTypeId", 1, "payTypeName", "微信支付", "payTypeLogo", img("pay-wechat")));
            types.add(obj("payTypeId", 2, "payTypeName", "支付宝", "payTypeLogo", img("pay-alipay")));
            if (n(o, "orderType") != 5) types.add(obj("payTypeId", 3, "payTypeName", "余额支付", "payTypeLogo", img("pay-balance"), "balance", money(r.user.balance)));
            return obj("totalPrice", s(o, "totalPrice"), "unpaidPrice", s(o, "unpaidPrice"), "balance", money(r.user.balance), "payTypes", types);
        });
        srv.on("payment/v1/sendSmsCode", true, r -> obj("mobile", r.user.mobile, "validationCode", st.sendSms(r.user.mobile, 5)));
        srv.on("payment/v1/balance", true, r -> {
            JsonObject o = unpaid(st, r);
            if (n(o, "orderType") == 5) throw fail("充值订单不能使用余额支付");
            st.checkSms(r.user.mobile, 5, r.s("validationCode"));
            BigDecimal due = dec(o, "unpaidPrice");
            if (r.user.balance.compareTo(due) < 0) {
                Integer rest = r.oi("payType") != null ? r.oi("payType") : r.oi("validationCodeType");
                throw new ShopServer.Fail(59, "余额不足", rest != null && rest == 1 ? wechat(o) : alipay(o));
            }
            st.balance(r.user, 2, due.negate(), "订单" + s(o, "orderCode") + "支付");
            st.paid(o, "balance");
            r.msg("支付成功");
            return obj("orderId", s(o, "id"));
        });
        // the third-party channels only hand out order parameters; without their SDKs the order stays unpaid
        srv.on("payment/v1/alipay", true, r -> alipay(unpaid(st, r)));
        srv.on("payment/v1/wechat", true, r -> wechat(unpaid(st, r)));
        // --- refunds ---
        srv.on("refund/v1/product/list", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id"));
            Map<String, Integer> done = refunded(o);
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("products")) {
                JsonObject l = e.getAsJsonObject();
                int left = n(l, "orderQuantity") - done.getOrDefault(s(l, "specId"), 0);
                if (left > 0) out.add(obj("productId", s(l, "productId"), "specId", s(l, "specId"), "name", s(l, "name"), "image", s(l, "image"),
                        "specName", s(l, "specName"), "unitPrice", s(l, "unitPrice"), "price", s(l, "unitPrice"), "quantity", String.valueOf(left)));
            }
            return out;
        });
        srv.on("refund/v1/refundPrice", true, r -> {
            JsonObject o = refundable(st, r.user, r.s("orderId"));
            return obj("refundPrice", money((BigDecimal) refundLines(o, r.s("refundInfo"))[1]));
        });
        srv.on("refund/v1/submit", true, r -> {
            JsonObject o = refundable(st, r.user, r.s("orderId"));
            if (openRefund(o) != null) throw fail("该订单已有进行中的售后");
            Object[] lines = refundLines(o, r.s("refundInfo"));
            JsonObject rf = obj("items", lines[0], "price", money((BigDecimal) lines[1]), "state", 2, "since", st.now());
            if (!o.has("refunds")) o.add("refunds", new JsonArray());
            o.getAsJsonArray("refunds").add(rf);
            writeRefund(o, rf, r);
            setRefund(st, o, rf, 2);
            r.msg("提交成功，等待审核");
            return null;
        });
        srv.on("refund/v1/update", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id")), rf = openRefund(o);
            if (rf == null || n(rf, "state") != 2 && n(rf, "state") != 6) throw fail("该售后不能修改");
            writeRefund(o, rf, r);
            setRefund(st, o, rf, 2);
            r.msg("修改成功");
            return null;
        });
        srv.on("refund/v1/revoke", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("id")), rf = openRefund(o);
            if (rf == null || n(rf, "state") == 3) throw fail("该售后不能撤销");
            setRefund(st, o, rf, 5);
            r.msg("已撤销");
            return null;
        });
        srv.on("refund/v1/shipped", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("orderId")), rf = openRefund(o);
            if (rf == null || n(rf, "state") != 1) throw fail("当前无需寄回");
            rf.add("returnParcel", obj("trackingNumber", r.need("trackingNumber"), "courierCode", r.s("courierCode"), "courierName", r.s("courierName")));
            setRefund(st, o, rf, 3);
            r.msg("提交成功");
            return null;
        });
        // --- logistics ---
        srv.on("logistics/v1/packs", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("orderId"));
            List<JsonObject> out = new ArrayList<>();
            JsonArray packs = o.has("packs") ? o.getAsJsonArray("packs") : null;
            if (packs == null) out.add(obj("id", null, "courierName", null, "trackingNumber", null, "products", packGoods(o.getAsJsonArray("products"))));
            else for (JsonElement e : packs) {
                JsonObject p = e.getAsJsonObject();
                out.add(obj("id", s(p, "id"), "courierName", s(p, "courierName"), "trackingNumber", s(p, "trackingNumber"), "products", packGoods(p.getAsJsonArray("goods"))));
            }
            return out;
        });
        srv.on("logistics/v1/detail", true, r -> {
            for (JsonObject o : st.orders.values()) {
                if (!r.user.id.equals(s(o, "userId")) || !o.has("packs")) continue;
                for (JsonElement e : o.getAsJsonArray("packs"))
                    if (s(e.getAsJsonObject(), "id").equals(r.s("logisticsId"))) {
                        JsonObject p = e.getAsJsonObject();
                        return obj("trackingNumber", s(p, "trackingNumber"), "courierName", s(p, "courierName"), "histories", p.get("histories"));
                    }
            }
            throw fail("物流信息不存在");
        });
        // --- reviews ---
        srv.on("comment/v1/submit", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("orderId"));
            if (n(o, "orderState") != 4) throw fail("该订单不能评价");
            List<Map<String, String>> items = Store.items(r.s("commentInfo"));
            if (items.isEmpty()) throw fail("请填写评价");
            for (Map<String, String> it : items) {
                JsonObject k = st.skus.get(it.get("specId"));
                JsonArray pics = new JsonArray();
                if (it.get("imgs") != null) for (String u : it.get("imgs").split("\n")) pics.add(u);
                int score;
                try { score = Math.max(1, Math.min(5, (int) Double.parseDouble(it.getOrDefault("score", "5")))); } catch (NumberFormatException e) { score = 5; }
                String id = st.id("cm");
                st.comments.put(id, obj("id", id, "productId", it.get("productId"), "memberName", r.user.nickname != null ? r.user.nickname : r.user.mobile,
                        "memberAvatar", r.user.avatar, "createdTime", Store.time(st.now()), "specName", s(k, "spec"), "content", it.get("content"),
                        "score", score, "images", pics));
            }
            o.addProperty("orderState", 5);
            r.msg("评价成功");
            return null;
        });
        // --- reminders ---
        srv.on("notification/v1/remindDelivery", true, r -> {
            JsonObject o = st.userOrder(r.user, r.s("orderId"));
            if (n(o, "orderState") != 2) throw fail("订单不在待发货状态");
            o.addProperty("remindedAt", Store.time(st.now()));
            r.msg("已提醒商家尽快发货");
            return null;
        });
        srv.on("notification/v1/remindRush", true, r -> {
            JsonObject rush = st.rushes.get(r.need("rushId"));
            if (rush == null || st.now() >= st.rushStart(rush)) throw fail("抢购已开始");
            JsonObject item = st.rushItem(r.need("rushProductId"), false);
            if (item == null || st.rushOf(item) != rush) throw fail("商品不在本场抢购中");
            for (String[] rem : r.user.rushReminders) if (rem[0].equals(r.s("rushId")) && rem[1].equals(r.s("rushProductId"))) throw fail("已设置过提醒");
            r.user.rushReminders.add(new String[]{r.s("rushId"), r.s("rushProductId")});
            r.msg("设置提醒成功，开抢时通知您");
            return null;
        });
        srv.on("notification/v1/remindGroup", false, r -> {
            JsonObject grp = st.groups.get(r.need("groupId"));
            if (grp == null) throw fail("拼团不存在");
            return obj("url", r.base + "melbenix/appAction/joinGroupShop?productId=" + s(grp, "productId") + "&id=" + s(grp, "id"));
        });
        // --- group buying ---
        srv.on("group/v1/category/list", false, r -> st.cat.get("groupCategories"));
        srv.on("group/v1/page", false, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject g : st.goods.values())
                if (n(g, "groupLimit") > 0 && st.onSale(g) && (r.s("categoryId") == null || r.s("categoryId").equals(s(g, "groupCategoryId"))))
                    list.add(st.groupGoods(g));
            return page(list, r);
        });
        srv.on("group/v1/mine/page", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject grp : st.groups.values()) {
                st.groupState(grp);
                if (myOrder(st, grp, r.user) == null) continue;
                if (r.s("groupState") != null && r.i("groupState", 0) != n(grp, "groupState")) continue;
                JsonObject g = st.goods.get(s(grp, "productId"));
                list.add(0, obj("id", s(grp, "id"), "productName", s(g, "name"), "productImage", img(s(g, "id")),
                        "groupPrice", s(st.skus.get(s(grp, "specId")), "groupPrice"), "groupState", n(grp, "groupState"),
                        "countdownMillisecond", Math.max(0, grp.get("expireAt").getAsLong() - st.now())));
            }
            return page(list, r);
        });
        srv.on("group/v1/detail", false, r -> {
            JsonObject grp = st.groups.get(r.need("groupId"));
            if (grp == null) throw fail("拼团不存在");
            st.groupState(grp);
            JsonObject g = st.goods.get(s(grp, "productId"));
            List<JsonObject> members = new ArrayList<>(), others = new ArrayList<>();
            for (JsonElement e : grp.getAsJsonArray("members")) {
                JsonObject mo = st.orders.get(s(e.getAsJsonObject(), "orderId"));
                if (mo == null || n(mo, "orderState") < 2 || n(mo, "orderState") > 5) continue;
                Store.User u = st.users.get(s(mo, "userId"));
                members.add(obj("isCaptain", members.isEmpty() && s(mo, "userId").equals(s(grp, "userId")), "memberId", u == null ? "0" : u.id, "memberAvatar", u == null ? null : u.avatar));
            }
            for (JsonObject x : st.goods.values()) if (n(x, "groupLimit") > 0 && x != g && st.onSale(x)) others.add(st.groupGoods(x));
            JsonObject mine = r.user == null ? null : myOrder(st, grp, r.user);
            return obj("groupState", n(grp, "groupState"), "products", new JsonObject[]{st.groupGoods(g)},
                    "countdownMillisecond", Math.max(0, grp.get("expireAt").getAsLong() - st.now()), "groupRemain", st.groupRemain(grp),
                    "members", members, "groupLimit", n(grp, "groupLimit"), "otherGroups", others,
                    "shareInfo", st.share("快来和我一起拼" + s(g, "name"), "还差" + st.groupRemain(grp) + "人成团",
                            r.base + "melbenix/appAction/joinGroupShop?productId=" + s(g, "id") + "&id=" + s(grp, "id"), img(s(g, "id"))),
                    "orderId", mine == null ? null : s(mine, "id"), "productId", s(g, "id"));
        });
    }

    private static List<JsonObject> packGoods(JsonArray lines) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            out.add(obj("productName", s(l, "name"), "specName", s(l, "specName"), "productImage", s(l, "image")));
        }
        return out;
    }

    private static JsonObject myOrder(Store st, JsonObject grp, Store.User u) {
        for (JsonElement e : grp.getAsJsonArray("members")) {
            JsonObject o = st.orders.get(s(e.getAsJsonObject(), "orderId"));
            if (o != null && u.id.equals(s(o, "userId")) && n(o, "orderState") != 7) return o;
        }
        return null;
    }

    private static JsonObject refundable(Store st, Store.User u, String orderId) {
        JsonObject o = st.userOrder(u, orderId);
        if (n(o, "orderState") < 2 || n(o, "orderState") > 5 || n(o, "orderType") == 5) throw fail("该订单不能申请售后");
        return o;
    }

    private static void writeRefund(JsonObject o, JsonObject rf, ShopServer.Req r) {
        int reason = r.i("refundReason", -1);
        if (reason < 1 || reason > 7) throw fail("请选择退款原因");
        rf.addProperty("reason", reason);
        o.addProperty("refundReason", reason);
        o.addProperty("refundDesc", r.s("refundDesc"));
        o.add("images", pictures(r.s("imgs")));
        o.addProperty("refundPrice", s(rf, "price"));
        o.add("refundProducts", rf.get("items"));
    }

    private static JsonObject unpaid(Store st, ShopServer.Req r) {
        JsonObject o = st.userOrder(r.user, r.s("orderId"));
        if (n(o, "orderState") != 1 && n(o, "orderState") != 14) throw fail("订单已支付或已关闭");
        return o;
    }

    private static JsonObject alipay(JsonObject o) {
        // Alipay's app-pay string puts out_trade_no and total_amount inside biz_content and adds a
        // sign field; this one has a fixed app_id and no signature.
        return obj("body", "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + s(o, "orderCode") + "&total_amount=" + s(o, "unpaidPrice"));
    }

    private static JsonObject wechat(JsonObject o) {
        String nonce = Long.toHexString(System.nanoTime());
        // The sign is the nonce with a prefix, not the signature WeChat Pay computes over the
        // other fields, and the appid and partnerid are fixed.
        return obj("appid", "wx-stub", "partnerid", "stub", "prepayid", "prepay-" + s(o, "orderCode"), "package", "Sign=WXPay",
                "packageValue", "Sign=WXPay", "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "stub-" + nonce);
    }

    /** Cancels an unpaid order: stock, flash-sale stock, coupon and gift card go back; it leaves its group. */
    private static void cancel(Store st, JsonObject o) {
        o.addProperty("orderState", 6);
        for (JsonElement e : o.getAsJsonArray("products")) {
            JsonObject l = e.getAsJsonObject(), k = st.skus.get(s(l, "specId"));
            k.addProperty("stock", n(k, "stock") + n(l, "orderQuantity"));
            JsonObject ri = n(o, "orderType") == 3 ? st.rushItem(s(l, "productId"), false) : null;
            if (ri != null) ri.addProperty("sold", n(ri, "sold") - n(l, "orderQuantity"));
        }
        Store.User u = st.users.get(s(o, "userId"));
        for (JsonObject c : u.coupons) if (s(c, "couponMemberId").equals(s(o, "couponMemberId"))) { c.addProperty("couponMemberState", 1); st.couponExpire(c); }
        if (s(o, "giftCard") != null) st.giftCards.get(s(o, "giftCard")).addProperty("used", false);
        if (n(o, "orderType") == 2) {
            JsonObject grp = st.groups.get(s(o, "groupId"));
            for (Iterator<JsonElement> it = grp.getAsJsonArray("members").iterator(); it.hasNext(); )
                if (s(it.next().getAsJsonObject(), "orderId").equals(s(o, "id"))) it.remove();
            if (grp.getAsJsonArray("members").size() == 0) grp.addProperty("groupState", 2);
        }
    }

    /** Creates the order priced as prepare does; takes stock, the coupon, the gift card and the cart rows; opens or joins a group. */
    private static Object submit(Store st, ShopServer.Req r) {
        Store.User u = r.user;
        JsonObject q = st.quote(u, r);
        JsonObject receiver = null;
        for (JsonObject a : u.addresses) if (s(a, "id").equals(r.s("receiverId"))) receiver = a;
        if (receiver == null) throw fail("请选择收货地址");
        if (q.get("isNeedClearance").getAsBoolean()) {
            JsonObject cl = null;
            for (JsonObject c : u.clearances) if (s(c, "id").equals(r.s("clearanceId"))) cl = c;
            if (cl == null) throw fail("跨境商品需要填写实名信息");
            if (!"2".equals(s(cl, "auditState"))) throw fail("实名信息未通过审核");
        }
        int type = r.i("orderType", 1);
        JsonArray lines = q.getAsJsonArray("products");
        JsonObject grp = null;
        if (type == 2) {
            if (lines.size() != 1) throw fail("拼团只能购买一件商品");
            JsonObject line = lines.get(0).getAsJsonObject();
            if (r.s("groupId") != null) {
                grp = st.groups.get(r.s("groupId"));
                if (grp == null || n(st.groupState(grp), "groupState") != 1 || st.groupRemain(grp) == 0) throw fail("该团已结束");
                if (!s(grp, "productId").equals(s(line, "productId"))) throw fail("商品与拼团不符");
                if (myOrder(st, grp, u) != null) throw fail("您已在该团中");
            } else {
                JsonObject g = st.goods.get(s(line, "productId"));
                grp = obj("id", st.id("G"), "productId", s(g, "id"), "specId", s(line, "specId"), "userId", u.id, "groupLimit", n(g, "groupLimit"),
                        "groupState", 1, "expireAt", st.now() + 24 * 3_600_000L, "members", new JsonArray());
                st.groups.put(s(grp, "id"), grp);
            }
        }
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject(), k = st.skus.get(s(l, "specId"));
            k.addProperty("stock", n(k, "stock") - n(l, "orderQuantity"));
            JsonObject g = st.goods.get(s(l, "productId"));
            g.addProperty("sales", n(g, "sales") + n(l, "orderQuantity"));
            if (type == 3) { JsonObject ri = st.rushItem(s(l, "productId"), true); ri.addProperty("sold", n(ri, "sold") + n(l, "orderQuantity")); }
            if (s(l, "cartId") != null) u.cart.removeIf(c -> s(c, "specId").equals(s(l, "specId")));
            l.remove("cartId");
            l.addProperty("price", s(l, "unitPrice"));
            l.addProperty("quantity", n(l, "orderQuantity"));
            l.addProperty("isHasRefundHistory", false);
            l.add("postSaleStateDesc", null);
        }
        JsonObject o = newOrder(st, u, type, new BigDecimal(s(q, "orderPriceTotal")), lines);
        o.add("fees", q.get("fees"));
        for (String k : new String[]{"consignee", "phone", "fullAddress"}) o.addProperty(k, s(receiver, k));
        o.addProperty("receiverId", s(receiver, "id"));
        o.addProperty("deliverType", r.s("deliverType"));
        o.addProperty("remark", r.s("remark"));
        o.addProperty("clearanceId", r.s("clearanceId"));
        o.addProperty("couponMemberId", s(q, "_coupon"));
        o.addProperty("giftCard", s(q, "_gift"));
        for (JsonObject c : u.coupons) if (s(c, "couponMemberId").equals(s(q, "_coupon"))) c.addProperty("couponMemberState", 2);
        if (s(q, "_gift") != null) st.giftCards.get(s(q, "_gift")).addProperty("used", true);
        if (grp != null) {
            o.addProperty("groupId", s(grp, "id"));
            grp.getAsJsonArray("members").add(obj("orderId", s(o, "id")));
        }
        r.msg("下单成功");
        return obj("id", s(o, "id"));
    }
}
