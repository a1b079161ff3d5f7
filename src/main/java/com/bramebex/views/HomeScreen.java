/*
 * Wires the two buttons of the home layout to plain intents with no extras: one opens
 * StartTracking for route planning and the other opens ChangePassword. It keeps no state and never
 * finishes itself, so Back from either screen returns here.
 */
package com.bramebex.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home of a logged-in driver with no active journey: plan a route or change the password.
 */
public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        findViewById(R.id.btn_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StartTracking chooses between planning and journey controls by itself, from
                // BramebexUserManager.IS_TRACKING, so no mode is passed.
                startActivity(new Intent(HomeScreen.this, StartTracking.class));
            }
        });
        findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, ChangePassword.class));
            }
        });
    }
}
