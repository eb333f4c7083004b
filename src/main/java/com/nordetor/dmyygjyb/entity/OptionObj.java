/*
 * Data holder for one answer option of an exercise. Both flags start false, so a new option is
 * neither correct nor selected until they are set.
 */
package com.nordetor.dmyygjyb.entity;

/**
 * 练习题的一个选项。
 */
public class OptionObj {
    private String qus; //选项
    private String ans; //解析
    private boolean if_answer; //是否正确答案
    /**
     * Independent of if_answer: an option can be selected without being the correct one.
     */
    private boolean if_selected; //是否已选

    public String getQus() {
        return qus;
    }

    public void setQus(String qus) {
        this.qus = qus;
    }

    public String getAns() {
        return ans;
    }

    public void setAns(String ans) {
        this.ans = ans;
    }

    public boolean isIf_answer() {
        return if_answer;
    }

    public void setIf_answer(boolean if_answer) {
        this.if_answer = if_answer;
    }

    public boolean isIf_selected() {
        return if_selected;
    }

    public void setIf_selected(boolean if_selected) {
        this.if_selected = if_selected;
    }
}
