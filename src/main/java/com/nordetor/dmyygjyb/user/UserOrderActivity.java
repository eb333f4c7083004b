/*
 * Shows the user's orders. onCreate sets the title and asks AsyncHttpPost for the order list, and
 * the reply is delivered to myorderHandler. For each row array, the handler builds a UserOrder
 * from fixed indexes and then sets a fresh ListViewAdapter on the list. The adapter fills five
 * labelled text views per row, reusing them through a TextViewTag stored on each recycled view.
 */
package com.nordetor.dmyygjyb.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.nordetor.dmyygjyb.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_userorder_list)
public class UserOrderActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;

    ArrayList<UserOrder> userOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("我的订单");

        // Asynchronous; the result comes back only through myorderHandler, so the list stays empty
        // until then.
        AsyncHttpPost.getInstance(myorderHandler).new_myorder();

    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Runs on the main looper so it can touch views. Only what == HTTP_FUNC_ORDERLIST carries the
     * order array. Any other message still reaches the empty check below and shows the no-orders
     * toast unless a list was already built.
     */
    Handler myorderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == AsyncHttpPost.HTTP_FUNC_ORDERLIST) {

                    JSONArray lst = (JSONArray) msg.obj;

                    if (lst != null) {
                        // Each order-list message replaces any earlier list rather than appending
                        // to it.
                        userOrders = new ArrayList<>();

                        for (int i = 0; i < lst.length(); i++) {
                            UserOrder order = new UserOrder();
                            JSONArray item = lst.optJSONArray(i);

                            // Elements 0 and 1 joined by a space; for example, "A" and "B" give "A
                            // B", and two missing values give a single space.
                            order.body = item.optString(0, "") + " " + item.optString(1, "");
                            order.out_trade_no = item.optString(3, "");
                            order.create_time = item.optString(4, "");
                            order.validdate = item.optString(5, "");
                            // -1 when element 8 is missing or not a number.
                            order.setUsertype(item.optInt(8, -1));

                            userOrders.add(order);
                        }
                    }
                }

                if (userOrders != null && userOrders.size() > 0) {
                    // A new adapter is set each time, so the list always shows the latest
                    // userOrders.
                    ListViewAdapter adapter = new ListViewAdapter(getBaseContext(), userOrders);
                    listview.setAdapter(adapter);
                } else {
                    ToastMaker.showLongToast("暂无订单记录");
                }
            }
        }
    };

    private class ListViewAdapter extends SimpleBaseAdapter {
        public ListViewAdapter(Context context, ArrayList<UserOrder> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Holds the row's five text views so that recycled rows skip findViewById.
            TextViewTag textViewTag;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.order_list_item, null);
                TextView tvBody = view.findViewById(R.id.tv);
                TextView tvType = view.findViewById(R.id.tv1);
                TextView tvOrderNo = view.findViewById(R.id.tv2);
                TextView tvBuyDate = view.findViewById(R.id.tv3);
                TextView tvValidDate = view.findViewById(R.id.tv4);
                textViewTag = new TextViewTag(tvBody, tvType, tvOrderNo, tvBuyDate, tvValidDate);
                view.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) view.getTag();
            }

            UserOrder userOrder = (UserOrder) datas.get(position);

            textViewTag.tvBody.setText(userOrder.getBody());
            // The tv1 view holds the payment-type line, filled from getUsertype().
            textViewTag.tvPayType.setText("支付方式：" + userOrder.getUsertype());
            textViewTag.tvOrderNo.setText("订单号：" + userOrder.getOut_trade_no());
            textViewTag.tvBuyDate.setText("购买日期：" + userOrder.getCreate_time());
            textViewTag.tvValidDate.setText("有效期：" + userOrder.validdate);

            return view;
        }

        /**
         * Row ids are simply the positions.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * View holder for one order row; tvPayType receives the view passed as tvType.
     */
    public class TextViewTag {
        public TextView tvBody;
        public TextView tvPayType;
        public TextView tvOrderNo;
        public TextView tvBuyDate;
        public TextView tvValidDate;

        public TextViewTag(TextView tvBody, TextView tvType, TextView tvOrderNo, TextView tvBuyDate, TextView tvValidDate) {
            this.tvBody = tvBody;
            this.tvPayType = tvType;
            this.tvOrderNo = tvOrderNo;
            this.tvBuyDate = tvBuyDate;
            this.tvValidDate = tvValidDate;
        }
    }

    @Override
    protected void initImmersionBar() {
        // The toolbar is treated as the title bar below the status bar, and keyboardEnable adjusts
        // the layout when the soft keyboard opens.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

}
