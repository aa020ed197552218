/*
 * Exercises the browsing-history list, whose rows are Bookmark entries kept through LitePal. The
 * tests drive real activities under Robolectric: pages finished in the home screen become rows,
 * BookmarkActivity lists them and hands a tapped one back to the opener, long press and the clear
 * menu remove rows, the table drops its oldest row past a limit, and BookmarkAdapter starts a
 * dated section header at each new day.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.app.bookmark.BookmarkActivity;
import com.norrerel.app.bookmark.BookmarkAdapter;
import com.norrerel.core.Public;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    @Test
    public void finishedPagesAreListedAndATapLoadsOne() throws Exception {
        // The login reply's id comes back as a Double, so it is narrowed to int before it goes
        // into the userId query.
        int userId = ((Double) login("lily", "lily123").get("id")).intValue();
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        // The server log may already hold entries from the login, so the checks below count from
        // this size rather than from zero.
        int logged = server.history.size();
        finishPage(home, "https://news.example.com/1");
        finishPage(home, "https://www.norrerel.com/own");
        finishPage(home, "https://shop.example.org/2");
        // The pages reach the server off the test thread, so this polls until all three are
        // logged; the last one sent sits at logged + 2.
        waitFor(() -> server.history.size() == logged + 3);
        assertEquals("https://shop.example.org/2", server.history.get(logged + 2).get("url"));
        // Three pages reach the server, but only two of them become local rows for this user.
        assertEquals(2, LitePal.where("userId = ?", "" + userId).find(Bookmark.class).size());

        home.buttonMenu(null);
        home.findViewById(R.id.action_history).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The history screen is built from the intent the home screen started for a result, so it
        // opens as the app would open it.
        BookmarkActivity history = Robolectric.buildActivity(BookmarkActivity.class, request.intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = history.findViewById(R.id.listView);
        // These are the two local rows from above, and item 0 is the newest page, which the tap
        // below sends back.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(20002, shadowOf(history).getResultCode());
        // Results are not delivered between separately built activities, so the history screen's
        // code and intent are handed back to the home screen by hand.
        shadowOf(home).receiveResult(request.intent, 20002, shadowOf(history).getResultIntent());
        assertEquals("https://shop.example.org/2", web(home).getLastLoadedUrl());
    }

    @Test
    public void longPressDeletesAndTheMenuClearsAll() {
        saveBookmark("https://a.example.com/", new Date());
        saveBookmark("https://b.example.com/", new Date());
        // This row belongs to another user, 7, and the clear below must leave it alone: afterwards
        // it is the one row left in the whole table.
        Bookmark other = bookmark(new Date());
        other.setUserId(7);
        other.save();
        BookmarkActivity history = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = history.findViewById(R.id.listView);
        // A long press on item 0 asks for confirmation, and the negative button is the one that
        // deletes. Item 0 is b, the later saved row, so a is what remains.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("https://a.example.com/", ((Bookmark) list.getAdapter().getItem(0)).getUrl());

        // Clearing removes the current rows only: the count of 1 left over is the row saved for
        // user 7.
        shadowOf(history).clickMenuItem(R.id.action_clear);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, LitePal.count(Bookmark.class));
        shadowOf(history).clickMenuItem(R.id.action_close);
        assertEquals(true, history.isFinishing());
    }

    @Test
    public void pastFiveHundredRowsTheOldestGoes() {
        // These 501 rows fill the table, and the page finished below makes 502, so one row has to
        // go.
        for (int i = 0; i < 501; i++) {
            saveBookmark("https://old.example.com/" + i, new Date());
        }
        finishPage(openPage("https://news.example.com/"), "https://news.example.com/new");
        assertEquals(501, LitePal.count(Bookmark.class));
        // old/1 is now the first row, which shows that old/0, the oldest, was the one removed: 502
        // - 1 = 501.
        assertEquals("https://old.example.com/1", LitePal.findFirst(Bookmark.class).getUrl());
    }

    @Test
    public void sectionsStartEachDay() throws Exception {
        // The same day of the month in two months still starts a new section.
        Date day1 = Public.dateFormatDate.parse("2026-11-17"), day2 = Public.dateFormatDate.parse("2026-12-17");
        List<Bookmark> rows = new ArrayList<>(Arrays.asList(bookmark(day2), bookmark(day2), bookmark(day1)));
        BookmarkAdapter adapter = new BookmarkAdapter(RuntimeEnvironment.getApplication(), R.layout.item_bookmark, rows);
        // The section headers are checked with the adapter in history mode.
        adapter.history = true;
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        String[] sections = new String[3];
        for (int i = 0; i < 3; i++) {
            TextView section = adapter.getView(i, null, parent).findViewById(R.id.textViewSection);
            // A hidden header is recorded as null. Rows 0 and 2 (day2, then day1) should therefore
            // carry dates, and row 1, on the same day as row 0, should be null.
            sections[i] = section.getVisibility() == View.VISIBLE ? section.getText().toString() : null;
        }
        assertEquals(Public.dateFormatDate.format(day2), sections[0]);
        assertNull(sections[1]);
        assertEquals(Public.dateFormatDate.format(day1), sections[2]);
    }

    /**
     * Builds an unsaved row with a fixed URL and no user set; callers save it as it is or change
     * it first.
     */
    private static Bookmark bookmark(Date date) {
        Bookmark bookmark = new Bookmark();
        bookmark.setUrl("https://news.example.com/");
        bookmark.setCreateTime(date);
        return bookmark;
    }

    /**
     * Saves a row for the given URL by reusing bookmark() and replacing its URL.
     */
    private static void saveBookmark(String url, Date date) {
        Bookmark bookmark = bookmark(date);
        bookmark.setUrl(url);
        bookmark.save();
    }
}
