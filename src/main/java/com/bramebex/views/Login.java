/*
 * Sends the typed email and password as a form post to drivermanage/login on a background thread
 * and handles the JSON reply on the main thread. doInBackground leaves the parsed reply in the
 * task's result field and onPostExecute reads it. A null result is reported as a network error. A
 * reply that loginUser rejects shows the server's msg text, and an accepted one moves on to
 * Splash. A reply missing a field it reads is reported as a data error.
 */
package com.bramebex.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bramebex.models.BramebexUserManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the driver in. An accepted reply is stored by BramebexUserManager.loginUser, and the driver
 * goes back through Splash, which routes by the server's view of the session.
 */
public class Login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed and the password is sent exactly as typed, so spaces in a
                // password count.
                String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
                String password = ((EditText)findViewById(R.id.password)).getText().toString();

                // A new task per click, since an AsyncTask runs only once. Two quick clicks send
                // two requests and may both open Splash.
                new AsyncTask<String, Void, String>(){
                    // Written on the background thread and read in onPostExecute, which runs after
                    // doInBackground finishes.
                    JSONObject result= null;

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Null covers both a thrown exception and any reply other than 200,
                        // because result is only set after ok().
                        if (this.result!=null){
                            try {
                                // As BramebexUserManagerTest shows, loginUser returns false and
                                // stores nothing unless status is 1 and ID, key, name and email
                                // are all present.
                                if (new BramebexUserManager(Login.this).loginUser(this.result)){
                                    startActivity(new Intent(Login.this, Splash.class));
                                    // Finishing takes Login off the back stack, so Back from the
                                    // next screen does not return to the form.
                                    finish();
                                }else{
                                    // getString throws JSONException when msg is absent, which
                                    // lands in the Data error branch below.
                                    Toast.makeText(getBaseContext(),
                                            this.result.getString("msg"),Toast.LENGTH_LONG).show();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(),
                                        "Data error",Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getBaseContext(),
                                    "Network error",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            Map<String,String> data = new HashMap<>();
                            data.put("email",params[0]);
                            data.put("password",params[1]);
                            HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url)+"drivermanage/login");
                            // Calling created() sends the request, and its boolean is dropped.
                            // Only a 200 reply, checked by ok(), is parsed.
                            request.form(data).created();
                            if (request.ok()){
                                this.result = new JSONObject(request.body());
                            }
                        } catch (Exception e) {
                            // No network
                        }
                        // The return value is unused; the outcome travels in result.
                        return null;
                    }
                }.execute(email,password);
            }
        });
    }
}
