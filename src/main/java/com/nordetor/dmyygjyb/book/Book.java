/*
 * Plain data holder for one textbook. The has_ strings, booktype and photourl are public fields
 * set directly; the other fields are reached through getters and setters.
 */
package com.nordetor.dmyygjyb.book;

/**
 * 课本信息，以 JSON 保存在本地（SharedUtils.putBook）。价格以分为单位的字符串。
 */
public class Book {
    /**
     * The has_ fields are strings, not booleans, and are kept exactly as they are set; a field
     * never set stays null.
     */
    public String has_word;
    public String has_diandu;
    public String has_kouyu;
    public String has_textbook;
    public String has_tingli;
    public String has_biji;
    public String has_ganhuo;
    public String has_kwjj;
    public String has_jx;
    public String has_erge;
    public String has_shipin;
    public String has_exer;
    public String has_diandu2;
    public String has_yinbiao;
    public String has_pindu;
    public String has_word2;
    public String has_huiben;
    public String has_zimu;
    public String has_tongyao;
    public String has_yufa;
    public int booktype;
    public String photourl; //封面地址

    /**
     * The id, price and sale price are strings too, so any comparison or arithmetic on them needs
     * parsing by the caller.
     */
    private String id;
    private String name;
    private String grade; //年级
    private String publisher; //出版社
    private String photo; //封面文件名
    private String price; //定价
    private String sale_price; //售价
    private String ad_info;
    private String detail;
    /**
     * False until set.
     */
    private boolean active; //是否已激活

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSale_price() {
        return sale_price;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public String getAd_info() {
        return ad_info;
    }

    public void setAd_info(String ad_info) {
        this.ad_info = ad_info;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
