/*
 * Grid adapter of mLen preview cells whose bitmaps come from the controller. Each bind starts a
 * new AsyncTask that calls getPreview for the position on a worker thread and sets the result on
 * the cell's image view on the UI thread, while the selection marker is set at once. getItem has
 * no data and returns null, and the item id is the position.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.camerafx.R;
import com.teltario.camerafx.viewcontroller.CommonController2;

public class PreviewAdapter extends CommonAdapter{

    private final String TAG ="PreviewAdapter";
    private CommonController2 mController;
    private LayoutInflater mInflater;
    private int mLen;

    public PreviewAdapter(Context context, 
        CommonController2 controller, int effect, int selectIndex, int len) {
    	
        super(context,effect,selectIndex);
        mController = controller;
        mInflater = LayoutInflater.from(context);
        mLen = len;
    }

    @Override
    public int getCount() {
        // The count is fixed at construction and does not follow the controller.
        return mLen;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	MyViewHolder holder;
        if (null==convertView) {
        	
        	convertView = mInflater.inflate(R.layout.asus_camerafx_gridview_image_item, parent, false);
        	
        	holder = new MyViewHolder();
        	holder.img = (ImageView) convertView.findViewById(R.id.gridview_image);
        	holder.imgS = (ImageView) convertView.findViewById(R.id.gridview_select_image);
        	
        	convertView.setTag(holder);
        }
        else{
        	holder = (MyViewHolder)convertView.getTag();
        }
        
        // A fresh task is started on every bind; each task holds the image view it will fill.
        MyAsyncTask task = new MyAsyncTask(holder.img);
        task.execute(position);
        

        holder.imgS.setVisibility(getSelectionIndex()==position ? View.VISIBLE : View.GONE);
        
        return convertView;
    }
    
    private class MyViewHolder{
    	ImageView img;
    	ImageView imgS;
    }

    
    private class MyAsyncTask extends AsyncTask<Integer, Void, Bitmap>{

    	private ImageView iv;
    	
    	
		@Override
		protected Bitmap doInBackground(Integer... params) {

			// params[0] is the position passed to execute.
			return mController.getPreview(params[0]);
		}
		
    	public MyAsyncTask(ImageView iv){
    		this.iv = iv;
    		
    	}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Runs on the UI thread; a null result clears the image.
			iv.setImageBitmap(result);
		}
    	
    }

}
