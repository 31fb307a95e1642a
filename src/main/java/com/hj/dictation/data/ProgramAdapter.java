/*
 * Lists Program courses in program_item rows, filling the name and summary and loading each logo
 * asynchronously. One AsyncImageLoader is shared by all rows. Each ImageView is tagged with its
 * logo URL, so a finished download can find its row again inside the ListView. Each row also
 * carries its Program under tagkey_itemDetail.
 */
package com.hj.dictation.data;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.dictation.bean.Program;
import com.hj.dictation_news.R;
import com.hj.utils.AsyncImageLoader;
import com.hj.utils.Utils;

import java.util.List;

/**
 * 课程内容列表显示设置
 *
 */
public class ProgramAdapter extends ArrayAdapter<Program>{

	private View rowView;
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	public ProgramAdapter(Activity context,List<Program> itemList,ListView listView){
		super(context,0,itemList);
		this.listView=listView;
		asyncImageLoader=new AsyncImageLoader();
	}
	
	@Override
	public View getView(
			int position,
			View convertView,
			ViewGroup parent)
	{
		Activity activity=(Activity)getContext();
		rowView=convertView;
		ProgramViewCache viewCache;
		if(rowView==null){
			LayoutInflater inflater=activity.getLayoutInflater();
			rowView=inflater.inflate(R.layout.program_item,null);
			viewCache=new ProgramViewCache(rowView);
			rowView.setTag(viewCache);
		}else{
			viewCache=(ProgramViewCache)rowView.getTag();
		}
		Program programItem=getItem(position);
		
		ImageView imageView=viewCache.getImageView();
		String imageUrl=programItem.getLogo();
		// The callback below matches views by this URL tag. Once a recycled row is retagged with
		// another URL, a late download for the old URL no longer finds that view.
		imageView.setTag(imageUrl);
		Drawable  cachedImage=asyncImageLoader.loadDrawable(imageUrl,new AsyncImageLoader.ImageCallback(){
			// 按url标签找到对应的ImageView并显示加载完成的图片
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView imageViewByTag=(ImageView)listView.findViewWithTag(imageUrl);
                if (imageViewByTag !=null&&imageDrawable!=null){
                    imageViewByTag.setImageDrawable(imageDrawable); 
                    // Also stores a Bitmap copy of the loaded drawable on the view under
                    // tagkey_logo.
                    imageViewByTag.setTag(R.id.tagkey_logo,Utils.drawableToBitmap(imageDrawable));
                }   
            }});
		// A null result means no drawable is ready yet, so the default logo fills the view until
		// imageLoaded replaces it.
		if(cachedImage==null){
			imageView.setImageResource(R.drawable.logo_default);
		}else{
			imageView.setImageDrawable(cachedImage);
		}
		
		TextView itemTitle=viewCache.getItemTitle();
		TextView itemDetail=viewCache.getItemDetail();
		
		itemTitle.setText(programItem.getName());
		itemDetail.setText(programItem.getSummary());
		rowView.setTag(R.id.tagkey_itemDetail, programItem);
		return rowView;
	}

}
