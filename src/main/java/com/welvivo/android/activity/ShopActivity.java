/*
 * Shows the signed-in user's shopping cart, which is stored as a set of JSON strings under
 * "goodsSet" in a preferences file named "shopInfo" followed by the user id from "loginInfo". Each
 * resume reloads that set and picks either the empty-cart layout or the list layout. The list path
 * parses every entry into row maps and sums the checked items into goodsSum and totalPrice. It
 * also starts a thread that loads the item images. The adapter, the select-all box, the clear
 * button and single-row deletion all work on the same listItem rows and totals, and the labels are
 * redrawn from those fields through the handler.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.ListViewonSingleTapUpListenner;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.base.OnDeleteListioner;
import com.welvivo.android.base.ShopAdapter;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShopActivity extends BaseActivity implements OnDeleteListioner, ListViewonSingleTapUpListenner {
    private BaseListView mlistView;
    private Button goShopping;
    private Intent intent = new Intent();
    private Bundle bundle;
    private CheckBox checkboxall;
    private TextView delete;
    private ShopAdapter adapter;
    /**
     * Row maps shared with the adapter, with keys id, checked, image_infoIcon, text_name,
     * text_content, text_price (a string with a "￥  " prefix), text_count and isPresent.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds only the count of checked items; initData resets it and the select-all box recomputes
     * it.
     */
    private int goodsSum;
    private float totalPrice;
    /**
     * Holds the image URLs in the same order as the listItem rows, and is handed to the image
     * loader thread.
     */
    private String[] imgs;
    /**
     * Holds the stored cart entries as read on resume or as replaced by onDelete; item clicks
     * index into it, so its order has to match the rows built from it.
     */
    private Set<String> goodsSet;
    private SharedPreferences sp;
    private ChangeListener listener;
    /**
     * Holds the count of every item, checked or not; it is shown on the main tab badge and stored
     * as "goodsSum".
     */
    private int globalSum;
    ImageView back;
    TextView sumcount;
    TextView sumprice;
    Button topay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // The list is cleared first because initData appends to it; without this, each resume
        // would add the whole cart again.
        listItem.clear();
        SharedPreferences loginInfo = this.getSharedPreferences("loginInfo", MODE_PRIVATE);
        // Each user id gets its own cart file; if no id is stored, the file for id 0 is used.
        sp = super.getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), Context.MODE_PRIVATE);
        goodsSet = sp.getStringSet("goodsSet", null);
        // A null or empty set means the cart is empty, so the empty layout is shown.
        if (goodsSet != null && !goodsSet.isEmpty()) {
            this.shopTrue();
        } else {
            this.shopFalse();
        }
    }

    private void shopFalse() {
        // Replaces the whole content view, so the views found by shopTrue are no longer on screen.
        super.setContentView(R.layout.shop_empty_activity);
        goShopping = (Button) super.findViewById(R.id.goShopping);
        goShopping.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the shared intent field, whose target and extras are overwritten on each
                // use.
                intent.setClass(ShopActivity.this, MainActivity.class);
                intent.putExtra("tabHostValue", 1);
                startActivity(intent);
            }
        });
    }

    @SuppressLint("NewApi")
    private void shopTrue() {
        super.setContentView(R.layout.shop_activity);
        mlistView = (BaseListView) findViewById(R.id.mlistView);
        mlistView.setSingleTapUpListenner(this);
        mlistView.setDeleteListioner(this);
        mlistView.setOnItemClickListener(new MyItemOnclickListener());
        // initData has to run before startThread, because it fills imgs, and imgs is the array the
        // loader thread receives.
        initData();
        startThread();
        // 显示商品金额
        sumcount = (TextView) findViewById(R.id.sumcount);
        sumprice = (TextView) findViewById(R.id.sumprice);
        // 结算按钮
        topay = (Button) findViewById(R.id.topay);
        checkboxall = (CheckBox) findViewById(R.id.checkboxall);
        SharedPreferences loginInfo = this.getSharedPreferences("loginInfo", MODE_PRIVATE);
        SharedPreferences sp1 = super.getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), Context.MODE_PRIVATE);
        sp1.edit();
        // Reads the cart file again into a local set that shadows the field.
        Set<String> goodsSet = sp1.getStringSet("goodsSet", new HashSet<String>());
        Iterator<String> it = goodsSet.iterator();
        boolean flag;
        boolean hasUnchecked = false;
        // One unchecked entry is enough to clear the select-all box; when every entry is checked,
        // the box is left unchanged here.
        while (it.hasNext()) {
            String str = it.next();
            JSONObject buyGoods = JSONObject.parseObject(str);
            flag = buyGoods.getBooleanValue("checked");
            if (!flag) {
                hasUnchecked = true;
            }
        }
        if (hasUnchecked) {
            checkboxall.setChecked(false);
        }
        // The adapter receives the total labels, the checkout button and the select-all box, so it
        // can update them when a row changes.
        adapter = new ShopAdapter(ShopActivity.this, listItem, topay, sumcount, sumprice, checkboxall);
        adapter.setOnDeleteListioner(this);
        mlistView.setAdapter(adapter);
        back = (ImageView) super.findViewById(R.id.back);
        bundle = super.getIntent().getExtras();
        // The launching intent's extras are required here. A srcValue of 0 hides the back arrow
        // and any other value shows it; the same bundle is later passed on to checkout.
        int visible = bundle.getInt("srcValue");
        if (visible == 0) {
            back.setVisibility(View.INVISIBLE);
        } else {
            back.setVisibility(View.VISIBLE);
        }
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        delete = (TextView) super.findViewById(R.id.delete);
        // There are rows only when the stored set parsed into at least one entry.
        if (listItem.size() > 0) {
            delete.setVisibility(View.VISIBLE);
            // The tab badge gets the count of all items, not only the checked ones.
            MainActivity.changeTabNum(globalSum);// 重新设置列表显示数字
            delete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
                    builder.setMessage("您要清空购物车吗？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences loginInfo = ShopActivity.this.getSharedPreferences("loginInfo", MODE_PRIVATE);
                            sp = ShopActivity.super.getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), Context.MODE_PRIVATE);
                            Editor editor = sp.edit();
                            // Clears the entire cart file, which removes goodsSet and the stored
                            // goodsSum together.
                            editor.clear().commit();
                            if (listener != null) {
                                listener.closePoint();
                            }
                            shopFalse();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            checkboxall.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Totals restart at zero. When checking, every row is added: a count of 2 with
                    // text_price "￥  3.50" gives goodsSum 2 and totalPrice 7.0. When unchecking,
                    // the totals stay at zero.
                    totalPrice = 0;
                    goodsSum = 0;
                    for (int i = 0; i < listItem.size(); i++) {
                        listItem.get(i).put("checked", isChecked);
                        if (isChecked) {
                            goodsSum += (Integer) listItem.get(i).get("text_count");
                            // Strips the prefix that initData added before parsing the number.
                            Float price = Float.parseFloat(listItem.get(i).get("text_price").toString().replace("￥  ", ""));
                            totalPrice += (Integer) listItem.get(i).get("text_count") * price;
                        }
                    }
                    // The labels are refreshed through the handler, which prints the float rounded
                    // to fen, without the two-decimal format used below.
                    handler.sendEmptyMessage(1);
                    // Redraws the rows so that each checkbox shows the new state.
                    adapter.notifyDataSetChanged();
                }
            });
            // The first labels use two fixed decimals, so 7 prints as "7.00".
            DecimalFormat decimalFormat = new DecimalFormat("######0.00");// 格式化小数
            sumcount.setText("总计：￥ " + decimalFormat.format(totalPrice));
            sumprice.setText("商品总额：￥ " + decimalFormat.format(totalPrice));
            topay.setText("去结算(" + goodsSum + ")");
            // The count is also kept as the button tag, and the click handler reads it back from
            // there.
            topay.setTag(goodsSum);
            topay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Checkout reads the tag rather than the field, so whatever last set the tag
                    // decides whether any item counts as chosen.
                    goodsSum = (Integer) (topay.getTag());
                    if (goodsSum == 0) {
                        Toast.makeText(ShopActivity.this, "至少选择一件商品", Toast.LENGTH_SHORT).show();
                    } else {
                        // The shared intent carries the extras this screen was opened with.
                        intent.setClass(ShopActivity.this, ToPayActivity.class).putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_top, 0);
                    }
                }
            });
        } else {
            // With no rows, the empty layout replaces this one and the tab badge is reset to 0.
            delete.setVisibility(View.GONE);
            this.shopFalse();
            MainActivity.changeTabNum(0);
        }
    }

    @Override
    public void onSingleTapUp() {
        // Redraws the labels from the current field totals.
        handler.sendEmptyMessage(1);
    }

    /**
     * The listener is called only from the clear-cart confirmation, and only when one has been
     * set.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void initData() {
        // Walks the set once, so imgs[i] and row i describe the same entry. For example, entry A
        // checked with buyCount 2 at price "3.50" and entry B unchecked with buyCount 1 at "10"
        // give goodsSum 2, totalPrice 7.0 and globalSum 3.
        Iterator<String> it = goodsSet.iterator();
        imgs = new String[goodsSet.size()];
        int i = 0;
        goodsSum = 0;
        totalPrice = 0;
        globalSum = 0;
        while (it.hasNext()) {
            String str = it.next();
            JSONObject buyGoods = JSONObject.parseObject(str);
            HashMap<String, Object> map = new HashMap<String, Object>();
            imgs[i] = GlobalUtil.convertImgUrl(buyGoods.getString("img_url"));
            map.put("id", buyGoods.getIntValue("id"));
            map.put("checked", buyGoods.getBooleanValue("checked"));
            map.put("image_infoIcon", imgs[i]);
            map.put("text_name", buyGoods.getString("title"));
            map.put("text_content", "有货");
            map.put("text_price", "￥  " + buyGoods.getString("price"));
            map.put("text_count", buyGoods.getIntValue("buyCount"));
            map.put("isPresent", buyGoods.getIntValue("isPresent"));
            if (buyGoods.getBooleanValue("checked")) {
                goodsSum += buyGoods.getIntValue("buyCount");
                totalPrice += Float.parseFloat(buyGoods.getString("price")) * buyGoods.getIntValue("buyCount");
            }
            globalSum += buyGoods.getIntValue("buyCount");
            listItem.add(map);
            i++;
        }
        // The stored goodsSum is the count of every item, not only the checked ones.
        Editor editor = sp.edit();
        editor.putInt("goodsSum", globalSum);
        editor.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // If restoring the saved state throws, the exception is logged and the activity keeps
        // running.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startThread() {
        // The loader posts to handlerSlideImg, which refreshes the list as images arrive.
        ImgLoadThread imgLoadThread = new ImgLoadThread(imgs, handlerSlideImg);
        imgLoadThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation. Confirming ends the whole process through System.exit(0).
        // The back key is taken here, so only the dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
            builder.setMessage("你确定退出吗？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ShopActivity.this.finish();
                    System.exit(0);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        // Any other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDelete(String id) {
        SharedPreferences loginInfo = this.getSharedPreferences("loginInfo", MODE_PRIVATE);
        // Uses a local preferences object and editor; the sp field is left as it was.
        SharedPreferences sp = super.getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), Context.MODE_PRIVATE);
        JSONObject buyGoods;
        Editor editor = sp.edit();
        // The field is replaced by a copy, which shopTrue below lists again.
        goodsSet = new HashSet<String>(sp.getStringSet("goodsSet", null));
        // This assumes the set exists. A null from getStringSet would throw here.
        Iterator<String> it = goodsSet.iterator();
        int goodsSum = 0;
        float totalPrice = 0;
        // Stays empty when no entry has the id, in which case nothing is removed from the set.
        String removeStr = "";
        while (it.hasNext()) {
            String str = it.next();
            buyGoods = JSONObject.parseObject(str);
            // The id from the listener is compared, as a string, with each entry's "id".
            if (id.equals(buyGoods.getString("id"))) {// id相同删除
                // The matched entry is serialized again, and that string is what gets removed from
                // the set later.
                removeStr = buyGoods.toJSONString();
                continue;
            } else {// 计算总数
                // These totals count every remaining item, checked or not.
                goodsSum += buyGoods.getIntValue("buyCount");
                totalPrice += Float.parseFloat(buyGoods.getString("price")) * buyGoods.getIntValue("buyCount");
            }
        }
        goodsSet.remove(removeStr);
        // 重新设置数据
        sumcount.setText("总计：￥ " + Math.round(totalPrice * 100) / 100f);
        sumprice.setText("商品总额：￥ " + Math.round(totalPrice * 100) / 100f);
        topay.setText("去结算(" + goodsSum + ")");
        topay.setTag(goodsSum);
        // The remaining entries and their count are written back in a single commit.
        editor.putStringSet("goodsSet", goodsSet);
        editor.putInt("goodsSum", goodsSum);
        editor.commit();
        listItem.clear();
        // shopTrue rebuilds the rows from the updated goodsSet field; if the last item was
        // removed, it falls through to the empty layout.
        this.shopTrue();
        // The adapter referred to here is the one shopTrue has just created.
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("HandlerLeak")
    Handler handlerSlideImg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getInt returns 0 when "cl" is absent, so a message without data also refreshes the
            // list.
            int cl = msg.getData().getInt("cl");
            if (cl == 0) {
                // Messages are handled on the main thread after shopTrue has returned, so the
                // adapter is set by then.
                adapter.notifyDataSetChanged();
            }
        }

    };

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Only messages with what equal to 1 redraw the labels; the checkout button's tag is
            // not changed here.
            if (msg.what == 1) {
                sumcount.setText("总计：￥ " + Math.round(totalPrice * 100) / 100f);
                sumprice.setText("商品总额：￥ " + Math.round(totalPrice * 100) / 100f);
                topay.setText("去结算(" + goodsSum + ")");
            }

        }
    };

    /**
     * 商品列表详情
     */
    class MyItemOnclickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            intent = new Intent();
            bundle = new Bundle();
            // The row position is reduced by one before indexing the set's array, so row 1 opens
            // the first entry in that order.
            bundle.putString("goodsInfo", goodsSet.toArray()[position - 1].toString());
            intent.setClass(ShopActivity.this, DetailKindActivity.class).putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Receives a call when the whole cart has been cleared.
     */
    public interface ChangeListener {
        void closePoint();
    }
}
