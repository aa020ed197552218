/*
 * Holds process-wide caches used to decide whether a URL is an ad: the server block list, a map of
 * that list keyed by url, and a map of the local ADBlockItem table keyed by url. reloadAdUrls
 * fetches the list and rebuilds the url map. The local map changes only when resetAdMapMe runs.
 * hasAd consults one source or the other depending on the blockAdCustom preference.
 */
package com.norrerel.app.web;

import android.content.Context;

import com.norrerel.app.bookmark.ADBlockItem;
import com.norrerel.core.Public;
import com.norrerel.core.utils.QLStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class ADFilterTool {

    public static List<Map<String, Object>> adUrls = new ArrayList<>();
    public static Map<String, Object> adMap = new HashMap<>();
    public static Map<String, Object> adMapMe = new HashMap<>();


    /**
     * Rebuilds from adUrls; when two entries share a url, the later one wins.
     */
    public static void resetAdMap() {

        adMap.clear();

        for (Map<String, Object> m : adUrls) {
            adMap.put(m.get("url").toString(), m);
        }
    }


    public static void resetAdMapMe() {

        adMapMe.clear();

        // where() with no condition loads every row of the table.
        List<ADBlockItem> list = LitePal.where().find(ADBlockItem.class);

        for (ADBlockItem adb : list) {
            adMapMe.put(adb.getUrl(), adb);
        }
    }


    public static void reloadAdUrls(Context context) {

        Public.doGet(Public.HOST + "/block/list", null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String res = response.body().string();

                // An empty body keeps the previous list, but the map is rebuilt either way.
                if (!QLStringUtils.isEmpty(res)) {

                    adUrls = Public.jsonToList(res);
                }

                resetAdMap();
            }

        });
    }

    public boolean hasAd(Context context, String pageHost, String url) {

        // With blocking switched off, nothing counts as an ad.
        if (!Public.getSp(context).get("blockAd", true)) {

            return false;
        }

        String host = Public.getRootHost(url);

        if (Public.getSp(context).get("blockAdCustom", false)) {

            if (adMapMe.containsKey(host)) {

                return true;
            }

        } else {

            for (Map<String, Object> m : adUrls) {

                String mark = m.get("url").toString();

                if (url.contains(mark)) {

                    return true;
                }
            }
        }

        return false;
    }


}
