/*
 * Lets a player pick or type a top-up amount, registers the order with the server, then pays
 * through TxPayerService and confirms the payment with the server. initData reads caller settings
 * from the shared Session, and onResume makes a fresh orderID that every later request reuses.
 * Tapping next triggers two requests back to back: doSaveorder saves the order, and pay2/txipay
 * fetches merchant data, signs the order and posts it to handler. TxPayerService reports back
 * through mHandler, which asks getResult to check the order, and getResult's outcome comes back to
 * handler. Amounts are kept in hundredths: payPar is the typed amount times 100.
 */
package com.fenletro.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.httpImpl.HttpManagerImpl;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.StringUtil;
import com.peldenix.txipay.TxPayerService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
	
	private static final String TAG = "DEMOMAIN";
	

	/**
	 * Static, so it is shared by every instance of this activity; pay2 resets it to 0 before each
	 * payment, and handler passes it to gotoPay.
	 */
	private static int screen = 0;
	
	private boolean isdownload;
	/**
	 * Loaded from the Session in initData, but pay2 overwrites it with 1 before txipay signs it
	 * into the order and builds TxPayerService.
	 */
	private int mode = 0;
	
	/**
	 * Preset amount tiles; initView gives them view tags 3 to 12, and PayOnClickListener switches
	 * on those tags.
	 */
	private TextView jiner1,jiner2, jiner3, jiner4, jiner5, jiner6, jiner7, jiner8, jiner9, jiner10;
	private TextView mPay2;
	private EditText moneyInput;
	private TextView moneyInputTip;
	private TextView moneySwitchTv;
	/**
	 * One selection marker per tile. Marker index = tile tag - 3, so tag 3 maps to imageview[0].
	 */
	private ImageView[] imageview;
	private static int payType = 0;

	/**
	 * Created when next is tapped; handler case 15 and every mHandler message dismiss it.
	 */
	ProgressDialog mpDialog = null;
	private String orderID="";
	
	/**
	 * Stays 1, so totalPayFee always equals payPar; the order still carries both values.
	 */
	private int payNum = 0;
	/**
	 * Amount times 100, e.g. typing 50 gives 5000; doSaveorder divides by 100 again before
	 * sending.
	 */
	private int totalPayFee = 0;
	private int payPar = 0;
	private String remark = "";
	private String subject = "";
	/**
	 * Shown in brackets beside the input; initData replaces it with the Session value unless that
	 * value is empty or the text "null".
	 */
	private String moneySwitch="1元=10元宝";
	

	private String mNotifyUrl  ;
	private String mRoleName   ;
	private String mCode;
	private int serverId ;
	private String mAddInfo ;
	private Intent intent ;
	
	private String mAppId;
	private String mAppKey;
	/**
	 * Taken from the Session and passed to doGetResult when the order is checked.
	 */
	private IHttpListener mPayListener;
	
	private PayOnClickListener mPayOnClickListener = new PayOnClickListener();
	
	/**
	 * initData runs before setContentView and only reads the Session and shows toasts. initView
	 * must come before addListener, because addListener uses the views that initView finds.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(FileUtil.getResIdFromFileName(this, "layout",
				"lewan_payselect_layout"));
		String channel_id = getResources().getString(FileUtil.getResIdFromFileName(
				this, "string", "lw_channel_id"));
		System.out.println("channel_id="+channel_id);
			initView();
		this.addListener();
		
	}

	/**
	 * Every view is found by name through FileUtil at runtime, so a renamed layout id is only
	 * caught when this runs. The tags set here drive PayOnClickListener; tag 2 is next and 13 is
	 * the input.
	 */
	private void initView() {
		jiner1 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_10"));
		jiner1.setTag(Integer.valueOf(3));
		jiner2 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_20"));
		jiner2.setTag(Integer.valueOf(4));
		jiner3 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_50"));
		jiner3.setTag(Integer.valueOf(5));
		jiner4 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_100"));
		jiner4.setTag(Integer.valueOf(6));
		jiner5 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_200"));
		jiner5.setTag(Integer.valueOf(7));
		
		
		jiner6 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_500"));
		jiner6.setTag(Integer.valueOf(8));
		jiner7 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_1000"));
		jiner7.setTag(Integer.valueOf(9));
		jiner8 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_2000"));
		jiner8.setTag(Integer.valueOf(10));
		jiner9 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_5000"));
		jiner9.setTag(Integer.valueOf(11));
		jiner10 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_paymount_10000"));
		jiner10.setTag(Integer.valueOf(12));
		moneyInput = (EditText) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_pay_input"));
		moneyInput.setTag(Integer.valueOf(13));
		
		// Seven digits allow at most 9999999; times 100 that is 999999900, which still fits in an
		// int before the limit check in the click handler.
		moneyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
		
		moneyInputTip = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_pay_input_tip"));
		moneyInputTip.setTag(Integer.valueOf(14));
		
		moneySwitchTv= (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_pay_switch_tv"));
		moneySwitchTv.setText("("+moneySwitch+")");
		
		// Shows the tip with 0 at start. setMoney(0) leaves the input untouched because it only
		// writes positive amounts.
		setNumbColor("0");
		setMoney(0);
		
		mPay2 = (TextView) findViewById(FileUtil.getResIdFromFileName(this, "id", "lewan_payselect_next"));
		mPay2.setTag(Integer.valueOf(2));

		// Index order matches tiles 10 through 10000, so setclickbackground(tag - 3) lights the
		// marker of the tapped tile.
		imageview = new ImageView[10];
		imageview[0] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_10"));
		imageview[1] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_20"));
		imageview[2] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_50"));
		imageview[3] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_100"));
		imageview[4] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_200"));
		imageview[5] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_500"));
		imageview[6] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_1000"));
		imageview[7] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_2000"));
		imageview[8] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_5000"));
		imageview[9] = (ImageView) findViewById(FileUtil.getResIdFromFileName(this, "id", "login_paymount_select_img_10000"));
		
		// Recolors the tip on every edit. Empty or non-numeric text shows 0, but payPar is not
		// changed here; the click handler reads the input again when next is tapped.
		moneyInput.addTextChangedListener(new TextWatcher(){
		    public void  afterTextChanged(Editable  s)  {
		    	String  str = moneyInput.getText().toString();
		    	if(!StringUtil.isNullOrEmpty(str) && StringUtil.isNumeric(str.trim())){
		    		 System.out.println(str);
		    		 setNumbColor(s.toString().trim());
		    	}else{
		    		setNumbColor("0");
		    		setMoney(0);
		    		System.out.println("null");
		    	}
		    }

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		
		// On the keyboard's done action, hides the keyboard and refreshes the tip. Returning true
		// marks the action as consumed; other actions return false and keep their default
		// handling.
		moneyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        		
		        		String  money = moneyInput.getText().toString();
		        		if(!StringUtil.isNullOrEmpty(money) && StringUtil.isNumeric(money))
		        			setNumbColor(money);
		        		else
		        			setNumbColor("0");
		        		
		                handled = true;
		            }
		            return handled;
				}
		});
		
	}
	
	/**
	 * The input also gets the shared listener, so tapping it (tag 13) clears any tile selection.
	 */
	private void addListener() {
		mPay2.setOnClickListener(mPayOnClickListener);
		jiner1.setOnClickListener(mPayOnClickListener);
		jiner2.setOnClickListener(mPayOnClickListener);
		jiner3.setOnClickListener(mPayOnClickListener);
		jiner4.setOnClickListener(mPayOnClickListener);
		jiner5.setOnClickListener(mPayOnClickListener);
		jiner6.setOnClickListener(mPayOnClickListener);
		jiner7.setOnClickListener(mPayOnClickListener);
		jiner8.setOnClickListener(mPayOnClickListener);
		jiner9.setOnClickListener(mPayOnClickListener);
		jiner10.setOnClickListener(mPayOnClickListener);
		moneyInput.setOnClickListener(mPayOnClickListener);
	}
	
	/**
	 * Reads the caller's settings from the Session. Missing data only raises a toast; the screen
	 * still opens.
	 */
	private void initData()
	{
		Session session = Session.getSession();
		mPayListener = (IHttpListener) session.get("payListener");
		mAppId = (String) session.get("app_id");
		mAppKey = (String) session.get("app_key");
		mAddInfo = (String) session.get("add_info");
		// serverId, mode and isdownload are unboxed from Integer/Boolean, so a missing Session
		// entry throws NullPointerException here.
		serverId = (Integer) session.get("serverId");
		mRoleName = (String) session.get("rolename");
		mCode = (String) session.get("code");
		mNotifyUrl = (String)session.get("notify_url");
		subject = (String) session.get("subject");
		
		// The price starts at 0 until a tile is tapped or an amount is typed.
		payPar = 0;
		payNum = 1;
		totalPayFee = payPar * payNum;
		
		mode = (Integer)session.get("mode");
		System.out.println("mode="+mode);
		
		isdownload = (Boolean) session.get("isdownload");
		remark = (String)session.get("remark");
		
		moneySwitch = (String)session.get("money_switch");
		if(StringUtil.isNullOrEmpty(moneySwitch) ||moneySwitch.equals("null")) moneySwitch ="1元=10元宝";
		
		if(subject ==null||subject.equals("")||remark ==null||remark.equals("")){
			Toast.makeText(this, "支付数据不正确！", Toast.LENGTH_SHORT).show();
		}
		if(mRoleName ==null||mRoleName.equals("")||mCode ==null||mCode.equals("")){
			Toast.makeText(this, "角色名或者账号不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The order number is regenerated each time the activity resumes, so returning from the
	 * payment screen gives the next attempt a new id.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		orderID = this.getOrdersNum();
		Log.d(TAG,"onResume"+orderID);
	}

	
	/**
	 * Formats the tip string with money and paints the amount red. The span starts at the first
	 * digit in the formatted text and covers money.length() characters, e.g. "50" colors two
	 * characters from that digit. With no digit, it starts at 0.
	 */
	private void setNumbColor(String money) {

		String info = getString(FileUtil.getResIdFromFileName(
				this, "string", "lw_pay_select_input_tip"), money);
		Pattern pattern = Pattern.compile("[0-9]");
		Matcher matcher = pattern.matcher(info);
		int position = 0;
		if (matcher.find()) {
			position = matcher.start();
		}

		SpannableString titles = new SpannableString(info);
		titles.setSpan(new ForegroundColorSpan(Color.RED), position,
				position + money.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		moneyInputTip.setText(titles);

	}
	
	/**
	 * Values of zero or less are ignored. Setting the text fires the TextWatcher, which recolors
	 * the tip.
	 */
	private  void setMoney(int money){
		if(money>0) moneyInput.setText(String.valueOf(money));
	};
	
	/**
	 * Takes the leading run of digits, dots and minus signs from the tile text, e.g. "100元" gives
	 * 100. Text that starts with another character matches empty, and Integer.valueOf then throws
	 * NumberFormatException; "1.5" throws as well.
	 */
	private int getjiner(String data) {
		Pattern pt = Pattern.compile("([0-9]|\\.|\\-)*");
		Matcher m = pt.matcher(data);
		m.find();
		return Integer.valueOf(m.group());
	}
	
	/**
	 * Resets the static screen and payType and forces mode to 1 before txipay builds the signed
	 * order.
	 */
	public void pay2() {
		screen = 0 ;
		mode  = 1 ;
		payType = 0 ;
		txipay();
	}

	
	/**
	 * Shows only the marker at index tag and hides the rest; any tag outside 0–9, such as 13,
	 * hides all of them.
	 */
	private void setclickbackground(int tag) {
		for (int i = 0; i < imageview.length; i++) {
			if (i == tag) {
				imageview[i].setVisibility(View.VISIBLE);
			} else {
				imageview[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Network callbacks post codes here instead of touching views. 9 means success and finishes
	 * the activity on confirm, 10/12 mean payment failure, 11 carries a signed order to pay, and
	 * 15 means the server could not be reached.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 9:
				AlertDialog dialog=new AlertDialog.Builder(PayActivity.this)
				.setTitle("提示")
				.setCancelable(false)
				.setMessage("已充值成功！"+
                "\n部分游戏需重新登录后才能查看充值到账情况\n")
				.setPositiveButton("交易完成", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						finish();
					}
				}).create();
		        dialog.show();
				
				break;
			case 12:
			case 10:
				Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				break;
			// obj is the LinkedHashMap built in txipay. TxPayerService gets mHandler, so its
			// results go to mHandler, not to this handler. gotoPay is skipped if initService(1)
			// returns false.
			case 11:
				LinkedHashMap<String, String> orderInfo = (LinkedHashMap<String, String>) msg.obj;
				TxPayerService txPayer = new TxPayerService(PayActivity.this, mHandler,mode, isdownload);
				boolean initRet = txPayer.initService(1);
				if (initRet) {
					txPayer.gotoPay(orderInfo, screen);
				}
				break;
			case 15:
				if (mpDialog != null) {
					mpDialog.dismiss();
				}
				Toast.makeText(PayActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
	/**
	 * Fetches merchant settings (request 6) for mAppId and builds the signed order from them. Any
	 * JSON error posts 12; a failed request posts 15.
	 */
	private void txipay() {

		HttpManagerImpl.getInstance().doPayGameInfo(6, mAppId, new IHttpListener() {
			@Override
			public void onProgress(boolean isInProgress) {;}
			@Override
			public void onResult(int action, Response response) {
				
			if (response.getResponseCode() == Response.ResponseCode.Succeed)	{
					String dataStr = response.getData();
					try {
						JSONObject dataJson1 = new JSONObject(dataStr);
						// The response wraps the merchant fields in a "data" string that is parsed
						// again as JSON.
						JSONObject dataJson = new JSONObject(dataJson1.getString("data"));
						String MCH_NAME_ZH_CN = dataJson.getString("mchName");
						String MCH_KEY = dataJson.getString("mchKey");
						String NOTIFY_URL = dataJson.getString("notify");
						String MCH_ID = dataJson.getString("mchID");
						
						// Fields are joined in this fixed order as key=value with &, followed by
						// "||" and the two keys. Changing the order or the separators changes the
						// MD5 sign.
						String forsign = "context="+PayActivity.this.getPackageName()+
										"&mode="+mode+
										"&mch_id="+MCH_ID+
										"&app_id="+ mAppId +
										"&order_id="+ orderID +
										"&subject="+subject+
										"&price="+payPar+
										"&quantity="+payNum+
										"&total_fee="+totalPayFee+
										"&pay_type="+payType+
										"&remark="+remark+
										"&notify_url="+NOTIFY_URL+
										"||mch_key="+MCH_KEY+
										"&app_key="+ mAppKey;
						
						String sign = sign(forsign);
						
						// A LinkedHashMap keeps insertion order for the payment service; the keys
						// used to build the sign are not put into it.
						LinkedHashMap<String, String> orderInfo = new LinkedHashMap<String, String>();
						orderInfo.put("mchID", MCH_ID);
						orderInfo.put("mchName", MCH_NAME_ZH_CN);
						orderInfo.put("appID", mAppId);
						orderInfo.put("orderID", orderID);
						orderInfo.put("subject", subject);
						orderInfo.put("payNum", String.valueOf(payNum));
						orderInfo.put("payPar", String.valueOf(payPar));
						orderInfo.put("payType", String.valueOf(payType));
						orderInfo.put("totalPayFee", String.valueOf(totalPayFee));
						orderInfo.put("remark", remark);
						orderInfo.put("notify", NOTIFY_URL);
						orderInfo.put("sign", sign);
						
						Message m = new Message();
						m.what = 11;
						m.obj = orderInfo;
						handler.sendMessage(m);
					} catch (JSONException e) {
						handler.sendEmptyMessage(12);
					}
				} else {
					handler.sendEmptyMessage(15);
				}
			};
		});
		
	}
	
	// Lowercase hex MD5 digest of the given text
	public static String sign(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			int i;
			StringBuffer buf = new StringBuffer();
			byte[] b = digest.digest();
			// Each byte becomes two lowercase hex digits: negative bytes are shifted by 256 (-1
			// becomes 255, "ff") and values under 16 get a leading zero (5 becomes "05"). Returns
			// "" if MD5 is unavailable.
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Checks the order with the server (request 4) on a new thread. A "success" value of "true"
	 * posts 9, any other value or a JSON error posts 10, and a failed request posts 15.
	 */
	private void getResult(final String retOrderNo)
	{
		new Thread(){
			public void run() 
			{
				super.run();
				HttpManagerImpl.getInstance().doGetResult(4, retOrderNo, mPayListener, new IHttpListener() {
					
					@Override
					public void onProgress(boolean isInProgress) {;}
					
					@Override
					public void onResult(int actionId, Response resp) {
						if (resp.getResponseCode() == Response.ResponseCode.Succeed) {
							Message msg = new Message();
							try {
								String dataStr = resp.getData();
								JSONObject retJson = new JSONObject(dataStr);
								String flag  = retJson.getString("success");
								if ("true".equals(flag)) {
									msg.what = 9;
									handler.sendMessage(msg);
								} else {
									handler.sendEmptyMessage(10);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(10);
							}

						} else {
							handler.sendEmptyMessage(15);
						}
					}
				});
			}
		}.start();
		
	}
	/**
	 * Saves the order on a new thread. Success posts an empty 16 to mHandler, which only closes
	 * the progress dialog because its obj is null; failure posts 15 to handler.
	 */
	private void doSaveorder(final String orderNo) {
		new Thread() {
			public void run() {
				super.run();
				// The amount is sent in whole units through integer division, e.g. totalPayFee
				// 5000 is sent as "50".
				HttpManagerImpl.getInstance(PayActivity.this).dosaveOrder(5,
						orderNo, serverId,
						mRoleName, mCode, mNotifyUrl,mAppId, mAddInfo,String.valueOf(totalPayFee/100), new IHttpListener() {
							
							@Override
							public void onProgress(boolean isInProgress) {;}
							
							@Override
							public void onResult(int actionId, Response resp) {
								if (resp.getResponseCode() == Response.ResponseCode.Succeed) {
									mHandler.sendEmptyMessage(16);

								} else {
									handler.sendEmptyMessage(15);
								}
							}
						});
			};
		}.start();

	}
	
	/**
	 * Receives the payment service's result: what is the status and obj is a map holding "orderNo"
	 * and "result". Messages without an order number, such as 16, only close the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mpDialog != null) {
				mpDialog.dismiss();
			}
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, String> retParams = (LinkedHashMap<String, String>) msg.obj;
			if(null != retParams && retParams.get("orderNo") !=null)
			{
				final String 	retOrderNo = retParams.get("orderNo");
				final String 	result = retParams.get("result");
				final int    	status = msg.what;
				final String 	orderResult = "支付单号：" + retOrderNo +"\n\n"+
											  "支付结果：["+status+"]" + result;
				Log.d(TAG, "mhandler orderResult"+ orderResult);
				// Status 1 asks the server to confirm the order through getResult. Any other
				// status shows the order number, status and result text in a dialog.
				if(status ==1 ){
					getResult(retOrderNo);
				}else{
					AlertDialog dialog=new AlertDialog.Builder(PayActivity.this)
					.setTitle("提示")
					.setCancelable(false)
					.setMessage(orderResult).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					}).create();
			        dialog.show();
				}
			}
		};
	};
	
	
	/**
	 * Switches between landscape and portrait; any orientation other than landscape is treated as
	 * portrait.
	 */
	public void changeLorP() {
		int lp = getRequestedOrientation();
		if (lp == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			lp = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			lp = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		setRequestedOrientation(lp);
	}
	
    /**
     * Same steps as pay2(), but takes a View so it can be used as a click handler.
     */
    public void pay2(View v) {

    	screen = 0 ;
    	mode  = 1 ;
    	payType = 0 ;
    	txipay();
	}
    
    private void showToast(String text) {
		Toast.makeText(PayActivity.this, text, Toast.LENGTH_SHORT).show();
	}
    
	/**
	 * 18 timestamp digits (SSSS pads the milliseconds to four digits) followed by mCode, so
	 * uniqueness depends on the time and the account code.
	 */
	private String getOrdersNum() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		return sdf.format(new Date()) + mCode;
	}

    private class PayOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Dispatch on the view tags assigned in initView
			switch ((Integer) v.getTag()) {

			case 0:
				PayActivity.this.changeLorP();
				break;
			// Validates the amount before any network call. Non-numeric text, an amount over
			// 10000000 hundredths (100000 units) and a zero amount each show a toast and stop
			// here.
			case 2:
				String str = moneyInput.getText().toString();
				// When the input is empty, trimming is skipped and so is the block below; payPar
				// then keeps the value from the last tile tap.
				if(!StringUtil.isNullOrEmpty(str)) str = str.trim();
				if(!StringUtil.isNumeric(str)){
					showToast(getResources().getString(FileUtil.getResIdFromFileName(PayActivity.this, "string", "lw_pay_toast1")));
					break;
				}
				
				if(!StringUtil.isNullOrEmpty(str)){
					payPar = Integer.valueOf(str)*100;
					totalPayFee = payPar * payNum;
					if(payPar >10000000){
						showToast(getResources().getString(FileUtil.getResIdFromFileName(PayActivity.this, "string", "lw_pay_toast2")));
						break;
					}
				}
				
				if(payPar<=0){
					showToast(getResources().getString(FileUtil.getResIdFromFileName(PayActivity.this, "string", "lw_pay_please_select_jine")));
					break;
				}
				
				// The dialog can be canceled and stays up until handler case 15 or any mHandler
				// message dismisses it.
				mpDialog = new ProgressDialog(PayActivity.this);
				mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mpDialog.setMessage("please waiting...");
				mpDialog.setIndeterminate(false);
				mpDialog.setCancelable(true);
				mpDialog.show();
				
				// doSaveorder and pay2 both start at once and use the same orderID; neither waits
				// for the other.
				PayActivity.this.doSaveorder(orderID);
				PayActivity.this.pay2();
				break;
			// Each tile case parses its own label, e.g. "20" gives payPar 2000. It then copies the
			// amount into the input, which recolors the tip, and lights marker tag - 3.
			case 3:
				String str1 = jiner1.getText().toString();
				payPar = getjiner(str1) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				break;
			case 4:
				String str2 = jiner2.getText().toString();
				payPar = getjiner(str2) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 5:
				String str3 = jiner3.getText().toString();
				payPar = getjiner(str3) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 6:
				String str4 = jiner4.getText().toString();
				payPar = getjiner(str4) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 7:
				String str5 = jiner5.getText().toString();
				payPar = getjiner(str5) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 8:
				String str6 = jiner6.getText().toString();
				payPar = getjiner(str6) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 9:
				String str7 = jiner7.getText().toString();
				payPar = getjiner(str7) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 10:
				String str8 = jiner8.getText().toString();
				payPar = getjiner(str8) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 11:
				String str9 = jiner9.getText().toString();
				payPar = getjiner(str9) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			case 12:
				String str10 = jiner10.getText().toString();
				payPar = getjiner(str10) * 100;
				totalPayFee = payPar * payNum;
				PayActivity.this.setNumbColor(String.valueOf(payPar / 100));
				PayActivity.this.setMoney(payPar / 100);
				PayActivity.this.setclickbackground((Integer) v.getTag() - 3);
				
				break;
			// Tapping the input clears the tile selection and sets payPar to 0, so only the typed
			// text counts when next is tapped.
			case 13:
				PayActivity.this.setclickbackground(13);
		    	payPar = 0 ;
				totalPayFee = payPar * payNum;
		    	
				break;
			default:
				break;
			}
		}
	}
}
