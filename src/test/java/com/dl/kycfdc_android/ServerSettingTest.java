/*
 * Tops up a fresh rider's account through the server's charge and charge-callback endpoints, then
 * opens the wallet screen and checks that it shows the balance the server computed.
 */
package com.dl.kycfdc_android;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dl.kycfdc_android.activity.MyWalletActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app reaches the server stand-in through the one server setting (HttpURL). */
public class ServerSettingTest extends AppTestBase {

    @Test
    public void walletShowsTheBalanceTheServerComputed() throws Exception {
        String token = rider();
        JSONObject charge = post("/account/charge", new JSONObject().put("token", token).put("pay_amount", 2000)
                .put("discount", 200).put("trade_type", 2).put("pay_channel", 1));
        // The callback is given the order id from the charge reply's data, so it has to follow the
        // charge.
        post("/account/chargecb", new JSONObject().put("token", token)
                .put("order_id", charge.getJSONObject("data").getString("order_id")));

        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        TextView balance = wallet.findViewById(R.id.text_balance);
        // The balance loads after the screen is built, so the test waits for text ending in 元
        // before comparing.
        waitFor(() -> balance.getText().toString().endsWith("元"));
        // 10 + 18 yuan paid in, 2 yuan discount balance
        assertEquals("30元", balance.getText().toString());
    }
}
