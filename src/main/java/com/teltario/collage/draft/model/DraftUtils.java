package com.teltario.collage.draft.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class DraftUtils {

	/**
	 * Read a draft file from the app's private storage
	 * @param context
	 * @param fileName
	 * @return HashMap<String,Object> Key-value by restoration needed, or null on error
	 */
	public static synchronized HashMap<String, Object> readDraftFile(Context context, String fileName) {
        // Synchronized on the class, so concurrent reads run one at a time. Any exception,
        // including a missing file, returns null rather than a partial map.
        HashMap<String, Object> result = null;
        FileInputStream fin =null;
        BufferedReader br = null;

        try {
        	result = new HashMap<String, Object>();
            fin = context.openFileInput(fileName);
            br = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8));

            String line;
            while ((line = br.readLine()) != null) {
            	if(line.length() > 0){
            		// split breaks at every comma, so the value is rejoined below: "content,Hi,
            		// there" gives "Hi, there". Trailing empty fields are dropped, so a line with
            		// nothing after the first comma has one field and is skipped.
            		String[] tmp = line.split(",");
            		if(tmp.length > 1){
            			// A stored "null", in any case, becomes a null entry, which RestoreDraft
            			// skips.
            			if(tmp[1].equalsIgnoreCase("null")){
            				result.put(tmp[0], null);
            			}else{
            				String value = tmp[1];
                			for(int i=2; i<tmp.length; i++){
                				value += ","+tmp[i];
                			}
            				result.put(tmp[0], value);
            			}
            		}
            	}
            }

        } catch (Exception e) {
        	Log.e("DraftUtils", e.getMessage());
        	result = null;
        } finally{
        	try {
        		if(br!=null)
        			br.close();
        		if(fin!=null)
        			fin.close();
			} catch (IOException e) {
				Log.e("DraftUtils", e.getMessage());
			}
        }

        return result;
    }

	/**
	 * Copy an image to the PhotoCollage directory if it is not there yet
	 * @param filePath
	 * @param fileName
	 * @return path
	 */
    public static String copyToPhotoCollage(String filePath, String fileName){
		File source = new File(filePath);
		File PicDir = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator);
		// Pictures is created before PhotoCollage because mkdir does not create missing parent
		// folders.
		if (!PicDir.exists() && !PicDir.isDirectory()) {// create folder
			PicDir.mkdir();
		}
		File CollageDir = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"PhotoCollage"+File.separator);
		if (!CollageDir.exists() && !CollageDir.isDirectory()) {// create folder
			CollageDir.mkdir();
		}
		File dest = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"PhotoCollage"+File.separator+fileName);

		// An existing file with this name is kept and not overwritten. Its path is returned
		// whether or not a copy happened or succeeded; a failed copy leaves no partial file.
		if(dest!=null&&!dest.exists()){

			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			boolean failed = false;

			try {
				bis = new BufferedInputStream(new FileInputStream(source));
				bos = new BufferedOutputStream(new FileOutputStream(dest, false));
				byte[] buf = new byte[1024];
				int len;
				while ((len = bis.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				try {
					if (bis != null) bis.close();
					if (bos != null) bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (failed) {
				dest.delete();
			}
		}

		return dest.getAbsolutePath();
	}

    public static boolean deleteThumbnail(String fileName) {
        File mFile;
        // fileName is a full path. Returns false when nothing was deleted.
        if((mFile = new File(fileName))!=null){
            return mFile.delete();
        }else
            return false;
    }
}
