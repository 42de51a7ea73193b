/*
 * Binds order-history maps to rows showing date, total, payment method, customer, phone, address,
 * remark and a list of goods lines. Each getView rebuilds the goods area from the map's "goods"
 * JSON object: one inflated line and a separator for each entry, plus an extra zero-priced line
 * with its present label shown for entries whose isPresent is 1. The text for the payment code
 * depends on the login type read from SharedPreferences.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrderHisAdapter extends BaseAdapter {
	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater;
	Context context;
	boolean zpflag=false;
	boolean hasCopyFlag=false;
	private OnDeleteListioner mOnDeleteListioner; //删除接口
	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner) {
		this.mOnDeleteListioner = onDeleteListioner;
	}
	int orderId;
	public MyOrderHisAdapter(Context context, ArrayList<HashMap<String, Object>> listItem) {
		this.listItem = listItem;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the row map.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	private class ViewHolder {
		int position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.position=position;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_orderhis_adapter, null);
		}
		//时间
		TextView cpdate = (TextView)convertView.findViewById(R.id.orderdate);
		// Each map needs non-null "cpdate", "price", "payment", "phone" and "remark" values, since
		// each is read with toString.
		String str_datetime = listItem.get(position).get("cpdate").toString();
		cpdate.setText(str_datetime);
		//合计
		TextView total_money = (TextView)convertView.findViewById(R.id.total_money);
		String str_total_money = listItem.get(position).get("price").toString();
		total_money.setText("￥"+str_total_money);
		//付款方式
		TextView paytype = (TextView)convertView.findViewById(R.id.paytype);
		// "payment" must parse as an int, or Integer.parseInt throws NumberFormatException.
		int str_paytype = Integer.parseInt(listItem.get(position).get("payment").toString());

		SharedPreferences loginInfo = this.context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		// Type defaults to 1 when unset. Type 0 uses a short table (1, 11, 12, everything else
		// cash); other types use the full 1 to 12 table with cash as default. Example: code 3
		// shows cash under type 0 but the signature label otherwise.
		if (loginInfo.getInt("type", 1)==0){
			if(str_paytype==1){
				paytype.setText("刷卡支付");
			}else if(str_paytype==11){
				paytype.setText("支付宝支付");
			}else if(str_paytype==12){
				paytype.setText("微信支付");
			}else{
				paytype.setText("现金支付");
			}
		}else{
			switch(str_paytype){
			case 1:paytype.setText("刷卡支付");break;
			case 2:paytype.setText("现金支付");break;
			case 3:paytype.setText("签字");break;
			case 4:paytype.setText("抵广告");break;
			case 5:paytype.setText("招待");break;
			case 6:paytype.setText("赠送");break;
			case 7:paytype.setText("酒卡");break;
			case 8:paytype.setText("麻将兑奖");break;
			case 9:paytype.setText("银联");break;
			case 10:paytype.setText("厂家借贷");break;	
			case 11:paytype.setText("支付宝付款");break;	
			case 12:paytype.setText("微信付款");break;	
			default:paytype.setText("现金支付");break;		
			}
		}
				
		// The "goods" value must be a JSONObject holding a "goods" array plus "clientelename" and
		// "address" strings.
		JSONObject goods=(JSONObject)listItem.get(position).get("goods");
		JSONArray goodsarray=goods.getJSONArray("goods");
		//客户
		TextView clientelename = (TextView)convertView.findViewById(R.id.clientelename);
		String str_clientelename = goods.getString("clientelename").toString();
		clientelename.setText(str_clientelename);
		//手机号码
		TextView phoneNum = (TextView)convertView.findViewById(R.id.phoneNum);
		String str_phoneNum = listItem.get(position).get("phone").toString();
		phoneNum.setText(str_phoneNum);
		//收货地址
		TextView address = (TextView)convertView.findViewById(R.id.address);
		String str_address = goods.getString("address").toString();
		// An empty address shows a no-address placeholder instead.
		if("".equals(str_address)){
			address.setText("无地址");
		}else{
			address.setText(str_address);
		}
		//备注
		TextView remark = (TextView)convertView.findViewById(R.id.remark);
		String str_remark = listItem.get(position).get("remark").toString();		
		remark.setText(str_remark);
		
		 LinearLayout goods_list_layout = (LinearLayout)convertView.findViewById(R.id.goods_list_layout);
		 // A recycled convertView still holds the previous order's goods lines; clearing first
		 // stops lines from piling up across binds.
		 goods_list_layout.removeAllViews();	
		 for(int  i=0;i<goodsarray.size();i++){
			 View newview = inflater.inflate(R.layout.my_orderhis_copyadd, null);
			 ImageView goods_img=(ImageView)newview.findViewById(R.id.goods_img);
			 TextView goods_title=(TextView)newview.findViewById(R.id.goods_title);
			 TextView goods_num=(TextView)newview.findViewById(R.id.goods_num);
			 TextView goods_degree=(TextView)newview.findViewById(R.id.goods_degree);
			 TextView goods_pricetotal=(TextView)newview.findViewById(R.id.goods_pricetotal);
			 TextView goods_isPresent=(TextView)newview.findViewById(R.id.goods_isPresent);
			 goods_img.setImageResource(R.drawable.goods_default);//暂时未做图片缓存
			 goods_title.setText(goodsarray.getJSONObject(i).getString("winename"));//商品名称
			 goods_num.setText("x "+goodsarray.getJSONObject(i).getString("wnum"));//数量
			 double str_degree=  goodsarray.getJSONObject(i).getDoubleValue("degree"); //商品度数
			// The degree text is only set for positive values; zero or a missing degree leaves the
			// view as inflated.
			if(str_degree>0){
				goods_degree .setText(str_degree+"°");
			 }
			 double price=Double.parseDouble(goodsarray.getJSONObject(i).getString("price"));
			 // Line total is wnum times price rounded to two decimals. Example: wnum 3, price
			 // "19.99" gives 59.97000000000001 × 100 rounded to 5997, then 59.97. "wnum" must be
			 // present, as getInteger returns null otherwise.
			 double total_price=Math.round(goodsarray.getJSONObject(i).getInteger("wnum")*price*100)/100.0;//合计金额
			
			 int isPresent=goodsarray.getJSONObject(i).getIntValue("isPresent");
			
			 goods_pricetotal.setText("￥"+total_price);
			
			 goods_list_layout.addView(newview);
			 // Regular lines hide the present label; each line is followed by a 1 px separator in
			 // the my_click_bg color.
			 goods_isPresent.setVisibility(View.INVISIBLE);
			 View lineview=new View(this.context);
			 lineview.setLayoutParams(new  android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			 lineview.setBackgroundColor(this.context.getResources().getColor(R.color.my_click_bg));
			 goods_list_layout.addView(lineview);	
			 
			 
				// A present entry gets a second line for the same goods priced at zero with its
				// label visible. Example: two entries, one flagged, produce three goods lines and
				// three separators.
				if(isPresent==1){
					View newview1 = inflater.inflate(R.layout.my_orderhis_copyadd, null);
					 ImageView goods_img1=(ImageView)newview1.findViewById(R.id.goods_img);
					 TextView goods_title1=(TextView)newview1.findViewById(R.id.goods_title);
					 TextView goods_num1=(TextView)newview1.findViewById(R.id.goods_num);
					 TextView goods_degree1=(TextView)newview1.findViewById(R.id.goods_degree);
					 TextView goods_pricetotal1=(TextView)newview1.findViewById(R.id.goods_pricetotal);
					 TextView goods_isPresent1=(TextView)newview1.findViewById(R.id.goods_isPresent);
					 goods_img1.setImageResource(R.drawable.goods_default);//暂时未做图片缓存
					 goods_pricetotal1.setText("￥0.0");
					 goods_title1.setText(goodsarray.getJSONObject(i).getString("winename"));//商品名称
					 goods_num1.setText("x "+goodsarray.getJSONObject(i).getString("wnum"));//数量
					 double str_degree1=  goodsarray.getJSONObject(i).getDoubleValue("degree"); //商品度数
					if(str_degree1>0){
						goods_degree1 .setText(str_degree1+"°");
					 }
					 goods_isPresent1.setVisibility(View.VISIBLE);
					 goods_list_layout.addView(newview1);
					 View lineview1=new View(this.context);
					 lineview1.setLayoutParams(new  android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					 lineview1.setBackgroundColor(this.context.getResources().getColor(R.color.my_click_bg));
					 goods_list_layout.addView(lineview1);	
					 
				 }
		 } 
		
		return convertView;
	}
}
