/*
 * Tests the pay channel proxy with the test class itself as the callback. Each callback appends
 * "name code message json" to results, so assertions read the calls in order. Init and the product
 * list are expected to succeed at once. Buy starts a pay activity whose WebView URL follows the
 * SDK config. Buy after an Init with a null activity reports code -1 and starts nothing.
 */
package com.mirotro.sdk.pay.mirotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirotro.sdk.android.MirotroUserV2.FakeGame;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MirotroPayMirotroTest implements MirotroPayChannelCallback {
    private final FakeGame game = new FakeGame();
    private final List<String> results = new ArrayList<>();
    private final MirotroPayChannelProxy pay = new MirotroPayMirotro();

    public MirotroPayMirotroTest() throws Exception {
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void initAndProductListSucceed() {
        pay.Init(game.activity, "1001", this);
        pay.GetProductList("p1,p2");
        assertEquals("Init 0 初始化成功 {\"code\":0,\"message\":\"初始化成功\",\"data\":\"\"}", results.get(0));
        assertEquals("ProductList 0 获取商品列表成功 {\"code\":0,\"message\":\"获取商品列表成功\",\"data\":\"\"}", results.get(1));
    }

    @Test
    public void buyOpensThePayPageForTheSdksAppAndEnv() {
        // With env 4 set before the game's init, the pay page is expected on the
        // os.sdk-host.example host with appid 1001.
        game.config.env = 4;
        game.init();
        pay.Init(game.activity, "1001", this);
        pay.Buy(game.activity, "order-1");

        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        // The started intent builds a real pay activity; its WebView is the first child of the
        // content view, and the shadow tells which URL it loaded.
        Activity page = Robolectric.buildActivity(MirotroPayActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://os.sdk-host.example/web_sdk_pay/?appid=1001", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void buyWithoutAnActivityFails() {
        // Init still reports first, at index 0, so Buy's failure is read at index 1.
        pay.Init(null, "1001", this);
        pay.Buy(game.activity, "order-1");
        assertEquals("Buy -1 请传入 Context {\"code\":-1,\"message\":\"请传入 Context\",\"data\":\"\"}", results.get(1));
        assertNull(shadowOf(game.activity).getNextStartedActivity());
    }

    @Override public void InitCallback(int code, String message, String json) { results.add("Init " + code + " " + message + " " + json); }
    @Override public void GetProductListCallback(int code, String message, String json) { results.add("ProductList " + code + " " + message + " " + json); }
    @Override public void BuyCallback(int code, String message, String json) { results.add("Buy " + code + " " + message + " " + json); }
}
