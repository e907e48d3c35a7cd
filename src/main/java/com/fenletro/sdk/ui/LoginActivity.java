/*
 * Runs the SDK's account screens inside one activity by swapping layouts with setContentView:
 * quick login from saved accounts, a login form, registration, password change and a password-help
 * page. Each network call goes through HttpManagerImpl, and its callback turns the JSON reply into
 * a numbered Message for mHandler. mHandler then updates the UI and saves the account, and it
 * finishes the activity after a login or registration succeeds. Saved accounts are kept
 * oldest-first in memberBaseInfos and mirrored to SharedPreferences as encoded name/password
 * pairs. All screens share mAccount, mPassword (the value sent to the server) and mTempPs (the
 * plain form that is shown, checked and saved), so each screen's view setup must run before its
 * listeners are attached.
 */
package com.fenletro.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.sdk.model.UserInfo;
import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.Response.ResponseCode;
import com.fenletro.sdk.net.httpImpl.HttpManagerImpl;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.ui.base.BaseListAdapter;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;
import com.fenletro.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用于处理登入账号
 */
public class LoginActivity extends Activity {
	
	private EditText mAccountEdit;
	
	private EditText mPasswordEdit;
	
	private TextView mChangePs;
	
	private Button mLoginbtn;
	
	private Button mRegistbtn;
	
	/**
	 * Filled from the form, the chosen saved account, or the "code" field of a server reply.
	 */
	private String mAccount;// 账号
	
	/**
	 * Holds the MD5 of mTempPs before a request, or the "password" field copied from a server
	 * reply.
	 */
	private String mPassword;// 密码
	
	/**
	 * doLogin tests this field, not its password argument, for emptiness, so it must be set before
	 * any login request.
	 */
	private String mTempPs;//密码的明文
	
	private String mAppId;	// 应用的ID
	
	private String mNotifyUrl;	// 回调的URL
	
	/**
	 * Static handle to the live activity; onDestroy clears it only when it still points at this
	 * instance.
	 */
	public static LoginActivity instance =null;
	
	private static final String TAG="LoginActivity";
	
	private Button mBackbtn;
	
	private EditText mNewPasswordText;//修改密码时输入新密码
	
	private TextView mOldPasswordText;
	
	private TextView mAccountText;
	
	private Button mChangeSubmitBtn;
	
	private TextView mChangeBackBtn;
	
	private TextView mQuickLogin; 
	
	private TextView mFindPs; 
	
	private Button mQuickLoginbtn;
	
	private Button mChooseOtherAccountbtn;
	
	private IHttpListener mHttpListener;
	
	private ListView mAccountListView;
	
	private LoginAccountAdapter mListAdapter;
	
	private TextView mKefuBackBtn;
	
	private Button mCallKefu;
	
	private TextView mLine;

	/**
	 * Row index in the reversed account list: 0 is the most recently saved account, which is also
	 * the preselected one.
	 */
	private int cur_pos = 0;//快速登录用的，可以设置默认为 0
	
	/**
	 * Rows for the quick-login list, one map per account under key "user_code", newest first.
	 */
	private ArrayList<HashMap<String, String>> mListAdapterData;
	
	/**
	 * Comma-separated "name/password" pairs taken from the session; the literal text "null" is
	 * treated as no data.
	 */
	private String mOldUserInfo; // 所有在本机登录过的老用户（通过把用户密码按sp存储）

    /**
     * When true, the login form is pre-filled and initLoginData neither switches to quick login
     * nor auto-registers.
     */
    private boolean mIsChooseOther;//查看其他账号时没有快速登入

	/**
	 * Ordered oldest first; checkUser moves a re-saved account to the end, so the last element is
	 * always the newest.
	 */
	private List<UserInfo> memberBaseInfos; // 用户表对象 暂时存储的

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content is set.
		super.onCreate(savedInstanceState);
		
		// 表示应用处于全屏幕模式，不显示标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
				"lewan_login_layout"));
		// 获取相关参数
		Session session = Session.getSession();
		// Outer listener taken from the session and passed on to the login and register requests.
		mHttpListener =	(IHttpListener)session.get("httpListener");
		instance = this;
		mAppId = (String) session.get("app_id");
		mOldUserInfo = (String)session.get("old_userInfo");
		mNotifyUrl = (String) session.get("notify_url");
		String channel_id = getResources().getString(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_channel_id"));
		// Publishes the channel id from the string resources so later session users can read it.
		session.put("channel_id", channel_id);
		// initLoginView may already replace the layout with the quick-login screen;
		// onLoginViewclick still binds to the login-form views it found before that.
		initLoginView();
		onLoginViewclick();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps a newer instance's reference when an older one is destroyed after it.
		if (instance == this) {
			instance = null;
		}
	}
	
	/**
	 * Receives results posted from the HTTP callbacks; because it is created on the UI thread,
	 * every case here may touch views.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Login succeeded: the account is saved with the plain password in mTempPs, not the
			// reply's password, and then the first-run flag is cleared in a separate preferences
			// file.
			case 3:
				JSONObject dataJson = (JSONObject) msg.obj;

					try {
						
						mAccount = dataJson.getString("code");
						mPassword = dataJson.getString("password");
						System.out.println(mAccount);
						saveSPMember(mAccount, mTempPs);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					SharedPreferences sharedPreferences= getSharedPreferences("olduserInfo", MODE_PRIVATE); 
				    Editor editor = sharedPreferences.edit();
				    editor.putBoolean("isFirstLwSDK", false); // 登入成功，把 isFirstLwSDK 重新置为false

				    editor.commit(); 
				
				    finish(); // 登入成功
			break;

			// Login rejected by the server (success not "true") or its reply could not be parsed.
			case 4:
				showToast("登陆失败");
				break;
			// Auto-registration succeeded: the form shows the generated account, and mTempPs takes
			// the account code, which is what gets shown and saved as the password.
			case 5:

				JSONObject dataJson2 = (JSONObject) msg.obj;
				try {
					
					mAccount = dataJson2.getString("code");
					mPassword = dataJson2.getString("password");
					mAccountEdit.setText(mAccount);
					mTempPs=mAccount;
					mPasswordEdit.setText(mTempPs);
					saveSPMember(mAccount, mTempPs);
				
				} catch (JSONException e2) {
					
				}
				break;
			// Auto-registration (6) or registration (14) was refused; the server's "msg" field is
			// shown as is.
			case 6:
			case 14:
				
				
				JSONObject dataJson3 = (JSONObject) msg.obj;

				try {
					
					showToast(String.valueOf(dataJson3.get("msg")));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, " zhuc 失败");
				break;
			// Password change succeeded: the account is saved with the new plain password, and the
			// screen returns to the login layout. initLoginView may move on to quick login again
			// when saved accounts exist.
			case 7:
				
				JSONObject dataJson4 = null;//密码的修改
				try {
					
					dataJson4 = (JSONObject) msg.obj;
					
					mAccount = dataJson4.getString("code");
					mPassword = dataJson4.getString("password");
					mAccountEdit.setText(mAccount);
					mPasswordEdit.setText(mTempPs);
					Log.i(TAG, " xiugai mima "+" 成功");
					saveSPMember(mAccount, mTempPs);

					// 回到登陆界面
					setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
							"lewan_login_layout"));
					initLoginView();
					onLoginViewclick();
				
				} catch (JSONException e) {
				}
				break;
			case 8:
				showToast("密码修改失败");
				break;
			// doLogin here sees the mTempPs that doRegister already set, so its emptiness check
			// passes. finish is called right after the request starts, without waiting for its
			// reply.
			case 13:// 注册成功的消息：注册成功时，登录这个账号
				 JSONObject dataJson6 = null;
				try {
					
					dataJson6 = (JSONObject)msg.obj;
					// 获得用户名和密码
					mAccount = dataJson6.getString("code");
					mPassword = dataJson6.getString("password");
					doLogin(mAccount, mPassword);
					Log.i(TAG, " zhuc 成功");
					saveSPMember(mAccount, mTempPs);
					finish();

				} catch (JSONException e) {
				}
				break;
			// The request failed at the transport level, or a register or auto-register reply
			// could not be parsed.
			case 15:
				showToast("服务器连接失败");
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Binds the quick-login screen; initQuickLoginLayout must run first so the buttons, list and
	 * adapter exist.
	 */
	private void onQuickLoginViewClick()
	{
		
		// 快速登录按钮
		mQuickLoginbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.i(TAG, " mQuickLoginbtn");
				// Uses the account selected in initQuickLoginLayout or by the latest list tap.
				doLogin(mAccount,mPassword);
			}
			
		});
		
		mChooseOtherAccountbtn.setOnClickListener(new View.OnClickListener(){
			
			
			@Override
			public void onClick(View arg0) {
				// Set before initLoginView so the form is pre-filled with the selected account and
				// initLoginData does not send the user straight back here.
				mIsChooseOther=true;
				setContentView(FileUtil.getResIdFromFileName( LoginActivity.this, "layout",
						"lewan_login_layout"));
				initLoginView();
				onLoginViewclick();
				
			}
		});
		
		mAccountListView.setOnItemClickListener(new ListView.OnItemClickListener(){


			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// 列表按倒序显示，所以要换算回原来的下标
				mAccount = memberBaseInfos.get(memberBaseInfos.size() - pos - 1).getCode();

				mTempPs = memberBaseInfos.get(memberBaseInfos.size() - pos - 1).getPassword();

				// The stored password is plain, so it is hashed again here in the same way as a
				// typed one.
				mPassword = MD5.md5(mTempPs);
				
				cur_pos = pos;
				Log.i(TAG, "cur_pos=="+cur_pos);
				// Forces every row to redraw so the check image moves to the new cur_pos.
				mListAdapter.notifyDataSetInvalidated();
				
			}
			
		});
	}
	
	private void initQuickLoginLayout()
	{
		mQuickLoginbtn = (Button)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_quick_login_btn"));
		
		mChooseOtherAccountbtn = (Button)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_otheraccout_btn"));
		
		mAccountListView = (ListView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_login_acount_list"));
		TextView tip = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"tip"));
		TextView notify =(TextView) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_text_notify"));

		mQuickLoginbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_quick_chosen_account"));
		mChooseOtherAccountbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_quick_other_account"));
		tip.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_quick_tip"));
		
		notify.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_notify_text"));
		
		
		// 相关的数据处理
		mListAdapterData = new ArrayList<HashMap<String,String>>(); // 页面显示的数据信息

		// Walks backwards so the newest account becomes row 0.
		for (int i =memberBaseInfos.size()-1; i >=0; i--) {
			
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("user_code", memberBaseInfos.get(i).getCode());
				mListAdapterData.add(
						map);
				Log.i(TAG, "i==" +i+"  "+memberBaseInfos.get(i).getCode());
				
			}

		// Preselects the newest account, which matches cur_pos 0; with an empty list the previous
		// mAccount and passwords stay unchanged.
		if (memberBaseInfos.size()>0) {
			mAccount=memberBaseInfos.get(memberBaseInfos.size()-1).getCode();
			
			mTempPs =memberBaseInfos.get(memberBaseInfos.size()-1).getPassword();
			
			mPassword = MD5.md5(mTempPs);
			cur_pos = 0;
		}	
			
		// The adapter is created once and reused each time the quick-login layout is rebuilt.
		if (mListAdapter==null) {
			mListAdapter = new LoginAccountAdapter();
		}
		mListAdapter.setData(mListAdapterData);
		mAccountListView.setAdapter(mListAdapter);
		mAccountListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Reads its row text from mListAdapterData and its selection from cur_pos, both fields of the
	 * activity.
	 */
	private class LoginAccountAdapter extends BaseListAdapter
	{

		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated only when there is no view to recycle; recycled rows keep their
			// holder in the view tag.
			if (convertView==null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
				convertView = inflater.inflate(FileUtil.getResIdFromFileName(LoginActivity.this,
						"layout", "lewan_login_acount_list_item"), null);
				
				holder.layoutItem =(LinearLayout) convertView.findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
						"id", "login_account_list_item"));
				holder.account =(TextView) convertView.findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
						"id", "lewan_quick_acount"));
				holder.chooseImg=(ImageView) convertView.findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
						"id", "login_quick_select_img"));
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.account.setText(mListAdapterData.get(position).get("user_code"));
			// Both branches set visibility, because a recycled row may still show the check image
			// from an earlier position.
			if (position==cur_pos) {
				holder.chooseImg.setVisibility(View.VISIBLE);
			}else {
				holder.chooseImg.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}
	
	private final class ViewHolder
	{
		private LinearLayout layoutItem;
		private TextView account;
		private ImageView chooseImg;
	}
	
	/**
	 * 初始化登录界面
	 */
	private void initLoginView() {

		mLoginbtn = (Button) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_login_btn"));
		mRegistbtn = (Button) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_regist_btn"));
		mAccountEdit = (EditText) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_account_input"));
		mPasswordEdit = (EditText) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_ps_input"));
		mChangePs = (TextView) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_change_ps"));
		mFindPs = (TextView) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_find_ps"));
		mQuickLogin =  (TextView) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_quick_login"));
		mLine =  (TextView) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_line"));
		TextView notify =(TextView) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_text_notify"));
		mLoginbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_login_btn"));
		mRegistbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_regist_btn"));
		mChangePs.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_changePs_btn"));
		mFindPs.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_findPs_btn"));
		mQuickLogin.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_quick_login_btn"));
		
		notify.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_notify_text"));
		// When returning from quick login via "other account", the form is filled with the
		// selected account and the link back to quick login is shown.
		if (mIsChooseOther) {
			mQuickLogin.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
			mAccountEdit.setText(mAccount);
			mPasswordEdit.setText(mTempPs);
			
	 	}else {
		
			mQuickLogin.setVisibility(View.INVISIBLE);
		
		mLine.setVisibility(View.INVISIBLE);
		}
		
		
		// 拿到存储在本地PF的用户
		initLoginData();
	}
	
	/**
	 * 数据初始化
	 */
	private void initLoginData()
	{
		// getSPMembers always returns a list, possibly empty, so memberBaseInfos is never null
		// after this call.
		memberBaseInfos = getSPMembers();
		
		/**
		 * 拿到老用户的数据信息
		 */
		parseUserInfos();
		
		// Saved accounts take the user to quick login. With none, a new account is requested from
		// the server unless the user chose "other account", in which case the plain form stays.
		if (memberBaseInfos!=null && memberBaseInfos.size() > 0 && !mIsChooseOther) {
			setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
					"lewan_quick_login_layout")); 
			// 快速登录界面
			initQuickLoginLayout();
			onQuickLoginViewClick();
			return;
		}else if(!mIsChooseOther){
			doAutoRegister();
		}
	}
	
	private void parseUserInfos() {
		// StringUtil.isNullOrEmpty is called first, so equals never runs on a null value.
		if (StringUtil.isNullOrEmpty(mOldUserInfo)||mOldUserInfo.equals("null")) {
			return;
		}
		
		String[] users;
		if (mOldUserInfo.contains(",")) {
			users = mOldUserInfo.split(",");
			for (String str : users) {
				// Each entry must contain a "/"; otherwise split yields a single element and index
				// 1 throws. These values are saved as given, without URI decoding.
				String[] userinfo = str.split("/");
				// Each pair goes through saveSPMember, so it lands at the end of the list as the
				// newest entry and is trimmed and persisted right away.
				saveSPMember(userinfo[0], userinfo[1]); // 数据库提供给客户端的数据：都是明文的密码和用户名
			}
		}else {
			String[] userinfo = mOldUserInfo.split("/");
			saveSPMember(userinfo[0], userinfo[1]);
		}
	}
	
	/**
	 * 登录
	 */
	private void onLoginViewclick()
	{
		mLoginbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the typed plain password and its MD5 are kept, because doLogin checks the
				// plain one and sends the hash.
				mAccount = mAccountEdit.getText().toString();
				
				mTempPs = mPasswordEdit.getText().toString();
				
				mPassword = MD5.md5(mTempPs);
				
				Log.i(TAG, " mLoginbtn");
				
				doLogin(mAccount, mPassword);
			}
		});

		mRegistbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The layout is swapped first, because initRegistView looks up views in the new
				// layout.
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_regist_layout"));
				
				initRegistView();
				
				onRegistClick();
				
				mIsChooseOther=false;
			}
		});

		mChangePs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_change_ps_layout"));
				
				// Reads the old EditText after the layout swap; that view is detached but keeps
				// its text, which becomes the old password shown on the change screen.
				mTempPs = mPasswordEdit.getText().toString();
				
				
				initChangePsView();
				
				onChangePsClick();
			
			}
		});
		
		mQuickLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_quick_login_layout")); // 快速登录界面
				initQuickLoginLayout();
				onQuickLoginViewClick();
			}
		});
		
		mFindPs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_findps_layout")); // 找回密码界面
				initFindPsView();
				
			}
		});
	}
	
	/**
	 * 忘记密码，重置密码方式
	 */
	protected void initFindPsView() {
		mCallKefu =(Button) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_call_kefu"));
		mKefuBackBtn = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_findPs_back_btn"));
		TextView tip =(TextView) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_findps_tip"));
		
		tip.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_findPs_tip"));
		
		TextView tipcontent =(TextView) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_findps_tipcontent"));
		
		mKefuBackBtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_back_btn"));
		mCallKefu.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_findPs_call"));
		tipcontent.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_findPs_tipcontent"));
		
		mKefuBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_login_layout"));
				
				initLoginView();
				
				onLoginViewclick();
				
				
			}
			
		});
		
		mCallKefu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				call();
			}
			
		});
		
	}
	
	 private void call()
    {
        // ACTION_CALL dials immediately instead of opening the dialer, and the platform requires
        // the CALL_PHONE permission for it.
        Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+"000-00000000"));
        startActivity(intent);
    }


	/**
	 * Relies on initChangePsView having already bound mChangeBackBtn and mChangeSubmitBtn.
	 */
	protected void onChangePsClick() {
		// 回到登录界面
		mChangeBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_login_layout"));
				
				initLoginView();
				
				onLoginViewclick();

			}

		});

		
		mChangeSubmitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				doChangePs();
			}
		});
	}
	
	/**
	 * 发送 修改密码 请求
	 */
	protected void doChangePs() {
	
		// Only the account and the hash of the new password are sent; the old password is used
		// only for display.
		mTempPs = mNewPasswordText.getText().toString();
		mPassword = MD5.md5(mTempPs);
		// mAccount must already be set from an earlier login, selection or registration, and an
		// empty new password shows a toast with no request.
		if (!StringUtil.isNullOrEmpty(mAccount) && !StringUtil.isNullOrEmpty(mTempPs)) {
		
			
			HttpManagerImpl.getInstance(this)
					.doChange(3,mAccount,mPassword,new IHttpListener(){

						@Override
						public void onResult(int action, Response response) {
							JSONObject dataJson;
							// A success reply maps to message 7, a refusal or an unparsable body
							// to 8, and a transport failure to 15.
							if (response.getResponseCode() == ResponseCode.Succeed) {
								Message msg = new Message();
								String status;
								try {
									dataJson = new JSONObject(response.getData());
									// Android's JSONObject.getString converts a boolean true to
									// "true", so a JSON boolean or string "success" both match.
									status = dataJson.getString("success");
									if ("true".equals(status)) {
										msg.what = 7;
										msg.obj = dataJson;
										mHandler.sendMessage(msg);
									} else {
										mHandler.sendEmptyMessage(8);
									}
								} catch (JSONException e) {
										mHandler
												.sendEmptyMessage(8);
								}
							}else {
								mHandler.sendEmptyMessage(15);
							}
							
						}

						@Override
						public void onProgress(boolean isInProgress) {
							
						}
				
			});
		}else {
			
			showToast("密码不能为空");
		}
	
	}

	/**
	 * Must run after the change-password layout is set; it binds the fields that onChangePsClick
	 * and doChangePs use.
	 */
	protected void initChangePsView() {
		mAccountText = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_change_username"));
		
		mAccountText.setText(mAccount);	
		mOldPasswordText=(TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_change_oldps"));
		if(!StringUtil.isNullOrEmpty(mTempPs))
		{
			mOldPasswordText.setText(mTempPs);
		}
		// Plain text input type shows the old password unmasked.
		mOldPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
		mNewPasswordText = (EditText)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_change_newps"));
		mChangeSubmitBtn = (Button)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_change_submit_btn"));
		mChangeBackBtn = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_change_back_btn"));
		
		TextView tip =(TextView) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_changeps_tip"));
		TextView username = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_change_username_tip"));
		TextView oldps = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_change_old_tip"));
		TextView newps = (TextView)findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_change_new_tip"));
		
		mChangeSubmitBtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_changePs_submit"));
		mChangeBackBtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_back_btn"));
		tip.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_changePs_tip"));
		username.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_changePs_name"));		
		oldps.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_changePs_old"));
		newps.setText(FileUtil.getResIdFromFileName(LoginActivity.this,
				"string", "lw_changePs_new"));
					
		
	}
	
	/**
	 * 登入账号
	 * @param account 账号
	 * @param password 密码（md5加密之后的字符串）
	 */
	protected void doLogin(String account, String password) {
		// The check uses mTempPs because password is an MD5 digest, which is never empty even for
		// an empty input.
		if (StringUtil.isNullOrEmpty(account) || StringUtil.isNullOrEmpty(mTempPs)) {
			showToast("账号或密码不能为空");
			return;
		}		
		
		// Action code 1; the callback maps a success reply to message 3, a refusal or an
		// unparsable body to 4, and a transport failure to 15.
		HttpManagerImpl.getInstance(this)
				.doLogin(1, account, password, mAppId, mNotifyUrl, mHttpListener, new IHttpListener() {

					@Override
					public void onResult(int action, Response response) {
						JSONObject dataJson;
						if (response.getResponseCode() == ResponseCode.Succeed) {
							Message msg = new Message();
							String status;
							try {
								dataJson = new JSONObject(response.getData());
								status = dataJson.getString("success");
								if ("true".equals(status)) {
									msg.what = 3;
									msg.obj = dataJson;
									mHandler.sendMessage(msg);
								} else {
									mHandler.sendEmptyMessage(4);
								}
							} catch (JSONException e) {
									mHandler
											.sendEmptyMessage(4);
							}
						}else {
							mHandler.sendEmptyMessage(15);
						}
						
					}

					@Override
					public void onProgress(boolean isInProgress) {
						
					}
			
		});
	}
	
	/**
	 * 开始注册
	 */
	private void doRegister() {
		mAccount = mAccountEdit.getText().toString();
		mTempPs = mPasswordEdit.getText().toString();

		// Checks run in order and only the first failure is shown: empty account, empty password,
		// then the length checks on the account and the password.
		if (StringUtil.isNullOrEmpty(mAccount)) {
			showToast("账号不能为空");
		} else if (StringUtil.isNullOrEmpty(mTempPs)) {

			showToast("密码不能为空");
		}  else if(!StringUtil.isHave6Length(mAccount)){
			showToast("账号不能小于6位");
		}else if(!StringUtil.isHave6Length(mTempPs)){
			showToast("密码不能小于6位");
		}else {
			
			mPassword = MD5.md5(mTempPs);
			
			HttpManagerImpl.getInstance(this)
			.doRegister(7,mAppId, mAccount, mPassword, mNotifyUrl, mHttpListener, new IHttpListener() {

				@Override
				public void onResult(int action, Response response) {
					JSONObject dataJson;
					if (response.getResponseCode() == ResponseCode.Succeed) {
						Message msg = new Message();
						String status;
						try {
							dataJson = new JSONObject(response.getData());
							status = dataJson.getString("success");
							if ("true".equals(status)) {
								msg.what = 13;
								msg.obj = dataJson;
								mHandler.sendMessage(msg);
							} else {
								
								msg.what = 14;
								msg.obj = dataJson;
								mHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(15);
						}
					}else {
						mHandler.sendEmptyMessage(15);
					}

				}

				@Override
				public void onProgress(boolean isInProgress) {
				}
			 });
			
		}
	}
	
	/**
	 * 自动注册：从后台获取一个新的用户名和密码
	 */
	private void doAutoRegister() {

		HttpManagerImpl.getInstance(this)
				.doAutoRegister(2,mAppId, mNotifyUrl, new IHttpListener() {
					@Override
					public void onResult(int action, Response response) {
						JSONObject dataJson;
						if (response.getResponseCode() == ResponseCode.Succeed) {
							Message msg = new Message();
							String status;
							try {
								dataJson = new JSONObject(response.getData());
								status = dataJson.getString("success");
								if ("true".equals(status)) {
									msg.what = 5;
									msg.obj = dataJson;
									mHandler.sendMessage(msg);
								} else {
								
									msg.what = 6;
									msg.obj = dataJson;
									mHandler.sendMessage(msg);

								}
							} catch (JSONException e) {
								mHandler
										.sendEmptyMessage(15);
							}
						}else {
							mHandler.sendEmptyMessage(15);
						}
					}

					@Override
					public void onProgress(boolean isInProgress) {
						
					}

				});

	}
	
	/**
	 * 注册监听
	 */
	private void onRegistClick() {

		// 开始注册
		mRegistbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doRegister();

			}
		});
		
		// 回到登录界面
		mBackbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				setContentView(FileUtil.getResIdFromFileName(LoginActivity.this, "layout",
						"lewan_login_layout"));
				
				initLoginView();
				
				onLoginViewclick();
				
				// Cleared only after initLoginView has run, so that call still used the previous
				// value.
				mIsChooseOther=false;

			}

		});
	}
	
	
	/**
	 * 初始化注册页面
	 */
	private void initRegistView() {
		// Re-binds the shared account and password fields to the register layout, so doRegister
		// reads what is typed there.
		mRegistbtn = (Button) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
				"lewan_regist_btn"));
		mBackbtn = (Button) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this, "id",
		"lewan_back_btn"));
		mAccountEdit = (EditText) findViewById(FileUtil.getResIdFromFileName(LoginActivity.this,
				"id", "lewan_account_input"));
		mPasswordEdit = (EditText) findViewById(FileUtil.getResIdFromFileName(
				LoginActivity.this, "id", "lewan_ps_input"));
		mRegistbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_regist_btn"));
		mBackbtn.setText(FileUtil.getResIdFromFileName(LoginActivity.this, "string",
				"lw_back_btn"));

	}
	

	/**
	 * 吐丝提示框
	 */
	private void showToast(String text) {
		Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 把用户名和密码保存到SP中，最多保留4个用户
	 * @param memberName 用户名
	 * @param memberPwd 密码
	 */
	private void saveSPMember(String memberName, String memberPwd) {
	
		// checkUser removes any earlier copy of this name and appends it, so the newest entry is
		// last.
		checkUser(memberName, memberPwd);
			
		int NUM = 4; // 用户设定多少个用户名信息
		// Each call adds at most one entry, so a list that held NUM or fewer loses only index 0,
		// the oldest; for example, 5 entries become 4 by removing index 0.
		for(int i=0; i<memberBaseInfos.size()-NUM; i++) {
			memberBaseInfos.remove(i);
		}
		
		String userinfos = "";
		for (UserInfo user:memberBaseInfos) {
			String uname = user.getCode();
			String pwd = user.getPassword();
			// Each part is URI-encoded so "/" and "," inside a name or password cannot break the
			// format; "ab/c" is stored as "ab%2Fc".
			String userinfo = Uri.encode(uname)+"/"+Uri.encode(pwd);
			if (userinfos=="") {
				userinfos = userinfo;
			}else {
				userinfos+=","+userinfo;
			}
		}
		
		// commit writes synchronously, so the list is on disk before the caller goes on, for
		// example before finish.
		SharedPreferences sharedPreferences= getSharedPreferences("userInfo", MODE_PRIVATE); 
	    Editor editor = sharedPreferences.edit();
	    editor.putString("members", userinfos);
	    editor.commit(); 
	}
	
	/**
	 * 检查此用户是否已经保存过，如果保存过则删除原来的，并且保存最新的
	 * @param memberName 用户名
	 * @param memberPwd 密码 
	 */
	private void checkUser(String memberName, String memberPwd)
	{
		int index = -1;
		// Matching is by account code only; a password differing from the stored one still
		// replaces that entry.
		for (int i=0;i<memberBaseInfos.size();i++) {
		
			if (memberBaseInfos.get(i).getCode().equals(memberName)) {
				index = i;
				break;
			}
		}

		if (index >-1) {
			memberBaseInfos.remove(index);
		}

		UserInfo user = new UserInfo();
		user.setCode(memberName);
		user.setPassword(memberPwd); // 明文的密码
		memberBaseInfos.add(user);
	}
	
	/**
	 * 取出保存的用户表数据
	 * @return 包含用户信息的List
	 */
	private List<UserInfo> getSPMembers()
	{
		
		SharedPreferences sharedPreferences= getSharedPreferences("userInfo", MODE_PRIVATE); 

		// A local list that shadows the field; the caller assigns it to memberBaseInfos.
		List<UserInfo> memberBaseInfos= new ArrayList<UserInfo>();
		
		String userinfos = sharedPreferences.getString("members", ""); // 先从SP中拿到 实际存储的  用户信息数据
		
		String[] users;
		// An empty stored value yields an empty list, which makes initLoginData start
		// auto-registration.
		if (userinfos!="") {

			if (userinfos.contains(",")) {
				users = userinfos.split(",");

				for (String str : users) {
					UserInfo user = new UserInfo();
					String[] userinfo = str.split("/");

					// Decoding undoes the Uri.encode applied in saveSPMember, so names and
					// passwords come back exactly as saved.
					user.setCode(Uri.decode(userinfo[0]));
					user.setPassword(Uri.decode(userinfo[1]));
					memberBaseInfos.add(user);
				}
			}else {
				UserInfo user = new UserInfo();
				String[] userinfo = userinfos.split("/");

				user.setCode(Uri.decode(userinfo[0]));
				user.setPassword(Uri.decode(userinfo[1]));
				memberBaseInfos.add(user);
			}
		}
		
		return memberBaseInfos;
			
	}
	
}
