/*
 * Tests MainActivity under Robolectric with every HTTP request routed to a loopback CalcServer
 * that is started before each test and stopped after it. Most tests drive the form through
 * Launcher.calculate and then check result texts or the latest toast. Others check the city list
 * and the banner under both online config values, and one test replaces the server's answer and,
 * through a toast shadow, the toast's view.
 */
package com.quaritor.salarycalculation;

import static com.quaritor.salarycalculation.Launcher.calculate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import wr.oi.db.AdManager;
import wr.oi.db.br.AdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server is made for each test, so one test can change its contexts without affecting
     * the others.
     */
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        server = Launcher.route();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() {
        Launcher.unroute(server);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheCitiesInOrder() {
        // The spinner's entries, in adapter order, joined with single spaces.
        assertEquals("北京 天津 上海 重庆 广州 青岛 西安 深圳 杭州 南京 哈尔滨 大连 沈阳 福州 厦门 成都 武汉",
                Launcher.cities(activity));
    }

    @Test
    public void bannerFollowsTheOnlineConfig() {
        AdManager.setOnlineConfig("isOpen", "1");
        // A fresh activity is built after each config change because the assertions look at what
        // setup produced: "1" expects an AdView as the first child, "0" an empty layout.
        LinearLayout ads = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adLayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        AdManager.setOnlineConfig("isOpen", "0");
        ads = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adLayout);
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void calculationFillsEveryResultForTheCityGiven() throws Exception {
        calculate(activity, "10000", "12", "北京");
        // These follow CalcServer's formulas with a base of 10000: pension 800 is 8%, the fund
        // 1200 is 12%, the personal total is 800+200+50+1200=2250, taxable income is
        // 10000-2250-3500=4250, the tax is 4250*0.1-105=320, and the real income is
        // 10000-2250-320=7430.
        String[] expected = {"800.00", "2000.00", "200.00", "1000.00", "50.00", "150.00", "0.00", "50.00",
                "0.00", "80.00", "1200.00", "1200.00", "2250.00", "4480.00", "320.00", "14480.00", "7430.00"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(Launcher.RESULTS[i]));
        }
        calculate(activity, "30000", "12", "武汉");
        // 1029.60 is 8% of 12870, which is three times the 4290 wage in CalcServer's table, so
        // this checks the cap on the base.
        assertEquals("1029.60", text(R.id.pension));
    }

    @Test
    public void emptySalaryOrRateShowsItsToast() throws Exception {
        calculate(activity, "", "12", "北京");
        assertEquals("请填入税前工资", ShadowToast.getTextOfLatestToast());
        // Each call waits for its own toast, so the second assertion sees the second toast.
        calculate(activity, "10000", "", "北京");
        assertEquals("请填入公积金比例", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkItWarnsAndDoesNotQuery() throws Exception {
        // With no active network reported, the app is expected to warn rather than send a request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        calculate(activity, "10000", "12", "北京");
        assertEquals("请打开您的网络,不然无法进行查询", ShadowToast.getTextOfLatestToast());
        // The condition should stay false, so this waits the full 10 seconds to give a request
        // time to fill the result before checking it is still empty.
        Launcher.waitFor(() -> !text(R.id.real_income).isEmpty());
        assertEquals("", text(R.id.real_income));
    }

    @Test
    public void rejectedInputAfterACalculationShowsItsToast() throws Exception {
        calculate(activity, "10000", "12", "北京");
        // A rate of 20 fails CalcServer's 5 to 12 check, so it answers with an empty body and the
        // app shows its rejection toast over the earlier results.
        calculate(activity, "10000", "20", "北京");
        assertEquals("你输入的工资可能不在税收范围或者公积金数值输入错误", ShadowToast.getTextOfLatestToast());
    }

    // Robolectric gives text toasts no view. Android gives apps of this target a LinearLayout holding
    // the text, which the wrong-data branch extends with its warning image: this shadow does the same.
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Builds the toast as Robolectric's shadow does, keeping the text and duration it
            // records, and then adds the view.
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }
    }

    @Test
    @Config(shadows = ShadowTextToast.class)
    public void numberWhereAStringBelongsShowsTheWarning() throws Exception {
        // HttpServer dispatches to the longest matching path, so the calculation context is
        // removed first or "/" would never be chosen.
        server.removeContext("/calc/fiveInsuranceOneFundCalc");
        server.createContext("/", exchange -> {
            // 15 is the byte length of the body below; pension arrives as a number where the app
            // reads a string.
            exchange.sendResponseHeaders(200, 15);
            exchange.getResponseBody().write("{\"pension\":800}".getBytes());
            exchange.close();
        });
        calculate(activity, "10000", "12", "北京");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("得到错误的数据,你输入的工资可能不在税收范围", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        LinearLayout view = (LinearLayout) toast.getView();
        assertEquals(LinearLayout.HORIZONTAL, view.getOrientation());
        // Index 0 is the text that the shadow added, so the warning image appended by the app sits
        // at index 1.
        ImageView warning = (ImageView) view.getChildAt(1);
        assertEquals(R.drawable.toast, shadowOf(warning.getDrawable()).getCreatedFromResId());
    }
}
