/*
 * Caches the title, summary and image views of one program_item row, looking each up by id on its
 * first request. ProgramAdapter keeps one cache per row as the row's tag.
 */
package com.hj.dictation.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hj.dictation_news.R;

/**
 * 课程对应的组件ViewCache,便于更新
 *
 */
public class ProgramViewCache {

	private View baseView;
	private TextView pTitle;
	private TextView pDetail;
	private ImageView pImg;
	
	public ProgramViewCache(View baseView){
		this.baseView=baseView;
	}
	
	/**
	 * 获取Title对应的TextView
	 */
	public TextView getItemTitle(){
		// The returned view is written back to the field because getTextView cannot change the
		// caller's variable.
		pTitle=getTextView(pTitle,R.id.tv_program_item_title);
		return pTitle;
	}
	
	public TextView getItemDetail(){
		pDetail=getTextView(pDetail,R.id.tv_program_item_detail);
		return pDetail;
	}
	
	public ImageView getImageView(){
		if(pImg==null){
			pImg=(ImageView)baseView.findViewById(R.id.iv_item_programImg);
		}
		return pImg;
	}
	
	/**
	 * 获取TextView，为空时从baseView中查找
	 */
	private TextView getTextView(TextView tf,int resourceId){
		if(tf==null){
			tf=(TextView)baseView.findViewById(resourceId);
		}
		return tf;
	}
}
