/*
 * Shows the balance text handed in the starting intent, then on send builds a URL from
 * balance.script() with the intent's email and the typed hours under the query key in hoursName.
 * It fetches that URL on an AsyncTask and replaces the shown balance with the reply, or with the
 * IOException message. SendFreeTime only changes the key to "ft".
 */
package com.norletec.overtime;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

// Sends hours of overtime worked; the script's reply, the new balance or a refusal, is shown.
public class SendOverTime extends AppCompatActivity {

    /**
     * Query key for the hours; subclasses set it in their constructors, before send can run.
     */
    public String hoursName = "ot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        ((TextView) findViewById(R.id.balance)).setText(getIntent().getStringExtra("balance"));
    }

    public void send(View view) throws IOException {
        String hours = ((EditText) findViewById(R.id.hours)).getText().toString();
        // Both values are URL-encoded, so an empty entry is sent as an empty value; a missing
        // "email" extra makes encode throw.
        new SendTask().execute(balance.script() + "?email=" + URLEncoder.encode(getIntent().getStringExtra("email"), "UTF-8")
                + "&" + hoursName + "=" + URLEncoder.encode(hours, "UTF-8"));
    }

    class SendTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                return balance.RequestTask.getContent(uri[0]);
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        /**
         * Runs on the main thread, so it may update the view.
         */
        @Override
        protected void onPostExecute(String content) {
            ((TextView) findViewById(R.id.balance)).setText(content);
        }
    }
}
