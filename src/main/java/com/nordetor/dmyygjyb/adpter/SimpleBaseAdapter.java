/*
 * Base list adapter that serves count, items and ids straight from the list it is given, and keeps
 * a LayoutInflater for subclasses to inflate rows in getView.
 */
package com.nordetor.dmyygjyb.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：保存数据和 LayoutInflater，子类只需实现 getView。
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

    protected LayoutInflater layoutInflater;
    protected List<T> datas;

    public SimpleBaseAdapter(Context context, List<T> datas) {
        this.layoutInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied, so changes the caller makes show up after
        // notifyDataSetChanged; a null list makes getCount throw.
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or reordered.
        return position;
    }
}
