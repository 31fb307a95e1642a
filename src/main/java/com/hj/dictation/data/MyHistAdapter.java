/*
 * Shows History records using the same dictation_item layout and ItemDetailViewCache as
 * ItemDetailAdapter, placing history fields in views laid out for articles. Each row is tagged
 * with its History under tagkey_itemDetail, the same key the article list uses for its ItemDetail.
 */
package com.hj.dictation.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.dictation.bean.History;
import com.hj.dictation_news.R;
import com.hj.utils.StringUtil;

import java.util.List;

/**
 * 听写历史列表显示设置
 *
 */
public class MyHistAdapter extends ArrayAdapter<History>{

	public MyHistAdapter(Activity context,List<History> itemList,ListView listView){
		super(context,0,itemList);
	}
	
	@Override
	public View getView(
			int position,
			View convertView,
			ViewGroup parent)
	{
		Activity activity=(Activity)getContext();
		View rowView=convertView;
		ItemDetailViewCache viewCache;
		if(rowView==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			rowView=inflater.inflate(R.layout.dictation_item,null);
			viewCache=new ItemDetailViewCache(rowView);
			rowView.setTag(viewCache);
		}else{
			viewCache=(ItemDetailViewCache)rowView.getTag();
		}
		History histItem=getItem(position);
		
		ImageView imageView=viewCache.getImageView();
		
		Context cxt=getContext();
		
		TextView itemTitle=viewCache.getItemTitle();
		TextView itemDetail=viewCache.getItemDetail();
		TextView itemDuration=viewCache.getItemDuration();
		TextView itemDifficulty=viewCache.getItemDifficulty();
		TextView itemListenCount=viewCache.getItemListenCount();
		
		itemTitle.setText(histItem.getArticleTitle());
		// The difficulty view is reused to show the language, using the string resource id that
		// StringUtil.langToText picks for the History lang code.
		itemDifficulty.setText((String)cxt.getText(R.string.title_lang)
				+cxt.getText(StringUtil.langToText(histItem.getLang())));
		// The listen-count view is reused to show the score.
		itemListenCount.setText((String)cxt.getText(R.string.title_score)
				+histItem.getScore());
		// The detail, image and duration views are hidden because a history entry fills none of
		// them.
		itemDetail.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		itemDuration.setVisibility(View.GONE);
		rowView.setTag(R.id.tagkey_itemDetail, histItem);
		return rowView;
	}

}
