/*
 * Plain holder for the user's id, current textbook id and avatar address; id and book_id can be
 * set and read, while the avatar address can only be read.
 */
package com.nordetor.dmyygjyb.user;

/**
 * 本地保存的用户信息（SharedUtils.putUser）。
 */
public class UserInfo {
    private String id; //用户ID
    private String book_id; //当前课本ID
    private String headimgurl; //头像地址

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
