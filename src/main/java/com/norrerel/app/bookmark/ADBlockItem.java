/*
 * Holds one ad-block entry as a LitePal row: the name and url it came from, its host, a checked
 * flag, the creation time and the owning user id, each persisted as a column.
 */
package com.norrerel.app.bookmark;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

/**
 * A host that the user picked to block. check is 0 for unchecked, non-zero for checked.
 */
public class ADBlockItem extends LitePalSupport {
    /**
     * Assigned by LitePal when the row is saved; there is no setter for it.
     */
    private int id;
    private String name;
    private String url;
    private String host;
    private int check;
    private Date createTime;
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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
