/*
 * Lets a signed-in, tracking driver record drums delivered to or collected from a shop. onCreate
 * redirects to login or to start tracking when needed, then reads an optional shop id and a type
 * (1 for delivery, anything else for collection) from the intent. A setup request then fills the
 * shop spinner or the fixed shop name, and the can-type spinner, keeping the JSON arrays behind
 * them. The confirm button checks the entered count and posts the chosen shop, can type and signed
 * count, and a success dialog closes the activity. Confirming relies on the setup response having
 * filled cans, and also resturants when no shop id was given.
 */
package com.bramebex.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.models.BramebexUserManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanDelivery extends AppCompatActivity {
    /**
     * Null means the driver picks from the nearby shops list; a value fixes the shop, and its name
     * is shown as text instead.
     */
    String shopid = null;
    EditText count;
    Spinner spResturant,spCantype;

    /**
     * Filled from the setup response; the spinner adapters add names in array order, so a
     * spinner's selected position indexes straight into these arrays.
     */
    JSONArray resturants = null;
    JSONArray cans = null;
    /**
     * Decides the title, the last path segment of the deliver_cans URL and, for any value other
     * than 1, a negated count.
     */
    int type = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_can_delivery);
        // Constructing the manager loads the static BramebexUserManager.id and key read by both
        // requests below.
        final BramebexUserManager userManager = new BramebexUserManager(getBaseContext());

        // Check if user is logged in
        try {
            // finish() does not return from onCreate, so each redirect returns before the setup
            // below.
            if (!userManager.isUserIN()){
                startActivity(new Intent(getBaseContext(),Login.class));
                finish();
                return;
            }

            if (!userManager.isTracking()){
                startActivity(new Intent(getBaseContext(),StartTracking.class));
                finish();
                return;
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            startActivity(new Intent(getBaseContext(),Login.class));
            finish();
            return;
        }

        // "shop" is read as a String and "type" as an int; without extras the defaults stay null
        // and 1.
        if (getIntent().getExtras()!=null){
            Bundle b = getIntent().getExtras();
            if (b.containsKey("shop")) this.shopid = b.getString("shop");
            if (b.containsKey("type")) this.type = b.getInt("type");
        }
        // Exactly one of the two layouts is hidden: llnd when no shop id was given, lld when one
        // was.
        if (shopid==null) findViewById(R.id.llnd).setVisibility(View.GONE);
        else findViewById(R.id.lld).setVisibility(View.GONE);

        if (this.type==1) setTitle("Deliver Drums");
        else setTitle("Collect Drums");

        spResturant =findViewById(R.id.sp_shop);
        spCantype  = findViewById(R.id.sp_can);
        count =findViewById(R.id.et_oil);




        // Loads setup data. A non-OK response or any exception, including a body that is not valid
        // JSON, leaves result null, so onPostExecute shows "Network error" for all of these.
        new AsyncTask<String, Void, String>(){
            JSONObject result= null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Connection is done.
                // Unfortunately we have to deal with:
                // Network connection
                // Java parsing exception
                if (this.result!=null){
                    try {
                        // Status 1 means success; any other status shows the server's "msg" text.
                        if (this.result.getInt("status")==1){
                            int cnt;
                            // With no shop id the spinner lists the "name" of each entry in
                            // "nearby_shops"; otherwise the response's "shop" string fills the
                            // tvsname text view.
                            if (shopid==null){
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(CanDelivery.this,
                                        android.R.layout.simple_spinner_item);

                                resturants = this.result.getJSONArray("nearby_shops");
                                for (cnt=0;cnt<resturants.length();cnt++){
                                    adapter.add(resturants.getJSONObject(cnt).getString("name"));
                                }
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spResturant.setAdapter(adapter);
                            }else{
                                // Set Static text
                                ((TextView)findViewById(R.id.tvsname)).setText(this.result.getString("shop"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(CanDelivery.this,
                                    android.R.layout.simple_spinner_item);
                            // Can types are loaded in both cases, since confirming always needs an
                            // ID_can.
                            cans = result.getJSONArray("cans");
                            for (cnt=0;cnt<cans.length();cnt++){
                                adapter.add(cans.getJSONObject(cnt).getString("name"));
                            }
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spCantype.setAdapter(adapter);

                        }else{
                            Toast t = Toast.makeText(getBaseContext(),
                                    this.result.getString("msg"),Toast.LENGTH_LONG);
                            t.show();
                        }
                    }catch (JSONException e){
                        // data format error.
                        e.printStackTrace();
                        // A missing or mistyped key can stop parsing after resturants is assigned
                        // but before cans is, leaving the spinners partly filled.
                        Toast t = Toast.makeText(getBaseContext(),
                                "Data error",Toast.LENGTH_LONG);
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
                    // Uses the static id and key loaded when the user manager was constructed in
                    // onCreate.
                    data.put("user",""+BramebexUserManager.id);
                    data.put("key", BramebexUserManager.key);
                    data.put("journey",""+userManager.getJourneyID());
                    if (shopid!=null){
                        data.put("shopid",shopid);
                    }
                    HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url)+"drivermanage/pre_collect_setup");

                    request.form(data).created();
                    if (request.ok()){
                        this.result = new JSONObject(request.body());
                    }
                } catch (Exception e) {
                    // No network
                }
                return null;
            }
        }.execute();


        final FloatingActionButton btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tcount;
                try {
                    // Only zero and unparsable text are rejected, since both end with tcount 0;
                    // "-2" parses and passes the check.
                    tcount = Integer.parseInt(count.getText().toString().trim());
                }catch (NumberFormatException e){
                    // Number format error
                    e.printStackTrace();
                    tcount = 0;
                }
                if (tcount ==0){
                    Toast t = Toast.makeText(getBaseContext(),
                            "Invalid entry number of cans",Toast.LENGTH_LONG);
                    t.show();
                    return;
                }

                // The inner task needs an effectively final copy of the parsed count.
                final int finalTcount = tcount;
                new AsyncTask<String,Void,String>(){
                    JSONObject  result = null;
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Disabling the button stops a second submission while this request is in
                        // flight.
                        btnConfirm.setEnabled(false);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Connection is done.
                        // Unfortunately we have to deal with:
                        // Network connection
                        // Java parsing exception
                        if (this.result!=null){
                            try {
                                if (this.result.getInt("status")==1){
                                    // The dialog cannot be dismissed by back or an outside tap;
                                    // its only button finishes the activity, and the return skips
                                    // re-enabling the button.
                                    AlertDialog.Builder b = new AlertDialog.Builder(CanDelivery.this);
                                    b.setTitle("Completed");
                                    b.setMessage(this.result.getString("msg"));
                                    b.setCancelable(false);
                                    b.setPositiveButton("Okay.!", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    b.create().show();
                                    return;

                                }else{
                                    Toast t = Toast.makeText(getBaseContext(),
                                            this.result.getString("msg"),Toast.LENGTH_LONG);
                                    t.show();
                                }
                            }catch (JSONException e){
                                // data format error.
                                e.printStackTrace();
                                Toast t = Toast.makeText(getBaseContext(),
                                        "Data error",Toast.LENGTH_LONG);
                                t.show();
                            }
                        }else{
                            Toast t = Toast.makeText(getBaseContext(),
                                    "Network error",Toast.LENGTH_LONG);
                            t.show();
                        }
                        // Reached on every path except success, so the driver can correct the
                        // input and retry.
                        btnConfirm.setEnabled(true);
                    }



                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            // Setup the parameters
                            Map<String,String> data = new HashMap<>();
                            data.put("user",""+BramebexUserManager.id);
                            data.put("key", BramebexUserManager.key);
                            data.put("journey",""+userManager.getJourneyID());
                            String idshop;
                            if (shopid==null){
                                // If setup failed and resturants is null, or the spinner is empty
                                // and getSelectedItemPosition gives -1, this throws and the
                                // request is not sent.
                                idshop = ""+resturants.getJSONObject(spResturant.getSelectedItemPosition()).getInt("ID");
                            }else{
                                idshop = shopid;
                            }
                            // For example, entering 5 with type 2 sends count=-5, while type 1
                            // sends count=5.
                            int tcount = finalTcount;
                            // Collections are sent as negative counts
                            if (type != 1){
                                tcount = tcount * (-1);
                            }
                            int idcan = cans.getJSONObject(spCantype.getSelectedItemPosition()).getInt("ID");

                            data.put("count",""+tcount);
                            data.put("ID_shop",idshop);
                            data.put("ID_can",""+idcan);
                            // The type is appended to the path, e.g. "drivermanage/deliver_cans/1"
                            // for a delivery.
                            HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url)+"drivermanage/deliver_cans/"+type);

                            request.form(data).created();
                            if (request.ok()){
                                this.result = new JSONObject(request.body());
                            }
                        } catch (Exception e) {
                            // No network
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });

    }

}
