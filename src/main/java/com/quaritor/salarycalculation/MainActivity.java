/*
 * A one-screen salary calculator: the user enters a pre-tax salary and a provident-fund rate,
 * picks a city, and taps calculate to have a remote calculator return each social-insurance item,
 * the fund, tax and take-home pay. The click handler checks input and network on the UI thread,
 * maps the spinner position to an area id in cityCode, and starts a worker thread running postMsg.
 * postMsg does the blocking HTTP POST and parses the JSON reply, then passes it to the MyHandler
 * instance, which writes each field into its TextView on the main thread. Failure toasts from the
 * worker go through runOnUiThread. Ad setup runs once from onCreate and depends on a remotely
 * fetched switch.
 */
package com.quaritor.salarycalculation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import wr.oi.db.AdManager;
import wr.oi.db.br.AdSize;
import wr.oi.db.br.AdView;
import wr.oi.db.onlineconfig.OnlineConfigCallBack;
import wr.oi.db.st.SpotManager;

public class MainActivity extends Activity {
    /**
     * Set by the online-config callback; being static, it is shared by every instance of this
     * activity.
     */
    private static boolean isAdCanShow = false;
    private TextView pension, pension_company;
    private TextView medical, medical_company;
    private TextView unemployment, unemployment_company;
    private TextView injury, injury_company;
    private TextView fertility, fertility_company;
    private TextView provident_fund, provident_fund_company, personal_total,
            company_total, real_income;
    private TextView personal_tax, company_pay, title, real_income_title;
    private EditText preSalary;
    /**
     * Reassigned on each request in postMsg.
     */
    private URL url;
    /**
     * Holds the last parsed reply, written only by the handler on the main thread.
     */
    private JSONObject jsonObject;
    /**
     * Built in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that constructs the activity, the main thread, and its handleMessage may touch views.
     */
    private MyHandler setData = new MyHandler();
    private EditText rate;
    private ImageButton calculate;
    private ArrayAdapter<String> cityAdapter;
    private Spinner cityList;
    /**
     * Written by the click handler on the UI thread, then read by the worker thread in postMsg
     * when it builds the request body.
     */
    private int cityCode;

    /**
     * Must run after setContentView, or every findViewById here returns null.
     */
    void initActivity() {
        title = (TextView) findViewById(R.id.title);
        real_income_title = (TextView) findViewById(R.id.real_income_title);
        pension = (TextView) findViewById(R.id.pension);
        pension_company = (TextView) findViewById(R.id.pension_company);
        medical = (TextView) findViewById(R.id.medical);
        medical_company = (TextView) findViewById(R.id.medical_company);
        unemployment = (TextView) findViewById(R.id.unemployment);
        unemployment_company = (TextView) findViewById(R.id.unemployment_company);
        injury = (TextView) findViewById(R.id.injury);
        injury_company = (TextView) findViewById(R.id.injury_company);
        fertility = (TextView) findViewById(R.id.fertility);
        fertility_company = (TextView) findViewById(R.id.fertility_company);
        provident_fund = (TextView) findViewById(R.id.provident_fund);
        provident_fund_company = (TextView) findViewById(R.id.provident_fund_company);
        personal_total = (TextView) findViewById(R.id.personal_total);
        company_total = (TextView) findViewById(R.id.company_total);
        company_pay = (TextView) findViewById(R.id.company_pay);
        real_income = (TextView) findViewById(R.id.real_income);
        personal_tax = (TextView) findViewById(R.id.personal_tax);
        calculate = (ImageButton) findViewById(R.id.calculate);
        preSalary = (EditText) findViewById(R.id.presalary);
        cityList = (Spinner) findViewById(R.id.city);
        rate = (EditText) findViewById(R.id.rate);
        // The order of these names matters: the click handler's switch maps each spinner position
        // (0 to 16) to an area id, so inserting or reordering a city means renumbering those
        // cases.
        cityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_gallery_item,
                new String[]{"北京", "天津","上海","重庆","广州","青岛","西安",
                		     "深圳","杭州","南京","哈尔滨","大连","沈阳",
                		     "福州","厦门","成都","武汉"});
        cityList.setAdapter(cityAdapter);
    }

    /**
     * Returns true whenever the system reports any active network, without checking whether that
     * network is connected.
     */
    boolean checkNetworkState() {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null) {
            flag = true;
        }
        return flag;
    }
    /**
     * Initialises the ad SDK, then asks for the online value of "isOpen" without blocking; the
     * callback decides whether ads appear.
     */
    void otherConfig() {
    	AdManager.getInstance(this).init("YOUR_APP_ID", "YOUR_APP_SECRET", false);
    	AdManager.getInstance(this).asyncGetOnlineConfig("isOpen",new OnlineConfigCallBack(){

			@Override
			public void onGetOnlineConfigSuccessful(String key, String value) {
				// Only "1" turns ads on, showing an interstitial and adding a screen-wide banner
				// to adLayout; "0" clears the flag, and any other value or a failed fetch leaves
				// the current state unchanged.
				if(key.equals("isOpen")){
					if(value.equals("1")){
						isAdCanShow=true;
						SpotManager.getInstance(MainActivity.this).setSpotOrientation(0);
						SpotManager.getInstance(MainActivity.this).setAnimationType(SpotManager.ANIM_ADVANCE);
						SpotManager.getInstance(MainActivity.this).showSpotAds(MainActivity.this);
						AdView adView=new AdView(MainActivity.this, AdSize.FIT_SCREEN);
						LinearLayout adLayout=(LinearLayout)findViewById(R.id.adLayout);
						adLayout.addView(adView);
					}else if(value.equals("0")){
						isAdCanShow=false;
					}
				}	
				
			}

			@Override
			public void onGetOnlineConfigFailed(String key) {					
				
			}
    		
    	});
    }

    /**
     * Grows the view from 10% to full size about its own centre over 500 ms, as tap feedback.
     */
    public void scaleAnimate(View view) {
        ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be looked up before the listener below uses calculate, and before
        // otherConfig's callback looks up adLayout.
        initActivity();
        UmengUpdateAgent.update(this);
        otherConfig();
        calculate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                scaleAnimate(calculate);
                // Checks the salary first, then the rate; the first empty field shows a toast and
                // nothing is sent.
                if (preSalary.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, "请填入税前工资", Toast.LENGTH_SHORT).show();
                } else if (rate.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, "请填入公积金比例", Toast.LENGTH_SHORT).show();
                } else {
                    // Returning here skips the request entirely, so cityCode is left as it was.
                    if (!checkNetworkState()) {
                        Toast.makeText(MainActivity.this, "请打开您的网络,不然无法进行查询",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } 
                    // Map the selected city to the calculator's area id
                    switch((int)cityList.getSelectedItemId()){
                    	case 0: cityCode=2;break;
                    	case 1: cityCode=3;break;
                    	case 2: cityCode=10;break;
                    	case 3: cityCode=23;break;
                    	case 4: cityCode=277;break;
                    	case 5: cityCode=217;break;
                    	case 6: cityCode=381;break;
                    	case 7: cityCode=279;break;
                    	case 8: cityCode=168;break;
                    	case 9: cityCode=155;break;
                    	case 10: cityCode=124;break;
                    	case 11: cityCode=102;break;
                    	case 12: cityCode=101;break;
                    	case 13: cityCode=196;break;
                    	case 14: cityCode=197;break;
                    	case 15: cityCode=328;break;
                    	case 16: cityCode=250;break;
                    }
                    // The request blocks for up to two 5000 ms timeouts, so it runs off the UI
                    // thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            postMsg();
                        }
                    }).start();

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// Releases the interstitial ad manager before the activity is torn down.
    	SpotManager.getInstance( this ).onDestroy();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. It either sends a message with what = 1 and the parsed reply to
     * setData, or shows a toast on the UI thread.
     */
    void postMsg() {
        HttpURLConnection http = null;
        try {
            Message msg = new Message();
            url = new URL("http://www.yinhang.com/calc/fiveInsuranceOneFundCalc");
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("POST");
            // Connect and read timeouts of 5000 ms each; hitting either throws and lands in the
            // catch below.
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            OutputStreamWriter writer = new OutputStreamWriter(
                    http.getOutputStream());

            // Sends a form body whose field names are already percent-encoded. The salary and rate
            // are inserted exactly as typed, alongside the area id and two fixed fields that
            // select the wage calculation.
            writer.write("da%5Barea_id%5D=" + cityCode + "&da%5Bincome%5D="
                    + preSalary.getText() + "&da%5Bprovident_fund%5D=" + rate.getText()
                    + "&da%5Bincome_tax_type%5D=1&da%5Bcalc_type%5D=calcwage");
            writer.flush();
            InputStreamReader isr = new InputStreamReader(
                    http.getInputStream());
            BufferedReader oResponse = new BufferedReader(isr);
            StringBuffer oSb = new StringBuffer("");
            String sLine = "";
            // Lines are concatenated without separators, which is harmless for a JSON body.
            while ((sLine = oResponse.readLine()) != null) {
                oSb.append(sLine);
            }
            msg.obj = JSONObject.parseObject(oSb.toString());
            // Only a non-null parse reaches the handler; otherwise the user is told the salary or
            // fund value may be out of range.
            if (msg.obj != null) {
                msg.what = 1;
                setData.sendMessage(msg);
            } else {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "你输入的工资可能不在税收范围或者公积金数值输入错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
            writer.close();
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "查询失败,请稍后再试", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // Disconnects on every path, whether or not the streams were closed.
            if (http != null) {
                http.disconnect();
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Ignores any message whose what is not 1. Each result field must be a String, because a value
     * of another type makes its cast throw.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                jsonObject = (JSONObject) msg.obj;
                try {
                    // Fields are written in order, so if one cast fails, the fields before it
                    // already show the new values and the rest keep their old ones.
                    pension.setText((String) jsonObject.get("pension"));
                    pension_company.setText((String) jsonObject.get("pension_company"));
                    medical.setText((String) jsonObject.get("medical"));
                    medical_company.setText((String) jsonObject.get("medical_company"));
                    unemployment.setText((String) jsonObject.get("unemployment"));
                    unemployment_company.setText((String) jsonObject
                            .get("unemployment_company"));
                    injury.setText((String) jsonObject.get("injury"));
                    injury_company.setText((String) jsonObject.get("injury_company"));
                    fertility.setText((String) jsonObject.get("fertility"));
                    fertility_company.setText((String) jsonObject.get("fertility_company"));
                    provident_fund.setText((String) jsonObject.get("provident_fund"));
                    provident_fund_company.setText((String) jsonObject
                            .get("provident_fund_company"));
                    personal_total.setText((String) jsonObject.get("personal_total"));
                    company_total.setText((String) jsonObject.get("company_total"));
                    personal_tax.setText((String) jsonObject.get("personal_tax"));
                    company_pay.setText((String) jsonObject.get("compay_pay"));
                    // No cast here, so any value type works; it is rendered underlined through an
                    // HTML u tag.
                    real_income.setText(Html.fromHtml("<u>"
                            + jsonObject.get("real_income") + "</u>"));
                } catch (Exception e) {
                	// Any exception in the block becomes a long toast with the R.drawable.toast
                	// image appended and the layout switched to horizontal, placing the image
                	// beside the text.
                	Toast waring=Toast.makeText(MainActivity.this, "得到错误的数据,你输入的工资可能不在税收范围", Toast.LENGTH_LONG);
                	// Assumes the toast's default view is a LinearLayout; a different view class
                	// would make this cast throw.
                	LinearLayout waringLayout=(LinearLayout)waring.getView();
                	ImageView imageView=new ImageView(getApplicationContext());
                    imageView.setImageResource(R.drawable.toast);
                    waringLayout.addView(imageView);
                    waringLayout.setOrientation(LinearLayout.HORIZONTAL);
                    waring.show();
                }
            }
        }
    }
}
