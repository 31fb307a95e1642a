/*
 * Binds ItemDetail articles to rows inflated from dictation_item. Each row keeps an
 * ItemDetailViewCache as its plain tag, so child views are found once per row. Each row also
 * carries its ItemDetail under the tagkey_itemDetail key. Labels come from string resources and
 * are joined to values formatted by StringUtil.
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

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation_news.R;
import com.hj.utils.StringUtil;

import java.util.List;

/**
 * 听写文章列表显示设置
 *
 */
public class ItemDetailAdapter extends ArrayAdapter<ItemDetail>{
	private static String TAG="ItemDetailAdapter";
	public ItemDetailAdapter(Activity context,List<ItemDetail> itemList,ListView listView){
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default row.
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
		// A null convertView means there is no recycled row, so a new row is inflated and given a
		// fresh cache; otherwise the cache stored on that row earlier is reused.
		if(rowView==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			rowView=inflater.inflate(R.layout.dictation_item,null);
			viewCache=new ItemDetailViewCache(rowView);
			rowView.setTag(viewCache);
		}else{
			viewCache=(ItemDetailViewCache)rowView.getTag();
		}
		ItemDetail itemDetail=getItem(position);
		
		ImageView imageView=viewCache.getImageView();
		
		Context cxt=getContext();
		
		TextView itemTitleText=viewCache.getItemTitle();
		TextView itemDetailText=viewCache.getItemDetail();
		TextView itemDurationText=viewCache.getItemDuration();
		TextView itemDifficultyText=viewCache.getItemDifficulty();
		TextView itemListenCount=viewCache.getItemListenCount();
		TextView itemDate=viewCache.getItemDate();
		
		itemTitleText.setText(itemDetail.getcTitle());
		itemDetailText.setText(itemDetail.getSummary());
		itemDate.setText((String)cxt.getText(R.string.title_date)
				+StringUtil.progressDateUseMS(itemDetail.getReleaseDate()));
		// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, and
		// the catch turns that into a zero duration.
		try{
			
			itemDurationText.setText((String)cxt.getText(R.string.title_duration)
					+StringUtil.secondToTime(Integer.parseInt(itemDetail.getDuration())));
		}catch(NumberFormatException e){
			//DURATION可能为空，如果为空，声明为00:00
			itemDurationText.setText((String)cxt.getText(R.string.title_duration)
					+StringUtil.secondToTime(0));
		}
		itemDifficultyText.setText((String)cxt.getText(R.string.title_level)
				+(String)cxt.getText(StringUtil.levelToDiff(itemDetail.getListenLevel())));
		
		itemListenCount.setText((String)cxt.getText(R.string.title_listenCount)
				+itemDetail.getListenCount());

		// The summary and image views are hidden on every bind, so recycled rows never show them
		// either.
		itemDetailText.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		rowView.setTag(R.id.tagkey_itemDetail, itemDetail);
		return rowView;
	}

}
