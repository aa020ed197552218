/*
 * Static helpers that open web content, either inside the app by starting WebViewActivity with a
 * "url" extra and an optional "title" extra, or outside it through a system chooser over apps that
 * handle an ACTION_VIEW intent.
 */
package com.norrerel.core.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrerel.app.web.WebViewActivity;

public class ActionManager {

    public static void openSite(Context context,String siteId){
        Intent intent = new Intent(context, WebViewActivity.class);
        // The site id is concatenated into a fixed page address without any encoding.
        intent.putExtra("url","https://www.site.example/detail_"+siteId+".html");
        context.startActivity(intent);
    }

    public static void openUrl(Context context,String title,String url){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url",url);
        // Without a title the extra is omitted, so WebViewActivity receives only the url.
        if(title!=null)
            intent.putExtra("title",title);
        context.startActivity(intent);
    }

    public static void openUrlWithSystem(Context context,String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, "请选择一款浏览器"));
    }

}
