/*
 * Data holder for one share entry: the text in info and the image in photo, both plain strings
 * with no checking.
 */
package com.nordetor.dmyygjyb.entity;

/**
 * 分享行：文字和图片。
 */
public class AppShare {
    private String info;
    private String photo;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
