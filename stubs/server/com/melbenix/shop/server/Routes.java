/* Replacement for the shop's server (not served): the browsing and account endpoints (catalogue, search, home,
 * brands and pavilions, flash sales, help, bulletins, login and profile, addresses, favorites, coupons, messages,
 * declarants, uploads, version check). Cart, orders, payment, refunds and groups are in OrderRoutes. */
package com.melbenix.shop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.melbenix.shop.server.Store.b;
import static com.melbenix.shop.server.Store.dec;
import static com.melbenix.shop.server.Store.img;
import static com.melbenix.shop.server.Store.money;
import static com.melbenix.shop.server.Store.n;
import static com.melbenix.shop.server.Store.obj;
import static com.melbenix.shop.server.Store.page;
import static com.melbenix.shop.server.Store.s;

final class Routes {
    private Routes() {}

    static void install(ShopServer srv) {
        Store st = srv.store;
        catalogue(srv, st);
        account(srv, st);
        OrderRoutes.install(srv, st);
    }

    private static ShopServer.Fail fail(String m) { return new ShopServer.Fail(1, m); }

    private static void catalogue(ShopServer srv, Store st) {
        srv.on("advertisment/v1/list", false, r -> {
            List<JsonObject> ads = new ArrayList<>();
            for (JsonElement e : st.cat.getAsJsonArray("ads"))
                if (n(e.getAsJsonObject(), "position") == r.i("adPositionType", 0)) ads.add(e.getAsJsonObject());
            return ads;
        });
        srv.on("category/v1/list", false, r -> r.s("parentId") == null ? st.cat.get("categories")
                : st.categories.containsKey(r.s("parentId")) ? st.categories.get(r.s("parentId")).get("children") : new JsonArray());
        srv.on("common/v1/area", false, r -> {
            JsonArray nodes = r.s("parentId") == null ? st.cat.getAsJsonArray("regions")
                    : st.regions.containsKey(r.s("parentId")) ? st.regions.get(r.s("parentId")).getAsJsonArray("children") : null;
            List<JsonObject> out = new ArrayList<>();
            if (nodes != null) for (JsonElement e : nodes) out.add(obj("id", s(e.getAsJsonObject(), "id"), "name", s(e.getAsJsonObject(), "name")));
            return out;
        });
        srv.on("search/v1/list", false, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : st.cat.getAsJsonArray("hotWords")) out.add(obj("wordName", e.getAsString()));
            return out;
        });
        srv.on("search/v1/conditions", false, r -> {
            List<JsonObject> brands = new ArrayList<>(), promotions = new ArrayList<>();
            for (JsonObject b : st.brands.values()) brands.add(obj("key", s(b, "id"), "id", s(b, "id"), "name", s(b, "brandName")));
            for (JsonElement e : st.cat.getAsJsonArray("promotions"))
                promotions.add(obj("key", s(e.getAsJsonObject(), "id"), "id", s(e.getAsJsonObject(), "id"), "name", s(e.getAsJsonObject(), "name")));
            return obj("brands", brands, "promotes", promotions);
        });
        srv.on("common/v1/appInfo", false, r -> {
            JsonObject app = st.cat.getAsJsonObject("app").deepCopy();
            app.addProperty("appUrl", "/upload/app/shop.apk");
            app.addProperty("version", Integer.getInteger("shop.appVersion", n(app, "version")));   // 14 = no update offered
            if (Boolean.getBoolean("shop.forceUpdate")) app.addProperty("isForce", true);
            return obj("android", app);
        });
        srv.on("announcement/v1/page", false, r -> {
            List<JsonObject> list = new ArrayList<>(st.bulletins.values());
            list.sort(Comparator.comparing((JsonObject x) -> s(x, "createDate")).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : list) out.add(obj("id", s(x, "id"), "title", s(x, "title"), "hits", String.valueOf(n(x, "hits")),
                    "createDate", s(x, "createDate"), "image", s(x, "image")));
            return page(out, r);
        });
        srv.on("announcement/v1/detail", false, r -> {
            JsonObject x = st.bulletins.get(r.need("id"));
            if (x == null) throw fail("公告不存在");
            x.addProperty("hits", n(x, "hits") + 1);
            JsonObject o = x.deepCopy();
            o.addProperty("hits", String.valueOf(n(x, "hits")));
            o.add("shareInfo", st.share(s(x, "title"), null, r.base + "upload/html/bulletin-" + s(x, "id") + ".html", s(x, "image")));
            return o;
        });
        srv.on("help/v1/list", false, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : st.help.values()) out.add(obj("id", s(h, "id"), "groupName", s(h, "groupName"), "questionTitle", s(h, "questionTitle")));
            return out;
        });
        srv.on("help/v1/detail", false, r -> {
            JsonObject h = st.help.get(r.need("id"));
            if (h == null) throw fail("问题不存在");
            return h;
        });
        srv.on("help/v1/feedback", false, r -> {
            if (r.s("desc") == null) throw fail("请填写反馈内容");
            st.feedback.add(obj("userId", r.user == null ? null : r.user.id, "mobile", r.s("mobile"), "desc", r.s("desc"),
                    "imgs", r.s("imgs"), "createdTime", Store.time(st.now())));
            r.msg("提交成功，感谢您的反馈");
            return null;
        });
        srv.on("logistics/v1/company/list", false, r -> st.cat.get("couriers"));
        srv.on("brand/v1/page", false, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : st.brands.values()) out.add(st.brandView(b));
            return page(out, r);
        });
        srv.on("country/v1/firstPage", false, r -> {
            List<JsonObject> pav = new ArrayList<>(), brands = new ArrayList<>();
            for (JsonObject c : st.nations.values())
                pav.add(obj("id", s(c, "id"), "countryName", s(c, "countryName"), "labelFullString", s(c, "label"), "img", s(c, "img")));
            for (JsonObject b : st.brands.values()) brands.add(st.brandView(b));
            return obj("pavilions", pav, "brands", brands, "favorites", st.recommended());
        });
        srv.on("country/v1/detail", false, r -> {
            JsonObject c = st.nations.get(r.need("pavilionsId"));
            if (c == null) throw fail("国家馆不存在");
            List<JsonObject> brands = new ArrayList<>(), goods = new ArrayList<>();
            for (JsonObject b : st.brands.values()) if (s(c, "id").equals(s(b, "nationId"))) brands.add(st.brandView(b));
            for (JsonObject g : st.goods.values()) if (s(c, "id").equals(s(g, "nationId"))) goods.add(g);
            return obj("pavilionName", s(c, "countryName") + "馆", "countryEName", s(c, "countryEName"), "img", s(c, "img"),
                    "labelFullString", s(c, "label"), "brands", brands, "suggestions", st.cards(goods),
                    "shareInfo", st.share(s(c, "countryName") + "馆", s(c, "label"), st.link("nationalDetail?id=") + s(c, "id"), s(c, "img")));
        });
        srv.on("country/v1/brand/detail", false, r -> {
            JsonObject b = st.brands.get(r.need("brandId"));
            if (b == null) throw fail("品牌不存在");
            return st.brandView(b);
        });
        srv.on("firstPage/v1/detail", false, r -> {
            List<JsonObject> cats = new ArrayList<>(), news = new ArrayList<>(), rush = new ArrayList<>(), groups = new ArrayList<>(), best = new ArrayList<>();
            for (JsonElement e : st.cat.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                cats.add(obj("id", s(c, "id"), "name", s(c, "name"), "img", s(c, "img"),
                        "gotoUrl", "melbenix://category?id=" + s(c, "id") + "&name=" + s(c, "name")));
            }
            for (JsonObject x : st.bulletins.values()) news.add(obj("id", s(x, "id"), "title", s(x, "title"), "createDate", s(x, "createDate")));
            JsonObject running = st.rush(1);
            for (JsonElement e : running.getAsJsonArray("products")) {
                JsonObject it = e.getAsJsonObject(), g = st.goods.get(s(it, "productId"));
                rush.add(obj("id", s(g, "id"), "name", s(g, "name"), "rushPrice", s(it, "rushPrice"),
                        "retailPrice", s(st.sku(g, null), "retailPrice"), "image", img(s(g, "id"))));
            }
            for (JsonObject g : st.goods.values()) {
                if (n(g, "groupLimit") > 0 && st.onSale(g)) groups.add(st.groupGoods(g));
                if (n(g, "recommend") == 1 && st.onSale(g)) best.add(st.goodsCard(g));
            }
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject g : st.goods.values()) all.add(g);
            return obj("categories", cats, "newestAnnoucement", news, "rushProducts", rush,
                    "rushCountdown", Math.max(0, (st.rushEnd(running) - st.now()) / 1000), "groups", groups,
                    "suggestions", best, "favorites", st.cards(all));
        });
        srv.on("rush/v1/detail", false, r -> {
            JsonObject rush = st.rush(r.i("rushState", 1));
            if (rush == null) throw fail("暂无抢购");
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : rush.getAsJsonArray("products")) {
                JsonObject it = e.getAsJsonObject(), g = st.goods.get(s(it, "productId"));
                items.add(obj("productId", s(g, "id"), "name", s(g, "name"), "image", img(s(g, "id")), "rushPrice", s(it, "rushPrice"),
                        "retailPrice", s(st.sku(g, null), "retailPrice"), "rushAmount", n(it, "rushStock"), "soldAmount", n(it, "sold"),
                        "isSaleOut", n(it, "sold") >= n(it, "rushStock")));
            }
            return obj("id", s(rush, "id"), "products", items,
                    "startCountdownMillisecond", Math.max(0, st.rushStart(rush) - st.now()),
                    "endCountdownMillisecond", Math.max(0, st.rushEnd(rush) - st.now()));
        });
        srv.on("product/v1/list", false, r -> st.recommended());
        srv.on("product/v1/page", false, r -> search(st, r));
        srv.on("product/v1/detail", false, r -> goodsDetail(st, r));
        srv.on("comment/v1/page", false, r -> {
            List<JsonObject> all = new ArrayList<>(), withImg = new ArrayList<>();
            for (JsonObject c : st.comments.values()) {
                if (!s(c, "productId").equals(r.s("productId"))) continue;
                all.add(0, c);
                if (c.getAsJsonArray("images").size() > 0) withImg.add(0, c);
            }
            return obj("comments", page(r.p.containsKey("hasImg") ? withImg : all, r), "numOfTotal", all.size(), "numOfHasImg", withImg.size());
        });
        srv.on("accessory/v1/upload", false, r -> {
            Map<String, Object[]> parts = ShopServer.multipart(r);
            Object[] file = parts.get("file");
            if (file == null) throw fail("没有文件");
            String name = file[0] == null ? "file" : ((String) file[0]).replaceAll("[^\\w.-]", "_");
            String id = st.id("f");
            String path = "upload/file/" + id + "/" + name;
            String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            st.putFile(path, type, (byte[]) file[1]);
            return obj("id", id, "fileUrl", path);
        });
    }

    /** Goods search: keyword, category (any level), brand, promotion, price range, recommend; sorted and paged. */
    private static Object search(Store st, ShopServer.Req r) {
        List<JsonObject> found = new ArrayList<>();
        BigDecimal lo = price(r.s("retailPriceLower")), hi = price(r.s("retailPriceUpper"));
        for (JsonObject g : st.goods.values()) {
            if (!st.onSale(g)) continue;
            BigDecimal price = dec(st.sku(g, null), "retailPrice");
            String kw = r.s("keyword");
            if (kw != null && !s(g, "name").toLowerCase().contains(kw.toLowerCase()) && !s(g, "desc").contains(kw)) continue;
            if (r.s("categoryId") != null && !inCategory(st, s(g, "categoryId"), r.s("categoryId"))) continue;
            if (r.s("brandId") != null && !r.s("brandId").equals(s(g, "brandId"))) continue;
            if (r.s("promotionId") != null && !r.s("promotionId").equals(s(g, "promotionId"))) continue;
            if (r.i("isRecommend", 0) == 1 && n(g, "recommend") != 1) continue;
            if (lo != null && price.compareTo(lo) < 0 || hi != null && price.compareTo(hi) > 0) continue;
            found.add(g);
        }
        Integer by = r.oi("orderBy") != null ? r.oi("orderBy") : r.oi("sortType");
        Comparator<JsonObject> c = null;
        if (by != null && by == 2) c = Comparator.comparingInt(g -> n(g, "sales"));
        if (by != null && by == 3) c = Comparator.comparing(g -> s(g, "created"));
        if (by != null && by == 4) c = Comparator.comparing(g -> dec(st.sku(g, null), "retailPrice"));
        // orderDirection is the price's (1 up, 0 down); sales and newness run highest first
        if (c != null) found.sort(by == 4 && r.i("orderDirection", 1) == 1 ? c : c.reversed());
        return page(st.cards(found), r);
    }

    private static BigDecimal price(String v) {
        try { return v == null ? null : new BigDecimal(v.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static boolean inCategory(Store st, String cat, String wanted) {
        for (String c = cat; c != null; c = st.categoryParent.get(c)) if (c.equals(wanted)) return true;
        return false;
    }

    private static Object goodsDetail(Store st, ShopServer.Req r) {
        JsonObject g = st.product(r.s("id"));
        if (!st.onSale(g)) throw new ShopServer.Fail(35, "商品已下架");
        String id = s(g, "id");
        JsonObject nation = st.nations.get(s(g, "nationId")), rushItem = st.rushItem(id, false);
        JsonObject rush = rushItem == null ? null : st.rushOf(rushItem);
        boolean inRush = rush != null && st.rushStart(rush) <= st.now() && st.now() < st.rushEnd(rush);
        JsonArray specs = new JsonArray();
        JsonObject def = st.sku(g, null), defView = null;
        int stockTotal = 0;
        for (JsonElement e : g.getAsJsonArray("skus")) {
            JsonObject k = e.getAsJsonObject();
            stockTotal += n(k, "stock");
            JsonObject v = obj("id", s(k, "id"), "spec", s(k, "spec"), "specCode", s(k, "id").toUpperCase(), "retailPrice", s(k, "retailPrice"),
                    "groupPrice", s(k, "groupPrice"), "rushPrice", rushItem == null ? null : s(rushItem, "rushPrice"),
                    "origPrice", s(k, "origPrice"), "stock", inRush ? Math.min(n(k, "stock"), n(rushItem, "rushStock") - n(rushItem, "sold")) : n(k, "stock"),
                    "rushAmount", rushItem == null ? null : n(rushItem, "rushAmount"), "image", img(id), "isDefaultSku", k == def, "isSoldOut", n(k, "stock") == 0);
            specs.add(v);
            if (k == def) defView = v;
        }
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject grp : st.groups.values())
            if (id.equals(s(grp, "productId")) && n(st.groupState(grp), "groupState") == 1 && st.paidMembers(grp) > 0 && st.groupRemain(grp) > 0) open.add(st.groupCard(grp));
        StringBuilder params = new StringBuilder();
        for (JsonElement e : g.getAsJsonArray("params")) params.append(params.length() > 0 ? " " : "").append(s(e.getAsJsonObject(), "value"));
        BigDecimal tax = dec(def, "retailPrice").multiply(dec(g, "taxRate"));
        return obj("id", id, "name", s(g, "name"), "desc", s(g, "desc"), "coverImage", img(id), "images", new String[]{img(id), img(id + "-2")},
                "specs", specs, "defSku", defView, "countryName", s(nation, "countryName"), "countryLogo", s(nation, "logo"),
                "sales", String.valueOf(n(g, "sales")), "taxPrice", b(g, "crossBorder") ? money(tax) : "0.00",
                "deliveryBrief", b(g, "crossBorder") ? "保税仓发货" : "国内仓发货", "fareDesc", "满99包邮", "farePrice", "10.00",
                "parameterBrief", params.toString(), "introduction", "<p>" + s(g, "name") + "</p><p>" + s(g, "desc") + "</p>",
                "parameters", g.get("params"), "isRushGoods", rushItem != null, "isInRushing", inRush,
                "isInRushEnd", rush != null && st.now() >= st.rushEnd(rush),
                "rushCountdownMillisecond", rush == null ? 0 : Math.max(0, (inRush ? st.rushEnd(rush) : st.rushStart(rush)) - st.now()),
                "stockTotal", stockTotal, "isSaleOff", stockTotal == 0, "isGroupGoods", n(g, "groupLimit") > 0,
                "groupLimit", n(g, "groupLimit") > 0 ? String.valueOf(n(g, "groupLimit")) : null, "groups", open,
                "isFavorite", r.user != null && r.user.favorites.contains(id),
                "shareInfo", st.share(s(g, "name"), s(g, "desc"), st.link("goodsDetail?id=") + id, img(id)));
    }

    private static JsonObject address(Store st, Store.User u, String id) {
        for (JsonObject a : u.addresses) if (s(a, "id").equals(id)) return a;
        throw fail("地址不存在");
    }

    private static void writeAddress(Store.User u, JsonObject a, ShopServer.Req r) {
        for (String k : new String[]{"consignee", "phone", "provinceId", "province", "cityId", "city", "districtId", "district", "address"}) {
            if (r.s(k) == null) throw fail("请填写完整的收货信息");
            a.addProperty(k, r.s(k));
        }
        a.addProperty("fullAddress", r.s("province") + r.s("city") + r.s("district") + r.s("address"));
        setDefault(u, a, r.i("isDefault", 0) == 1 || "true".equals(r.s("isDefault")) || u.addresses.isEmpty() || u.addresses.size() == 1 && u.addresses.get(0) == a);
    }

    private static void setDefault(Store.User u, JsonObject a, boolean on) {
        if (on) for (JsonObject x : u.addresses) x.addProperty("isDefault", false);
        a.addProperty("isDefault", on);
    }

    private static void account(ShopServer srv, Store st) {
        // --- login and registration ---
        srv.on("mine/v1/sendSmsCode", false, r -> obj("validationCode", st.sendSms(r.need("mobile"), r.i("validationCodeType", 1))));
        srv.on("mine/v1/verifySmsCode", false, r -> {
            int type = r.i("validationCodeType", 0);
            st.checkSms(r.need("mobile"), type, r.s("validationCode"));
            if (type == 3 && st.userByMobile(r.s("mobile")) != null) throw fail("该手机号已注册");
            if ((type == 2 || type == 4) && r.user == null && st.userByMobile(r.s("mobile")) == null) throw fail("该手机号未注册");
            String token = UUID.randomUUID().toString();
            st.validationTokens.put(token, type + ":" + r.s("mobile"));
            return obj("validationToken", token);
        });
        srv.on("mine/v1/register", false, r -> {
            String key = st.validationTokens.get(r.need("validationToken"));
            if (key == null || !key.startsWith("3:")) throw fail("验证已失效，请重新获取验证码");
            if (st.userByName(r.need("username")) != null) throw fail("用户名已存在");
            if (st.userByMobile(key.substring(2)) != null) throw fail("该手机号已注册");
            String password = r.need("password");
            st.validationTokens.remove(r.s("validationToken"));
            Store.User u = st.newUser(key.substring(2));
            u.username = r.s("username"); u.password = password;
            r.msg("注册成功");
            return null;
        });
        srv.on("mine/v1/login", false, r -> {
            Store.User u = st.userByName(r.need("username"));
            if (u == null || u.password == null || !u.password.equals(r.s("password"))) throw fail("用户名或密码错误");
            r.msg("登录成功");
            return st.login(u);
        });
        srv.on("mine/v1/loginByCode", false, r -> {
            st.checkSms(r.need("mobile"), 1, r.s("validationCode"));
            Store.User u = st.userByMobile(r.s("mobile"));
            if (u == null) u = st.newUser(r.s("mobile"));
            r.msg("登录成功");
            return st.login(u);
        });
        srv.on("mine/v1/loginByPlatform", false, r -> {
            Store.User u = st.users.get(st.platformUids.get(r.i("loginType", 0) + ":" + r.need("uid")));
            if (u == null) throw new ShopServer.Fail(63, "请绑定手机号");
            r.msg("登录成功");
            return st.login(u);
        });
        srv.on("mine/v1/bindPhone", false, r -> {
            String mobile = r.need("mobile");
            st.checkSms(mobile, 4, r.s("validationCode"));
            Store.User owner = st.userByMobile(mobile);
            if (r.s("uid") != null) {
                Store.User u = owner != null ? owner : st.newUser(mobile);
                if (owner == null) { u.nickname = r.s("nickname"); u.avatar = r.s("avatar"); }
                st.platformUids.put(r.i("loginType", 0) + ":" + r.s("uid"), u.id);
                return st.login(u);
            }
            if (r.user == null) throw new ShopServer.Fail(5, "登录失效，请重新登录");
            String key = st.validationTokens.get(r.s("validationToken") == null ? "" : r.s("validationToken"));
            if (key == null || !key.equals("4:" + r.user.mobile)) throw fail("请先验证原手机号");
            if (owner != null && owner != r.user) throw fail("该手机号已被其他账号使用");
            st.validationTokens.remove(r.s("validationToken"));
            r.user.mobile = mobile;
            JsonObject o = st.userView(r.user);
            o.addProperty("token", r.token);
            return o;
        });
        srv.on("mine/v1/resetPassword", false, r -> {
            String key = st.validationTokens.get(r.need("validationToken"));
            Store.User u = key == null || !key.startsWith("2:") ? null : st.userByMobile(key.substring(2));
            if (u == null) throw fail("验证已失效，请重新获取验证码");
            u.password = r.need("password");
            st.validationTokens.remove(r.s("validationToken"));
            st.logoutAll(u);
            r.msg("密码已修改，请重新登录");
            return null;
        });
        srv.on("mine/v1/logout", true, r -> { st.tokens.remove(r.token); return null; });
        srv.on("mine/v1/destroy", true, r -> {
            Store.User u = r.user;
            st.logoutAll(u);
            st.users.remove(u.id);
            st.orders.values().removeIf(o -> u.id.equals(s(o, "userId")));
            st.platformUids.values().removeIf(u.id::equals);
            r.msg("账号已注销");
            return null;
        });
        // --- profile ---
        srv.on("mine/v1/userInfo", true, r -> st.userView(r.user));
        srv.on("mine/v1/updateUserInfo", true, r -> {
            String avatar = r.s("avatar") != null ? r.s("avatar") : r.s("fileUrl");
            if (avatar != null) r.user.avatar = avatar;
            if (r.s("sex") != null) r.user.sex = r.i("sex", 3);
            if (r.s("birthday") != null) r.user.birthday = r.s("birthday");
            r.msg("修改成功");
            return st.userView(r.user);
        });
        srv.on("mine/v1/updateNick", true, r -> {
            r.user.nickname = r.need("nickname");
            r.msg("修改成功");
            return st.userView(r.user);
        });
        srv.on("mine/v1/detail", true, r -> {
            Store.User u = r.user;
            int coupons = 0;
            for (JsonObject c : u.coupons) { st.couponExpire(c); if (n(c, "couponMemberState") == 1) coupons++; }
            JsonObject newest = null;
            for (JsonObject o : st.orders.values()) {
                if (!u.id.equals(s(o, "userId")) || n(o, "orderState") == 7 || n(o, "orderType") == 5) continue;
                st.orderState(o);
                newest = obj("id", s(o, "id"), "productImage", s(o.getAsJsonArray("products").get(0).getAsJsonObject(), "image"),
                        "stateDesc", OrderRoutes.stateDesc(n(o, "orderState")), "logisticsState", n(o, "orderState") == 3 ? "运输中" : null,
                        "modifiedTime", s(o, "createdTime"));
            }
            List<JsonObject> favs = new ArrayList<>();
            for (String id : u.favorites) favs.add(st.goods.get(id));
            return obj("nickname", u.nickname, "username", u.username, "mobile", u.mobile, "avatar", u.avatar,
                    "numOfFavorites", String.valueOf(u.favorites.size()), "numOfCoupons", String.valueOf(coupons),
                    "rewardPoint", String.valueOf(u.credit), "balance", money(u.balance), "newestOrderState", newest,
                    "favorites", st.recommended());
        });
        // --- balance, points, cards ---
        srv.on("account/v1/detail", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            long from = r.s("startTime") == null ? 0 : Store.parseTime(r.s("startTime"));
            long to = r.s("endTime") == null ? Long.MAX_VALUE : Store.parseTime(r.s("endTime"));
            for (JsonObject x : r.user.balanceStream) {
                long t = Store.parseTime(s(x, "createdTime"));
                if (t >= from && t <= to && (r.oi("type") == null || r.oi("type") == n(x, "typeCode"))) list.add(x);
            }
            return obj("balance", money(r.user.balance), "stream", page(list, r));
        });
        srv.on("credit/v1/detail", true, r -> obj("credit", String.valueOf(r.user.credit), "stream", page(r.user.creditStream, r)));
        srv.on("account/v1/recharge", true, r -> {
            BigDecimal money;
            try { money = new BigDecimal(r.need("money")); } catch (NumberFormatException e) { throw fail("金额不正确"); }
            if (money.signum() <= 0) throw fail("金额不正确");
            JsonObject o = OrderRoutes.newOrder(st, r.user, 5, money, new JsonArray());
            o.addProperty("orderState", 14);
            return obj("orderId", s(o, "id"));
        });
        srv.on("account/v1/cardRecharge", true, r -> {
            JsonObject card = st.prepaid.get(r.need("cardCode"));
            if (card == null || !s(card, "cardPassword").equals(r.s("cardPassword"))) throw fail("卡号或密码错误");
            if (b(card, "used")) throw fail("该卡已使用");
            card.addProperty("used", true);
            st.balance(r.user, 1, dec(card, "cardPrice"), "充值卡充值");
            r.msg("充值成功");
            return obj("cardPrice", s(card, "cardPrice"), "balance", money(r.user.balance));
        });
        srv.on("giftCard/v1/exchange", true, r -> {
            JsonObject card = st.giftCards.get(r.need("cardCode"));
            if (card == null) throw fail("礼品卡不存在");
            if (b(card, "used") || s(card, "userId") != null && !r.user.id.equals(s(card, "userId"))) throw fail("礼品卡已被使用");
            if (s(card, "id") == null) { card.addProperty("id", st.id("gc")); card.addProperty("userId", r.user.id); }
            return obj("id", s(card, "id"), "productInfo", card.get("productInfo").toString());
        });
        // --- addresses ---
        srv.on("address/v1/page", true, r -> page(r.user.addresses, r));
        srv.on("address/v1/detail", true, r -> address(st, r.user, r.s("id")));
        srv.on("address/v1/add", true, r -> {
            JsonObject a = obj("id", st.id("ad"));
            r.user.addresses.add(a);
            try { writeAddress(r.user, a, r); } catch (ShopServer.Fail f) { r.user.addresses.remove(a); throw f; }
            r.msg("保存成功");
            return a;
        });
        srv.on("address/v1/update", true, r -> {
            writeAddress(r.user, address(st, r.user, r.s("id")), r);
            r.msg("保存成功");
            return address(st, r.user, r.s("id"));
        });
        srv.on("address/v1/delete", true, r -> { r.user.addresses.remove(address(st, r.user, r.s("id"))); r.msg("删除成功"); return null; });
        srv.on("address/v1/setDefault", true, r -> {
            setDefault(r.user, address(st, r.user, r.s("addressId") != null ? r.s("addressId") : r.s("id")), "true".equals(r.s("isDefault")) || r.i("isDefault", 0) == 1);
            r.msg("设置成功");
            return null;
        });
        // --- favorites ---
        srv.on("favorite/v1/page", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (String id : r.user.favorites) {
                JsonObject g = st.goods.get(id);
                list.add(0, obj("id", id, "name", s(g, "name"), "retailPrice", s(st.sku(g, null), "retailPrice"), "image", img(id), "invalid", !st.onSale(g)));
            }
            return page(list, r);
        });
        srv.on("favorite/v1/add", true, r -> { r.user.favorites.add(s(st.product(r.s("productId")), "id")); r.msg("收藏成功"); return null; });
        srv.on("favorite/v1/delete", true, r -> {
            for (String id : r.need("productId").split(",")) r.user.favorites.remove(id.trim());
            r.msg("已取消收藏");
            return null;
        });
        // --- coupons ---
        srv.on("coupon/v1/list", false, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject tpl : st.couponTpl.values()) {
                JsonObject mine = null;
                if (r.user != null) for (JsonObject c : r.user.coupons) if (s(tpl, "id").equals(s(c, "id"))) mine = c;
                JsonObject v = st.couponView(mine != null ? mine : Store.obj("id", s(tpl, "id"), "startTime", Store.time(st.now()),
                        "endTime", Store.time(st.now() + n(tpl, "days") * 86_400_000L)), mine == null);
                out.add(v);
            }
            return out;
        });
        srv.on("coupon/v1/receive", true, r -> {
            for (JsonObject c : r.user.coupons) if (s(c, "id").equals(r.s("id"))) throw fail("您已领取过该优惠券");
            st.giveCoupon(r.user, r.need("id"));
            r.msg("领取成功");
            return null;
        });
        srv.on("coupon/v1/page", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : r.user.coupons) {
                st.couponExpire(c);
                if (n(c, "couponMemberState") == r.i("couponState", 1)) list.add(st.couponView(c, n(c, "couponMemberState") == 1));
            }
            return page(list, r);
        });
        srv.on("coupon/v1/exchange", true, r -> {
            JsonObject code = st.redeem.get(r.need("code"));
            if (code == null || b(code, "used")) throw fail("兑换码无效或已使用");
            code.addProperty("used", true);
            st.giveCoupon(r.user, s(code, "couponId"));
            r.msg("兑换成功");
            return null;
        });
        // --- messages ---
        srv.on("notification/v1/dialogue/list", true, r -> {
            OrderRoutes.rushReminders(st, r.user);
            String[] titles = {"活动消息", "系统消息", "物流消息"};
            List<JsonObject> out = new ArrayList<>();
            for (int type = 1; type <= 3; type++) {
                JsonObject latest = null;
                int unread = 0;
                for (JsonObject m : r.user.messages) {
                    if (n(m, "notificationType") != type) continue;
                    if (latest == null) latest = m;
                    if (!b(m, "read")) unread++;
                }
                out.add(obj("notificationType", type, "title", titles[type - 1], "latestContent", s(latest, "notificationAbstract"),
                        "latestTime", s(latest, "createdTime"), "unreadCount", unread, "icon", img("msg" + type)));
            }
            return out;
        });
        srv.on("notification/v1/message/page", true, r -> {
            OrderRoutes.rushReminders(st, r.user);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : r.user.messages) if (r.oi("notificationType") == null || n(m, "notificationType") == r.oi("notificationType")) list.add(m);
            JsonObject p = page(list, r);
            for (JsonObject m : list) m.addProperty("read", true);
            return p;
        });
        // --- customs declarants ---
        srv.on("clearance/v1/page", true, r -> page(r.user.clearances, r));
        srv.on("clearance/v1/detail", true, r -> clearance(r.user, r.s("id")));
        srv.on("clearance/v1/delete", true, r -> { r.user.clearances.remove(clearance(r.user, r.s("id"))); r.msg("删除成功"); return null; });
        srv.on("clearance/v1/add", true, r -> {
            JsonObject c = obj("id", st.id("cl"));
            writeClearance(c, r);
            r.user.clearances.add(0, c);
            r.msg("提交成功，等待审核");
            return c;
        });
        srv.on("clearance/v1/update", true, r -> {
            JsonObject c = clearance(r.user, r.s("id"));
            writeClearance(c, r);
            r.msg("提交成功，等待审核");
            return c;
        });
    }

    private static JsonObject clearance(Store.User u, String id) {
        for (JsonObject c : u.clearances) if (s(c, "id").equals(id)) return c;
        throw fail("实名信息不存在");
    }

    /** Stores a declarant; an ID number that is not 18 characters is rejected by the audit, others pass. */
    private static void writeClearance(JsonObject c, ShopServer.Req r) {
        for (String k : new String[]{"realName", "idCardNum", "idFrontImg", "idBackImg"}) c.addProperty(k, r.need(k));
        boolean ok = r.s("idCardNum").matches("\\d{17}[\\dXx]");
        c.addProperty("auditState", ok ? "2" : "3");
        c.addProperty("auditStateDesc", ok ? "审核通过" : "审核未通过：身份证号码有误");
    }
}
