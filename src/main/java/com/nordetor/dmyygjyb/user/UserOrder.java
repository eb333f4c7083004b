/*
 * One order record: body, order number, purchase date and validity are public strings, while the
 * payment type is a private int reached through its getter and setter.
 */
package com.nordetor.dmyygjyb.user;

/**
 * 一条订单记录。
 */
public class UserOrder {
    public String body;
    public String out_trade_no; //订单号
    public String create_time; //购买日期
    public String validdate; //有效期

    private int usertype; //支付方式

    public int getUsertype() {
        return usertype;
    }

    public void setUsertype(int usertype) {
        this.usertype = usertype;
    }

    public String getBody() {
        return body;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getCreate_time() {
        return create_time;
    }
}
