/*
 * Shows one tab of photo effects and drives a chain of screens from the effect the user taps.
 * Tapping an effect opens the gallery picker for one photo. The returned path and the effect name
 * go to the effect editor. The editor's result leads to the share screen for animated output, to
 * the template screen for static output, or back to the picker on cancel. A canceled share reopens
 * the editor, and a successful share closes the host activity. The chosen effect name and the
 * original photo path are the state shared across these round trips, and both are saved with the
 * instance state.
 */
package com.teltario.collage.fx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.teltario.camerafx.CameraEffectEntry;
import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.template.MagazineContainer;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FxTabFragment extends Fragment {
    /**
     * Request codes let onActivityResult tell apart the three screens this fragment launches: the
     * gallery picker, the effect editor and the share screen. The values only need to differ from
     * each other.
     */
    private static final int REQEST_CODE_GALLERY = 100;
    private static final int REQEST_CODE_FX = 291;
    private static final int REQEST_CODE_COLLAGE = 6;
    /**
     * Tab index read from the arguments in onCreateView. initGridView relies on it being set
     * first, and only tab 0 can show the animated effects.
     */
    private int mPosition;
    private FxPickerAdapter mAdapter;
    /**
     * Name of the chosen effect, carried across the picker, editor and share round trips. It is
     * saved and restored with the instance state, so a recreated fragment can still finish a flow.
     */
    private String mSelectedTemplateFX;
    /**
     * Path of the photo picked before any effect was applied. It is passed to the template screen
     * and used to reopen the picker when the editor is canceled.
     */
    private String mPhotoPathBeforeFX;
    private Activity mActivity;
    /**
     * Animated effect names loaded in initAdapters. A row position in the dynamic list indexes
     * into this array, and the full list is sent to the share screen.
     */
    private String[] mAniFxName;
    private DynamicFxPickerAdapter mDynamicFxAdapter;
    /**
     * Read only in onActivityResult. When it is null, the template screen gets an empty magazine
     * list.
     */
    private ArrayList<ContentDataItem> mDownloadMagazines;

    private boolean mIsDynamicEffect;

    /**
     * The tab position goes into the arguments bundle, so it survives the system recreating the
     * fragment.
     */
    public static FxTabFragment newInstance(int position) {
        FxTabFragment f = new FxTabFragment();
        Bundle b = new Bundle();
        b.putInt("TAB_POSITION", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // State is restored before the adapters are built. Building the adapters reads string
        // arrays from resources, which needs the fragment to be attached, as it is by onCreate.
        initSavedInstanceState(savedInstanceState);
        initAdapters();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_PHOTO_BEFORE_FX", mPhotoPathBeforeFX);
        outState.putString("INTENT_EXTRA_SELECTED_EFFECT", mSelectedTemplateFX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The position must be read here, before initGridView, because the adapter choice depends
        // on it. A missing argument defaults to tab 0.
        mPosition = getArguments().getInt("TAB_POSITION", 0);
        View rootView = inflater.inflate(R.layout.gridview, container, false);
        initGridView(rootView);
        return rootView;
    }

    private void initSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPhotoPathBeforeFX = savedInstanceState.getString("EXTRA_PHOTO_BEFORE_FX");
            mSelectedTemplateFX = savedInstanceState.getString("INTENT_EXTRA_SELECTED_EFFECT");
        }
    }

    /**
     * Both listeners do the same work for their own list: map the row position to an effect name,
     * log the choice, then open the gallery picker limited to one photo, whose result arrives
     * under REQEST_CODE_GALLERY. A negative position is ignored. A position past the end of the
     * name array keeps the previous effect name but still opens the picker.
     */
    private void initAdapters() {
        mAdapter = new FxPickerAdapter(mActivity, new FxPickerAdapter.FxPickerListener() {
            @Override
            public void onFxSelected(int pos) {
                if (pos >= 0) {
                    // The row position is used directly as an index into this string array, so the
                    // adapter's row order must match the array's order.
                    String[] array = getResources().getStringArray(R.array.template_photo_fx_a);
                    if (pos < array.length) {
                        mSelectedTemplateFX = array[pos];
                    }

                    AsusTracker.sendEvents(getContext(), "Photo Effect Select", "Action Choose", "Effect = " + mSelectedTemplateFX, null);

                    mActivity.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                    Intent intent = Utils.getBasePickerIntent(getContext(), 1); // Limit 1
                    startActivityForResult(intent, REQEST_CODE_GALLERY);
                }
            }
        });
        mAniFxName = getResources().getStringArray(R.array.share_effect_dynamic_name_list);

        mDynamicFxAdapter = new DynamicFxPickerAdapter(mActivity, new DynamicFxPickerAdapter.FxPickerListener() {

            @Override
            public void onFxSelected(int position) {
                if (position >= 0) {
                    if (position < mAniFxName.length) {
                        mSelectedTemplateFX = mAniFxName[position];
                    }

                    AsusTracker.sendEvents(getContext(), "Photo Effect Select", "Action Choose", "Effect = " + mSelectedTemplateFX, null);

                    mActivity.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                    Intent intent = Utils.getBasePickerIntent(getContext(), 1); // Limit 1
                    startActivityForResult(intent, REQEST_CODE_GALLERY);
                }
            }
        });
    }

    /**
     * Chooses the list once per view. The animated-effect adapter is used only on tab 0 and only
     * when Utils.isSdkOverMAndHugeMemorySize holds; otherwise the static adapter is used. With one
     * column the grid acts as a vertical list.
     */
    private void initGridView(View rootView) {
        GridView gv = (GridView) rootView.findViewById(R.id.gridView);
        gv.setNumColumns(1);
        boolean isSetTemplate = Utils.isSdkOverMAndHugeMemorySize(mActivity);
        boolean isSetDynamic = isSetTemplate && mPosition == 0; // tab0 dynamic
        if (isSetDynamic) {
            gv.setAdapter(mDynamicFxAdapter);
        } else {
            gv.setAdapter(mAdapter);
        }

        // An effect name passed by the host activity preselects its row. If it equals the third
        // entry of the array matching the chosen adapter, setSelection(2) scrolls to it. Only the
        // first match is used, and a name not in the array leaves the list at the top.
        String fxDefault = mActivity.getIntent().getStringExtra("EXTRA_FX_NAME_DEFAULT");
        if (fxDefault != null && !fxDefault.isEmpty()) {
            String[] fxArray;
            if (isSetDynamic) {
                fxArray = getResources().getStringArray(R.array.share_effect_dynamic_name_list);
            } else {
                fxArray = getResources().getStringArray(R.array.template_photo_fx_a);
            }
            for (int i = 0; i < fxArray.length; i++) {
                if (fxArray[i].equals(fxDefault)) {
                    gv.setSelection(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQEST_CODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String[] all_path = data.getStringArrayExtra("FilePath");

                // Both an effect name and at least one path are required, or the result is dropped
                // silently. Only the first path is used, matching the limit of one set on the
                // picker.
                if (mSelectedTemplateFX == null || mSelectedTemplateFX.length() <= 0
                        || all_path == null || all_path.length <= 0)
                    return;

                mPhotoPathBeforeFX = all_path[0];

                directToSelectedFx();
            }
        } else if (requestCode == REQEST_CODE_FX) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful editor result that carries no data is ignored, and the flow stops.
                if (data != null) {
                    // The editor reports whether the saved output is animated. That flag chooses
                    // between the share screen and the template screen.
                    boolean resultIsAnim = data.getBooleanExtra("request_effect_animation", false);
                    if (resultIsAnim) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 6);
                        // The effect name the editor finally saved replaces the earlier choice, so
                        // a later retry from the share screen starts from it.
                        mSelectedTemplateFX = data.getStringExtra("fx_final_save_effect");
                        // The editor returns a content URI, which is turned into a file path for
                        // the share screen.
                        intent.putExtra("INTENT_EXTRA_IMAGE_PATH",  Utils.getMediaItemPathFromProvider(mActivity, data.getData().toString()));

                        // Three drawable ids are sent alongside the full animated name list, and
                        // the share screen receives both lists as built here.
                        ArrayList<Integer> aniFxDrawable = new ArrayList<>();
                        aniFxDrawable.add(R.drawable.share_effect_fx_01_3d_explosion);
                        aniFxDrawable.add(R.drawable.share_effect_fx_02_stickers);
                        aniFxDrawable.add(R.drawable.share_effect_fx_03_make_it_rain);

                        intent.putExtra("INTENT_EXTRA_ANI_EFFECT_NAME_LIST",new ArrayList<>(Arrays.asList(mAniFxName)));
                        intent.putExtra("INTENT_EXTRA_ANI_EFFECT_DRAWABLE_LIST", aniFxDrawable);

                        intent.setClass(mActivity.getApplicationContext(), ShareActivity.class);

                        // Started for a result, so the REQEST_CODE_COLLAGE branch below can either
                        // close the host or retry.
                        startActivityForResult(intent, REQEST_CODE_COLLAGE);

                    } else {

                        // Static output: the template screen gets the edited image as its only
                        // path, template index 0, a limit of one, the saved effect name and the
                        // photo from before the effect.
                        ArrayList<String> strs = new ArrayList<>();

                        strs.add(Utils.getMediaItemPathFromProvider(mActivity, data.getData().toString()));

                        Intent intent = new Intent();
                        intent.putExtra("INTENT_TEMPLATE_INDEX", 0);
                        intent.putExtra("MaxLimit", 1);
                        intent.putExtra("EXTRA_FX", data.getStringExtra("fx_final_save_effect"));
                        intent.putExtra("EXTRA_PHOTO_BEFORE_FX", mPhotoPathBeforeFX);
                        intent.setClass(mActivity.getApplicationContext(), TemplateActivity.class);
                        intent.putStringArrayListExtra("CollageStringPathArray", strs);

                        // Keeps only downloaded items whose JSON has an imageCount of exactly 1.
                        // Null items, missing JSON and a missing count are skipped. If
                        // mDownloadMagazines is null, the list stays empty.
                        ArrayList<ContentDataItem> downloadMagazinesOneImage = new ArrayList<>();
                        if (mDownloadMagazines != null) {
                            for (ContentDataItem item : mDownloadMagazines) {
                                if (item != null) {
                                    JsonObject json = item.getJSON();
                                    if (json != null) {
                                        JsonElement element = json.get("imageCount");
                                        if (element != null) {
                                            int count = element.getAsInt();
                                            if (count == 1) {
                                                downloadMagazinesOneImage.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The filtered list travels through the shared MagazineContainer instance
                        // rather than the intent, so it must be set before the template screen
                        // starts.
                        MagazineContainer.getInstance().setAllCdnMagazines(downloadMagazinesOneImage);

                        // Started without a result, so this fragment gets no callback when the
                        // template screen ends.
                        startActivity(intent);
                    }
                }
            } else {
                // Editor canceled. The effect name is refreshed only when extras exist, and it
                // becomes null if that extra is absent. The picker then reopens with the earlier
                // photo under FilePath, so the user can pick again.
                if (data != null && data.getExtras() != null) {
                    mSelectedTemplateFX = data.getStringExtra("fx_final_save_effect");
                }
                Intent intent = Utils.getBasePickerIntent(mActivity, 1);
                ArrayList<String> path = new ArrayList<>(1);
                path.add(mPhotoPathBeforeFX);
                intent.putStringArrayListExtra("FilePath", path);
                startActivityForResult(intent, REQEST_CODE_GALLERY);
            }
        } else if (requestCode == REQEST_CODE_COLLAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The share screen succeeded, so the whole host activity closes, not just this
                // tab.
                getActivity().finish();
            } else {

                if (data != null && data.getExtras() != null) {
                    // A cancel may carry another effect to try. If that extra is missing, the name
                    // becomes null and directToSelectedFx falls back to the default effect.
                    mSelectedTemplateFX = data.getStringExtra("INTENT_EXTRA_ANI_EFFECT_TRY_NEW_SELECTED");
                }
                directToSelectedFx();
            }
        }
    }

    /**
     * Opens the effect editor on mPhotoPathBeforeFX with the current effect name and an animated
     * flag, and expects its result under REQEST_CODE_FX.
     */
    private void directToSelectedFx() {
        if (TextUtils.isEmpty(mSelectedTemplateFX)) {
            // With no effect chosen, the firework name is read through a copy of the configuration
            // set to the US locale. This yields the same resource text whatever the device
            // language is.
            Configuration config = new Configuration(getContext().getResources().getConfiguration());
            config.setLocale(Locale.US);
            mSelectedTemplateFX = getContext().createConfigurationContext(config).getResources().getString(FxAniEffectConst.EFFECT_FIREWORK);
        }

        mIsDynamicEffect = isEffectDynamic(mSelectedTemplateFX);

        Intent intent = new Intent(mActivity.getApplicationContext(), CameraEffectEntry.class);
        intent.setDataAndType(Utils.getUriFromPath(mPhotoPathBeforeFX), "image/*");
        //Also add the effect name in intent
        intent.putExtra("request_camera_effect", mSelectedTemplateFX);
        //Also add the boolean that shows this effect is dynamic or not
        intent.putExtra("request_effect_animation", mIsDynamicEffect);

        // If no activity handles the intent, a short toast is shown and the flow stops here.
        try {
            startActivityForResult(intent, REQEST_CODE_FX);
        } catch (ActivityNotFoundException exp) {
            Toast.makeText(mActivity, mActivity.getString(R.string.cameraeffect_camera_effect_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the name, upper-cased, begins with ANI, so a name starting with ani or Ani
     * counts. An empty selected effect gives false. The only caller passes mSelectedTemplateFX
     * itself, so the emptiness check and the prefix check test the same value.
     */
    private boolean isEffectDynamic(String effectName) {
        final boolean isEffectDynamic;
        if (!TextUtils.isEmpty(mSelectedTemplateFX) && effectName.toUpperCase().startsWith("ANI")) {
            isEffectDynamic = true;
        } else {
            isEffectDynamic = false;
        }
        return isEffectDynamic;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
