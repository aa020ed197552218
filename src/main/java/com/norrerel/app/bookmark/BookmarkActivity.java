/*
 * Shows the current user's saved bookmarks in a pull-to-refresh list and hands a chosen bookmark's
 * URL back to the caller. loadData clears the shared contents list and queries LitePal for rows
 * matching the current user id and guest flag, newest first. It then refills the list and notifies
 * the adapter, which renders from that same list. Swiping, deleting a single bookmark and clearing
 * all of them each reload the list afterwards.
 */
package com.norrerel.app.bookmark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class BookmarkActivity extends BaseAppCompatActivity {
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<Bookmark> contents = new ArrayList<Bookmark>();
    private BookmarkAdapter bookmarkAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listView);
        bookmarkAdapter = new BookmarkAdapter(BookmarkActivity.this,
                R.layout.item_bookmark, contents);
        // Turns on the adapter's per-day date section headers.
        bookmarkAdapter.history = true;
        listView.setAdapter(bookmarkAdapter);
        swipeRefreshLayout = this.viewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        refresh();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes contents directly, which holds because the adapter was built on
                // this same list.
                Bookmark item = contents.get(position);
                Intent intent = new Intent();
                intent.putExtra("url", item.getUrl()); //send back result

                // The caller reads the "url" extra together with result code 20002.
                setResult(20002, intent);
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Captured final so the dialog listener can delete this row once the user answers.
                final Bookmark info = contents.get(position);
                new AlertDialog.Builder(BookmarkActivity.this)
                        .setTitle("警告")
                        .setMessage("是否删除该书签？")
                        .setNegativeButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "是" button deletes by database id and then reloads; "否" only
                                // dismisses the dialog.
                                delete(info.getId());
                            }
                        })
                        .setNeutralButton("否", null)
                        .show();

                // Returning true consumes the long press so the click handler does not also fire.
                return true;
            }
        });

    }

    public void refresh() {
        // Posted to the view's message queue, so the spinner is shown and the load runs after
        // onCreate has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }

    private void delete(int id) {
        LitePal.delete(Bookmark.class, id);

        refresh();
    }


    private void loadData() {
        contents.clear();
        // Matches only rows for this user and the current guest mode ("1" or "0"); descending id
        // puts the most recently added first.
        List<Bookmark> list = LitePal
                .where("userId = ? and guest = ?", "" + UserManager.getInstance(this).getUserId(), Public.isGuest ? "1" : "0")
                .order("id desc").find(Bookmark.class);
        this.contents.addAll(list);

        bookmarkAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bookmark, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_close:
                super.onBackPressed();
                break;
            case R.id.action_clear:
                // Removes every bookmark of this user and guest mode, using the same filter as
                // loadData, then reloads.
                LitePal.deleteAll(Bookmark.class, "userId = ? and guest = ?", "" + UserManager.getInstance(this).getUserId(), Public.isGuest ? "1" : "0");
                refresh();
                break;
            case android.R.id.home:
                super.onBackPressed();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
