/*
 * Writes a draft as one "key,value" text line per call into an app-private file, which
 * DraftUtils.readDraftFile later reads back. The constructor opens the file, each saveDraft
 * overload appends one line, and closeFileStream must be called after the last write. Lists and
 * arrays are joined with ";" after the first comma, matching the split in RestoreDraft.restore.
 */
package com.teltario.collage.draft.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveDraft {

    /**
     * Stays null if the constructor could not open the file.
     */
    private FileOutputStream mFout;

    public SaveDraft(Context context,String path){
        try {
            // MODE_PRIVATE replaces any earlier content of a file with this name.
            mFout = context.openFileOutput(path, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.d("SaveDraft",e.getMessage());
        }
    }

    public void closeFileStream(){
        try {
            if(mFout!=null)
                mFout.close();
        } catch (Exception e) {
            Log.d("SaveDraft",e.getMessage());
        }
    }

    public void saveDraft(String key ,int value){
        try {
            // For example, saveDraft("width", 640) writes "width,640" and a newline.
            String str = key+","+String.valueOf(value)+"\n";
            mFout.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,float value){
        try {
            String str = key+","+String.valueOf(value)+"\n";
            mFout.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,boolean value){
        try {
            String str = key+","+String.valueOf(value)+"\n";
            mFout.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,String value){
        try {
            String str = key+",";
            if(!TextUtils.isEmpty(value)){
                // Newlines become "$@!" so that the value stays on one line; RestoreDraft turns
                // them back.
                value = value.replace("\n", "$@!");
            }
            // A null value is written as the text "null", which the reader stores as null. An
            // empty value gives "key," with nothing after it, which the reader's split drops, so
            // that key is not restored.
            str +=value+"\n";
            mFout.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,ArrayList<String> value){
        try {
            if(value==null){
                // A null list writes only a blank line without the key, and the reader skips blank
                // lines.
                mFout.write("\n".getBytes());
            }else{
                // The first element follows the comma and the rest follow ";", so ["a","b"] gives
                // "key,a;b". An empty list writes just "key", which the reader skips because it
                // has no comma.
                for(int i=0;i<value.size();i++){
                    if(i==0){
                        key+=","+value.get(i);
                    }else{
                        key+=";"+value.get(i);
                    }
                }
                key+="\n";
                mFout.write(key.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,float[] value){
        try {
            // {1.5f, 2f} gives "key,1.5;2.0", matching RestoreDraft's float[] parsing.
            for(int i=0;i<value.length;i++){
                if(i==0){
                    key+=","+value[i];
                }else{
                    key+=";"+value[i];
                }
            }
            key+="\n";
            mFout.write(key.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,String[] value){
        try {
            for(int i=0;i<value.length;i++){
                if(i==0){
                    key+=","+value[i];
                }else{
                    key+=";"+value[i];
                }
            }
            key+="\n";
            mFout.write(key.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDraft(String key ,int[] value){
        try {
            for (int i = 0; i < value.length; i++) {
                if(i==0){
                    key += ","+value[i];
                }else{
                    key += ";"+ value[i];
                }
            }
            key += "\n";
            mFout.write(key.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both list overloads erase to ArrayList, so this extra int gives the method a distinct
     * signature and is not otherwise used.
     */
    public void saveDraft(String key, ArrayList<Integer> value, int stub){

        try {
            if(value==null){
                mFout.write("\n".getBytes());
            }else{
                for(int i=0;i<value.size();i++){
                    if(i==0){
                        key+=","+String.valueOf(value.get(i));
                    }else{
                        key+=";"+String.valueOf(value.get(i));
                    }
                }
                key+="\n";
                mFout.write(key.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
