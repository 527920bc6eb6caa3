/*
 * Looks up a device account whose name contains a configured string, sends its address to a web
 * script on a background task and shows the comma-separated reply. The fields are the person's
 * name, a balance text and a leading number. The number sets the balance colour and whether the
 * free-time button works. The activity and its inner task share email, otvet and progressBar. Both
 * buttons stay disabled until a reply is parsed, and then pass email on to the next screens.
 */
package com.norletec.overtime;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class balance extends AppCompatActivity {

    public ProgressBar progressBar;

    public String otherAccounts = "";
    public String email = "";

    /**
     * Reply fields: index 0 is parsed as a number, index 1 is shown as the name, and index 2 is
     * the balance text passed to SendOverTime. onPostExecute replaces the whole array, whose
     * length then follows the reply.
     */
    public String otvet[] = new String[3];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);


        otvet[0] = "0";
        otvet[1] = "";
        otvet[2] = "";



        // ot is enabled once the name is shown; ft is enabled only when the leading value is above
        // zero.
        findViewById(R.id.ot).setEnabled(false);
        findViewById(R.id.ft).setEnabled(false);

        // name() also sets email; calling it again would add the same accounts to otherAccounts a
        // second time.
        if (name().equals("")){
            progressBar.setVisibility(View.INVISIBLE);
            dialog();
        }else {
            try {
                // The address is percent-encoded, so "a+b@x" is sent as "a%2Bb%40x".
                new RequestTask().execute(script() + "?email=" + URLEncoder.encode(email, "UTF-8"));
                //Забираю данные из INTERNET Google
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }


    // The system property "script" can point the app at another address.
    static String script() {
        return System.getProperty("script", "https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec");
    }

    public String name(){
        // With no accounts, or none matching, email stays "" and no request is made.
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            // The first account whose name contains the configured string becomes email. Names
            // checked before it are added to otherAccounts, space separated. If none matches, email
            // stays "" and the dialog is shown.
            if (account.name.contains(getString(R.string.accauntName))) {
                email = account.name;
                break;
            }else{
                otherAccounts += account.name+" ";
            }
        }
        return email;
    }

    public void dialog(){
        // The dialog cannot be cancelled; OK only dismisses it, leaving both buttons disabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.accaunEr)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    //Перейти в OT
    public void OT(View view) {
        Intent screen = new Intent(this, SendOverTime.class);
        // This button is reachable only after a reply, so otvet[2] holds the server's balance
        // text.
        screen.putExtra("email", email);
        screen.putExtra("balance", otvet[2]);
        startActivity(screen);
    }

    //Перейти в FT
    public void FT(View view) {
        Intent screen = new Intent(this, SendFreeTime.class);
        screen.putExtra("email", email);
        startActivity(screen);
    }






    //Запрос к ГУГЛ
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                // An IOException's message is returned as if it were content. Having no commas, it
                // fails at otvet[1] and shows "error". A null message fails at split.
                return getContent(uri[0]);
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        /**
         * Each line gets "\n" appended, so "5,Ivan,5h" comes back as "5,Ivan,5h\n". That trailing
         * newline ends up in otvet[2].
         */
        static String getContent(String path) throws IOException {
            BufferedReader reader = null;
            try {
                //Открываю соединение
                URL url = new URL(path);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // An HTTP error status makes getInputStream throw, which reaches doInBackground as
                // an IOException.
                c.connect();

                //Ввод с сервера
                reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line + "\n");
                }
                return (buf.toString());



            } finally {
                //Закрываю поток
                if (reader != null) {
                    // The reader is closed on both the normal and the throwing path.
                    reader.close();
                }
            }
        }

        //____________Когда ДАННЫЕ получил с сайта___________//
        @Override
        protected void onPostExecute(String content) {
            //Balance
            TextView textBalance = findViewById(R.id.balance);

            // Any failure in parsing jumps to "error". If index 0 is not a number, the name is
            // already shown and ot already enabled.
            try {
                //Получил данные с сервера
                otvet = content.split(",");

                //FIO
                TextView textFio = findViewById(R.id.fio);
                textFio.setText(otvet[1]);
                findViewById(R.id.ot).setEnabled(true);

                // "0" or "-2.5" gives red text and leaves ft disabled; "3" gives green text and
                // enables it.
                if (Double.valueOf(otvet[0]) > 0) {
                    textBalance.setTextColor(Color.parseColor("#26c348"));
                    findViewById(R.id.ft).setEnabled(true);

                } else {
                    textBalance.setTextColor(Color.parseColor("#FFDB1140"));
                }
                textBalance.setText(otvet[2]);
            } catch (Exception e) {
                textBalance.setText("error");
            }


            // The spinner is hidden on the error path as well.
            progressBar.setVisibility(View.INVISIBLE);
        }



    }

}
