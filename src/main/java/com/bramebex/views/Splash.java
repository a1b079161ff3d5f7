/*
 * Launch screen that makes sure fine-location permission is granted, then sends the user onward.
 * With permission in place, it waits one second. After that it opens Login when no user is stored;
 * otherwise it runs CheckMe, which posts the stored credentials to the get_me endpoint. From the
 * reply, CheckMe opens StartTracking if a journey is active, starting LocationUploader when it is
 * not yet running. It opens HomeScreen when no journey is active, and logs out back to Login when
 * the user is disabled or the server refuses. A permission grant or a tap on retry restarts
 * Splash, so the whole sequence runs again.
 */
package com.bramebex.views;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.models.BramebexUserManager;
import com.bramebex.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();
        // This field is the instance CheckMe uses; the delayed runnable builds its own local one.
        um = new BramebexUserManager(this);
        tvStatus = findViewById(R.id.status);
        retry=findViewById(R.id.button6);

        // Without the permission, nothing navigates; the flow continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showStatus("Location Permission required.");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            // The Handler is created on the main thread, so run executes on the UI thread after
            // 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        BramebexUserManager um = new BramebexUserManager(Splash.this);
                        boolean done = false;
                        if (um.isUserIN()) {
                            done = true;
                            new CheckMe().execute();
                        }
                        if (!done) {
                            Intent i = new Intent(Splash.this, Login.class);
                            startActivity(i);
                            finish();
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

            }, 1000);
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    final int  MY_PERMISSIONS_REQUEST_LOCATION = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Restarting Splash reruns onCreate, which now passes the permission check and
                    // goes on to the login check.
                    startActivity(new Intent(this,Splash.class));
                    finish();
                } else {
                    // Denial shows the retry button, which restarts Splash and asks again.
                    showError("Location Permission denied.");
                }
                break;
            }
        }
    }

    TextView tvStatus = null;
    Button retry = null;

    /**
     * Unlike showStatus, this also shows retry and wires it to relaunch the activity.
     */
    private void showError(String msg) {
        tvStatus.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        tvStatus.setText(msg);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Splash.this,Splash.class));
                finish();
            }
        });
    }

    private void showStatus(String msg) {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(msg);
    }

    /**
     * Matches by class name against the running services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    BramebexUserManager um;

    public class CheckMe extends AsyncTask<String, Void, String> {
        JSONObject result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            if (result != null) {
                try {
                    // The outer status 1 means the credentials were accepted, and the user's own
                    // status 1 means the account is enabled.
                    if (result.getInt("status") == 1) {
                        JSONObject user = result.getJSONObject("user");
                        if (user.getInt("status") == 1) {
                            JSONArray active_journey = result.getJSONArray("active_journeys");

                            // Only the first active journey is used.
                            if (active_journey.length() > 0) {
                                if (!isMyServiceRunning(LocationUploader.class)) {
                                    // startTracking has to run before the service intent is built,
                                    // because that intent reads getJourneyID from the same
                                    // manager.
                                    um.startTracking(active_journey.getJSONObject(0).getInt("ID"));
                                    Intent intent = new Intent(getBaseContext(), StartTracking.class);
                                    // CLEAR_TOP brings an existing StartTracking forward and
                                    // clears the activities above it, instead of stacking another
                                    // copy.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    Intent i = new Intent(getBaseContext(), LocationUploader.class);
                                    i.putExtra("journey", um.getJourneyID());
                                    i.putExtra("user",um.getUserID());
                                    startService(i);
                                    finish();
                                } else {
                                    Intent intent = new Intent(getBaseContext(), StartTracking.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();

                                }
                            } else {
                                Intent i = new Intent(Splash.this, HomeScreen.class);
                                startActivity(i);
                                finish();

                            }
                        } else {
                            Toast.makeText(getBaseContext(), "User disabled contact admin", Toast.LENGTH_LONG).show();
                            um.logoutUser();
                            Intent i = new Intent(getBaseContext(), Login.class);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        // Rejected credentials: the server message is shown and the stored login
                        // is cleared before returning to Login.
                        Toast.makeText(getBaseContext(), result.getString("msg"), Toast.LENGTH_LONG).show();
                        um.logoutUser();
                        Intent i = new Intent(getBaseContext(), Login.class);
                        startActivity(i);
                        finish();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    // On data or network errors the app stays on the splash screen and no retry
                    // button is shown.
                    Toast.makeText(getBaseContext(), "Data error", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getBaseContext(), "Network error", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                Map<String, String> keyValue = new HashMap<>();
                keyValue.put("user", "" + BramebexUserManager.id);
                keyValue.put("key", BramebexUserManager.key);
                // The same user/key form as the shop search, posted to get_me.
                HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/get_me");
                request.form(keyValue).created();
                if (request.ok()) {
                    result = new JSONObject(request.body());

                }
            } catch (Exception e) {
                // a failed request leaves result null, reported in onPostExecute
            }
            return null;
        }
    }

}
