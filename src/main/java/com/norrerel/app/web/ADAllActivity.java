/*
 * Lists the server's block entries, lets the user tick them by tapping, and for a logged-in admin
 * sends the ticked URLs to the server for deletion. Rows are maps held in contents, which
 * ADAllAdapter renders; a tap flips the map's "on" flag and redraws. Each load, whether from
 * opening, a swipe or a successful delete, fetches the list again, replaces contents in place and
 * also refreshes the shared ADFilterTool cache.
 */
package com.norrerel.app.web;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrerel.app.R;
import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ADAllActivity extends BaseAppCompatActivity {

    private ListView listView;
    private ADAllAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View layoutBlock;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place rather than
     * replaced; that is how the adapter sees each reload.
     */
    private ArrayList<Map<String, Object>> contents = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adall);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listView);
        adapter = new ADAllAdapter(this, R.layout.item_adblock, contents);
        // 设置适配器
        listView.setAdapter(adapter);

        swipeRefreshLayout = viewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                loadData();
            }
        });

        // The first load goes through refresh so the spinner shows; later swipes call loadData
        // directly, since a swipe already shows the layout's own spinner.
        refresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Map<String, Object> item = contents.get(i);

                // A row with no "on" key counts as unticked, so the first tap stores true; the
                // next tap parses "true" back and stores false.
                boolean check = item.containsKey("on") ? Boolean.parseBoolean(item.get("on").toString()) : false;

                item.put("on", !check);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        if (item.getItemId() == R.id.action_submit) {

            doSubmit();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void doSubmit() {

        // Logged-out users and non-admins get no feedback, and the tap on submit does nothing.
        if (!UserManager.getInstance(self()).isLoginUser()) {

            return;
        }

        if (!UserManager.getInstance(self()).isAdmin()) {

            return;
        }


        String urls = "";

        // Joins the URLs of ticked rows with commas. For ticked rows a.com and b.com this gives
        // "a.com,b.com,", and the trailing comma is cut off below.
        for (Map<String, Object> adblock : contents) {

            boolean check = adblock.containsKey("on") ? Boolean.parseBoolean(adblock.get("on").toString()) : false;

            if (check) {

                urls += (adblock.get("url").toString() + ",");
            }
        }

        // nothing selected, nothing to delete
        if (urls.isEmpty()) {

            return;
        }

        urls = urls.substring(0, urls.length() - 1);


        if (!UserManager.getInstance(self()).isLoginUser()) {

            UserManager.getInstance(self()).toLogin();

            return;
        }

        String token = UserManager.getInstance(self()).getToken();

        swipeRefreshLayout.setRefreshing(true);

        // A non-empty answer triggers a full reload. That rebuilds every row from the server, so
        // all ticks are dropped too.
        Public.doGet(Public.HOST + "/block/delete?urls=" + urls + "&token=" + token, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A failed request only stops the spinner, leaving rows and ticks as they were.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                swipeRefreshLayout.setRefreshing(false);

                String responseContent = response.body().string();

                if (!QLStringUtils.isEmpty(responseContent)) {

                    refresh();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_adsetting, menu);

        return true;
    }


    private void refresh() {

        // Posting defers the spinner and the load to the view's message queue, so they run after
        // onCreate has finished.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);

                loadData();

            }
        });
    }


    private void loadData() {

        // Refreshes the shared cache with its own request, separate from the request below that
        // fills this screen.
        ADFilterTool.reloadAdUrls(self());

        Public.doGet(Public.HOST + "/block/list", null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // On failure the previous rows stay on screen.
                adapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String res = response.body().string();

                // An empty body still clears the list, so the screen then shows no rows.
                contents.clear();

                if (!QLStringUtils.isEmpty(res)) {

                    contents.addAll(Public.jsonToList(res));
                }

                adapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

}
