/*
 * Runs the checkout screen for the cart of the logged-in user. On creation it sums the checked
 * cart entries kept in SharedPreferences, fills the recipient from a server address list, and
 * offers payment and delivery spinners. For logged-in users it also offers a points deduction and
 * a coupon, both of which change the shared totalPrice. The pay button shows a confirm dialog,
 * then submitOrder builds a parameter map, with many values DES-encrypted, and sends it through
 * ThreadUtil. The reply arrives in handler, which prunes the cart, may start WeChat payment, and
 * opens PayResultActivity.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.bean.AddressInfo;
import com.welvivo.android.bean.MyInfo;
import com.welvivo.android.db.bean.Address;
import com.welvivo.android.db.dao.AddressDao;
import com.welvivo.android.util.DateTimeUtil;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.MD5;
import com.welvivo.android.util.ThreadUtil;
import com.welvivo.android.util.WxPayUtile;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

/**
 * 支付页面
 *
 */
public class ToPayActivity extends BaseActivity implements OnClickListener {
    /**
     * 支付方式
     */
    private Spinner payMode0;
    /**
     * 运输方式
     */
    private Spinner payMode1;
    protected static final int GET_ADDRESS_SUCCESS = 1;
    protected static final int NO_USER_GET_ADDRESS = 2;
    /**
     * Users of type 1 see these labels; submitOrder turns each label into a server payment code by
     * matching its text, so renaming a label means changing that mapping too.
     */
    private static final String[] allPayModes = {"刷卡", "现金", "支付宝", "微信支付", "签字", "抵广告", "招待", "赠送", "酒卡",
            "麻将兑奖", "银联", "厂家借贷"};
    /**
     * handler compares the selected label with the entries at index 2 and 3 to choose the result
     * flag, so reordering this array changes which payment gets which flag.
     */
    private static final String[] payModes = {"刷卡", "现金", "支付宝", "微信支付"};
    /**
     * submitOrder sends "0" for the first label and "1" for anything else, and onCreate's freight
     * tip tests the first label's text.
     */
    private static final String[] transportModes = {"专人派送", "上门提货"};
    /**
     * The label currently chosen in payMode0, refreshed whenever either spinner fires a selection;
     * handler reads it once the order reply arrives.
     */
    private String item;
    private ArrayAdapter<String> adapter0;
    @SuppressWarnings("unused")
	private ArrayAdapter<String> adapter1;
    private TextView address, nameET, sumprice, price;
    private LinearLayout ll_integral;
    private RelativeLayout shInfo, goodsList;
    /**
     * Request parameters for the order; submitOrder clears and refills it on each attempt.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * One Intent instance is reused for the address pickers, the goods list and the result page,
     * so extras put on it earlier, such as the address "flag", stay on it for later launches.
     */
    private Intent intent = new Intent();
    /**
     * Payable amount shown to the user, rounded to cents in onCreate. The points toggle and the
     * coupon raise and lower it. The result page receives it encrypted, and wxPay charges it.
     */
    private float totalPrice = 0;
    /**
     * Running sum of the checked items before rounding or any discount; submitOrder sends it as
     * total_money.
     */
    private float totalPrice1 = 0;
    private ImageView back, iv, my;
    private Button payit;
    private HttpUtils httpUtils;
    private Gson gson;
    private Bundle bundle;
    private TextView show_tips;
    /**
     * number is the order number created in each submitOrder and forwarded to the result page;
     * tips is the confirm-dialog text.
     */
    private String number, tips;
    private EditText edt_beizu;
    protected static final String TAG = "ToPayActivity";
    private StringBuffer sb;
    private TextView tv_favourable, tv_total_integral, tv_integral, tv_intefral_money;
    /**
     * id and category_id of the first checked cart entry, passed to the coupon screen as filters.
     */
    private String seriesId, goodsId;
    /**
     * These stay true only while every checked entry shares the first entry's category
     * (isOneSeries) or goods id (isOneGoods).
     */
    private boolean isOneSeries = true;
    private boolean isOneGoods = true;
    private boolean logined;
    private RelativeLayout rl_favourable;
    /**
     * true means the points deduction is off. Each tap on the "my" image flips it, and submitOrder
     * sends point_num only while it is false.
     */
    private boolean count = true;
    /**
     * Points available to the user, parsed from the myInfo reply; an empty value becomes 0.
     */
    private int integral;
    /**
     * Money the points can take off the total, set by initIntegral and added to or removed from
     * totalPrice by the toggle.
     */
    private double discount;
    private HashMap<String, String> integralHashMap;
    /**
     * Receives the myInfo reply of the request started in initFavourable; what 1 carries the
     * parsed reply under the key "jsonObject".
     */
    private Handler integralHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    JSONObject jsonObject = (JSONObject) data.getSerializable("jsonObject");
                    // The fastjson object is turned back into text so that org.json can read the
                    // "myInfo" field as a string, which fastjson then parses as a list of MyInfo.
                    String jsonString = jsonObject.toJSONString();
                    try {
                        org.json.JSONObject jsonObject2 = new org.json.JSONObject(jsonString);
                        String string = jsonObject2.getString("myInfo");
                        // Only the first element of the myInfo array is read.
                        MyInfo info = JSON.parseArray(string, MyInfo.class).get(0);
                        String integralStr = info.getIntegral();
                        if (!TextUtils.isEmpty(integralStr)) {
                            integral = Integer.parseInt(integralStr);
                        } else {
                            integral = 0;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs even after a JSONException, in which case integral keeps its
                    // earlier value (0 at first).
                    initIntegral(integral);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Created during field initialization with this activity as context; onCreate registers the
     * app id on it before any payment.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    private PayReq req;
    private ThreadUtil threadUtil;

    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        @SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
                    // The cart lives in a preferences file named after the logged-in user's id, so
                    // each user keeps a separate cart.
                    SharedPreferences sp = getSharedPreferences("shopInfo" + sharedPreferences.getInt("id", 0), Context.MODE_PRIVATE);
                    // A copy is edited because the set instance returned by getStringSet should
                    // not be modified in place.
                    Set<String> goodsSet = new HashSet<String>(sp.getStringSet("goodsSet", null));
                    Iterator<String> iterator = goodsSet.iterator();
                    int sum = 0;
                    // Checked entries are recorded here during iteration and removed afterwards,
                    // since removing from a HashSet while iterating it throws
                    // ConcurrentModificationException; slots for unchecked entries stay null and
                    // are skipped.
                    String[] removeStr = new String[goodsSet.size()];
                    int j = 0;
                    while (iterator.hasNext()) {
                        String goodsJson = iterator.next();
                        JSONObject jsonObject = JSONObject.parseObject(goodsJson);
                        if (jsonObject.getBooleanValue("checked")) {
                            removeStr[j] = jsonObject.toJSONString();
                        } else {
                            // Entries that stay in the cart keep their quantities, e.g. remaining
                            // buyCounts of 2 and 3 store goodsSum 5.
                            sum += jsonObject.getIntValue("buyCount");
                        }
                        j++;
                    }
                    for (int i = 0; i < removeStr.length; i++) {
                        if (StringUtils.isNotEmpty(removeStr[i])) {
                            goodsSet.remove(removeStr[i]);
                        }
                    }
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putStringSet("goodsSet", goodsSet);
                    edit.putInt("goodsSum", sum);
                    edit.commit();

                    // bundle holds the extras this activity was launched with; they are extended
                    // here and passed on to PayResultActivity.
                    bundle.putFloat("totalPrice", totalPrice);
                    bundle.putString("transport", payMode1.getSelectedItem().toString());
                    // flag is 0 for most payment modes, 1 for the Alipay label and 2 for the
                    // WeChat label.
                    int flag = 0;
                    if (item.equals(payModes[2])) {
                        flag = 1;
                    } else if (item.equals(payModes[3])) {
                        flag = 2;
                    }
                    // 从微信跳转支付成功or失败
                    if (flag == 2) {
                        // The WeChat payment is started before the result page is opened, using
                        // the current totalPrice.
                        wxPay();
                    }
                    bundle.putInt("flag", flag);
                    bundle.putString("number", number);
                    Bundle data = msg.getData();
                    JSONObject jsonObject = (JSONObject) data.getSerializable("jsonObject");
                    String str = jsonObject.toJSONString();
                    String in_id;
                    String total_money;
                    try {
                        org.json.JSONObject jsonObject2 = new org.json.JSONObject(str);
                        // consplaceId in the reply identifies the new order. It is sent encrypted
                        // as "id" and also passed as "orderId".
                        in_id = jsonObject2.getString("consplaceId");
                        Log.i("test", in_id);
                        in_id = DesUtil.encrypt(in_id, "YOUR_KEY");
                        // The amount is the float's text form, e.g. 50.0 becomes "50.0" before
                        // encryption.
                        total_money = DesUtil.encrypt(totalPrice + "", "YOUR_KEY");
                        bundle.putString("id", in_id);
                        bundle.putString("money", total_money);
                        bundle.putString("orderId", jsonObject2.getString("consplaceId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.setClass(ToPayActivity.this, PayResultActivity.class).putExtras(bundle);
                    startActivity(intent);
                    // Finishing removes the checkout from the back stack, so Back on the result
                    // page does not come back here.
                    finish();
                    break;
                case 2:
                    Toast.makeText(ToPayActivity.this, "用户登录时用户类型不能为空", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(ToPayActivity.this, "积分不足", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(ToPayActivity.this, "该代金卷已失效或已使用", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(ToPayActivity.this, "商品已下架或不存在", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(ToPayActivity.this, "订单提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    };
    /**
     * Recipient that submitOrder reads name, phone and tel from. initAddress sets it from the
     * server default, a pick from MyAddressActivity replaces it, and a new AddAddressActivity
     * entry sets only name and phone.
     */
    private AddressInfo.Address address3;
    /**
     * Local default address from AddressDao; setAddress uses it only to decide whether to fill the
     * fields itself.
     */
    private Address address2;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.topay_activity_layout);
        msgApi.registerApp("YOUR_WX_APP_ID");
        httpUtils = new HttpUtils();
        gson = new Gson();
        // Must come after httpUtils and gson are created, because it sends through the former and
        // its callback parses with the latter.
        initAddress();
        AddressDao addressDao = new AddressDao(ToPayActivity.this);
        SharedPreferences sharedPreferences1 = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Read before initView, which uses it to decide between the discount section and hiding
        // it.
        logined = sharedPreferences1.getBoolean("logined", false);
        String username = sharedPreferences1.getString("username", "");
        address2 = addressDao.getAddressForDefault(username);
        ll_integral = (LinearLayout) findViewById(R.id.ll_integral);
        nameET = (TextView) findViewById(R.id.name);
        edt_beizu = (EditText) findViewById(R.id.edt_beizu);
        show_tips = (TextView) findViewById(R.id.show_tips);
        tv_total_integral = (TextView) findViewById(R.id.tv_total_integral);
        tv_intefral_money = (TextView) findViewById(R.id.tv_integral_money);
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);

        rl_favourable = (RelativeLayout) findViewById(R.id.rl_favourable);
        // initView's hiding branch uses ll_integral and rl_favourable, so both views must be found
        // before this call.
        initView();

        req = new PayReq();
        sb = new StringBuffer();
        // 联系人姓名
        nameET.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (logined) {
                    intent.setClass(ToPayActivity.this, MyAddressActivity.class);
                    intent.putExtra("flag", true);
                    startActivityForResult(intent, 1);
                } else {
                    intent.setClass(ToPayActivity.this, AddAddressActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });
        address = (TextView) findViewById(R.id.address);
        address.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (logined) {
                    intent.setClass(ToPayActivity.this, MyAddressActivity.class);
                    intent.putExtra("flag", true);
                    startActivityForResult(intent, 1);
                } else {
                    intent.setClass(ToPayActivity.this, AddAddressActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });

        shInfo = (RelativeLayout) findViewById(R.id.shInfo);
        shInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (logined) {
                    intent.setClass(ToPayActivity.this, MyAddressActivity.class);
                    intent.putExtra("flag", true);
                    startActivityForResult(intent, 1);
                } else {
                    intent.setClass(ToPayActivity.this, AddAddressActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });

        payMode0 = (Spinner) findViewById(R.id.pay_mode0);
        SharedPreferences sharedPreferences2 = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Type 1 users get the full list of twelve payment modes, other users get the first four.
        int type = sharedPreferences2.getInt("type", 0);
        //判断用户类型,类型为1全部支付方式,不为1是四种支付方式
        if (type == 1) {
            adapter0 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, allPayModes);
        } else {
            adapter0 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, payModes);
        }
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payMode0.setAdapter(adapter0);
        payMode0.setOnItemSelectedListener(new SpinnerSelectedListener());
        // Index 1 is "现金" in both arrays, so cash is the default payment mode.
        payMode0.setSelection(1);

        payMode1 = (Spinner) findViewById(R.id.pay_mode1);
        adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, transportModes);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payMode1.setAdapter(adapter1);
        payMode1.setOnItemSelectedListener(new SpinnerSelectedListener());
        // Delivery by courier is the default, which the freight tip below depends on.
        payMode1.setSelection(0);
        /**显示购买商品清单*/
        goodsList = (RelativeLayout) findViewById(R.id.goodsList);
        goodsList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                intent.setClass(ToPayActivity.this, GoodsListActivity.class);
                startActivity(intent);
            }
        });

        // 读取商品集合数据
        // 获取已选数量
        SharedPreferences shopInfo = getSharedPreferences("shopInfo" + sharedPreferences.getInt("id", 0), Context.MODE_PRIVATE);
        Set<String> goodsSet = shopInfo.getStringSet("goodsSet", null);
        Iterator<String> it = goodsSet.iterator();
        goodsId = "";
        seriesId = "";
        // Only checked entries count toward the total and the coupon filters.
        while (it.hasNext()) {
            String str = it.next();
            JSONObject jsonObject = JSONObject.parseObject(str);
            boolean checked = jsonObject.getBooleanValue("checked");
            if (checked) {
                // Each checked entry adds price times quantity, e.g. 12.5 × 2 plus 30 × 1 gives
                // 55.0.
                totalPrice += Float.parseFloat(jsonObject.getString("price")) * jsonObject.getIntValue("buyCount");
                totalPrice1 = totalPrice;
                if ("".equals(goodsId)) {
                    goodsId = jsonObject.getString("id");
                }
                // Any later checked entry with a different id than the first clears isOneGoods;
                // the category check works the same way.
                if (!goodsId.equals(jsonObject.getString("id"))) {
                    isOneGoods = false;
                }
                if ("".equals(seriesId)) {
                    seriesId = jsonObject.getString("category_id");
                }
                if (!seriesId.equals(jsonObject.getString("category_id"))) {
                    isOneSeries = false;
                }
            }
        }
        DecimalFormat df = new DecimalFormat("######0.00");
        String format = df.format(totalPrice);
        // Rounds to two decimals by formatting and parsing back; DecimalFormat rounds half-even by
        // default, e.g. 55.004 becomes "55.00", then 55.0.
        totalPrice = Float.parseFloat(format);
        //商品总价
        ((TextView) findViewById(R.id.tv_goods_total)).setText("￥" + totalPrice);
        //合计
        sumprice = (TextView) findViewById(R.id.sumprice);
        sumprice.setText("￥" + totalPrice);
        price = (TextView) findViewById(R.id.price);
        price.setText("￥" + totalPrice);

        back = (ImageView) findViewById(R.id.back);
        // Kept for handler, which adds the result data to it.
        bundle = getIntent().getExtras();
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                overridePendingTransition(R.anim.out_to_top, 0);
                finish();
            }
        });
        tips = "确定提交订单吗？";
        // 金额小于50提示加收运费
        if (totalPrice < 50 && payMode1.getSelectedItem().toString().equals("专人派送")) {
            tips = "您的订单不足50元，订单金额不足50元需加收运费。满50免运费!";
        }


        payit = (Button) findViewById(R.id.payit);
        payit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is shown only when a recipient name is filled in.
                if (checkEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ToPayActivity.this);
                    builder.setMessage(tips)
                            .setCancelable(false)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The order is submitted only when the network check
                                            // passes; otherwise a toast asks the user to check the
                                            // connection.
                                            if (getNetworkStatus()) { // 检查网络是否畅通
                                                submitOrder();
                                            } else {
                                                Toast.makeText(ToPayActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

    }

    /**
     * Asks the server for the first 20 addresses of the stored user id and shows the one marked as
     * checked. Failures are ignored, leaving the fields for the user to fill.
     */
    private void initAddress() {
        final SharedPreferences sh = getSharedPreferences("loginInfo", MODE_PRIVATE);
        RequestParams requestParams = new RequestParams();
        requestParams.addQueryStringParameter("userId", sh.getInt("id", 0) + "");
        requestParams.addQueryStringParameter("pageNum", "1");
        requestParams.addQueryStringParameter("pageSize", "20");
        String url = "http://shop.example/interface/useraddress?shop_code=admin&shop_pwd=YOUR_SHOP_PWD";
        httpUtils.send(HttpRequest.HttpMethod.POST, url, requestParams, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Gson maps the reply onto AddressInfo, whose data list holds the addresses.
                AddressInfo addressInfo = gson.fromJson(responseInfo.result, AddressInfo.class);
                List<AddressInfo.Address> list = addressInfo.data;

                for (AddressInfo.Address address : list) {
                    // Entries with isCheck "Y" are shown; if more than one is marked, the last one
                    // in the list wins.
                    if ("Y".equals(address.isCheck)) {
                        address3 = address;
                        nameET.setText(address3.recipientName + "      " + address3.recipientPhone);
                        ToPayActivity.this.address.setText(address3.proName + address3.cityName + address3.areaName + address3.userAddress);

                    }
                }

            }
        });

    }

    /**
     * Starts a WeChat payment for the current totalPrice through WxPayUtile, with the callback URL
     * and the goods description.
     */
    private void wxPay() {
        // 金额转换为分
        int money_=Math.round(totalPrice*100);
        String body = "购买的商品";
        String url = "http://shop.example/interface/subweixinpayBackurl?shop_code=admin&shop_pwd=YOUR_SHOP_PWD";
        WxPayUtile payUtile = WxPayUtile.getInstance(this, money_+"", url, body, genOutTradNo());
        payUtile.doPay();

    }

    /**
     * 生成订单号, 随机
     */
    private String genOutTradNo() {
        // A fresh trade number is made for each payment by hashing 16 random bytes; it does not
        // depend on the order number.
        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[16];
        random.nextBytes(seed);
        return MD5.getMessageDigest(seed);
    }

    /*
     * 优惠操作
     */
    private void initView() {
        // Logged-in users get the points and coupon controls and a myInfo request; guests get both
        // sections hidden.
        if (logined) {
            initFavourable();
            tv_favourable = (TextView) findViewById(R.id.tv_favourable);
            tv_integral = (TextView) findViewById(R.id.tv_integral);
            iv = (ImageView) findViewById(R.id.iv);
            my = (ImageView) findViewById(R.id.my);
            my.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When count is true the deduction is turned on and discount comes off the
                    // total; the next tap adds it back. E.g. total 55.0 with discount 5.5 shows
                    // 49.5, then 55.0 again.
                    if (count == false) {
                        my.setImageResource(R.drawable.off);
                        totalPrice += discount;
                    } else {
                        my.setImageResource(R.drawable.on);
                        totalPrice -= discount;
                    }
                    count = !count;
                    sumprice.setText("¥" + totalPrice);
                }
            });
            // Coupon clicks go to the activity's own onClick.
            iv.setOnClickListener(this);
        } else {
            //隐藏长布局优惠模块
            ll_integral.setVisibility(View.GONE);
            rl_favourable.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the encrypted user id and the user type as a "myInfo" request; ThreadUtil delivers the
     * reply to integralHandler, which calls initIntegral.
     */
    private void initFavourable() {
        integralHashMap = new HashMap<String, String>();
        ThreadUtil util = new ThreadUtil(integralHandler);
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        integralHashMap.put("id", DesUtil.encrypt(sharedPreferences.getInt("id", 0) + "", "YOUR_KEY"));
        int type = sharedPreferences.getInt("type", 0);
        integralHashMap.put("type", type + "");
        util.doStartRequest(false, "myInfo", integralHashMap, this, true);
    }

    /**
     * Shows available points and works out how much they can deduct and how many would be spent
     * (pointNum), based on the current totalPrice.
     */
    protected void initIntegral(int integral1) {
        tv_total_integral.setText("当前用户可用积分：" + integral1);
        //判断积分和消费总金额的关系
        if (integral1 > totalPrice * 10) {
            discount = totalPrice / 10;
            DecimalFormat df = new DecimalFormat("######0.00");
            tv_integral.setText("可用" + df.format(totalPrice * 10) + "积分");
            // The cast truncates, e.g. 55.55 × 10 = 555.5 gives 555.
            pointNum = (int) (totalPrice * 10);
            tv_intefral_money.setText("抵扣：" + df.format(totalPrice / 10) + "元");
        } else {
            discount = (double) integral1 / 100;
            pointNum = integral1;
            tv_integral.setText("可用" + integral1 + "积分");
            tv_intefral_money.setText("抵扣：" + discount + "元");
        }
    }

    /**
     * Passes only when the recipient name field has text; otherwise a toast asks for it and false
     * is returned.
     */
    private boolean checkEmpty() {
        boolean isOk = false;
        if (!StringUtils.isNotEmpty(nameET.getText().toString())) {
            Toast.makeText(ToPayActivity.this, "请填写收货人", Toast.LENGTH_SHORT).show();
        } else {
            isOk = true;
        }
        return isOk;
    }

    private static final int SUCCESS = 0;

    /**
     * 提交订单
     */
    @SuppressLint("NewApi")
	private void submitOrder() {
        // Collects the order fields into hashMap and sends them as a "submitOrder" request; the
        // outcome arrives in handler.
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        String addressStr = address.getText().toString();
        // address3 has to be set by initAddress or a picker result before this point, since its
        // fields are read directly.
        String tel = address3.recipientTel;
        String name = address3.recipientName;
        String phone = address3.recipientPhone;

        SharedPreferences shopInfo = getSharedPreferences("shopInfo" + sharedPreferences.getInt("id", 0), Context.MODE_PRIVATE);
        Set<String> goodsSet = shopInfo.getStringSet("goodsSet", null);

        // 设置订单编号
        number = DateTimeUtil.getOrderNum();
        // Clearing drops fields from an earlier attempt, such as tel, point_num or secu_id, that
        // might not apply this time.
        hashMap.clear();

        // 判断用户类型
        if (sharedPreferences.getInt("type", 0) == 1) {
            // 添加用户名
            String musername = sharedPreferences.getString("musername", "");
            if (!"".equals(musername)) {
                hashMap.put("username", DesUtil.encrypt(musername, "YOUR_KEY"));
            }
        } else {
            hashMap.put("username", DesUtil.encrypt("00000", "YOUR_KEY"));
        }
        hashMap.put("usertype", sharedPreferences.getInt("type", 0) + "");
        // 添加用户id
        int id = sharedPreferences.getInt("id", 0);
        // A stored id of 0 is sent as a null id.
        String id2 = id != 0 ? sharedPreferences.getInt("id", 0) + "" : null;
        hashMap.put("id", id2);
        // 添加编号
        hashMap.put("number", number);
        // 订单加入备注
        String bz = edt_beizu.getText().toString();
        hashMap.put("remark", DesUtil.encrypt(bz, "YOUR_KEY"));
        // 商品数据
        hashMap.put("goods", initData(goodsSet));
//		到货地址
        if (StringUtils.isNotEmpty(addressStr)) {
            hashMap.put("address", DesUtil.encrypt(addressStr, "YOUR_KEY"));
        }
        // 支付方式..pay_mode0
        String pay_mode0 = payMode0.getSelectedItem().toString();
        // Every label in both payment arrays has a code here, from 1 for card to 12 for WeChat, so
        // any spinner choice is sent as a number.
        if (pay_mode0.equals("现金")) {
            pay_mode0 = "2";
        } else if (pay_mode0.equals("刷卡")) {
            pay_mode0 = "1";
        } else if (pay_mode0.equals("签字")) {
            pay_mode0 = "3";
        } else if (pay_mode0.equals("抵广告")) {
            pay_mode0 = "4";
        } else if (pay_mode0.equals("招待")) {
            pay_mode0 = "5";
        } else if (pay_mode0.equals("赠送")) {
            pay_mode0 = "6";
        } else if (pay_mode0.equals("酒卡")) {
            pay_mode0 = "7";
        } else if (pay_mode0.equals("麻将兑奖")) {
            pay_mode0 = "8";
        } else if (pay_mode0.equals("银联")) {
            pay_mode0 = "9";
        } else if (pay_mode0.equals("厂家借贷")) {
            pay_mode0 = "10";
        } else if (pay_mode0.equals("支付宝")) {
            pay_mode0 = "11";
        } else if (pay_mode0.equals("微信支付")) {
            pay_mode0 = "12";
        }
        hashMap.put("payment", pay_mode0);
        // 订单总额
        hashMap.put("total_money", totalPrice1 + "");
        // 运送方式
        String transport = payMode1.getSelectedItem().toString();
        // Courier delivery is sent as "0", pickup as "1", and the tip text is refreshed to match.
        if (transport.equals("专人派送")) {
            transport = "0";
            show_tips.setText("武汉市三环内30分钟内送货上门");
        } else {
            transport = "1";
            show_tips.setText("自提请联系客服电话 00000");
        }
        hashMap.put("transport", transport);
        hashMap.put("name", DesUtil.encrypt(name, "YOUR_KEY"));

        // tel is added only when the address has one; address3 built from AddAddressActivity has
        // none.
        if (tel != null) {
            hashMap.put("tel", tel);
        }
        hashMap.put("mobile", phone);

        // Points are used only while the deduction toggle is on.
        if (count == false) {
            hashMap.put("point_num", pointNum + "");
        }
        if (useCoupon == true) {
            hashMap.put("secu_id", secu_id + "");
        }
        // A new ThreadUtil bound to handler is created for each submission.
        threadUtil = new ThreadUtil(handler);
        threadUtil.doStartRequest(false, "submitOrder", hashMap, this, true);
    }

    // 商品数据

    public String initData(Set<String> goodsSet) {
        Iterator<String> it = goodsSet.iterator();
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            String str = it.next();
            JSONObject jsonObject = JSONObject.parseObject(str);
            boolean checked = jsonObject.getBooleanValue("checked");
            if (checked) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("goods_id", jsonObject.getString("id"));
                jsonObj.put("goods_quantity", jsonObject.getIntValue("buyCount") + "");
                jsonObj.put("isPresent", jsonObject.getIntValue("isPresent") + "");
                array.add(jsonObj);
            }

        }
        return array.toJSONString();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills recipient fields from the per-user "addressInfo" preferences, but only when no local
     * default address was found.
     */
    private void setAddress() {
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        SharedPreferences sp = getSharedPreferences("addressInfo" + sharedPreferences.getInt("id", 0), Context.MODE_PRIVATE);
        String name = sp.getString("name", "");
        String phone = sp.getString("phone", "");
        String addressSh = sp.getString("addressSh", "");
        String ssq = sp.getString("ssq", "");
        // 如果address2有值，就不设置
        if (address2 == null) {
            // 非空非null
            if (StringUtils.isNotEmpty(name)) {
                // The name is followed by a tab and spaces, then the phone is appended to the same
                // text.
                nameET.setText(name + "\t  ");
            }
            if (StringUtils.isNotEmpty(phone)) {
                nameET.setText(nameET.getText().toString() + phone);
            }
            if (StringUtils.isNotEmpty(addressSh)) {
                address.setText(ssq + addressSh);
            }
        }
    }

    /**
     * Points to spend, set by initIntegral; sent only with the deduction on.
     */
    private int pointNum;
    /**
     * useCoupon tracks whether a coupon is applied; secu_id and couponMoney hold the chosen
     * coupon's id and amount from the coupon screen.
     */
    private boolean useCoupon = false;
    private int secu_id;
    private int couponMoney = 0;

    @Override
    public void onClick(View v) {
        // Tapping the coupon icon either opens the coupon picker (request 0) or, when a coupon was
        // applied, removes it and restores the total.
        switch (v.getId()) {
            case R.id.iv:
                useCoupon = !useCoupon;
                if (useCoupon == true) {
                    Intent intent = new Intent(ToPayActivity.this, MyCouponActivity.class);
                    intent.putExtra("orderMoney", totalPrice + "");
                    // Mixed categories send no filter; a single category sends seriesId, and a
                    // single goods id also sends goodsId.
                    if (isOneSeries) {
                        if (isOneGoods) {
                            intent.putExtra("seriesId", seriesId);
                            intent.putExtra("goodsId", goodsId);
                        } else {
                            intent.putExtra("seriesId", seriesId);
                        }
                    }
                    startActivityForResult(intent, 0);
                } else {
                    // E.g. a total of 40.0 with a 10 coupon goes back to 50.0.
                    totalPrice += couponMoney;
                    // Rounds to cents, e.g. 49.999 × 100 rounds to 5000, giving 50.0.
                    totalPrice = Math.round(totalPrice * 100) / 100f;
                    tv_favourable.setVisibility(View.INVISIBLE);
                    iv.setImageResource(R.drawable.off);
                    sumprice.setText(totalPrice + "");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shared by both spinners. Any selection refreshes item from the payment spinner, but the
     * delivery tip changes only for the transport spinner.
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            item = (String) payMode0.getSelectedItem();
            // 提示只随运输方式变
            if (parent != payMode1) {
                return;
            }
            // ArrayAdapter ids equal positions, so id 0 is the courier option.
            if (id == 0) {
                show_tips.setText("武汉市三环内30分钟内送货上门");
            } else {
                show_tips.setText("自提请联系客服电话 00000");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                String number = data.getStringExtra("number");
                String Secu_id = data.getStringExtra("Secu_id");
                // "number" carries the coupon amount as a whole number and "Secu_id" the coupon
                // id; both are parsed as int.
                couponMoney = Integer.parseInt(number);
                secu_id = Integer.parseInt(Secu_id);
                // E.g. 55.0 minus a 10 coupon gives 45.0, rounded to cents as in onClick.
                totalPrice -= couponMoney;
                totalPrice = Math.round(totalPrice * 100) / 100f;
                sumprice.setText(totalPrice + "");
                tv_favourable.setVisibility(View.VISIBLE);
                tv_favourable.setText("-¥" + couponMoney);
                iv.setImageResource(R.drawable.on);
            } else {
                // A successful result without data turns useCoupon back off, so the next tap opens
                // the picker again.
                useCoupon = !useCoupon;
            }
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getBundleExtra("bundle");
            // The picked address comes as a Serializable inside a nested Bundle under "bundle".
            address3 = (AddressInfo.Address) bundle.getSerializable("address");
            nameET.setText(address3.recipientName + "      " + address3.recipientPhone);
            address.setText(address3.proName + address3.cityName + address3.areaName + address3.userAddress);
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String proName = data.getStringExtra("proName");
            String cityName = data.getStringExtra("cityName");
            String areaName = data.getStringExtra("areaName");
            String userAddress = data.getStringExtra("userAddress");
            String recipientName = data.getStringExtra("recipientName");
            String recipientPhone = data.getStringExtra("recipientPhone");
            nameET.setText(recipientName + "      " + recipientPhone);
            address.setText(proName + cityName + areaName + userAddress);
            // Only name and phone are set on this new object, so tel stays null and submitOrder
            // leaves it out.
            address3 = new AddressInfo.Address();
            address3.recipientName = recipientName;
            address3.recipientPhone = recipientPhone;
        }

    }
}
