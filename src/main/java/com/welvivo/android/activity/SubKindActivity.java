/*
 * Shows a two-level category browser built from the JSON passed in the "jsonObject" extra: a left
 * list of category titles and a right list of that category's subcategory images. onCreate parses
 * the category array into arrays indexed first by category and then by subcategory, and starts one
 * image loader per category. It then selects the category named by the "position" extra. Choosing
 * a subcategory or submitting search text opens OneKindActivity with a "cid" or "keyword" extra,
 * and the code icon opens the scanner. The cancel label and the code icon swap places as the
 * search box gains or loses focus.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.PopListView;
import com.welvivo.android.base.YaleAdapter;
import com.welvivo.android.base.YaleSubAdapter;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;

import org.apache.commons.lang.StringUtils;

public class SubKindActivity extends BaseActivity {
    PopListView listView, secondListView;// 左listview,右listview
    Intent intent = new Intent();
    ImageView back;
    ImageView code;
    YaleAdapter mainAdapter;
    YaleSubAdapter subAdapter;
    Bundle bundle = new Bundle();
    /**
     * cid[i][j] and subItemViewImage[i][j] describe the same subcategory j of category i.
     */
    int[][] cid;// 按一级分类分组的二级分类id
    String[] mainItemViewName;// 列表标题
    String[][] subItemViewImage;// 子图片
    private TextView cancle;
    private EditText search;
    /**
     * Holds the index of the category selected when the screen opens, taken from the launching
     * intent.
     */
    private int location;

    @SuppressLint({ "HandlerLeak", "InlinedApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_listview);
        listView = (PopListView) findViewById(R.id.listView);
        secondListView = (PopListView) findViewById(R.id.subListView);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        code = (ImageView) super.findViewById(R.id.code);
        code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the shared intent field to open the scanner.
                intent.setClass(SubKindActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
        // 取消按钮,点击后显示扫码按钮并隐藏取消按钮
        cancle = (TextView) super.findViewById(R.id.cancel);
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCode();
            }
        });
        // 搜索框
        search = (EditText) super.findViewById(R.id.searchText);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);// 将输入法的确定按钮改为搜索
        // 监听焦点改变事件
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Gaining focus shows the cancel label in place of the code icon, and losing focus
            // swaps them back.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideCode();
                } else {
                    showCode();
                }
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (StringUtils.isNotEmpty(search.getText().toString())) {
                        // Each launch starts from a new intent and bundle, so it carries no
                        // "cid" or "keyword" of an earlier click.
                        intent = new Intent();
                        bundle = new Bundle();
                        bundle.putString("keyword", search.getText().toString());
                        intent.putExtras(bundle);
                        intent.setClass(SubKindActivity.this, OneKindActivity.class);
                        startActivity(intent);
                    }
                    // The search action is reported as handled even when the text is empty, so the
                    // keyboard action goes no further.
                    handled = true;
                }
                return handled;
            }
        });
        // The extras have to exist. If the string does not parse into an object, only the busy
        // toast is shown and no adapters are attached.
        String jsonStr = super.getIntent().getExtras().getString("jsonObject");
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject != null) {
            // Expects a "category" array whose entries hold a "title" and a "sub" array of objects
            // with "img_url" and "id".
            JSONArray jsonArr = JSONArray.parseArray(jsonObject.get("category").toString());
            mainItemViewName = new String[jsonArr.size()];
            subItemViewImage = new String[jsonArr.size()][];
            cid = new int[jsonArr.size()][];
            for (int i = 0; i < jsonArr.size(); i++) {
                mainItemViewName[i] = (String) jsonArr.getJSONObject(i).get("title");
                JSONArray subArr = JSONArray.parseArray(jsonArr.getJSONObject(i).get("sub").toString());
                // Holds the ids and image URLs of this category, filled at the same index j so
                // that each id lines up with its image.
                int[] idTmp = new int[subArr.size()];// 二级分类id暂存
                String[] imgs = new String[subArr.size()];
                for (int j = 0; j < subArr.size(); j++) {
                    String imgUrl = (String) subArr.getJSONObject(j).get("img_url");
                    imgUrl = GlobalUtil.convertImgUrl(imgUrl);
                    imgs[j] = imgUrl;
                    idTmp[j] = subArr.getJSONObject(j).getIntValue("id");
                }
                // Starts one loader per category, and every loader posts to handlerImg.
                ImgLoadThread imgLoadThread = new ImgLoadThread(imgs, handlerImg);
                imgLoadThread.start();
                subItemViewImage[i] = imgs;
                cid[i] = idTmp;
            }
            mainAdapter = new YaleAdapter(// main listview Adapter 初始化
                    getApplicationContext(), mainItemViewName);
            listView.setAdapter(mainAdapter);
            // 显示点了哪个
            location = (Integer) SubKindActivity.super.getIntent().getSerializableExtra("position");
            mainAdapter.setSelectedPosition(location);
            mainAdapter.notifyDataSetInvalidated();
            subAdapter = new YaleSubAdapter(// 默认显示的第二次的分组
                    getApplicationContext(), location, subItemViewImage, cid);
            secondListView.setAdapter(subAdapter);
            secondListView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    intent = new Intent();
                    bundle = new Bundle();
                    // The subcategory id is read back as an Integer from the tag on the row's
                    // image view.
                    bundle.putInt("cid", (Integer) view.findViewById(R.id.imageview).getTag());
                    intent.setClass(SubKindActivity.this, OneKindActivity.class).putExtras(bundle);
                    startActivity(intent);
                }
            });
            // 点击监听
            listView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Switching category depends on the network check from the base activity; when
                    // offline, only a toast is shown and the current group stays.
                    if (getNetworkStatus()) {
                        mainAdapter.setSelectedPosition(position);
                        mainAdapter.notifyDataSetInvalidated();
                        // A new adapter is built for the chosen group, and the same handler that
                        // opens OneKindActivity is attached again.
                        subAdapter = new YaleSubAdapter(getApplicationContext(), position, subItemViewImage, cid);
                        secondListView.setAdapter(subAdapter);
                        secondListView.setOnItemClickListener(new OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                intent = new Intent();
                                bundle = new Bundle();
                                bundle.putInt("cid", (Integer) view.findViewById(R.id.imageview).getTag());
                                intent.setClass(SubKindActivity.this, OneKindActivity.class).putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    } else {
                        Toast.makeText(getBaseContext(), "当前网络已断开连接！", 2000).show();
                    }
                }
            });

        } else {
            Toast tos = Toast.makeText(this, "系统繁忙，请稍后再试", Toast.LENGTH_SHORT);
            tos.show();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handlerImg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A missing "cl" key reads as 0 and also triggers a refresh.
            int cl = msg.getData().getInt("cl");
            if (cl == 0) {
                // Always refreshes the current group's adapter, whichever category's loader sent
                // the message.
                SubKindActivity.this.subAdapter.notifyDataSetChanged();
            }
        }

    };

    private void hideCode() {
        this.code.setVisibility(View.GONE);
        cancle.setVisibility(View.VISIBLE);
    }

    private void showCode() {
        this.code.setVisibility(View.VISIBLE);
        cancle.setVisibility(View.GONE);
        // Removes focus from the search box, so tapping it again fires the focus listener and
        // hides the code icon.
        search.clearFocus();
    }
}
