/*
 * Runs MainActivity under Robolectric as a single test and prints each result view's resource name
 * and text, then the city spinner's entries, so the screen can be read from test output. When the
 * salary property is set, it first points the JVM's HTTP proxy at a loopback CalcServer, fills in
 * and submits the form, waits until the screen or a toast changes, and removes the routing before
 * printing. The routing, form-filling, polling and listing helpers are static so MainActivityTest
 * reuses them.
 */
package com.quaritor.salarycalculation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yinhang.calc.CalcServer;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The start: opens MainActivity and prints its screen; given -Dsalary, -Drate and -Dcity, it calculates first.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * MainActivityTest compares these ids index by index with its expected values, so reordering
     * them breaks that test.
     */
    static final int[] RESULTS = {R.id.pension, R.id.pension_company, R.id.medical, R.id.medical_company,
            R.id.unemployment, R.id.unemployment_company, R.id.injury, R.id.injury_company, R.id.fertility,
            R.id.fertility_company, R.id.provident_fund, R.id.provident_fund_company, R.id.personal_total,
            R.id.company_total, R.id.personal_tax, R.id.company_pay, R.id.real_income};

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String salary = System.getProperty("salary");
        if (salary != null) {
            // The proxy stays set until calculate has waited, so the request made by the click
            // still reaches the server.
            HttpServer server = route();
            // Without -Drate, the rate field is left empty, which makes the app show a toast
            // instead of results.
            calculate(activity, salary, System.getProperty("rate", ""), System.getProperty("city", "北京"));
            unroute(server);
        }
        print(activity, R.id.title);
        print(activity, R.id.real_income_title);
        for (int id : RESULTS) {
            print(activity, id);
        }
        System.out.println("city: " + cities(activity));
        if (salary != null) {
            // Objects.toString turns null, meaning no toast was shown, into an empty string.
            System.out.println("toast: " + Objects.toString(ShadowToast.getTextOfLatestToast(), ""));
        }
    }

    static void print(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Prints the id's resource name, so a line reads like "real_income: 7430.00".
        System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
    }

    static String cities(MainActivity activity) {
        Spinner city = activity.findViewById(R.id.city);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < city.getCount(); i++) {
            // Separates entries with single spaces and puts none before the first.
            names.append(i == 0 ? "" : " ").append(city.getItemAtPosition(i));
        }
        return names.toString();
    }

    static HttpServer route() throws IOException {
        HttpServer server = CalcServer.start();
        // Port 0 lets the system pick a free port, which is read back here; these JVM-wide
        // properties send plain HTTP requests through the local server until unroute clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void unroute(HttpServer server) {
        // A delay of 0 stops at once, and clearing both properties restores direct connections for
        // whatever runs later in the same JVM.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // Types the input, presses calculate and waits for results or a toast.
    static void calculate(MainActivity activity, String salary, String rate, String city) throws Exception {
        ((EditText) activity.findViewById(R.id.presalary)).setText(salary);
        ((EditText) activity.findViewById(R.id.rate)).setText(rate);
        // Selects the matching entry; if none matches, the selection is left as it was, and with
        // duplicates the last match wins.
        Spinner cities = activity.findViewById(R.id.city);
        for (int i = 0; i < cities.getCount(); i++) {
            if (city.equals(cities.getItemAtPosition(i))) {
                cities.setSelection(i);
            }
        }
        TextView realIncome = activity.findViewById(R.id.real_income);
        // The result text and toast count are taken before the click so the wait can see a change;
        // a new result equal to the old text, with no toast, is seen only once the timeout runs
        // out.
        String before = realIncome.getText().toString();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.calculate).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts || !before.equals(realIncome.getText().toString()));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks before the first sleep, polls every 20 ms and gives up silently after 10 seconds,
        // leaving the caller's assertions to detect failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs tasks queued on the main looper, so results posted back to the UI thread reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
