/*
 * Data holder for one advertisement. photo, photourl and link are public and also have accessors,
 * so either route reaches the same fields.
 */
package com.nordetor.dmyygjyb.user;

/**
 * 一条广告：图片 photourl + "&filename=" + photo，点击打开 link。
 */
public class Ads {
    public String photo; //图片文件名
    public String photourl; //图片地址
    public String link; //点击链接

    private String info;

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
