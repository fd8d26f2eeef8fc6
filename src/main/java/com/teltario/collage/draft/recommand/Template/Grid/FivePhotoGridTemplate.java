/*
 * Builds a five-photo grid collage from the given images, saves it as a JPEG plus a resized copy,
 * and records it as a draft. generateTemplate renders the image from the template_501 layout asset
 * and saves both files. Only when both saves succeed does it start saveDraft and report true
 * through the callback; otherwise it reports false. saveDraft writes the draft settings on a new
 * thread, then calls generateDraft, which updates the recommend database row for mId and hands the
 * item to notifyUpdate.
 */
package com.teltario.collage.draft.recommand.Template.Grid;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.draft.recommand.Template.Thumbnail.GridThumbnail.GenerateGridThumbnail;
import com.teltario.collage.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FivePhotoGridTemplate extends AbstractTemplate{
	private int mCategory;
	private Interfaces.CreateTemplateBackgroundCallBack mCallBack;
	/**
	 * Row id in the recommend database that generateDraft updates; with -1 the update still runs
	 * but notifyUpdate is skipped.
	 */
	private int mId = -1;
	
	public FivePhotoGridTemplate(Context _context,int _category,Interfaces.CreateTemplateBackgroundCallBack _callback,int _id)
	{
		super(_context);
		mCategory = _category;
		mCallBack = _callback;
		mId = _id;
	}
	
	/**
	 * returnid holds one source image per cell; the same array is stored in the draft as both
	 * returnid and originalreturnid.
	 */
	public void generateTemplate(final String[]returnid)
	{
		GenerateGridThumbnail thumbCreater = new GenerateGridThumbnail(mContext);
		Bitmap bitmap = thumbCreater.generate(returnid,"collage_1_1/template_501.txt");
		
		// The directory must exist before either saveBitmap call writes into it.
		if(!mRootPath.exists())
			mRootPath.mkdirs();
		
		// A millisecond timestamp keeps names distinct between runs; the same base name is reused
		// for the draft .txt and the database row.
		String filename = "5_grid_"+System.currentTimeMillis();
		String filepath =mRootPath+"/"+filename+".jpg";
		boolean success = Utils.saveBitmap(filepath, bitmap);
		Log.d("FivePhotoGridTemplate", "success = "+success);
		
		
		// Reloads the saved JPEG scaled against MAX_HEIGHT and saves it under a name derived from
		// the original path; a failure in either write leads to the false callback.
		Bitmap re = AbstractTemplate.getSuitableBitmap(filepath,MAX_HEIGHT);
		String toImageName =  AbstractTemplate.getImageName(mContext,filepath);
		boolean imageSucc = Utils.saveBitmap(toImageName, re);
		Log.d("FivePhotoGridTemplate", "imageSucc = "+imageSucc);
		
		if(success&&imageSucc)
		{	
			// The thumbnail path recorded is the full-size JPEG, not the resized copy.
			this.saveDraft(mContext, filename, returnid, mRootPath+"/"+filename+".jpg", mCategory);
			mCallBack.onCreateSuccess(true, mId);
		}
		else
		{
			mCallBack.onCreateSuccess(false, mId);
		}
	}
	
	
	public void saveDraft(final Context context,final String fileName,final String []oriFileName,final String thumbnailPath,final int category)
	{
		// The callback in generateTemplate fires without waiting for this thread, so the draft
		// file and database row may not exist yet when it runs.
		new Thread(new Runnable(){

			@Override
			public void run() {
				SaveDraft sd = new SaveDraft(context, fileName+".txt");
				sd.saveDraft("DRAFT_CATEGORY", category);
				// 501 pairs with the template_501 layout asset used in generateTemplate.
				sd.saveDraft("template_id", 501);
				sd.saveDraft("ratio_type", 0);
				
				
				sd.saveDraft("color_id", 0);
				sd.saveDraft("corner", 20);
				sd.saveDraft("grid", 25);
				sd.saveDraft("corner_visible", false);
				sd.saveDraft("PREV_ORDERLIST_KEY", 0);
				sd.saveDraft("image_layout", new ArrayList<Integer>(), 0);
				
				
				// One zero scale entry per photo cell, SAVE_SCALE0 through SAVE_SCALE4 for five
				// cells.
				sd.saveDraft("SAVE_SCALE0", 0f);
				sd.saveDraft("SAVE_SCALE1", 0f);
				sd.saveDraft("SAVE_SCALE2", 0f);
				sd.saveDraft("SAVE_SCALE3", 0f);
				sd.saveDraft("SAVE_SCALE4", 0f);
				
				
				sd.saveDraft("activity", 0);
				sd.saveDraft("originalreturnid", new ArrayList<String>(Arrays.asList(oriFileName)));
				sd.saveDraft("returnid", oriFileName);			
				sd.saveDraft("tapimageindex", 0);
				sd.saveDraft("template_visible", true);			
				sd.saveDraft("INTENT_TEMPLATE_INDEX", 1);
				
				// The stream is closed before generateDraft records the .txt name in the database.
				sd.closeFileStream();
				//record the draft in the recommend database
				generateDraft(context,fileName,thumbnailPath,5,category,mId);
			}
		}).start();
	}	
	
	/**
	 * Fills columns 1 to 7 by position from getColumn and matches the row on column 0, so the
	 * helper's column order decides where each value lands.
	 */
	private static void generateDraft(Context context,String fileName,String thumbnailPath,int count,int category,int id)
	{
		RecommendDatabaseHelper helper = RecommendDatabaseHelper.getInstance(context.getApplicationContext());
		String[] column = helper.getColumn();
		ContentValues values = new ContentValues();
		values.put(column[1], fileName);
		// Gives a 15-character stamp: eight date digits, an underscore, then six time digits.
		SimpleDateFormat  format  = new  SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.getDefault());  
		String date = format.format(new Date());
		values.put(column[2], date);
		values.put(column[3], thumbnailPath);
		values.put(column[4],category);
		values.put(column[5], count);
		values.put(column[6], fileName+".txt");
		values.put(column[7], true);
		// The where clause is built by concatenation, giving "<column 0> = 12" for id 12; no
		// selection arguments are passed.
		helper.update(values, column[0]+" = "+id, null);		
		// Only a real row id yields a RecommendItem; the item carries the same values just written
		// to the row.
		if(id!=-1)
		{
			RecommendItem item = new RecommendItem(id, fileName, date, thumbnailPath, category,count , fileName+".txt");
			notifyUpdate(item);
		}
	}	
}
