/*
 * Lets the user pick one of their paid records and log in as that user and book. The constructor
 * reads a JSON array of row arrays, keeps rows whose success flag and user id are positive, and
 * shows them as PayBookData in a ListView under a header row. A row tap selects one record,
 * subject to the device rule. Login checks the record's validity date, writes user and book data
 * to SharedUtils and the "kaouyu" preferences, finishes all activities and starts LoginActivity.
 * Cancel restarts the same way without saving anything. Show() must be called after construction
 * to size and display the dialog.
 */
package com.nordetor.dmyygjyb.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.util.SharedUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class SelectUserDialog {

    /**
     * One paid record, built only inside this dialog; the initializer starts every field at false,
     * zero or an empty string, so no field is ever null.
     */
    public static class PayBookData {
        private PayBookData() {
        }

        private boolean bSelected;
        private int iuserid;
        private int ibookid;
        private String szbookname;
        private String szgradesem;
        /**
         * Display text: the date part of szvalid, or the raw text when it does not parse.
         */
        private String szdayofvalid;
        private String szvalid;
        /**
         * Together with dvcount, compared against the app's current device id to decide whether
         * this record may be selected.
         */
        private String deviceid;
        private int dvcount;

        {
            bSelected = false;
            iuserid = 0;
            ibookid = 0;
            szbookname = "";
            szgradesem = "";
            szdayofvalid = "";
            szvalid = "";
            deviceid = "";
            dvcount = 0;
        }
    }

    /**
     * Binds each PayBookData to an item_paydata row, drawing the radio button from its bSelected
     * flag.
     */
    public class PayDataAdapter extends BaseAdapter {
        private final ArrayList<PayBookData> lstData;
        /**
         * Index into lstData, not a ListView position, so the header row is not counted; -1
         * highlights no row.
         */
        private int selectedPosition = -1;

        class PayDataViewHolder {
            RadioButton rbSelect;
            TextView tvUserID;
            TextView tvGrade;
            TextView tvDay;
            TextView tvBookName;
        }

        private PayDataAdapter(ArrayList<PayBookData> lstData) {
            this.lstData = lstData;
        }

        @Override
        public int getCount() {
            return lstData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayDataViewHolder holder;
            // Holder pattern: a new row's views are looked up once and stored in its tag, and
            // recycled rows reuse them.
            if (convertView == null) {
                convertView = m_thisInflater.inflate(R.layout.item_paydata, parent, false);
                holder = new PayDataViewHolder();
                holder.rbSelect = convertView.findViewById(R.id.rbSelect);
                holder.tvBookName = convertView.findViewById(R.id.tvBookName);
                holder.tvDay = convertView.findViewById(R.id.tvDay);
                holder.tvGrade = convertView.findViewById(R.id.tvGrade);
                holder.tvUserID = convertView.findViewById(R.id.tvUserID);
                convertView.setTag(holder);
            } else {
                holder = (PayDataViewHolder) convertView.getTag();
            }

            // Both branches set the background so that a recycled row does not keep an old
            // highlight.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.bt_shape7);  // 单击的背景颜色
            } else {
                convertView.setBackgroundResource(0);  //恢复颜色的原来背景
            }
            PayBookData data = lstData.get(position);

            holder.rbSelect.setChecked(data.bSelected);
            // Reset to enabled first, because a recycled row may have been disabled for another
            // record.
            holder.rbSelect.setEnabled(true);
            // Once a record has been used on two or more devices, only the device stored with it
            // may select it; the radio button is greyed out on any other device.
            if (data.dvcount >= 2) {
                String did = MyApplication.getInstance().m_DeviceID;
                if (did.equals(data.deviceid)) {

                } else {
                    holder.rbSelect.setEnabled(false);
                }
            }

            holder.tvUserID.setText(String.valueOf(data.iuserid));
            holder.tvGrade.setText(data.szgradesem);
            holder.tvDay.setText(data.szdayofvalid);
            holder.tvBookName.setText(data.szbookname);
            return convertView;
        }
    }

    private NewUserInfo myuser;

    private Dialog m_Dialog;
    private View m_View;
    private Context m_context;
    private LayoutInflater m_thisInflater;
    private Book m_book;

    private boolean m_hasPay;
    private PayBookData m_selectedData;
    public ArrayList<PayBookData> m_paybooklist;
    private PayDataAdapter m_PayDataAdapter;

    private class OnPayItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header view takes ListView position 0, so position 1 maps to list index 0;
            // anything outside the list is ignored.
            position = position - 1;
            if (position < m_paybooklist.size() && position >= 0) {
                PayBookData data = m_paybooklist.get(position);

                if (data.iuserid > 0) {
                    // Same device rule as the adapter: on another device a toast is shown and the
                    // selection is left unchanged.
                    if (data.dvcount >= 2) {
                        String did = MyApplication.getInstance().m_DeviceID;
                        if (did.equals(data.deviceid)) {

                        } else {
                            Toast.makeText(m_context, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Clearing every flag before setting one keeps at most one record selected;
                    // notifyDataSetChanged redraws the radio buttons and the highlight.
                    for (int i = 0; i < m_paybooklist.size(); i++) {
                        m_paybooklist.get(i).bSelected = false;
                    }
                    data.bSelected = true;
                    m_selectedData = data;
                    m_PayDataAdapter.setSelectedPosition(position);
                    m_PayDataAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wires both buttons, then parses lst; a null or empty lst leaves no records and turns off
     * login.
     */
    public SelectUserDialog(final Context context, JSONArray lst) {
        this.m_context = context;
        this.m_Dialog = new Dialog(context, R.style.DialogTools);

        this.m_thisInflater = LayoutInflater.from(context);
        this.m_View = m_thisInflater.inflate(R.layout.dialog_selectuser, null);
        m_selectedData = null;
        myuser = MyApplication.m_User;

        m_View.findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Login needs at least one record and a selected record with a positive user id;
                // otherwise the toast below is shown.
                if (m_hasPay == true && m_selectedData != null &&
                        m_selectedData.iuserid > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date vaildday = null;
                    boolean isActive = true;
                    // isActive ends true only when szvalid parses as "yyyy-MM-dd HH:mm:ss" and
                    // lies after the current time; text that does not parse or a past time gives
                    // false.
                    try {
                        vaildday = sdf.parse(m_selectedData.szvalid);
                        if (vaildday == null) {
                            isActive = false;
                        } else {
                            //当前时间
                            Date thisdate = new Date();

                            if (vaildday.getTime() > thisdate.getTime()) {
                                isActive = true;
                            } else {
                                isActive = false;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        isActive = false;
                    }

                    UserInfo userInfo;

                    // An existing stored user is read back so that only its id and book id are
                    // overwritten and its other fields are kept.
                    String strCustomerData = SharedUtils.getUser(m_context);

                    if (!strCustomerData.equals("")) {
                        userInfo = JSON.parseObject(strCustomerData, UserInfo.class);
                    } else {
                        userInfo = new UserInfo();
                    }
                    userInfo.setId(String.valueOf(m_selectedData.iuserid));
                    userInfo.setBook_id(String.valueOf(m_selectedData.ibookid));
                    SharedUtils.putUser(m_context, JSON.toJSONString(userInfo));
                    SharedUtils.putUserId(m_context, userInfo.getId());

                    // The book is stored with the active flag, and its status is also stored as
                    // "1" or "0".
                    m_book = new Book();
                    m_book.setId(String.valueOf(m_selectedData.ibookid));
                    m_book.setActive(isActive);

                    SharedUtils.putBookId(m_context, String.valueOf(m_selectedData.ibookid));
                    SharedUtils.putBook(m_context, JSON.toJSONString(m_book));
                    SharedUtils.putBookStatus(m_context, isActive == true ? "1" : "0");

                    myuser.m_ID = m_selectedData.iuserid;
                    // Mode 0 is private to the app; commit writes synchronously, so the id is
                    // stored before the activities are restarted below.
                    SharedPreferences sp = m_context.getSharedPreferences("kaouyu", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("UserID", myuser.m_ID);
                    editor.commit();

                    // The book is switched only when the selected record's book differs from the
                    // current one.
                    if (myuser.m_CurBookid != m_selectedData.ibookid) {
                        myuser.changebookid(m_selectedData.ibookid);
                    }
                    // The dialog is dismissed before all activities are finished, so its window is
                    // not left on a finishing activity; the ads value is cleared and LoginActivity
                    // starts fresh, as in Cancel.
                    m_Dialog.dismiss();
                    SharedUtils.putAppAds(m_context, "");
                    MyApplication.getInstance().finishAllActivity();
                    Intent intent = new Intent(m_context, LoginActivity.class);
                    m_context.startActivity(intent);

                } else {
                    Toast.makeText(context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                }

            }
        });

        m_View.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing about the user or book is saved here; this only closes the dialog and
                // restarts at LoginActivity.
                if (m_Dialog != null && m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                    SharedUtils.putAppAds(m_context, "");
                    MyApplication.getInstance().finishAllActivity();
                    Intent intent = new Intent(m_context, LoginActivity.class);
                    m_context.startActivity(intent);
                }
            }
        });

        this.m_paybooklist = new ArrayList<PayBookData>();

        if (lst != null) {
            for (int i = 0; i < lst.length(); i++) {
                // Row layout: success flag, user id, book id, book name, grade or semester,
                // validity date-time, device id, device count. Example: a row with flag 1 and user
                // id 12 is kept; flag 0 or user id 0 drops the row.
                JSONArray item = lst.optJSONArray(i);
                int isucc = item.optInt(0, 0);
                int iuserid = item.optInt(1, 0);
                int ibookid = item.optInt(2, 0);
                String bookname = item.optString(3, "");
                String gradesem = item.optString(4, "");
                String dayofvalid = item.optString(5, "");
                String deviceid = item.optString(6, "");
                int dvcount = item.optInt(7, 0);

                if (isucc > 0 && iuserid > 0) {
                    String szdayofvalid = "";
                    // Reduces "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd" for display; on a parse
                    // failure szdayofvalid stays empty and the raw text is shown instead.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    try {
                        Date vaildday = sdf.parse(dayofvalid);

                        if (vaildday != null) {
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            szdayofvalid = sdf2.format(vaildday);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    PayBookData data = new PayBookData();
                    data.iuserid = iuserid;
                    data.ibookid = ibookid;
                    data.szbookname = bookname;
                    data.szgradesem = gradesem;
                    // The date as received is kept for the validity check at login; the date
                    // part below is only shown.
                    data.szvalid = dayofvalid;
                    if (TextUtils.isEmpty(szdayofvalid)) {
                        data.szdayofvalid = dayofvalid;
                    } else {
                        data.szdayofvalid = szdayofvalid;
                    }

                    data.dvcount = dvcount;
                    data.deviceid = deviceid;
                    m_paybooklist.add(data);
                }
            }
        }
        // With no records the title explains this, the list gets no adapter, and m_hasPay makes
        // login only show a toast.
        if (m_paybooklist.size() <= 0) {
            ((TextView) m_View.findViewById(R.id.tvTitle)).setText("您没有付费记录，无需重新登录。");
            m_hasPay = false;
        } else {
            m_hasPay = true;
        }

        if (m_hasPay == true) {
            ListView lvPayBook = m_View.findViewById(R.id.lvPayBook);
            View headView = LayoutInflater.from(context).inflate(R.layout.item_paydata_head, null);
            // Added as not selectable and before setAdapter, which older Android versions require
            // for header views.
            lvPayBook.addHeaderView(headView, null, false);  //headerView  添加头部标题部分

            m_PayDataAdapter = new PayDataAdapter(m_paybooklist);
            lvPayBook.setAdapter(m_PayDataAdapter);
            lvPayBook.setOnItemClickListener(new OnPayItemClickListener());
        }
    }


    /**
     * Does nothing unless the dialog has a window.
     */
    public void Show() {
        if (m_Dialog != null) {
            if (m_Dialog.getWindow() != null) {
                // Fallback size, used only when no WindowManager is available.
                int widthPix = 720, heightPix = 1280;

                WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();

                if (wm != null) {
                    wm.getDefaultDisplay().getMetrics(dm);
                    widthPix = dm.widthPixels;
                    heightPix = dm.heightPixels;
                }

                m_Dialog.getWindow().setContentView(m_View);
                // 90% of screen width and 60% of height; for example, 1080x1920 gives a 972x1152
                // dialog.
                m_Dialog.getWindow().setLayout((int) (widthPix * 0.9), (int) (heightPix * 0.6));
                // Back and outside taps do not close the dialog, so only the Cancel button or a
                // successful login leaves it.
                m_Dialog.setCancelable(false);
                m_Dialog.getWindow().setDimAmount(0.7f);
                m_Dialog.show();
            }
        }
    }
}
