/*
 * Lets the driver change the account password. On click, it reads the old, new and confirmation
 * fields and stops with a toast if the new value and the confirmation differ. Otherwise it posts
 * the old and new values, with the static user id and key, to drivermanage/change_pass in an
 * AsyncTask behind a non-cancelable progress dialog. The server's "msg" is shown as a toast, and
 * the activity closes only when "status" is 1. No login check runs here, so the request uses
 * whatever id and key BramebexUserManager last loaded, or their initial values if none were
 * loaded.
 */
package com.bramebex.views;

import android.app.ProgressDialog;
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

public class ChangePassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editText holds the old password, editText2 the new one and editText3 the
                // confirmation; only the last two are compared.
                String opassword = ((EditText)findViewById(R.id.editText)).getText().toString();
                final String password = ((EditText)findViewById(R.id.editText2)).getText().toString();
                String repass = ((EditText)findViewById(R.id.editText3)).getText().toString();

                // The comparison is exact with no trimming, so "abc " and "abc" differ, while two
                // empty fields pass.
                if (!password.equals(repass)){
                    Toast t = Toast.makeText(getBaseContext(),
                            "Password and confirm password doesnot match" ,Toast.LENGTH_LONG);
                    t.show();
                    return;
                }


                new AsyncTask<String, Void, String>(){
                    ProgressDialog pd;
                    JSONObject result= null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd = new ProgressDialog(ChangePassword.this);
                        pd.setMessage("Starting journey");
                        // The user cannot dismiss the dialog; onPostExecute dismisses it before
                        // handling any outcome.
                        pd.setCancelable(false);
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Connection is done.
                        // Unfortunately we have to deal with:
                        // Network connection
                        // Java parsing exception
                        pd.dismiss();
                        if (this.result!=null){
                            try {
                                if (this.result.getInt("status")==1){
                                    Toast t = Toast.makeText(getBaseContext(),
                                            this.result.getString("msg") ,Toast.LENGTH_LONG);
                                    t.show();
                                    // Closes only on success; on any other status the driver stays
                                    // on the form to retry.
                                    finish();

                                }else{
                                    Toast t = Toast.makeText(getBaseContext(),
                                            this.result.getString("msg") ,Toast.LENGTH_LONG);
                                    t.show();
                                }
                            }catch (JSONException e){
                                // data format error.
                                e.printStackTrace();
                                // A malformed reply is reported with the same "Network error" text
                                // as a failed request.
                                Toast t = Toast.makeText(getBaseContext(),
                                        "Network error",Toast.LENGTH_LONG);
                                t.show();
                            }
                        }else{
                            Toast t = Toast.makeText(getBaseContext(),
                                    "Network error",Toast.LENGTH_LONG);
                            t.show();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // Setup the parameters
                            Map<String,String> data = new HashMap<>();
                            // Static values from the last BramebexUserManager load.
                            data.put("user",""+BramebexUserManager.id);
                            data.put("key", BramebexUserManager.key);
                            // params[0] is the old password and params[1] the new one, matching
                            // the order passed to execute.
                            data.put("password",params[0]);
                            data.put("newpassword",params[1]);
                            HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url)+"drivermanage/change_pass");

                            request.form(data).created();
                            // Only an HTTP 200 reply is parsed; anything else leaves result null.
                            if (request.ok()){
                                this.result = new JSONObject(request.body());
                            }
                        } catch (Exception e) {
                            // No network
                        }
                        return null;
                    }
                }.execute(opassword,password);
            }
        });
    }
}
