/*
 * Shows a tickable row for each host passed in EXTRA_HOSTS, with two switches stored as
 * preferences: blocking on (blockAd) and custom blocking (blockAdCustom). In custom mode the ticks
 * start from the local ADBlockItem table, otherwise from the server list in ADFilterTool, and they
 * can be changed only while both switches are on. Submit writes the ticks to the local table and,
 * for an admin, saves all rows to the server, then closes with result 20001. Admins also get a
 * button leading to the full server list screen.
 */
package com.norrerel.app.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.norrerel.app.R;
import com.norrerel.app.bookmark.ADBlockItem;
import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;
import com.norrerel.core.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class ADSettingActivity extends BaseAppCompatActivity {

    /**
     * Intent extra holding a JSON array of host strings; it is read again on every loadData call.
     */
    public static final String EXTRA_HOSTS = "hosts";
    /**
     * Host copied onto every row that loadData builds; it is read once in onCreate.
     */
    public static final String EXTRA_HOST_MAIN = "hostMain";

    private ListView listView;
    private AdHostAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View layoutBlock;
    private View layoutBlockCustom;
    /**
     * Rows shared with the adapter and rebuilt from scratch on each load, so unsubmitted ticks are
     * lost whenever loadData runs.
     */
    private ArrayList<ADBlockItem> contents = new ArrayList<ADBlockItem>();

    private String hostMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsetting);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hostMain = getIntent().getStringExtra(EXTRA_HOST_MAIN);

        listView = findViewById(R.id.listView);
        adapter = new AdHostAdapter(this, R.layout.item_adblock, contents);
        // 设置适配器
        listView.setAdapter(adapter);

        swipeRefreshLayout = viewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                loadData(false);
            }
        });
        // The swipe gesture is turned off, so reloads come only from code.
        swipeRefreshLayout.setEnabled(false);

        // This posted load runs after onCreate, and updateMenuView below also loads once, so the
        // list is built twice at start.
        refresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Ticks flip between 0 and 1 only when both switches are on; otherwise a toast
                // explains that editing is locked.
                if (adapter.editEnable()) {

                    ADBlockItem af = contents.get(i);

                    if (af.getCheck() == 0) {

                        af.setCheck(1);

                    } else {

                        af.setCheck(0);
                    }

                } else {

                    ToastUtils.showMessage(self(), "启用过滤且开启自定义过滤才能编辑");
                }

                adapter.notifyDataSetChanged();
            }
        });

        layoutBlock = findViewById(R.id.layoutBlock);

        layoutBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Flipping a switch redraws the switch icons and reloads the rows, which drops any
                // unsubmitted ticks.
                boolean b = !Public.getSp(self()).get("blockAd", true);
                Public.getSp(self()).put("blockAd", b);

                updateMenuView();
            }
        });

        layoutBlockCustom = findViewById(R.id.layoutBlockCustom);

        layoutBlockCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean b = !Public.getSp(self()).get("blockAdCustom", false);
                Public.getSp(self()).put("blockAdCustom", b);

                updateMenuView();
            }
        });

        findViewById(R.id.buttonAllAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(self(), ADAllActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.textViewReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset rebuilds the ticks from the server list and ignores the local table;
                // nothing is saved until submit.
                resetDataCustom();
            }
        });

        updateMenuView();

        if (UserManager.getInstance(this).isAdmin()) {

            viewShowById(R.id.buttonAllAd);
        }
    }


    private void updateMenuView() {

        // With blocking off, the custom switch is disabled and greyed, though its icon still shows
        // its own stored value.
        if (Public.getSp(self()).get("blockAd", true)) {

            imageViewById(R.id.dot_check).setImageResource(R.drawable.check_b);

            layoutBlockCustom.setEnabled(true);
            layoutBlockCustom.setBackgroundColor(Color.TRANSPARENT);

        } else {

            imageViewById(R.id.dot_check).setImageResource(R.drawable.check_a);

            layoutBlockCustom.setEnabled(false);
            layoutBlockCustom.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }

        if (Public.getSp(self()).get("blockAdCustom", false)) {

            imageViewById(R.id.dot_check_custom).setImageResource(R.drawable.check_b);

        } else {

            imageViewById(R.id.dot_check_custom).setImageResource(R.drawable.check_a);
        }


        loadData(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        if (item.getItemId() == R.id.action_submit) {

            // Without edit rights, submit closes with result 20001 and saves nothing.
            if (adapter.editEnable()) {

                doSubmit();

            } else {

                setResult(20001);

                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Admins also send the whole row list to the server when it has rows, and then the screen
     * closes with result 20001 once the server answers. Every user's choices are written to the
     * local table, and with nothing sent the screen closes with result 20001 at once.
     */
    public void doSubmit() {


        // Only a logged-in admin with at least one row sends to the server. The row check also
        // keeps the trailing-comma cuts below from running on empty strings.
        boolean toServer = UserManager.getInstance(self()).isLoginUser() && UserManager.getInstance(self()).isAdmin() && contents.size() > 0;
        if (toServer) {

            String names = "";
            String hosts = "";
            String urls = "";
            String cks = "";

            // Builds parallel comma lists in row order, so the nth name, host, url and check all
            // belong to the same row.
            for (ADBlockItem adb : contents) {

                names += (adb.getName() + ",");
                hosts += (adb.getHost() + ",");
                urls += (adb.getUrl() + ",");
                cks += (adb.getCheck() + ",");
            }

            names = names.substring(0, names.length() - 1);
            hosts = hosts.substring(0, hosts.length() - 1);
            urls = urls.substring(0, urls.length() - 1);


            if (!UserManager.getInstance(self()).isLoginUser()) {

                UserManager.getInstance(self()).toLogin();

                return;
            }

            String token = UserManager.getInstance(self()).getToken();

            swipeRefreshLayout.setRefreshing(true);

            Public.doGet(Public.HOST + "/block/save?names=" + names + "&hosts=" + hosts + "&urls=" + urls + "&cks=" + cks + "&token=" + token, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    swipeRefreshLayout.setRefreshing(false);
                    // A failed request shows a toast and leaves the screen open.
                    Toast.makeText(self(), "网络连接失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    swipeRefreshLayout.setRefreshing(false);

                    String responseContent = response.body().string();

                    // Only a non-empty answer refreshes the shared server cache and closes the
                    // screen; an empty answer leaves the screen open.
                    if (!QLStringUtils.isEmpty(responseContent)) {

                        ADFilterTool.reloadAdUrls(self());

                        setResult(20001);

                        finish();
                    }
                }
            });
        }

        // The local table is updated whether or not the server call is made, and this loop does
        // not wait for that call's answer.
        for (ADBlockItem ab : contents) {

            long count = LitePal.count(ADBlockItem.class);

            // Caps the table size. Before each row, if more than 5000 rows exist, the first one
            // found is deleted, so at 5001 rows one goes and 5000 remain.
            if (count > 5000) {

                LitePal.delete(ADBlockItem.class, LitePal.findFirst(ADBlockItem.class).getId());
            }


            List<ADBlockItem> list = LitePal.where("url = ?", ab.getUrl()).find(ADBlockItem.class);

            // A ticked row is inserted only if its url is not stored yet; an unticked row removes
            // only the first stored row with that url.
            if (ab.getCheck() == 1) {

                if (list.size() == 0) {

                    ADBlockItem item = new ADBlockItem();
                    item.setName(ab.getName());
                    item.setUrl(ab.getUrl());
                    item.setCreateTime(new Date());
                    item.setUserId(UserManager.getInstance(self()).getUserId());
                    item.setHost(ab.getHost());
                    item.save();
                }

            } else {

                if (list.size() > 0) {

                    LitePal.delete(ADBlockItem.class, list.get(0).getId());
                }
            }
        }

        // When a server call was made, closing the screen is left to its response.
        if (!toServer) {
            setResult(20001);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_adsetting, menu);

        return true;
    }


    private void refresh() {

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);

                loadData(false);

            }
        });
    }


    private void resetDataCustom() {

        loadData(true);
    }


    /**
     * reset = true forces the server map as the source of the checks.
     */
    private void loadData(boolean reset) {

        // The extra must be a JSON array of strings; each string becomes one row.
        String hosts = getIntent().getStringExtra(EXTRA_HOSTS);

        List<String> ids = Public.getGson().fromJson(hosts, new TypeToken<List<String>>() {
        }.getType());

        contents.clear();

        List<ADBlockItem> temp = new ArrayList<>();

        for (String s : ids) {

            ADBlockItem af = new ADBlockItem();

            af.setName(s + "/*");

            af.setUrl(s);

            // In custom mode, unless resetting, the check is the number of local rows with this
            // url, normally 0 or 1. Otherwise it is 1 when the server map has the url and 0 when
            // it does not.
            if (Public.getSp(this).get("blockAdCustom", false) && !reset) {

                List<ADBlockItem> checks = LitePal.where("url=?", s).find(ADBlockItem.class);

                af.setCheck(checks.size());

            } else {

                af.setCheck(ADFilterTool.adMap.containsKey(s) ? 1 : 0);
            }

            af.setHost(hostMain);

            temp.add(af);


        }

        contents.addAll(temp);

        adapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

}
