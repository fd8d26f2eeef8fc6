/*
 * Keeps a user-chosen sticker order in the STICKER_SETTINGS preferences and reorders stickers to
 * match it. saveOrder writes the count under STICKER_SIZE and each id under STICKER_ORDER plus its
 * index. The sortById overloads read those keys back and rearrange a list or an array in place, so
 * they change nothing until a nonzero size has been saved. Each method's two overloads differ only
 * in working on StickerOrderObject lists or ComparableStickerInfo arrays.
 */
package com.teltario.collage.store.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.collage.stickerpicker.ComparableStickerInfo;

import java.util.ArrayList;

public class StickerOrderHelper {

    public static void sortById(Context context, ArrayList<StickerOrderObject> list) {
        if (context == null || list == null || list.size() == 0) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("STICKER_SETTINGS", Context.MODE_PRIVATE);

        int size = sharedPreferences.getInt("STICKER_SIZE", 0);

        // If no order has been stored, the input is left as it is.
        if (size == 0) {
            return;
        }

        String[] fileIdArrays = new String[size];
        for (int i = 0; i < size; ++i) {
            fileIdArrays[i] = sharedPreferences.getString("STICKER_ORDER" + i, null);
        }

        // Slot j receives the item whose id was saved at index j, so the filled slots follow the
        // saved order.
        StickerOrderObject[] sortedObjectArray = new StickerOrderObject[size];

        int listSize = list.size();
        ArrayList<StickerOrderObject> needAdjustOrderObjectList = new ArrayList<>(listSize);
        for (int i = 0; i < listSize; ++i) {
            StickerOrderObject object = list.get(i);
            if (object == null) {
                continue;
            }
            int j = 0;
            for (; j < fileIdArrays.length; ++j) {
                if (fileIdArrays[j].equals(object.id)) {
                    sortedObjectArray[j] = object;
                    break;
                }
            }
            // The inner loop ran to the end without a match, so this item has no saved position.
            if (j == fileIdArrays.length) {
                needAdjustOrderObjectList.add(object);
            }
        }

        // Items without a saved position go first in their input order, then the saved ones in
        // saved order; for example, saved order [b, a] with input [a, c, b] becomes [c, b, a].
        int index = 0;
        for (StickerOrderObject object: needAdjustOrderObjectList) {
            list.set(index++, object);
        }
        for (StickerOrderObject object: sortedObjectArray) {
            if (object != null) {
                list.set(index++, object);
            }
        }
    }

    /**
     * Same reordering as the list version, applied to an array and matching on getStickerId.
     */
    public static void sortById(Context context, ComparableStickerInfo [] infos) {
        if (context == null || infos == null || infos.length == 0) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("STICKER_SETTINGS", Context.MODE_PRIVATE);

        int size = sharedPreferences.getInt("STICKER_SIZE", 0);

        if (size == 0) {
            return;
        }

        String[] fileIdArrays = new String[size];
        for (int i = 0; i < size; ++i) {
            fileIdArrays[i] = sharedPreferences.getString("STICKER_ORDER" + i, null);
        }

        ComparableStickerInfo[] sortedObjectArray = new ComparableStickerInfo[size];

        int listSize = infos.length;
        ArrayList<ComparableStickerInfo> needAdjustOrderObjectList = new ArrayList<>(listSize);
        for (int i = 0; i < listSize; ++i) {
            ComparableStickerInfo sticker = infos[i];
            if (sticker == null) {
                continue;
            }
            int j = 0;
            for (; j < fileIdArrays.length; ++j) {
                if (fileIdArrays[j].equals(sticker.getStickerId())) {
                    sortedObjectArray[j] = sticker;
                    break;
                }
            }
            if (j == fileIdArrays.length) {
                needAdjustOrderObjectList.add(sticker);
            }
        }

        int index = 0;
        for (ComparableStickerInfo sticker: needAdjustOrderObjectList) {
            infos[index++] = sticker;
        }
        for (ComparableStickerInfo sticker: sortedObjectArray) {
            if (sticker != null) {
                infos[index++] = sticker;
            }
        }

    }

    /**
     * Writes the count and one key per index in a single commit; keys beyond a shorter new count
     * stay stored, but sortById never reads past STICKER_SIZE.
     */
    public static void saveOrder(Context context, ArrayList<String> fileIdArray) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("STICKER_SETTINGS", Context.MODE_PRIVATE).edit();
        int size = fileIdArray.size();
        editor.putInt("STICKER_SIZE", size);
        for (int i = 0; i < size; ++i) {
            editor.putString("STICKER_ORDER" + i, fileIdArray.get(i));
        }
        editor.commit();
    }

    /**
     * Same as the list version, taking each id from getStickerId in array order.
     */
    public static void saveOrder(Context context, ComparableStickerInfo [] infos) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("STICKER_SETTINGS", Context.MODE_PRIVATE).edit();
        int size = infos.length;
        editor.putInt("STICKER_SIZE", size);
        for (int i = 0; i < size; ++i) {
            editor.putString("STICKER_ORDER" + i, infos[i].getStickerId());
        }
        editor.commit();

    }

    /**
     * Pairs the id used for matching with a value carried along; sortById reads only the id.
     */
    static public class StickerOrderObject {
        public String id;
        public Object object;
        public StickerOrderObject(String id, Object object) {
            this.id = id;
            this.object = object;
        }
    }

}
