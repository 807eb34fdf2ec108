package com.melbenix.shop.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melbenix.shop.bean.CartDataBean;
import com.melbenix.shop.bean.ConfirmOrderBean;

import java.io.File;
import java.math.BigDecimal;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The stub server's rules, over plain HTTP: SMS login, the cart, code 5 without a token, an order priced from the cart. */
public class ShopServerTest {
    private Store store;
    private ShopServer server;
    private final OkHttpClient http = new OkHttpClient();

    @Before public void start() throws Exception {
        store = Store.load(new File("stubs/server/catalogue.json"));
        server = new ShopServer(store);
        server.start(0);
    }

    @After public void stop() { server.stop(); }

    /** POSTs the form (name, value, …) to api/<path>, with the token when given; returns the envelope. */
    private JsonObject call(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request.Builder rq = new Request.Builder().url(server.baseUrl() + "api/" + path).post(body.build());
        if (token != null) rq.header("authorization", token);
        return new JsonParser().parse(http.newCall(rq.build()).execute().body().string()).getAsJsonObject();
    }

    private JsonObject data(JsonObject envelope) {
        assertEquals(envelope.toString(), 0, envelope.get("code").getAsInt());
        return envelope.get("data").isJsonObject() ? envelope.getAsJsonObject("data") : null;
    }

    @Test public void smsLoginThenCartKeepsWhatWasAdded() throws Exception {
        data(call("mine/v1/sendSmsCode", null, "mobile", "13700000001", "validationCodeType", "1"));
        String code = store.smsCode("13700000001", 1);
        String token = data(call("mine/v1/loginByCode", null, "mobile", "13700000001", "validationCode", code)).get("token").getAsString();
        assertNotEquals(0, call("mine/v1/loginByCode", null, "mobile", "13700000001", "validationCode", code).get("code").getAsInt());

        data(call("shoppingCart/v1/add", token, "productId", "g10", "specId", "s10a", "quantity", "2"));
        data(call("shoppingCart/v1/add", token, "productId", "g10", "specId", "s10a", "quantity", "1"));
        CartDataBean cart = new Gson().fromJson(data(call("shoppingCart/v1/detail", token)), CartDataBean.class);   // read as the app reads it
        assertEquals(1, cart.getProducts().size());
        assertEquals("3", cart.getProducts().get(0).getQuantity());
        assertEquals(new BigDecimal("267.00"), cart.getProducts().get(0).calculateTotalMoney());
    }

    @Test public void withoutAKnownTokenTheAnswerIsCode5() throws Exception {
        assertEquals(5, call("shoppingCart/v1/detail", null).get("code").getAsInt());
        assertEquals(5, call("order/v1/page", "no-such-token").get("code").getAsInt());
    }

    @Test public void orderIsPricedFromTheCartWithCouponAndFreight() throws Exception {
        String token = data(call("mine/v1/login", null, "username", "demo", "password", "123456")).get("token").getAsString();
        data(call("shoppingCart/v1/add", token, "productId", "g10", "specId", "s10a", "quantity", "2"));
        data(call("coupon/v1/receive", token, "id", "cp1"));
        String couponId = data(call("coupon/v1/page", token, "couponState", "1")).getAsJsonArray("list").get(0).getAsJsonObject().get("couponMemberId").getAsString();
        String address = data(call("address/v1/add", token, "consignee", "张三", "phone", "13900000000", "provinceId", "110000", "province", "北京市",
                "cityId", "110100", "city", "北京市", "districtId", "110105", "district", "朝阳区", "address", "一号", "isDefault", "1")).get("id").getAsString();
        JsonObject row = data(call("shoppingCart/v1/detail", token)).getAsJsonArray("products").get(0).getAsJsonObject();
        String info = "[{\"productId\":\"g10\",\"specId\":\"s10a\",\"quantity\":2,\"cartId\":\"" + row.get("cartId").getAsString() + "\"}]";

        // 2 x 89.00, free freight from 99, coupon -10
        String[] form = {"productInfo", info, "receiverId", address, "deliverType", "1", "couponMemberId", couponId};
        assertEquals("168.00", new Gson().fromJson(data(call("order/v1/prepare", token, form)), ConfirmOrderBean.class).getOrderPriceTotal());
        String orderId = data(call("order/v1/submit", token, form)).get("id").getAsString();
        assertEquals("168.00", data(call("payment/v1/detail", token, "orderId", orderId)).get("unpaidPrice").getAsString());
        assertEquals(0, data(call("shoppingCart/v1/detail", token)).getAsJsonArray("products").size());
        assertNotEquals(0, call("order/v1/submit", token, form).get("code").getAsInt());   // the coupon is used up
    }
}
