/*
 * Binds a list of AppInfo to rows of the recommended-apps ListView, showing icon, name and
 * description and opening the app's link on tap. Icons load through AsyncImageLoader: getView uses
 * a cached Drawable when loadDrawable returns one, otherwise it shows a placeholder. The callback
 * later finds the row's ImageView in listView by its URL tag. Each row keeps its ViewHolder as the
 * view's tag, and the click handler reads the link from that holder.
 */
package com.quavivik.widget.moreapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.dictation_news.R;
import com.hj.utils.AsyncImageLoader;

import java.util.List;

public class RecommendAdapter extends ArrayAdapter<AppInfo> {
	/**
	 * Needed so the image callback can search the visible rows for an ImageView by tag.
	 */
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * The same list given to super; getCount and getView read it directly, so changes show only
	 * after upDateAdapter.
	 */
	private List<AppInfo> list;
	private Context context;
	private boolean high_density;

	public RecommendAdapter(Activity context, List<AppInfo> list,ListView listView,boolean high_density) {
		super(context, 0,list); 
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();
		this.list = list;
		this.context = context;
		this.high_density = high_density;
	}

	public int getCount(){
		return this.list.size();
	}
	
	/**
	 * A recycled convertView reuses its holder; a new row gets a fresh holder, which is attached
	 * as the tag only after binding.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppInfo appInfo = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			Activity activity = (Activity) this.getContext();
			convertView = activity.getLayoutInflater().inflate(R.layout.recommend_item, null);
			
			viewHolder.image = (ImageView) convertView.findViewById(R.id.recommend_image_icon);
			viewHolder.recommend_text_title = (TextView) convertView.findViewById(R.id.recommend_text_title);
			viewHolder.recommend_text_desc = (TextView) convertView.findViewById(R.id.recommend_text_desc);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 高清屏使用_120的图标
		String imageUrl = appInfo.getAppIcon(); 
		if(high_density){
			// For example "icon.gif" becomes "icon_120.gif"; a URL without ".gif" is left
			// unchanged.
			imageUrl = imageUrl.replace(".gif", "_120.gif");
		}
		// 用url作为tag，图片加载完成后据此找到对应的ImageView
		viewHolder.image.setTag(imageUrl);

		Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// If the row was recycled for another app, its tag no longer equals
						// imageUrl and findViewWithTag returns null, so the late image is dropped
						// instead of landing on the wrong row.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// 如果cachedImage==null表示可能是正在下载图片
		if(cachedImage ==null ){
			viewHolder.image.setImageResource(R.drawable.more_hj);  
		}else {
			viewHolder.image.setImageDrawable(cachedImage);
		}
		
		viewHolder.recommend_text_title.setText(appInfo.getAppName());
		viewHolder.recommend_text_desc.setText(appInfo.getDesc());
		
		viewHolder.linkUrl = appInfo.getLinkUrl();
		
		// Set on every bind so the click handler and the next recycling of this view see this
		// position's holder and linkUrl.
		convertView.setTag(viewHolder);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder)v.getTag();
				
				// url分两个部分，以|分隔，打开第一个失败时改用第二个
				String[] twoPart = holder.linkUrl.split("\\|",2);
				try {
					Uri uri = Uri.parse(twoPart[0]);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (Exception e) {
					Log.e("error", e.toString());
					
					Uri uri = Uri.parse(twoPart[1]);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				}
			} // end of method onClick
		});

		return convertView;
	}

	/**
	 * Callers change the shared list first, then call this so the ListView rebuilds its rows.
	 */
	public void upDateAdapter(){			
		this.notifyDataSetChanged();
	}
	public class ViewHolder {
		ImageView image;
		TextView recommend_text_title;
		TextView recommend_text_desc;
		String linkUrl = "";
	}
}
