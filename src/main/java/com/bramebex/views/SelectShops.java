/*
 * Lets the user search for shops on the server as they type, lists the results, and returns the
 * chosen shop or shops to the calling activity as JSON text. The caller picks the mode through the
 * "no_items" extra: with 1, tapping a row returns that shop at once under "SHOP" and the confirm
 * button is hidden; with any other value, taps toggle a selection kept in the adapter and the
 * floating button returns it under "SHOPS". Each text change starts a searchTask, which posts the
 * query with the credentials held by BramebexUserManager. On the UI thread the task then hands the
 * "shops" array to the adapter.
 */
package com.bramebex.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.models.BramebexUserManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectShops extends AppCompatActivity {
    RecyclerView mRecyclerView = null;
    LocationListAdapter mAdapter = null;
    JSONArray items;
    /**
     * Mode switch read from the "no_items" extra; 1 means single pick, and anything else,
     * including the default 0 when the extra is absent, means multi pick.
     */
    int noitems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shops);
        getSupportActionBar().hide();

        // The containsKey check keeps the default 0 when the caller passes no such extra, so an
        // absent extra gives multi pick.
        if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("no_items"))
            noitems = getIntent().getExtras().getInt("no_items");

        findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.rv_placelist);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and is not attached here; onPostExecute attaches it after the
        // first successful search, so the list stays blank until then.
        mAdapter = new LocationListAdapter(new JSONArray());

        tvSearch = findViewById(R.id.search);
        tvSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // execute() queues tasks on AsyncTask's serial executor, so searches run one at a
                // time in typing order and the latest query's results are applied last.
                new searchTask().execute(tvSearch.getText().toString());
            }
        });



        // In single-pick mode a row tap already returns the result, so the confirm button is
        // removed.
        if (noitems==1)
            findViewById(R.id.floatingActionButton).setVisibility(View.GONE);

        findViewById(R.id.floatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The adapter's toString gives the JSON array of selected shop objects, for
                // example "[{\"ID\":7,...}]", or "[]" when nothing was picked.
                data.putExtra("SHOPS",mAdapter!=null?mAdapter.toString():"");
                setResult(RESULT_OK,data);
                finish();
            }
        });
    }
    /**
     * Assigned in onCreate before the watcher is added, so the watcher can always read it.
     */
    TextView tvSearch;

    /**
     * doInBackground stores the parsed reply in the result field, and onPostExecute reads it on
     * the UI thread; the returned String is always null.
     */
    public class searchTask extends AsyncTask<String, Void, String> {
        JSONObject result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            // A null result covers a thrown exception and any non-200 reply alike.
            if (result != null) {
                try {
                    // Status 1 means the reply carries a "shops" array; otherwise the server's
                    // "msg" is shown. A missing key throws JSONException and shows "Data error".
                    if (result.getInt("status") == 1) {
                        mAdapter.updateDataset(result.getJSONArray("shops"));
                        // Calling setAdapter on every success also attaches the adapter the first
                        // time.
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        Toast.makeText(getBaseContext(), result.getString("msg"), Toast.LENGTH_LONG).show();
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
                // The credentials come from static fields of BramebexUserManager; the "" + turns
                // the id into form text.
                keyValue.put("user", "" + BramebexUserManager.id);
                keyValue.put("key", BramebexUserManager.key);
                keyValue.put("qstr", strings[0]);

                HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/get_all_routes");
                request.form(keyValue).created();
                // Only an HTTP 200 reply body is parsed; any other code leaves result null.
                if (request.ok()) {
                    result = new JSONObject(request.body());

                }
            } catch (Exception e) {
                // a failed request leaves result null, reported in onPostExecute
            }
            return null;
        }
    }


    /**
     * mDataset holds the current search results, while addItems holds the selection keyed by "ID".
     * Because of that, picks survive a new query even when those shops drop out of the list.
     */
    public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {
        private JSONArray mDataset = null;
        private JSONArray addItems = new JSONArray();

        /**
         * Toggles the shop at position in the selection. If its ID is already present it is
         * removed and false is returned; otherwise it is appended and true is returned. For
         * example, tapping ID 7 twice returns true, then false. A JSONException still returns
         * true.
         */
        public boolean addItem(int position){
            try {
                JSONObject check = mDataset.getJSONObject(position);
                for (int i = 0; i < addItems.length(); i++) {
                    if (addItems.getJSONObject(i).getInt("ID")==check.getInt("ID")){
                        addItems.remove(i);
                        return false;
                    }
                }
                addItems.put(mDataset.getJSONObject(position));
                notifyDataSetChanged();
            }catch (JSONException je){
                je.printStackTrace();
            }
            Log.e("=================",toString());
            return true;
        }
        /**
         * Replaces the results wholesale and leaves addItems untouched.
         */
        public void updateDataset(JSONArray j) {
            mDataset = j;
            notifyDataSetChanged();
        }

        @Override
        public String toString() {
            // addItems is created with the adapter, so this gives its JSON text.
            return addItems!=null?addItems.toString():"";
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView location;
            public TextView contact2;
            View progress;
            ImageView point;
            ConstraintLayout rview;
            CheckBox cb;

            /**
             * Looks up the child views once per inflated row, so binding does not repeat
             * findViewById.
             */
            public ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.title);
                location = v.findViewById(R.id.location);
                contact2 = v.findViewById(R.id.tv_contact2);
                progress = v.findViewById(R.id.progress);
                point = v.findViewById(R.id.point);
                rview = v.findViewById(R.id.item);
                cb = v.findViewById(R.id.checkBox);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public LocationListAdapter(JSONArray myDataset) {
            // getItemCount calls length() on this array, so it has to be non-null; onCreate passes
            // an empty array.
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public LocationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_shop_list, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final JSONObject item;
            try {
                item = mDataset.getJSONObject(position);
                // A missing "name", "contact1" or "location" key throws, and the rest of the
                // binding for that row is skipped.
                holder.title.setText(item.getString("name") + "");
                holder.contact2.setText(item.getString("contact1") + "");
                holder.location.setText(item.getString("location"));

                // logic for checked/unchecked
                holder.cb.setChecked(false);
                // The checkbox is cleared first because holders are recycled; the scan then
                // re-checks it when the row's ID is in the selection.
                for (int i=0;i<addItems.length();i++){
                    if (addItems.getJSONObject(i).getInt("ID")==item.getInt("ID")){
                        holder.cb.setChecked(true);
                        break;
                    }
                }

                // The listener captures this row's item and position and is replaced on every
                // bind.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box is toggled first so the tap shows at once; in multi-pick mode
                        // addItem then records the same toggle, which keeps the box and the
                        // selection in step.
                        holder.cb.toggle();
                        if (noitems==1){
                            Intent data = new Intent();
                            // Single pick returns the row's JSON object as text and closes.
                            data.putExtra("SHOP",item.toString());
                            setResult(RESULT_OK,data);
                            finish();
                        }else {
                            addItem(position);
                        }
                    }
                });
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count comes from the current results only, so selected shops outside them are
            // not shown.
            return mDataset.length();
        }
    }

}
