/*
 * Stores one saved page as a LitePal row with its name, url, creation time, a guest flag and the
 * owning user id; WebViewActivity's favourites dialog creates and saves these.
 */
package com.norrerel.app.bookmark;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A history row: a page that finished loading.
 */
public class Bookmark extends LitePalSupport {
    /**
     * Filled in by LitePal on save; only a getter is provided.
     */
    private int id;
    private String name;
    private String url;
    private Date createTime;
    private boolean checked;
    /**
     * 1 when saved while Public.isGuest was set, 0 otherwise, as WebViewActivity writes it.
     */
    private int guest;
    private int userId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getGuest() {
        return guest;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
