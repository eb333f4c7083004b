/*
 * Data holder for one row of the user center: up to three titles, an icon resource id, and a class
 * name or link that decides what a tap opens.
 */
package com.nordetor.dmyygjyb.user;

/**
 * 个人中心的一行：有 classname 时打开该界面，否则有 link 时打开链接。
 */
public class UserCenterItem {
    private String title;
    private String title2;
    private String title3;
    /**
     * A class name held as a string; nothing here checks that such a class exists.
     */
    private String classname;
    private String link;
    /**
     * 0 when never set.
     */
    private int imgid; //图标资源

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getTitle3() {
        return title3;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getImgid() {
        return imgid;
    }

    public void setImgid(int imgid) {
        this.imgid = imgid;
    }
}
