/*
 * Wraps every call to the learning app's HTTP API: each public request method fills a map of
 * parameters and passes it, with an address and a function id, to setCallback. setCallback adds
 * the shared fields (user, app, time, nonce, signature) and posts them as one JSON body through
 * xUtils. It turns a valid reply into a Message for the handler that was registered when the
 * request was sent. Callers must go through getInstance(handler), which picks the handler and
 * reloads the user id, before calling any request method; replies arrive asynchronously and can
 * come back in any order.
 */
package com.nordetor.dmyygjyb.http;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.util.Transformfunc;
import com.nordetor.dmyygjyb.view.ToastMaker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AsyncHttpPost {
	/**
	 * Each id is sent as "funcid" and returns as Message.what on success, or negated when the
	 * reply body is empty; ids above 100 are refused while the user id is 0, so only ids at or
	 * below 100 work before login.
	 */
	public static final int HTTP_FUNC_GETHTML=96;			//获取h5
	public static final int HTTP_FUNC_APPLOGIN=97;			//APP登录（用户登录）
	public static final int HTTP_FUNC_DOWNLOADUPDATE=99;	//下载更新
	public static final int HTTP_FUNC_LINE=100;				//检查网络链接
	
	public static final int HTTP_FUNC_BOOKS=102;				//获取课本信息
	public static final int HTTP_FUNC_BOOK_STATUS=103;			//更新课本状态
	public static final int HTTP_FUNC_BOOK_TYPE=104;			//获取课本主题分类
	public static final int HTTP_FUNC_BOOK_LIST=105;			//搜索课本
	public static final int HTTP_FUNC_BOOKDETAIL=106;			//课本详情
	public static final int HTTP_FUNC_WXQUERYORDER=107;			//课本查询状态
	public static final int HTTP_FUNC_ALIQUERYORDER=108;		//课本查询状态
	public static final int HTTP_FUNC_WXQUERYPAY=109;			//WX发起支付
	public static final int HTTP_FUNC_ALIQUERYPAY=110;			//ALI发起支付
	public static final int HTTP_FUNC_GETWXCODE=112;			//获取微信扣款码
	public static final int HTTP_FUNC_GETALICODE=113;			//获取支付宝扣款码
	public static final int HTTP_FUNC_COMFIRM_WXPAY=114;		//确认微信码扣款
	public static final int HTTP_FUNC_COMFIRM_ALIPAY=115;		//确认支付宝确认扣款
	public static final int HTTP_FUNC_ORDERLIST=120;			//订单列表
	public static final int HTTP_FUNC_APPINFO=121;				//APP动态信息
	public static final int HTTP_FUNC_WXFINDPAY=122;			//WX查询是否支付
	public static final int HTTP_FUNC_WXCODE=123;				//WX获取二维码
	public static final int HTTP_FUNC_ALIFINDAUTH=124;			//ALI查询是否获得权限
	public static final int HTTP_FUNC_ALIFINDPAY=125;			//ALI查询是否支付
	public static final int HTTP_FUNC_SERVICECODE=126;			//获取验证码
	public static final int HTTP_FUNC_DDCATALOGUE=128;			//歌词列表
	public static final int HTTP_FUNC_STT=129;					//语音打分
	public static final int HTTP_FUNC_WORDUNIT=130;				//单词单元表
	public static final int HTTP_FUNC_WORDLIST=131;				//单词列表
	public static final int HTTP_FUNC_WORDTASK=132;				//通知服务器完成单词任务
	public static final int HTTP_FUNC_TEXTUNIT=133;				//课文单元表
	public static final int HTTP_FUNC_TEXTLIST=134;				//课文列表
	public static final int HTTP_FUNC_TESTUNIT=135;				//测试单元表
	public static final int HTTP_FUNC_TESTLIST=136;				//测试题目表
	public static final int HTTP_FUNC_TESTHISTORY=137;			//测试提交历史记录
	public static final int HTTP_FUNC_SUBMITTEST=138;			//提交测试记录
	public static final int HTTP_FUNC_ADDFAVORITE=141;			//收藏单词
	public static final int HTTP_FUNC_GETQCODE=155;			//获取二维码
	public static final int HTTP_FUNC_PATTERNUNIT=163;			//句型单元表
	public static final int HTTP_FUNC_PATTERNLIST=164;			//句型列表
	public static final int HTTP_FUNC_GETWORDBYID=169;      	//根据单词id返回单词
	public static final int HTTP_FUNC_GAMEWORDS=154;      		//获取游戏所有单词
	public static final int HTTP_FUNC_WORDEXERCISES=170; 		//获取需要分类的题目
	public static final int HTTP_FUNC_GAMEUNIT=153;				//获取一个课本的游戏单元

	public static final int HTTP_FUNC_ACTIVE_BYCODE=111;		//激活码激活
	
	
	/**
	 * serverUrl matches this exact prefix, so every request address below begins with it and can
	 * be moved to another root as a whole.
	 */
	public static final String ApirootUrl="https://api.learnapp.example/v2/";		//服务器根目录

	/**
	 * A request's address: its root ApirootUrl is replaced by the root that the system property
	 * "app.server.root" sets, when one is set (a server on this machine); else it stays as written.
	 */
	public static String serverUrl(String url){
		// With no property set, for example in a normal app run, the address is returned
		// unchanged.
		String root=System.getProperty("app.server.root");
		return TextUtils.isEmpty(root)?url:url.replace(ApirootUrl,root);
	}

	/**
	 * Captured by each request's callback at send time, so changing it later does not redirect
	 * replies already pending.
	 */
	private Handler handler;
	private static AsyncHttpPost instance;//实例
	/**
	 * Both are read once when the single instance is built, so MyApplication must already be
	 * initialised before the first getInstance call.
	 */
	public String m_packagename=MyApplication.getInstance().getApplicationInfo().packageName; 
	public String m_appversion=String.valueOf(Transformfunc.getAppVersionCode(MyApplication.applicationContext)); 
	/**
	 * Rebuilt on every setAsyncHttpPost call, so a login that changes MyApplication.m_User takes
	 * effect at the next getInstance.
	 */
	public String m_userid;
	
	//设置handler，与UI线程交流的通道
	public void setAsyncHttpPost(Handler handler){
		
		this.handler = handler;

		NewUserInfo userInfo=MyApplication.m_User;
		// An id of 0 or below means the in-memory user is not set yet; the saved "UserID" is then
		// copied into m_User itself, and 0 is used when nothing was saved.
		if(userInfo.m_ID<=0) {
			SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("kaouyu", 0);
			userInfo.m_ID = sp.getInt("UserID", 0);
		}
		m_userid=String.valueOf(userInfo.m_ID);
		
	}
	//单例
	public static AsyncHttpPost getInstance(Handler handler){
		
		// There is one shared instance. Each call replaces the handler for the requests sent
		// after it; a request in flight keeps the handler it was sent with.
		if(instance==null){
            instance=new AsyncHttpPost();
		}
        instance.setAsyncHttpPost(handler);
        return instance;
	}
	
	/**
	 * Private so that getInstance is the only way in, which guarantees the handler and user id are
	 * set before a request is built.
	 */
	private AsyncHttpPost(){}


	/** 
	 * 非阻塞式计算结果向UI线程通信,最后一步
	 * @param map
	 * 		参数列表
	 * @param funcid
	 * 		自定义的标识
	 * */	
	private void setCallback(String url,final Map<String,String> map,final int funcid
			,File file,String fileText,final int extra){
		// Gate example: with m_userid "0", wordunits (130) only shows a toast and sends nothing,
		// while transform_login (97) still goes out; no handler message is sent in the refused
		// case.
		if(funcid>100){
			if(Integer.parseInt(m_userid)==0){
				ToastMaker.showShortToast("用户信息无效，请退出App后重试。"+m_userid +":"+funcid);
				return;
			}
		}
		
		// These keys overwrite any caller entries of the same name, so request methods cannot
		// change the user, app, time or funcid fields.
		map.put("userid", m_userid);
		map.put("appid", m_packagename);
		map.put("appversion", m_appversion);
		map.put("api","2");
		// Time is in whole seconds; together with the 8-character nonce it makes each signed body
		// different even when the parameters repeat.
		map.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
		map.put("funcid", String.valueOf(funcid));
		final String randstr=Transformfunc.getNumSmallLetter(8);
		map.put("nonce",randstr);
		// The signature is computed over the map before "signal" is added, so it never covers
		// itself; if Signal throws, the request still goes out with an empty signal.
		String signal="";
		try {
			signal=Transformfunc.Signal(map, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	
		//设置文件上传
		RequestParams params = new RequestParams();
		// The audio file and its text travel as separate multipart fields outside JsonData, so
		// they are not part of the signed map.
		if (file!=null) {
			params.setMultipart(true);
			params.addBodyParameter("AudioScore", file);
			params.addBodyParameter("FileText", fileText);
		}
		map.put("signal",signal);
		// All signed fields go as a single form field holding the whole map as a JSON object.
		params.addBodyParameter("JsonData",JSON.toJSONString(map));

		params.setUri(serverUrl(url));
		// Both timeouts are 30000 ms, so a stalled server produces onError about 30 seconds later.
		params.setReadTimeout(30000); 
		params.setConnectTimeout(30000); 

		// Callbacks run after the post completes; every result path shows a toast or messages the
		// captured handler, so no value is returned to the caller.
		x.http().post(params, new Callback.CacheCallback<String>() {
		
			private boolean hasError = false;
			private String result = null;
			// The handler registered when this request was sent, which its reply goes to.
			private final Handler handler = AsyncHttpPost.this.handler;

			@Override
			public void onSuccess(String callback) {
				
				// A reply is expected as a JSON array: [errcode, errmsg, func, nonce, payload].
				if(!TextUtils.isEmpty(callback)) {
					result=callback;
					JSONArray ary=null;
					try {
						// A body that is not a JSON array ends here with a toast only; the handler
						// gets no message.
						ary=new JSONArray(result);
					} catch (JSONException e2) {
						Toast.makeText(x.app(), "解析数据错误。", Toast.LENGTH_LONG).show();
						e2.printStackTrace();
						return;
					}
					// A missing first element defaults to -1, so an array that lacks an error code
					// is treated as a failure and only errmsg is shown.
					int errcode=ary.optInt(0,-1);
					String errmsg=ary.optString(1,"");
					if(errcode!=0) {
						Toast.makeText(x.app(), errmsg, Toast.LENGTH_LONG).show();
						return;
					}
						int func=ary.optInt(2, 0);
						String serverNonce=ary.optString(3, "");
						// The reply counts only if its func is within five above the sent id and
						// it echoes this request's nonce; for example a request sent with 130
						// accepts func 130 to 135, and a nonce from another request is rejected.
						if(func>=funcid && func<=(funcid+5) && serverNonce.equals(randstr)){
							if(handler!=null){
								Message msg= handler.obtainMessage(func,"");
								// The payload is element 4 only when it is a JSON array; otherwise
								// obj is null and the receiver must allow for that.
								msg.obj= ary.optJSONArray(4);
								// extra is passed through unchanged, letting callers such as
								// audioscore2 tag which item a reply belongs to.
								msg.arg1=extra;
								handler.sendMessage(msg);
							}
						}else{
							// A mismatched func or nonce shows errmsg, which is usually empty here
							// because errcode was 0.
							Toast.makeText(x.app(), errmsg, Toast.LENGTH_LONG).show();
						}
					
					return;
				}

				// An empty body is reported as the negated id, for example -131 for wordlist, with
				// no payload.
				if(handler!=null){
					Message msg= handler.obtainMessage(-funcid,"");
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public boolean onCache(String callback) {
				// Returning false means any cached copy is not used and the network reply is
				// awaited.
				return false;
			}

			@Override
			public void onFinished() {

						if (hasError && result == null) {
								return;
						}
					
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Network and other failures both show the exception text only; the handler
				// receives no message, so screens waiting on a reply must not rely on one.
				hasError = true;
				Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (ex instanceof HttpException) { // 网络错误
				} else { // 其他错误
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {
				// Cancellation is also reported only as a toast, with no handler message.
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();

			}
		});

	}

	//POST登录接口
	public void transform_login(){
		String m_DeviceID=MyApplication.getInstance().m_DeviceID;

	    Map<String, String> map=new HashMap<String, String>();
		map.put("deviceid", m_DeviceID);
		map.put("mobileinfo",Transformfunc.getMobileInfo());
		// Login carries funcid 97, which is at or below 100, so it works before a user id exists
		// and is the route by which one is first obtained.
		map.put("marketid","C");

		setCallback("https://api.learnapp.example/v2/Serve/userlogin2", map,HTTP_FUNC_APPLOGIN, null, "",0);
	}

	public void new_books(int bookid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("marketid","C");
		map.put("bookid",String.valueOf(bookid));

		setCallback("https://api.learnapp.example/v2/bookdata/bookinfo2", map,HTTP_FUNC_BOOKS,null,"",0);
	}
	
	public void new_book_status(String bookid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("bookid",bookid);
		setCallback("https://api.learnapp.example/v2/Transform/book_status", map,HTTP_FUNC_BOOK_STATUS,null,"",0);
	}
    //获取课本主题分类
	public void book_type(){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
		setCallback("https://api.learnapp.example/v2/bookdata/getbooktype", map,HTTP_FUNC_BOOK_TYPE,null,"",0);
	}
	//搜索课本
	public void book_list(String key){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
		map.put("bookname", key);
		map.put("querytype", "1");
		setCallback("https://api.learnapp.example/v2/bookdata/getbooklist", map,HTTP_FUNC_BOOK_LIST,null,"",0);
	}

	//WX查询课本状态
	public void new_wxqueryorder(int bookid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("bookid",String.valueOf(bookid)); 
		setCallback("https://api.learnapp.example/v2/WXpay/querypay", map,HTTP_FUNC_WXQUERYORDER,null,"",0);
	}
	//ALI查询课本状态
	public void new_aliqueryorder(int bookid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("bookid",String.valueOf(bookid)); 
		setCallback("https://api.learnapp.example/v2/ALIpay/querypay", map,HTTP_FUNC_ALIQUERYORDER,null,"",0);
	}

	//课本介绍
	public void bookdetail(String bookid){
		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid", bookid);
		setCallback("https://api.learnapp.example/v2/bookdata/bookdetail", map,HTTP_FUNC_BOOKDETAIL,null,"",0);
	}
	
	//发起支付
	public void payorder(int channel,String bookid,String price_new){
		String m_DeviceID=MyApplication.getInstance().m_DeviceID;

		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid",bookid);
		map.put("marketid","C");
		map.put("deviceid",m_DeviceID);
		map.put("saleprice", String.valueOf(price_new));

		// Channel 0 selects the WX payment endpoint and id 109; any other value, including
		// negatives, selects the ALI endpoint and id 110.
		if(channel==0)
		setCallback("https://api.learnapp.example/v2/WXpay/wxreqpay", map,HTTP_FUNC_WXQUERYPAY,null,"",0);
		else
		setCallback("https://api.learnapp.example/v2/ALIpay/alireqpay", map,HTTP_FUNC_ALIQUERYPAY,null,"",0);

	}
	
	//获取扫码支付码
	public void getwxcode(int bookid,String price_new){
		String m_DeviceID=MyApplication.getInstance().m_DeviceID;

		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid",String.valueOf(bookid));
		map.put("marketid","C");
		map.put("saleprice",price_new);
		map.put("deviceid",m_DeviceID);
		setCallback("https://api.learnapp.example/v2/WXpay/getpaycode", map,HTTP_FUNC_GETWXCODE,null,"",0);
	}
	//获取扫码支付码
	public void getalicode(int bookid,String price_new){
		String m_DeviceID=MyApplication.getInstance().m_DeviceID;

		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid",String.valueOf(bookid));
		map.put("marketid","C");
		map.put("saleprice",price_new);
		map.put("deviceid",m_DeviceID);
		setCallback("https://api.learnapp.example/v2/ALIpay/getpaycode", map,HTTP_FUNC_GETALICODE,null,"",0);
	}
	//确认微信码支付
	public void comfirm_wxcodepay(int bookid,String payid){
		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid",String.valueOf(bookid));
		map.put("marketid","C");
		map.put("tradeno",payid);
		setCallback("https://api.learnapp.example/v2/WXpay/querypay", map,HTTP_FUNC_COMFIRM_WXPAY,null,"",0);
	}
	//确认支付宝支付
	public void comfirm_alicodepay(int bookid,String payid){
		final Map<String, String> map=new HashMap<String, String>();
		map.put("bookid",String.valueOf(bookid));
		map.put("marketid","C");
		map.put("tradeno",payid);
		setCallback("https://api.learnapp.example/v2/ALIpay/querypay", map,HTTP_FUNC_COMFIRM_ALIPAY,null,"",0);
	}
	//我的订单列表
	public void new_myorder(){
		final Map<String, String> map=new HashMap<String, String>();
		setCallback("https://api.learnapp.example/v2/userdata/getpays", map,HTTP_FUNC_ORDERLIST,null,"",0);
	}
	//APP信息
	public void appinfo(){
		final Map<String, String> map=new HashMap<String, String>();
		setCallback("https://api.learnapp.example/v2/Serve/appinfo", map,HTTP_FUNC_APPINFO,null,"",0);
	}

	//微信是否支付
	public void wxfindpay(String payid){
		final Map<String, String> map=new HashMap<String, String>();
		map.put("code",payid);
		setCallback("https://api.learnapp.example/v2/WXpay/findpay", map,HTTP_FUNC_WXFINDPAY,null,"",0);
	}


	public void qrcode(){
		final Map<String, String> map=new HashMap<String, String>();
		setCallback("https://api.learnapp.example/v2/WXpay/qrcode", map,HTTP_FUNC_WXCODE,null,"",0);
	}

	//ALI是否拥有授权
	public void findaliauth(){
		final Map<String, String> map=new HashMap<String, String>();
		setCallback("https://api.learnapp.example/v2/ALIpay/findaliauth", map,HTTP_FUNC_ALIFINDAUTH,null,"",0);
	}
	//ALI是否支付
	public void alifindpay(String aliuserid){
		final Map<String, String> map=new HashMap<String, String>();
		map.put("aliuserid",aliuserid);
		setCallback("https://api.learnapp.example/v2/ALIpay/findpay", map,HTTP_FUNC_ALIFINDPAY,null,"",0);
	}	
	
	//获取调查码
	public void servicecode(){
		NewUserInfo userInfo=MyApplication.m_User;
		String mobileinfo=Transformfunc.getMobileInfo();	
		// A random code in the 100000 to 999999 range is sent with the device and data versions.
		int servcode=Transformfunc.getNum(100000, 999999);
		String m_DeviceID=MyApplication.getInstance().m_DeviceID;
	
		final Map<String, String> map=new HashMap<String, String>();
        map.put("marketid","C");
		map.put("bookid",String.valueOf(userInfo.m_CurBookid));
		map.put("versdk",String.valueOf(Build.VERSION.SDK_INT));
		map.put("verres",String.valueOf(userInfo.m_verResource));
		map.put("verdata",String.valueOf(userInfo.m_verData));
		map.put("mobileinfo",mobileinfo);
		map.put("deviceid",m_DeviceID);
		map.put("servcode",String.valueOf(servcode));
		map.put("innerversion", "10000000");

		setCallback("https://api.learnapp.example/v2/Serve/servicecode", map,HTTP_FUNC_SERVICECODE,null,"",0);
	}

	//语音打分
	public void audioscore(File Audiofile,String fileText){
		Map<String,String> map=new HashMap<String,String>();
		map.put("format","Samr");
		// With extra 0 the handler cannot tell two scoring replies apart; audioscore2 exists to
		// pass a caller value through arg1.
		setCallback("https://api.learnapp.example/v2/Ufiles/audioscore", map,HTTP_FUNC_STT,Audiofile,fileText,0);
	}


	//语音打分
	public void audioscore2(File Audiofile,String fileText,int arg1){
		Map<String,String> map=new HashMap<String,String>();
		map.put("format","Samr");
		setCallback("https://api.learnapp.example/v2/Ufiles/audioscore", map,HTTP_FUNC_STT,Audiofile,fileText,arg1);
	}
	//获取单词单元
	public void wordunits(String bookid){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
	  	map.put("bookid", bookid);

		setCallback("https://api.learnapp.example/v2/bookdata/wordunit2", map,HTTP_FUNC_WORDUNIT,null,"",0);
	}
	//获取单词表
	public void wordlist(String unitid,int exercise){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		// When exercise is 0 or negative only the unit id is sent; otherwise the type list, count
		// and random flags ask for exercise items as well.
		if(exercise>0){
			map.put("exercise", String.valueOf(exercise));
			map.put("type", "(1,2,3,4,5,6)");
			map.put("count", "2");
			map.put("random", "1");
		}
		
		setCallback("https://api.learnapp.example/v2/bookdata/wordlist3", map,HTTP_FUNC_WORDLIST,null,"",0);
	}
	//语音打分任务达成  unitid  当前单元    wordid 当前单词
	public void completed_task1(String unitid,String wordid,String excount,String examplescore){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		map.put("wordid", wordid);
		map.put("excount", excount);
		map.put("examplescore", examplescore);
		// The three completed_task methods share endpoint and id 132 and differ only in the score
		// key (examplescore, readscore, writescore), so their replies reach the handler with the
		// same what value.
		setCallback("https://api.learnapp.example/v2/Transform/word_task", map,HTTP_FUNC_WORDTASK,null,"",0);
	}
		
	//录音单词达成  unitid  当前单元    wordid 当前单词
	public void completed_task2(String unitid,String wordid,String excount,String readscore){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		map.put("wordid", wordid);
		map.put("excount", excount);
		map.put("readscore", readscore);
		setCallback("https://api.learnapp.example/v2/Transform/word_task", map,HTTP_FUNC_WORDTASK,null,"",0);
	}
	
	//书写单词达成  unitid  当前单元    wordid 当前单词
	public void completed_task3(String unitid,String wordid,String excount,String writescore){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		map.put("wordid", wordid);
		map.put("excount", excount);
		map.put("writescore", writescore);
		setCallback("https://api.learnapp.example/v2/Transform/word_task", map,HTTP_FUNC_WORDTASK,null,"",0);
	}
	
	//获取课文单元
	public void textunits(String bookid){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
		map.put("bookid", bookid);
		setCallback("https://api.learnapp.example/v2/bookdata/textbookunit", map,HTTP_FUNC_TEXTUNIT,null,"",0);
	}
	//获取课文列表
	public void sentancelist(String unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		setCallback("https://api.learnapp.example/v2/bookdata/sentancelist", map,HTTP_FUNC_TEXTLIST,null,"",0);
	}
	
	//获取试题单元
	public void testunits(String bookid){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
		map.put("bookid", bookid);
		setCallback("https://api.learnapp.example/v2/exerdata/exerunit", map,HTTP_FUNC_TESTUNIT,null,"",0);
	}
	//获取试题列表
	public void get_testlist(String unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		// Asks for 20 randomly chosen questions of the listed types; the type list is sent as a
		// literal string.
		map.put("count", "20");
		map.put("typelist", "(1,2,3,4,5,6)");
		map.put("random", "1");
		setCallback("https://api.learnapp.example/v2/exerdata/exerlist", map,HTTP_FUNC_TESTLIST,null,"",0);
	}
	//获取试题提交历史记录
	public void testhistory(String unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		setCallback("https://api.learnapp.example/v2/exerdata/getexerrecord", map,HTTP_FUNC_TESTHISTORY,null,"",0);
	}
	//提交试题记录
	public void submittest(String bookid,String unitid,String answers,String score,String usetimes,String rightrate){
		Map<String,String> map=new HashMap<String,String>();
		map.put("bookid",bookid);
		map.put("unitid", unitid);
		map.put("score", score);
		map.put("usetimes", usetimes); //答题用时
		map.put("rightrate", rightrate);//答题正确率
		map.put("answers", answers);//答题记录
		// The answers string is placed into the map as given; submittest applies no checks to any
		// of its arguments.
		setCallback("https://api.learnapp.example/v2/exerdata/submitjsontest", map,HTTP_FUNC_SUBMITTEST,null,"",0);
	}

	//获取游戏单元
	public void gameunits(String bookid,int gametype){
		Map<String,String> map=new HashMap<String,String>();
        map.put("marketid","C");
		map.put("bookid", bookid);
		map.put("gametype", String.valueOf(gametype));
		setCallback("https://api.learnapp.example/v2/game/gameunit", map,HTTP_FUNC_GAMEUNIT,null,"",0);
	}



	//获取游戏所有单词
	public void gamewords(String unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		setCallback("https://api.learnapp.example/v2/game/gameword", map,HTTP_FUNC_GAMEWORDS,null,"",0);
	}

	
	
	//获取二维码
	public void service_qcode(){
		Map<String,String> map=new HashMap<String,String>();
		setCallback("https://api.learnapp.example/v2/Ufiles/getqcode", map,HTTP_FUNC_GETQCODE,null,"",0);
	}
	
	//句型主题
	public void patternunit(String bookid){
		Map<String,String> map=new HashMap<String,String>();
		 map.put("marketid","C");
		  map.put("bookid", bookid);
		setCallback("https://api.learnapp.example/v2/Lesson/patternunit", map,HTTP_FUNC_PATTERNUNIT,null,"",0);
	}
	//获取句型列表
	public void patternlist(String unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("unitid", unitid);
		setCallback("https://api.learnapp.example/v2/Lesson/patternlist", map,HTTP_FUNC_PATTERNLIST,null,"",0);
	}
	//获取html
	public void gethtml(String url)
	{
		Map<String,String> map=new HashMap<String,String>();
		map.put("filename",url);
		setCallback("https://api.learnapp.example/v2/Ufiles/gethtml", map,HTTP_FUNC_GETHTML,null,"",0);
	}

	//添加单词收藏
	public void addfavorite(int bookid,String wordid,int wordtype,int unitid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("wordtype",String.valueOf(wordtype));
		map.put("wordid",wordid);
		map.put("unitid",String.valueOf(unitid));
		map.put("bookid",String.valueOf(bookid));
		setCallback("https://api.learnapp.example/v2/wordbook/addword", map,HTTP_FUNC_ADDFAVORITE,null,"",0);
	}

	//取词详情
	public void GetWord_ByID(String wordid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("wordid",wordid);
		setCallback("https://api.learnapp.example/v2/bookdata/oneword", map,HTTP_FUNC_GETWORDBYID,null,"",0);
	}

	//按类型获取单词表
	public void WordExercises(String wordid){
		Map<String,String> map=new HashMap<String,String>();
		map.put("wordid",wordid);
		// Asks for exercises of the listed types for one word; count "0" and random "0" go to the
		// server as written.
		map.put("type", "(4,8,17)");
		map.put("count", "0");
		map.put("random", "0");
		setCallback("https://api.learnapp.example/v2/exerdata/wordexercises", map,HTTP_FUNC_WORDEXERCISES,null,"",0);
	}
}
