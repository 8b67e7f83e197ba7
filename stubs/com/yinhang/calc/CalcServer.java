// Working replacement for the calculator server that MainActivity posts to, which can't be reached here:
// on loopback, it computes the insurances, the housing fund and the income tax. Wages are approximate.
package com.yinhang.calc;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalcServer {
    // area id, average monthly wage
    private static final int[][] WAGES = {{2, 6463}, {3, 4556}, {10, 5451}, {23, 4072}, {277, 5313},
            {217, 4168}, {381, 4106}, {279, 5218}, {168, 4671}, {155, 5270}, {124, 3877}, {102, 4408},
            {101, 4170}, {196, 4280}, {197, 4537}, {328, 4265}, {250, 4290}};
    private static final String[] NAMES = {"pension", "medical", "unemployment", "injury", "fertility"};
    private static final double[] PERSONAL = {0.08, 0.02, 0.005, 0, 0};
    private static final double[] COMPANY = {0.2, 0.1, 0.015, 0.005, 0.008};
    // monthly income tax: upper limit of the taxable income, rate, quick deduction
    private static final double[][] TAX = {{1500, 0.03, 0}, {4500, 0.1, 105}, {9000, 0.2, 555}, {35000, 0.25, 1005},
            {55000, 0.3, 2755}, {80000, 0.35, 5505}, {Double.MAX_VALUE, 0.45, 13505}};

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/calc/fiveInsuranceOneFundCalc", exchange -> {
            byte[] answer = answer(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    // The JSON answer to a posted form, or "" for an input outside what it calculates.
    static String answer(String form) {
        Map<String, String> da = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            da.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field.length > 1 ? field[1] : "", UTF_8));
        }
        double wage = 0, salary, rate;
        for (int[] row : WAGES) {
            if (String.valueOf(row[0]).equals(da.get("da[area_id]"))) {
                wage = row[1];
            }
        }
        try {
            salary = Double.parseDouble(da.get("da[income]"));
            rate = Double.parseDouble(da.get("da[provident_fund]"));
        } catch (RuntimeException e) {
            return "";
        }
        if (wage == 0 || !(salary > 0) || !(rate >= 5 && rate <= 12)) {
            return "";
        }
        double base = Math.min(Math.max(salary, wage * 0.6), wage * 3);
        double fund = cents(base * rate / 100), personalTotal = fund, companyTotal = fund, tax = 0;
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < NAMES.length; i++) {
            personalTotal += put(json, NAMES[i], cents(base * PERSONAL[i]));
            companyTotal += put(json, NAMES[i] + "_company", cents(base * COMPANY[i]));
        }
        double taxable = salary - personalTotal - 3500;
        int bracket = 0;
        while (taxable > TAX[bracket][0]) {
            bracket++;
        }
        if (taxable > 0) {
            tax = cents(taxable * TAX[bracket][1] - TAX[bracket][2]);
        }
        put(json, "provident_fund", fund);
        put(json, "provident_fund_company", fund);
        put(json, "personal_total", personalTotal);
        put(json, "company_total", companyTotal);
        put(json, "personal_tax", tax);
        put(json, "real_income", salary - personalTotal - tax);
        put(json, "compay_pay", salary + companyTotal);
        return json.toJSONString();
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double put(JSONObject json, String name, double value) {
        json.put(name, String.format(Locale.ROOT, "%.2f", value));
        return value;
    }
}
