/*
 * Builds a contact screen whose list holds an about entry, a support contact entry and a
 * service-code entry, and wires up a collapsible report panel. Every reply from AsyncHttpPost
 * comes back through the one main-looper handler, which edits the kept list items in place and
 * then asks the adapter to redraw. Which contact entry appears, and whether a QR code is requested
 * at all, depends on the check status of the user object read when the activity is built. Tapping
 * the service-code row requests a code that the handler copies to the clipboard. Opening the
 * report fetches its HTML each time.
 */
package com.nordetor.dmyygjyb.user;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.QRCodeEncoder;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.nordetor.dmyygjyb.view.ToastMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_contact_us)
public class ContactUsActivity extends BaseActivity {
    /**
     * Filled by annotation-based view injection from the matching layout ids, not by findViewById
     * calls in this class.
     */
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tvReport)
    TextView tvReport;
    @ViewInject(R.id.ivReportArrow)
    ImageView ivReportArrow;
    @ViewInject(R.id.llReport)
    LinearLayout llReport;

    @ViewInject(R.id.qc_iv)
    ImageView qc_iv;

    @ViewInject(R.id.llWX)
    LinearLayout llWX;

    /**
     * Read once when the activity object is created, so reassigning MyApplication.m_User
     * afterwards does not affect this screen.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    private ListViewAdapter listViewAdapter;
    /**
     * Kept as fields because the handler rewrites their texts after replies arrive and then calls
     * notifyDataSetChanged to redraw the rows.
     */
    UserCenterItem m_useritemwx;
    UserCenterItem m_useritemservice;

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows appear in insertion order, so the about entry is at position 0, the support contact
        // at 1 and the service code at 2.
        ArrayList<UserCenterItem> arrayList = new ArrayList<>();

        UserCenterItem aboutItem = new UserCenterItem();
        aboutItem.setTitle("关于我们");
        aboutItem.setTitle2("");
        aboutItem.setClassname("com.nordetor.dmyygjyb.user.AboutUsActivity");
        aboutItem.setImgid(R.mipmap.user_about);
        arrayList.add(aboutItem);

        // With the check status set, the QR panel is hidden and no QR request is sent from this
        // screen. Otherwise the title stays a bare prefix until the reply appends the account
        // name.
        if (myuser.m_checkstatus) {
            llWX.setVisibility(View.GONE);
            m_useritemwx = new UserCenterItem();
            m_useritemwx.setTitle("客服邮箱：support@contact.example");
            m_useritemwx.setTitle2("");
            m_useritemwx.setImgid(R.mipmap.user_lx);
            arrayList.add(m_useritemwx);
        } else {
            llWX.setVisibility(View.VISIBLE);

            m_useritemwx = new UserCenterItem();
            m_useritemwx.setTitle("客服微信公众号：");
            m_useritemwx.setTitle2("");
            m_useritemwx.setImgid(R.mipmap.user_lx);
            arrayList.add(m_useritemwx);
            // ServiceCodeHandler is a field initializer, so it already exists here even though it
            // is declared further down. The reply arrives later on the main thread.
            AsyncHttpPost.getInstance(ServiceCodeHandler)
                    .service_qcode();
        }

        m_useritemservice = new UserCenterItem();
        m_useritemservice.setTitle("点击并复制服务码");
        m_useritemservice.setTitle2("");
        m_useritemservice.setImgid(R.mipmap.user_service);
        arrayList.add(m_useritemservice);

        listViewAdapter = new ListViewAdapter(this, arrayList);
        listview.setAdapter(listViewAdapter);
    }

    @Override
    protected void setListener() {
        super.setListener();

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // The report starts collapsed. Each expand fetches the HTML again, and only the
        // HTTP_FUNC_GETHTML reply shows it and flips the arrow. Collapsing is local.
        tvReport.setVisibility(View.GONE);
        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvReport.getVisibility() == View.VISIBLE) {
                    tvReport.setVisibility(View.GONE);
                    ivReportArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    // The panel stays hidden until the reply arrives, so several quick taps each
                    // send another request.
                    AsyncHttpPost.getInstance(ServiceCodeHandler)
                            .gethtml(getString(R.string.file_report));
                }
            }
        });
    }

    /**
     * Adapter over the item list; layoutInflater and datas come from SimpleBaseAdapter.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<UserCenterItem> {

        public ListViewAdapter(Context context, ArrayList<UserCenterItem> objs) {
            super(context, objs);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the TextViewTag stored on each view, so the findViewById
         * lookups run once per inflated row, not on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextViewTag textViewTag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.userceter_list_item, parent, false);
                TextView tv = convertView.findViewById(R.id.tv);
                TextView tv2 = convertView.findViewById(R.id.tv2);
                TextView tv3 = convertView.findViewById(R.id.tv3);
                ImageView imageView = convertView.findViewById(R.id.icon_iv);
                textViewTag = new TextViewTag(tv, tv2, tv3, imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            final UserCenterItem userCenterItem = datas.get(position);
            textViewTag.textView2.setText(userCenterItem.getTitle2());
            // The third line is cleared and hidden explicitly because a recycled row may still
            // carry the text and visibility of an earlier item.
            if (userCenterItem.getTitle3() != null
                    && !userCenterItem.getTitle3().equals("")) {
                textViewTag.textView3.setText(userCenterItem.getTitle3());
                textViewTag.textView3.setVisibility(View.VISIBLE);
            } else {
                textViewTag.textView3.setText("");
                textViewTag.textView3.setVisibility(View.GONE);
            }

            String itemtitle = userCenterItem.getTitle();
            textViewTag.imageView.setImageResource(userCenterItem.getImgid());

            // Offset 8 is the length of the prefix 客服微信公众号： (seven characters plus a full-width
            // colon), so the size, bold and color spans cover only the appended account name. For
            // that prefix plus "abc", length 11, the spans run from 8 to 11.
            if (itemtitle.contains("客服微信公众号")) {
                SpannableString spannableString = new SpannableString(itemtitle);
                spannableString.setSpan(new RelativeSizeSpan(1.1f), 8, itemtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);//1.1f表示default字体大小的1.1倍
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 8, itemtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);//加粗
                spannableString.setSpan(new ForegroundColorSpan(ContactUsActivity.this.getResources().getColor(R.color.colorPrimary)), 8, itemtitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);//设置颜色
                textViewTag.textView.setText(spannableString);
            } else {
                textViewTag.textView.setText(itemtitle);
            }

            // itemtitle is captured at bind time, so a click uses the title the row had when it
            // was last drawn. The next notifyDataSetChanged rebinds it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A class name wins over a link, and only items with neither reach the
                        // title check. The about row starts AboutUsActivity by reflection. The
                        // contact row has neither and never matches the title, so tapping it does
                        // nothing.
                        if (userCenterItem.getClassname() != null
                                && !userCenterItem.getClassname().equals("")) {
                            Class<?> activityClass = Class.forName(userCenterItem.getClassname());
                            Intent intent = new Intent(ContactUsActivity.this, activityClass);
                            startActivity(intent);
                        } else if (userCenterItem.getLink() != null
                                && !userCenterItem.getLink().equals("")) {
                            Uri uri = Uri.parse(userCenterItem.getLink());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            // The service-code row is recognized only by this exact title, so
                            // changing its title in onCreate would stop the request. The handler
                            // writes the code into title2, not title, so the match still holds
                            // after a reply.
                            if (itemtitle.equals("点击并复制服务码")) {
                                AsyncHttpPost.getInstance(ServiceCodeHandler)
                                        .servicecode();
                            }
                        }

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });
            return convertView;
        }

    }

    /**
     * Plain holder with no behavior; its fields are public so the adapter reads them directly.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public ImageView imageView;

        public TextViewTag(TextView tv, TextView tv2, TextView tv3, ImageView imageview) {
            textView = tv;
            textView2 = tv2;
            textView3 = tv3;
            imageView = imageview;
        }
    }

    //开始接受处理数据 UI线程渲染
    @SuppressLint("HandlerLeak")
    Handler ServiceCodeHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so views and list items can be changed directly here. msg.obj
        // is cast to a JSONArray in all three handled branches, and each branch deals with a null
        // array on its own.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // HTTP_FUNC_SERVICECODE carries the service code, HTTP_FUNC_GETQCODE the WeChat
                // account and QR data, and HTTP_FUNC_GETHTML the report HTML. Every other what
                // value falls through to the failure toast at the end.
                if (msg.what == AsyncHttpPost.HTTP_FUNC_SERVICECODE) {
                    JSONArray jsRet = (JSONArray) msg.obj;
                    if (jsRet != null) {
                        // Only the first element is used. optString turns a missing element into
                        // an empty string, which is still copied and shown.
                        String strcode = jsRet.optString(0);
                        // Stored in title2 so the row's second text view shows the code after the
                        // redraw below.
                        m_useritemservice.setTitle2(strcode);
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("ServiceCode", strcode));
                        ToastMaker.showShortToast("客服码已复制到剪贴板。");
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        ToastMaker.showShortToast("解析服务码失败。");
                    }
                } else if (msg.what == AsyncHttpPost.HTTP_FUNC_GETQCODE) {
                    JSONArray js = (JSONArray) msg.obj;
                    if (js != null) {
                        // Element 0 is the account name, element 1 the file name for the cached
                        // image, and element 2 the text encoded into the QR code.
                        String app_wechat = js.optString(0, "");
                        String name = js.optString(1, "");//文件名
                        String qcode = js.optString(2, "");//二维码信息
                        // Without a file name or QR text the whole reply is dropped, including the
                        // account name, so the row title keeps the bare prefix.
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(qcode))
                            return;
                        tv2.setText(app_wechat);
                        String strtitle = "客服微信公众号：" + app_wechat;
                        m_useritemwx.setTitle(strtitle);
                        listViewAdapter.notifyDataSetChanged();
                        // The image is cached in the app's files directory under the name from the
                        // reply. A later reply with the same name reuses the stored picture even
                        // if the QR text has changed.
                        String path = MyApplication.getInstance().getFilesDir() + "/" + name;
                        File file = new File(path);
                        if (!file.exists()) {
                            try {
                                boolean newFile = file.createNewFile();
                                // createNewFile returns false if the file already exists by then,
                                // and in that case no image is drawn for this reply.
                                if (newFile) {
                                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                                    //二维码生成  参数1：url 参数2：需要输出图片的大小，以px为单位 参数3:二维码前景色 参数4:为二维码内容BitMap(logo)
                                    Bitmap qrCodeBitmap = QRCodeEncoder.syncEncodeQRCode(qcode, 240, Color.BLACK, logo);
                                    // The 240 px black code with the launcher icon as logo is
                                    // written as a JPEG at quality 100, so a later visit decodes
                                    // the file instead of encoding again.
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                    //将缓存数据写入文件
                                    fileOutputStream.flush();
                                    //文件流关闭
                                    fileOutputStream.close();
                                    qc_iv.setImageBitmap(qrCodeBitmap);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Cached path: decodes the stored JPEG without calling the encoder.
                            Bitmap bm = BitmapFactory.decodeFile(path);
                            qc_iv.setImageBitmap(bm);
                        }
                    }
                }else if (msg.what == AsyncHttpPost.HTTP_FUNC_GETHTML) {
                    JSONArray js = (JSONArray) msg.obj;
                    if (js != null) {
                        String str = js.optString(0, "");
                        // fromHtml turns the markup into styled text. The panel is shown and the
                        // arrow flipped only after a non-null reply, so a failed fetch leaves it
                        // collapsed.
                        tvReport.setText(Html.fromHtml(str));
                        tvReport.setVisibility(View.VISIBLE);
                        ivReportArrow.setImageResource(R.drawable.ic_arrow_up);
                    }
                }else {
                    // The toast text refers to the service code, but it is shown for every what
                    // value not matched above.
                    ToastMaker.showShortToast("获取服务码失败失败。");
                }
            }
        }
    };
}
