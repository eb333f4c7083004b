/*
 * Data holder for one phonetic symbol: its text, a category number pid with the category name, and
 * word data attached in pword.
 */
package com.nordetor.dmyygjyb.fayin;

import com.nordetor.dmyygjyb.word.Word;

/**
 * 一个音标：pid 为类别（0 单元音 1 双元音 2 爆破音 3 摩擦音 4 破擦音 5 鼻音 7 舌侧音 8 半元音）。
 */
public class PhoneticSy {
    /**
     * Public with no accessors, and null until assigned.
     */
    public Word pword; //该音标的单词数据

    private String id;
    private String en; //音标
    private String name; //类别名
    private int pid; //类别

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
