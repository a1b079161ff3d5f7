/*
 * Builds a route of shops, posts it to the backend to start a journey, and then switches the
 * screen into tracking mode. Shops arrive from SelectShops as JSON array text through
 * onActivityResult and are kept in the adapter's list, whose order is the order sent to the
 * server. JourneyTask posts start_journey or end_journey off the main thread; on success it
 * records the journey in BramebexUserManager and starts or stops the LocationUploader service.
 * showState reads the static IS_TRACKING flag on each call, so it has to run again whenever that
 * flag may have changed.
 */
package com.bramebex.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.models.BramebexUserManager;
import com.bramebex.models.TouchHelperCallback;
import com.bramebex.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plans the route (shops picked through SelectShops, reordered by drag, removed by swipe), starts
 * and ends the journey, and while tracking opens CanDelivery for a route shop or the nearby ones.
 */
public class StartTracking extends AppCompatActivity {
    /**
     * Request code checked in onActivityResult, so only the reply from SelectShops is parsed as a
     * shop list.
     */
    static final int REQUEST_SHOPS = 1;
    /**
     * Session store created in onCreate; it supplies the journey and user IDs and is told when
     * tracking starts or stops.
     */
    BramebexUserManager um;
    /**
     * Holds the route; shared by the list, the touch helper, the start button and
     * onActivityResult.
     */
    LocationMapAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_tracking);
        um = new BramebexUserManager(this);

        RecyclerView mRecyclerView = findViewById(R.id.rv_route);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new LocationMapAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // The helper is given the adapter itself, so drag and swipe gestures edit the same list
        // that shopIds later reads.
        new ItemTouchHelper(new TouchHelperCallback(mAdapter)).attachToRecyclerView(mRecyclerView);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(StartTracking.this, SelectShops.class), REQUEST_SHOPS);
            }
        });
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole route goes as one comma-separated string under the field "shops"; an
                // empty route sends an empty string.
                new JourneyTask("start_journey").execute("shops", mAdapter.shopIds());
            }
        });
        findViewById(R.id.btn_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored journey ID is turned into text for the form field "journey".
                new JourneyTask("end_journey").execute("journey", "" + um.getJourneyID());
            }
        });
        findViewById(R.id.btn_deliver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deliver and collect buttons differ only in the type code.
                openCanDelivery(1, null);
            }
        });
        findViewById(R.id.btn_collect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCanDelivery(2, null);
            }
        });
        // Sets the buttons from the current flag, so a screen opened during a journey starts in
        // tracking mode.
        showState();
    }

    /**
     * Planning shows add and start; tracking shows deliver, collect and end.
     */
    void showState() {
        // Read fresh at each call rather than cached, so the view follows whatever the flag holds
        // at that moment.
        boolean tracking = BramebexUserManager.IS_TRACKING;
        int planning = tracking ? View.GONE : View.VISIBLE;
        int journey = tracking ? View.VISIBLE : View.GONE;
        findViewById(R.id.btn_add).setVisibility(planning);
        findViewById(R.id.btn_start).setVisibility(planning);
        findViewById(R.id.btn_deliver).setVisibility(journey);
        findViewById(R.id.btn_collect).setVisibility(journey);
        findViewById(R.id.btn_end).setVisibility(journey);
        ((TextView) findViewById(R.id.tv_journey)).setText(tracking
                ? "Journey " + um.getJourneyID() + " in progress"
                : "Add the shops of your route");
    }

    /**
     * Type 1 delivers, 2 collects. A null shop lets CanDelivery offer the nearby shops.
     */
    void openCanDelivery(int type, String shop) {
        Intent i = new Intent(this, CanDelivery.class);
        i.putExtra("type", type);
        // Without a shop the extra is left out entirely rather than set to null.
        if (shop != null) i.putExtra("shop", shop);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SHOPS || resultCode != RESULT_OK || data == null) return;
        try {
            // Each object is appended after the shops already on the route; nothing checks for
            // repeats, so picking a shop twice adds it twice.
            JSONArray shops = new JSONArray(data.getStringExtra("SHOPS"));
            for (int i = 0; i < shops.length(); i++) {
                mAdapter.add(shops.getJSONObject(i));
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Toast.makeText(getBaseContext(), "Data error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts user, key and one more field to drivermanage/{path}: start_journey with the route's
     * shop IDs, or end_journey with the journey.
     */
    public class JourneyTask extends AsyncTask<String, Void, String> {
        /**
         * Endpoint name, also compared in onPostExecute: any value other than start_journey takes
         * the ending branch.
         */
        final String path;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it; null
         * there means the request threw or did not answer OK.
         */
        JSONObject result = null;

        JourneyTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            if (result != null) {
                try {
                    // Any status other than 1 shows the server's msg and leaves tracking as it
                    // was.
                    if (result.getInt("status") != 1) {
                        Toast.makeText(getBaseContext(), result.getString("msg"), Toast.LENGTH_LONG).show();
                    } else if (path.equals("start_journey")) {
                        // The journey ID from the reply is stored before the uploader intent reads
                        // um.getJourneyID().
                        um.startTracking(result.getInt("ID"));
                        um.readSettings();
                        Intent i = new Intent(getBaseContext(), LocationUploader.class);
                        i.putExtra("journey", um.getJourneyID());
                        i.putExtra("user", um.getUserID());
                        startService(i);
                        // Starting keeps this screen open and only redraws it for tracking.
                        showState();
                    } else {
                        // Ending clears tracking and stops the uploader, then returns to
                        // HomeScreen and closes this screen.
                        um.stopTracking();
                        um.readSettings();
                        stopService(new Intent(getBaseContext(), LocationUploader.class));
                        startActivity(new Intent(getBaseContext(), HomeScreen.class));
                        finish();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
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
                // User ID and key come from static fields of BramebexUserManager, not from the um
                // instance.
                keyValue.put("user", "" + BramebexUserManager.id);
                keyValue.put("key", BramebexUserManager.key);
                // strings[0] names the extra field and strings[1] is its value, e.g. ("journey",
                // "42").
                keyValue.put(strings[0], strings[1]);
                HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/" + path);
                // created() is called only to send the request; its result is discarded, and ok()
                // below decides whether the body is parsed.
                request.form(keyValue).created();
                if (request.ok()) {
                    result = new JSONObject(request.body());
                }
            } catch (Exception e) {
                // a failed request leaves result null, reported in onPostExecute
            }
            // The return value is unused; the outcome travels in result.
            return null;
        }
    }

    /**
     * The route, in the order it is driven.
     */
    public class LocationMapAdapter extends RecyclerView.Adapter<LocationMapAdapter.ViewHolder> {
        /**
         * Row order is the driving order, and shopIds reads it directly, so moves here change what
         * start_journey sends.
         */
        private final List<JSONObject> mDataset = new ArrayList<>();

        public void add(JSONObject shop) {
            mDataset.add(shop);
            // Only the new last row is announced, so existing rows keep their views.
            notifyItemInserted(mDataset.size() - 1);
        }

        public void onItemMove(int from, int to) {
            // Removing and then inserting at the target shifts the rows in between, e.g. moving 0
            // to 2 in [A,B,C] gives [B,C,A].
            mDataset.add(to, mDataset.remove(from));
            notifyItemMoved(from, to);
        }

        public void onItemDismiss(int position) {
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * The shop IDs in route order, comma-separated.
         */
        public String shopIds() {
            StringBuilder ids = new StringBuilder();
            for (JSONObject shop : mDataset) {
                // The comma goes before every ID but the first, so IDs 3 and 7 give "3,7" and an
                // empty route gives an empty string.
                if (ids.length() > 0) ids.append(',');
                ids.append(shop.optString("ID"));
            }
            return ids.toString();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView location;
            /**
             * Shows the shop's contact1 field, bound in onBindViewHolder.
             */
            TextView contact2;

            public ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.title);
                location = v.findViewById(R.id.location);
                contact2 = v.findViewById(R.id.tv_contact2);
                // The row layout has a checkbox that the route list hides.
                v.findViewById(R.id.checkBox).setVisibility(View.GONE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_shop_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Declared final so the listeners below can capture this row's shop.
            final JSONObject item = mDataset.get(position);
            holder.title.setText(item.optString("name"));
            holder.location.setText(item.optString("location"));
            holder.contact2.setText(item.optString("contact1"));
            // While tracking, a tap on a route shop records drums there.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check runs at tap time, so rows bound while planning respond once
                    // tracking has started.
                    if (!BramebexUserManager.IS_TRACKING) return;
                    new AlertDialog.Builder(StartTracking.this)
                            .setTitle(item.optString("name"))
                            .setPositiveButton("Deliver", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the buttons, this passes the tapped shop's ID.
                                    openCanDelivery(1, item.optString("ID"));
                                }
                            })
                            .setNegativeButton("Collect", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openCanDelivery(2, item.optString("ID"));
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }
}
