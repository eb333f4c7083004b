/*
 * Builds the user-centre screen from user and book JSON stored through SharedUtils. It fills a
 * menu list whose entries depend on the stored free flag. Tapping an entry opens an activity by
 * class name, opens a signed download link, or sends a WeChat webpage share. When the shared
 * user's check status is false, it writes a QR-code image to app storage and shows it in a second,
 * one-row list. The exit and account-removal buttons each ask for confirmation and then close the
 * app through MyApplication.
 */
package com.nordetor.dmyygjyb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.QRCodeEncoder;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.entity.AppShare;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.user.UserCenterItem;
import com.nordetor.dmyygjyb.user.UserInfo;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.util.Transformfunc;
import com.nordetor.dmyygjyb.view.BaseDialog;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_user_center)
public class HomeMyActivity extends BaseActivity {
	@ViewInject(R.id.logo_iv) private ImageView logo_iv;
	@ViewInject(R.id.name_tv) private TextView name_tv;
	private ImageOptions imageOptions;
	@ViewInject(R.id.left_ll) private LinearLayout left_ll;
	@ViewInject(R.id.title_tv) TextView title_tv;
	@ViewInject(R.id.version_tv) private TextView version_tv;
	@ViewInject(R.id.listview) ListViewForScrollView listview;
	@ViewInject(R.id.listview2) ListViewForScrollView listview2;
	@ViewInject(R.id.logout_bt) private Button logout_bt;
	@ViewInject(R.id.useroff_bt) private Button useroff_bt;
	/**
	 * Insertion order in initData is the on-screen order of the menu rows.
	 */
	private ArrayList<UserCenterItem> UserCenterItems;
	private UserInfo userInfo;
	private Book book;
	private ListViewAdapter listViewAdapter;
	/**
	 * Read once when the activity is constructed; the share branch in ListViewAdapter writes
	 * m_WXstate on this same application-wide object.
	 */
	private final NewUserInfo myuser= MyApplication.m_User;
	@Override
	protected void initData() {
		super.initData();
		title_tv.setText("个人中心");
		// The 40dp radius is half the 80dp side, so the avatar is drawn as a circle; a failed load
		// shows the launcher icon instead.
		imageOptions = new ImageOptions.Builder()
				.setSize(DensityUtil.dip2px(80), DensityUtil.dip2px(80))
				.setRadius(DensityUtil.dip2px(40))
				.setImageScaleType(ImageView.ScaleType.FIT_XY)
				.setFailureDrawableId(R.mipmap.ic_launcher)
				.build();
		version_tv.setText(String.format (Locale.getDefault(),"版本：%s  V%s","com.nordetor.dmyygjyb","1.0.0"));
		// Here the parsed book is only used to replace a null publisher or grade with an empty
		// string.
		String bookinfo = SharedUtils.getBook(HomeMyActivity.this);
		book = JSON.parseObject(bookinfo, Book.class);
		String userinfo = SharedUtils.getUser(HomeMyActivity.this);
		// Any stored value other than 1 becomes 0, so 0, 2 or -1 all count as not free and add the
		// extra menu rows.
		final int free =(SharedUtils.getIfFree(HomeMyActivity.this)==1?1:0);
		// With an empty stored user nothing below runs: the name stays unset and neither list gets
		// an adapter.
		if (!userinfo.equals("")) {
			userInfo = JSON.parseObject(userinfo, UserInfo.class);
			x.image().bind(logo_iv, userInfo.getHeadimgurl(), imageOptions,null);
			// For user id 12 and book id 3 the label reads "C12-B3".
			StringBuilder bookname =new StringBuilder("C");
			bookname.append(userInfo.getId()).append("-B").append(userInfo.getBook_id());
			name_tv.setText(bookname.toString());
			UserCenterItems = new ArrayList<>();
			// With free == 0 the menu ends up with ten rows; with free == 1 only six (settings,
			// cache, agreement, privacy, contact, download).
			if (free==0) {
				final UserCenterItem item0 = new UserCenterItem();
				item0.setTitle("APP激活");
				item0.setTitle2("");
				item0.setClassname("com.nordetor.dmyygjyb.alipay.PayDemoActivity");
				item0.setImgid(R.mipmap.user_active);
				UserCenterItems.add(item0);
			}
			if(book.getPublisher() == null){
				book.setPublisher("");
			}
			if(book.getGrade() == null){
				book.setGrade("");
			}
			if (free==0) {
				final UserCenterItem item2 = new UserCenterItem();
				item2.setTitle("我的订单");
				item2.setTitle2("");
				item2.setClassname("com.nordetor.dmyygjyb.user.UserOrderActivity");
				item2.setImgid(R.mipmap.user_order);
				UserCenterItems.add(item2);

				final UserCenterItem item5 = new UserCenterItem();
				item5.setTitle("重新登录");
				item5.setTitle2("");
				item5.setClassname("com.nordetor.dmyygjyb.user.ReloginActivity");
				item5.setImgid(R.mipmap.user_zy);
				UserCenterItems.add(item5);
			}
			final UserCenterItem item6 = new UserCenterItem();
			item6.setTitle("用户练习音频设置");
			item6.setTitle2("");
			item6.setClassname("com.nordetor.dmyygjyb.set.SettingsActivity");
			item6.setImgid(R.mipmap.user_lx_audio);
			UserCenterItems.add(item6);

			final UserCenterItem item7 = new UserCenterItem();
			item7.setTitle("清除缓存");
			item7.setTitle2("");
			item7.setClassname("com.nordetor.dmyygjyb.set.ClearActivity");
			item7.setImgid(R.mipmap.user_clear);
			UserCenterItems.add(item7);

			final UserCenterItem item3 = new UserCenterItem();
			item3.setTitle("用户服务协议");
			item3.setTitle2("");
			item3.setClassname("com.nordetor.dmyygjyb.user.UserXieyiActivity");
			item3.setImgid(R.mipmap.user_xy);
			UserCenterItems.add(item3);

			final UserCenterItem item4 = new UserCenterItem();
			item4.setTitle("用户隐私政策");
			item4.setTitle2("");
			item4.setClassname("com.nordetor.dmyygjyb.user.UserYinsiActivity");
			item4.setImgid(R.mipmap.user_ys);
			UserCenterItems.add(item4);

			final UserCenterItem item8 = new UserCenterItem();
			item8.setTitle("联系我们");
			item8.setTitle2("");
			item8.setClassname("com.nordetor.dmyygjyb.user.ContactUsActivity");
			item8.setImgid(R.mipmap.user_about);
			UserCenterItems.add(item8);

			// No class name is set, so a tap on this row falls through to the link branch in the
			// click handler.
			final UserCenterItem item10 = new UserCenterItem();
			item10.setTitle("下载更新");
			item10.setTitle2("");
			item10.setImgid(R.mipmap.user_download);

			// The nonce goes into the parameter map that Transformfunc.Signal turns into the query
			// string appended below.
			String nonce = Transformfunc.getNumSmallLetter(6);
			Map<String, String> params = new HashMap<>();
			params.put("innerversion", "10000000");
			params.put("appid", MyApplication.getInstance().getApplicationInfo().packageName);
			params.put("userid", String.valueOf(myuser.m_ID));
			params.put("appversion", String.valueOf(Transformfunc.getAppVersionCode(MyApplication.getInstance())));
			params.put("funcid", String.valueOf(AsyncHttpPost.HTTP_FUNC_DOWNLOADUPDATE));
			params.put("nonce", nonce);
			String httpstr="";
			// If signing throws, httpstr stays empty and the row links to the base download
			// address with no query.
			try {
				httpstr= Transformfunc.Signal(params, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String httpUrl="https://app.company.example/Ufiles/downloadmax";
			StringBuilder sb= new StringBuilder(httpUrl);
			item10.setLink(sb.append(httpstr).toString());
			UserCenterItems.add(item10);
			// This row has neither class name nor link, so a tap reaches the share branch only
			// because its title equals the string compared in getView; the two texts must change
			// together.
			if (free==0) {
				final UserCenterItem item11 = new UserCenterItem();
				item11.setTitle("推荐给朋友");
				item11.setTitle2("");
				item11.setImgid(R.mipmap.user_app);
				UserCenterItems.add(item11);

			}
			listViewAdapter = new ListViewAdapter(HomeMyActivity.this, UserCenterItems);
			listview.setAdapter(listViewAdapter);
			// When m_checkstatus is true, listview2 never gets an adapter, so the share card stays
			// empty.
			if(!myuser.m_checkstatus){
				ArrayList<AppShare> datas= new ArrayList<>();
				final AppShare item= new AppShare();
				item.setInfo(getString(R.string.app_name)+"App");
				item.setPhoto("");
				//生成二维码图片并保存到本地
				File file;
				try {
					// The same path is rebuilt in ListViewAdapter2.getView; both must change
					// together.
					String rootpath = getApplicationContext().getFilesDir()+ "/img_" + "appqcode.jpg";
					file = new File(rootpath);
					// The image is written only when no file exists yet, so a changed QR content
					// has no effect until the old file is removed.
					if (!file.exists()) {
						if (file.createNewFile()) {
							String content = "https://app.company.example/Ufiles/wxlink?appid=com.nordetor.dmyygjyb&source=com.nordetor.dmyygjyb";
							// A 300-pixel black QR code of the share address, with the launcher
							// icon passed as the centre logo.
							Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(content, 300, Color.BLACK,
									BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
							FileOutputStream out = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
						}
					}
				} catch (IOException e) {
					// A part-written image is removed, so the next visit writes it again.
					new File(getApplicationContext().getFilesDir()+ "/img_" + "appqcode.jpg").delete();
				}
				// The single AppShare row carries only the caption; its image is read from the QR
				// file in ListViewAdapter2.
				datas.add(item);
				ListViewAdapter2 listViewAdapter2 = new ListViewAdapter2 (HomeMyActivity.this, datas);
				listview2.setAdapter(listViewAdapter2);
			}
		}
	}
	@Override
	protected void initView() {
		super.initView();
	}

	@Override
	protected void setListener() {
		super.setListener();
		// Exit asks for confirmation first; only the confirm button calls AppExit, and cancel just
		// closes the dialog.
		logout_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseDialog.getDialog(HomeMyActivity.this,"退出App", "确定要退出吗",
						null, "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								MyApplication.getInstance().AppExit();
							}
						}, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});

		useroff_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming clears everything SharedUtils stores for this context before the app
				// exits.
				BaseDialog.getDialog(HomeMyActivity.this,"注销账号", "将删除用户所有信息及学习激活记录等，并退出应用，确定要注销账号吗",
						null, "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SharedUtils.clearAll(HomeMyActivity.this);
								// The no-argument Handler posts to the looper of the clicking
								// (main) thread, so the exit runs about 1000 ms after the clear.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										MyApplication.getInstance().AppExit();
									}
								},1000);

							}
						}, "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});

		// The top-left area works as a back button and only finishes this activity.
		left_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void initImmersionBar() {
		//设置共同沉浸式样式
		ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
	}
	/**
	 * Renders UserCenterItem rows and decides what a tap does for each one.
	 */
	private class ListViewAdapter extends SimpleBaseAdapter {
		public ListViewAdapter(Context context, ArrayList<UserCenterItem> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewTag tag;
			// New rows cache their four child views in a TextViewTag; recycled rows reuse it
			// instead of searching the layout again.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.userceter_list_item, null);
				final TextView textView = convertView.findViewById(R.id.tv);
				final TextView textView2 = convertView.findViewById(R.id.tv2);
				final TextView textView3 = convertView.findViewById(R.id.tv3);
				final ImageView imageView = convertView.findViewById(R.id.icon_iv);
				tag = new TextViewTag(textView, textView2, textView3,imageView);
				convertView.setTag(tag);
			}else {
				tag = (TextViewTag) convertView.getTag();
			}
			final UserCenterItem item = (UserCenterItem) datas.get(position);
			tag.textView.setText(item.getTitle());
			tag.textView2.setText(item.getTitle2());
			// The third text is reset explicitly, so a recycled row that showed one earlier does
			// not keep it for an item without it.
			if(item.getTitle3()!=null&&!item.getTitle3().equals("")){
				tag.textView3.setText(item.getTitle3());
				tag.textView3.setVisibility(View.VISIBLE);
			}else{
				tag.textView3.setText("");
				tag.textView3.setVisibility(View.GONE);
			}
			tag.imageView.setImageResource(item.getImgid());
			//点击事件
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Order of precedence: a class name starts that activity, otherwise a link
						// opens in a viewer, otherwise only the exact share title triggers WeChat.
						if(item.getClassname()!=null&&!item.getClassname().equals("")){
							Class<?> czz = Class.forName(item.getClassname());
							startActivity(new Intent(HomeMyActivity.this,czz));
						}else  if(item.getLink()!=null&&!item.getLink().equals("")){
							Uri uri = Uri.parse(item.getLink());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else if (item.getTitle().equals("推荐给朋友")) {
							// The WeChat API is created and registered with DataSave.wx_app_id on
							// each tap before the request is sent.
							IWXAPI weixin = WXAPIFactory.createWXAPI(HomeMyActivity.this, DataSave.wx_app_id , true);
							weixin.registerApp(DataSave.wx_app_id);

							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = "https://mp.weixin.qq.com/mp/homepage?__biz=EXAMPLE_BIZ_ID&hid=22&sn=EXAMPLE_SN";
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = "推荐下载 ";
							msg.description = "推荐下载" + getString(R.string.app_name) + "App";
							//消息体的预览图片
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
							// The launcher icon is scaled to 96 by 96 pixels and used as the share
							// preview thumbnail.
							Bitmap thumb = Bitmap.createScaledBitmap(bmp, 96, 96, true);
							// true makes bmpToByteArray recycle the scaled thumbnail once its
							// bytes are taken.
							msg.thumbData = bmpToByteArray(thumb, true);  //设置缩略图
							// A fresh "Share" tag followed by eight characters from Transformfunc
							// is stored on the shared user object before each send.
							myuser.m_WXstate="Share"+Transformfunc.getNumSmallLetter(8);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("webpage");
							/*WXSceneSession是分享到微信好友
							 WXSceneTimeline是分享到微信朋友圈
							 WXSceneFavorite是添加到微信收藏
							 */
							req.scene = SendMessageToWX.Req.WXSceneSession;
							req.message = msg;
							weixin.sendReq(req);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
		/**
		 * Prefixes the current millisecond count with the type, e.g. "webpage" plus the millis,
		 * giving each request a distinct transaction id; a null type yields the millis alone.
		 */
		private String buildTransaction(final String type) {
			return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		}
		/**
		 * Compresses to PNG, where the quality value is ignored, then recycles only after
		 * compression has finished, because a recycled bitmap can no longer be compressed.
		 */
		private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
			if (needRecycle) {
				bmp.recycle();
			}

			byte[] result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
	}
	/**
	 * View holder used by both adapters; the second adapter fills only the first text and the
	 * image.
	 */
	public class TextViewTag {
		public TextView textView;
		public TextView textView2;
		public TextView textView3;
		public ImageView imageView;
		public TextViewTag(TextView textView,TextView textView2,TextView textView3,ImageView imageView){
			super();
			this.textView = textView;
			this.textView2 = textView2;
			this.textView3 = textView3;
			this.imageView = imageView;
		}
	}
	/**
	 * Shows the AppShare rows, whose picture comes from the QR-code file rather than from the
	 * item.
	 */
	private class ListViewAdapter2 extends SimpleBaseAdapter {
		public ListViewAdapter2(Context context, ArrayList<AppShare> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewTag tag;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.userceter_list_item2, null);
				final TextView textView = convertView.findViewById(R.id.tv);
				final TextView textView2 = convertView.findViewById(R.id.tv2);
				final TextView textView3 = convertView.findViewById(R.id.tv3);
				final ImageView imageView = convertView.findViewById(R.id.icon_iv);
				tag = new TextViewTag(textView, textView2, textView3,imageView);
				convertView.setTag(tag);
			}else {
				tag = (TextViewTag) convertView.getTag();
			}
			final AppShare item = (AppShare) datas.get(position);
			tag.textView.setText(item.getInfo());
			// The file is decoded again on every bind; if it is missing or unreadable, decodeFile
			// returns null and the image view is left empty.
			String rootpath = getApplicationContext().getFilesDir()+ "/img_" + "appqcode.jpg";
			tag.imageView.setImageBitmap(BitmapFactory.decodeFile(rootpath));
			return convertView;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}
}
