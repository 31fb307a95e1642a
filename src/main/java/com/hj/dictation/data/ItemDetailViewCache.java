/*
 * Holds the child views of one dictation_item row, finding each by id only on its first request
 * and keeping it in a field for later calls. ItemDetailAdapter and MyHistAdapter each store one
 * per row as the row's tag.
 */
package com.hj.dictation.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hj.dictation_news.R;

/**
 * 听写文章对应的组件ViewCache,便于更新
 *
 */
public class ItemDetailViewCache {

	private View baseView;
	private TextView itemTitle;
	private TextView itemDetail;
	private TextView itemDifficulty;
	private TextView itemDuration;
	private TextView itemListenCount;
	private TextView itemDate;
	private ImageView itemDictationImg;
	
	public ItemDetailViewCache(View baseView){
		this.baseView=baseView;
	}
	
	/**
	 * 获取Title对应的TextView
	 */
	public TextView getItemTitle(){
		// getTextView cannot assign the caller's field, so every getter writes the returned view
		// back into its field; that is what makes the lookup happen only once.
		itemTitle=getTextView(itemTitle,R.id.tv_item_title);
		return itemTitle;
	}
	
	public TextView getItemDetail(){
		itemDetail=getTextView(itemDetail,R.id.tv_item_detail);
		return itemDetail;
	}
	
	public TextView getItemDifficulty(){
		itemDifficulty=getTextView(itemDifficulty,R.id.tv_item_difficulty);
		return itemDifficulty;
	}
	
	public TextView getItemDuration() {
		itemDuration=getTextView(itemDuration,R.id.tv_item_duration);
		return itemDuration;
	}

	public TextView getItemListenCount() {
		itemListenCount=getTextView(itemListenCount,R.id.tv_item_listenCount);
		return itemListenCount;
	}
	
	public TextView getItemDate() {
		itemDate=getTextView(itemDate,R.id.tv_item_date);
		return itemDate;
	}

	/**
	 * 获取TextView，为空时从baseView中查找
	 */
	private TextView getTextView(TextView tf,int resourceId){
		// If the id is absent from the layout, findViewById gives null, the field stays null and
		// the lookup repeats on each call.
		if(tf==null){
			tf=(TextView)baseView.findViewById(resourceId);
		}
		return tf;
	}
	
	public ImageView getImageView(){
		if(itemDictationImg==null){
			itemDictationImg=(ImageView)baseView.findViewById(R.id.iv_item_dictationImg);
		}
		return itemDictationImg;
	}
}
