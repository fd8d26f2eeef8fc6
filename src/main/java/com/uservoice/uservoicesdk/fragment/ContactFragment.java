/*
 * Drives a feedback form that collects an email, a name, a message, help-site custom fields and
 * picked image files, then sends them as a ticket through TicketService. Custom fields and the
 * attach menu appear only once a ClientConfig is present, either passed to getInstance or
 * delivered to onClientConfigLoaded. A picked image goes through the storage-permission check, the
 * system picker and then onActivityResult, which checks its type, the picture count and the total
 * size before attachedPictureAreaInit draws a removable thumbnail. The counters mAttTotalSize and
 * mPictureNumber and the list mPathRecord are shared by adding, removing, onSaveInstanceState and
 * handleScreenRotation, and must be changed together. A submit result that arrives while the
 * fragment is paused is held in mNeedPop and acted on in onResume.
 */
package com.uservoice.uservoicesdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SpinnerAdapter;
import com.uservoice.uservoicesdk.babayaga.Babayaga;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.CustomField;
import com.uservoice.uservoicesdk.bean.LocalAttachment;
import com.uservoice.uservoicesdk.service.TicketService;
import com.uservoice.uservoicesdk.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactFragment extends ClientConfigCheckFragment {
    private static final String TAG = "ContactFragment";

    /**
     * Compared, ignoring case, with the Retrofit error message in the TicketService failure
     * callback; a match shows the bad-email dialog instead of the connection-error dialog.
     */
    private static final String SEND_TICKET_EMAIL_FORMAT_ERROR = "422 Unprocessable Entity";

    public static final int BUG_REPORT_ID = 2529543;

    /**
     * Only the custom field whose id equals this value takes the default spinner index passed in
     * the fragment arguments.
     */
    private static final int FEED_TYPE_ID = 117562;

    /**
     * Request code for the image picker. It shares the value 1 with the permission request code,
     * but the two come back through different callbacks, so they are never compared to each other.
     */
    private static final int RESULT_SELECT_PHOTO = 1;

    private static final int REQUEST_READ_EXTERNAL_PERMISSIONS = 1;

    /**
     * Preference key set to true once the storage permission is denied with no rationale to show.
     * While it is true, attaching opens the settings hint instead of asking again.
     */
    private static final String SPKEY_SHOW_HINT = "show_hint";

    //Attachment the whole size and number, in order to limit the total size and number of attached pictures
    double mAttTotalSize;

    /**
     * attachment area
     */
    LinearLayout mAttachmentArea;
    /**
     * attachment list
     */
    LinearLayout mAttachmentList;

    /**
     * Label that shows the running total; it is looked up again in each attachedPictureAreaInit
     * call.
     */
    TextView mAttTotalSizeView;

    /**
     * Count of accepted pictures; it is compared with ATTACHED_PICTURE_NUMBER_UPPER_BOUND before
     * each add and decremented on each remove.
     */
    int mPictureNumber;

    /**
     * Disabled while a ticket request is in flight and enabled again by either submit callback.
     */
    Button mSubmitButton;

    private EditText mEmailAddress;
    private EditText mName;
    private EditText mContactText;
    private ViewGroup mCustomFieldArea;
    private ClientConfig mClientConfig;
    private ImageLoader mImageLoader;
    /**
     * Current values keyed by custom field name. It is seeded from the SDK config in init, updated
     * by the spinner and text listeners, and sent as is with the ticket.
     */
    Map<String, String> mCustomFieldValues;

    //This is flag which indicate whether this fragment is resumed and can pop its back stack right away
    boolean mPop;

    //This is flag which indicate whether this fragment need to pop its back stack. It is set when the request comes back
    //while the fragment is paused, and the back stack is popped in onResume()
    boolean mNeedPop;

    /**
     * Created in init with a shared callback that saves the email and name on success and shows
     * error dialogs on failure; doSubmit passes a second callback for each request.
     */
    private TicketService mTicketService;

    /**
     * Files sent with the ticket, each encoded as Base64 in doSubmit.
     */
    ArrayList<File> mAttachmentPic = new ArrayList<>();
    //record the picture's file path, because when screen rotation, the imageview's file path will be lost
    ArrayList<String> mPathRecord = new ArrayList<>();

    /**
     * Argument key for the spinner position to preselect on the FEED_TYPE_ID field; if the key is
     * absent, the value read is -1, which means no preselection.
     */
    public static final String DEFAULT_SELECT_CATAGORY_INDEX = "default_select_catagory_index";

    /**
     * Bundle keys written in onSaveInstanceState and read back in handleScreenRotation; both sides
     * must use the same keys.
     */
    private static final String GET_SAVED_TOTAL_PICTURE_SIZE = "mAttTotalSize";
    private static final String GET_SAVED_PICTURE_NUMBER = "mPictureNumber";
    private static final String GET_SAVED_PATH_RECORD = "mPathRecord";

    /**
     * 2 MB is 2,097,152 bytes; a log file must be strictly smaller than this to be attached.
     */
    private static final int MAX_ATTACHMENT_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * 3 MB is 3,145,728 bytes; mAttTotalSize is compared with this when a picture is picked and
     * again on submit.
     */
    private static final int MAX_ATTACHMENT_PIC_TOTAL_SIZE = 3 * 1024 * 1024;

    /**
     * With nine pictures accepted, mPictureNumber >= 9 rejects a tenth.
     */
    private static final int ATTACHED_PICTURE_NUMBER_UPPER_BOUND = 9;

    private static final String LOG_TAG_ACTIVITY_RESULT = "(onActivityResult) ";

    private static final String LOG_TAG_ACTIVITY_CREATED = "(onActivityCreatd) ";

    private Pattern mEmailFormat = Pattern.compile("\\A(\\w[-+.\\w!\\#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\|\\}~]*@([-\\w]*\\.)+[a-zA-Z]{2,9})\\z");
    /**
     * Shared preferences from the base class, holding the SPKEY_SHOW_HINT flag. They are set in
     * onActivityCreated, so the attach flow relies on that method having run.
     */
    private SharedPreferences mPermissionState;

    public static ContactFragment getInstance() {
        return getInstance(null);
    }

    /**
     * The index is stored only when it is non-null, so addPredefinedFeild reads its -1 default
     * when none was given.
     */
    public static ContactFragment getInstance(Integer catagoryIndex) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        if (catagoryIndex != null)
            args.putInt(DEFAULT_SELECT_CATAGORY_INDEX, catagoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With the help site's settings already loaded, so the form's fields and actions are there at once.
     */
    public static ContactFragment getInstance(Integer catagoryIndex, ClientConfig clientConfig) {
        // Setting mClientConfig before the fragment is attached lets onCreateOptionsMenu show the
        // attach action and lets validateCustomFields check the fields from the start.
        ContactFragment fragment = getInstance(catagoryIndex);
        fragment.mClientConfig = clientConfig;
        return fragment;
    }

    public static void startContactFragment(FragmentActivity fragmentActivity, int container) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replaces whatever is in the container and pushes the transaction under the class name,
        // so back navigation or popBackStack returns to the previous fragment with the close
        // animations.
        transaction.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(container, ContactFragment.getInstance(), ContactFragment.class.getName())
                .addToBackStack(ContactFragment.class.getName())
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three values saved here are exactly what handleScreenRotation reads back to rebuild
        // the thumbnails and counters.
        outState.putStringArrayList(GET_SAVED_PATH_RECORD, mPathRecord);
        outState.putInt(GET_SAVED_PICTURE_NUMBER, mPictureNumber);
        outState.putDouble(GET_SAVED_TOTAL_PICTURE_SIZE, mAttTotalSize);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("ContactFragment onActivityCreated");
        setTitle(R.string.uf_sdk_send_feedback);
        // The shared ImageLoader is configured with the application context before
        // attachedPictureAreaInit displays any thumbnail.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).build();
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);

        // The attachment views must be found before handleScreenRotation runs, because it sets
        // their visibility and adds thumbnails to them.
        mAttachmentArea = (LinearLayout) findViewById(R.id.attachment_area);
        mAttachmentList = (LinearLayout) findViewById(R.id.attachment_list);
        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mPermissionState = getSharedPreferences();
        handleScreenRotation(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as mClientConfig,
        // mCustomFieldValues and mTicketService survive a rotation while the views are rebuilt.
        setRetainInstance(true);
        log("ContactFragment onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("ContactFragment onDestroy");
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_contact;
    }

    @Override
    protected void init() {
        final FragmentActivity activity = getActivity();
        // This callback is handed to the TicketService constructor; on success, Utils stores the
        // email and name only if they are new.
        mTicketService = new TicketService(activity, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                Utils.saveEmailIfNew(activity, mEmailAddress.getText().toString());
                Utils.saveNameIfNew(activity, mName.getText().toString());
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                // The failure work is posted to the UI thread because it builds and shows dialogs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matching is on the whole message text, so an error counts as an email
                        // format error only when its message is exactly this status line, ignoring
                        // case.
                        if (SEND_TICKET_EMAIL_FORMAT_ERROR.equalsIgnoreCase(retrofitError.getMessage())) {
                            // A detached fragment has no activity to host a dialog, so the error
                            // is only logged.
                            if (getActivity() == null) {
                                log("SEND_TICKET_EMAIL_FORMAT_ERROR:" + SEND_TICKET_EMAIL_FORMAT_ERROR);
                            } else {
                                ShowAlertDialog(R.string.uv_error, R.string.uv_msg_bad_email_format);
                            }
                        } else {
                            // Any other failure is treated as a connection problem. The label of
                            // the settings button depends on Utils.isCNSku, but either label opens
                            // the Wi-Fi settings screen.
                            int settingsText = Utils.isCNSku() ? R.string.uf_sdk_wlan_settings : R.string.uf_sdk_wifi_settings;
                            Dialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.uf_sdk_connection_error_title)
                                    .setMessage(R.string.uf_sdk_connection_error_msg)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setPositiveButton(settingsText, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                                        }
                                    }).create();
                            // Any exception from show is swallowed, so a dialog that cannot be
                            // shown does not crash the app.
                            try {
                                dialog.show();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        });
        mCustomFieldValues = new HashMap<>(UserVoice.getConfig().getCustomFields());
    }

    /**
     * There are three outcomes. If the permission is granted, the picker opens. If it is not
     * granted and the hint flag is set, the settings hint is shown. Otherwise the system
     * permission request is made, and the answer comes to onRequestPermissionsResult.
     */
    private void addAttachmentWithPermissionChecking() {
        if (ContextCompat.checkSelfPermission
                (getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (mPermissionState.getBoolean(SPKEY_SHOW_HINT, false)) {
                showPermissionHint();
            } else
                requestPermissions(
                        new ArrayList<String>() {{
                            add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }}.toArray(new String[1]), REQUEST_READ_EXTERNAL_PERMISSIONS
                );
        } else addAttachment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_PERMISSIONS: {
                // A grant goes straight on to the picker. A denial for which Android says no
                // rationale should be shown sets the hint flag, so later attempts go to
                // showPermissionHint instead of asking again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    addAttachment();
                else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    mPermissionState.edit().putBoolean(SPKEY_SHOW_HINT, true).apply();
            }
            default:
                break;
        }
    }

    /**
     * Offers to open the app's permission settings; cancel just closes the dialog.
     */
    private void showPermissionHint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.uf_sdk_grant_permission_title));
        builder.setMessage(getResources().getString(R.string.uf_sdk_storage_permission_description));
        builder.setPositiveButton(R.string.uf_sdk_setting_btn_content, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                launchPermissionSetting();
            }
        });
        builder.setNegativeButton(R.string.uf_sdk_cancel_btn_content, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.show();
    }

    final void launchPermissionSetting() {
        Utils.launchPermissionSetting(getActivity());
    }

    @Override
    protected void setupView(View view) {
        mEmailAddress = (EditText) findViewById(R.id.email_address);
        // The email and name are prefilled from values the base class supplies; doSubmit saves
        // them back through saveEmailAndName.
        mEmailAddress.setText(getEMail());

        mName = (EditText) findViewById(R.id.name);
        mName.setText(getName());

        mContactText = (EditText) findViewById(R.id.contact_text);
        String appTitle = null;
        PackageManager pm = getActivity().getPackageManager();
        // The app title comes from the SDK config or, failing that, from the label of the package
        // named by getAppId. Any exception leaves the title null, and the default hint stays.
        try {
            appTitle = UserVoice.getConfig().getAppTitle();
            if (appTitle == null)
                appTitle = pm.getPackageInfo(UserVoice.getConfig().getAppId(), PackageManager.GET_CONFIGURATIONS).applicationInfo.loadLabel(pm).toString();
        } catch (final Exception ignored) {
        }
        if (appTitle != null)
            mContactText.setHint(getResources().getString(R.string.uf_sdk_ticket_hint, appTitle));

        mCustomFieldArea = (ViewGroup) findViewById(R.id.custom_feild_area);
    }

    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void setupEvent() {
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the same 3 MB limit that onActivityResult applies when picking, before
                // any encoding starts.
                if (mAttTotalSize > MAX_ATTACHMENT_PIC_TOTAL_SIZE) {
                    showToast(R.string.uf_sdk_attachment_warning);
                } else {
                    log("FROM button click, now mAttTotalSize is:" + (mAttTotalSize / 1024 / 1024) + "MB");
                    doSubmit();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // An empty message leaves back handling to the base class. Any text asks for confirmation
        // first and returns true, so the press is consumed while the dialog is up.
        if (TextUtils.isEmpty(mContactText.getText().toString())) {
            return super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_confirm);
            builder.setMessage(R.string.uf_sdk_msg_confirm_discard_topic);
            builder.setPositiveButton(R.string.uv_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    popBackStack();
                }
            });
            builder.setNegativeButton(R.string.uv_no, null);
            builder.show();
            return true;
        }
    }

    /**
     * Builds one row for each configured field: a spinner for predefined values and a text box
     * otherwise. mClientConfig must be set before this runs.
     */
    private void setupCustomField() {
        for (CustomField field : mClientConfig.getCustomFields()) {
            if (field.isPredefined()) addPredefinedFeild(field);
            else addTextFeild(field);
        }
    }

    private void addPredefinedFeild(final CustomField field) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uv_select_field_item, mCustomFieldArea, false);
        mCustomFieldArea.addView(view);
        // The value already held for this field, for example from the SDK config, is read before
        // the spinner is wired up so that it can be restored.
        String savedValue = mCustomFieldValues.get(field.getName());
        ((TextView) view.findViewById(R.id.uv_header_text)).setText(field.getResourceName(getActivity()));
        Spinner spinner = (Spinner) view.findViewById(R.id.uv_select_field);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the raw predefined value at the chosen position, not the localized label
                // shown by the adapter; the positions in both lists must line up.
                mCustomFieldValues.put(field.getName(), field.getPredefinedValues().get(i));
            }
        });
        spinner.setAdapter(new SpinnerAdapter(getActivity(), field.getResourcePredefinedValues(getActivity())));
        // Restores the saved value only when it is one of the predefined values; an unknown value
        // leaves the spinner at its default position.
        if (savedValue != null && field.getPredefinedValues().contains(savedValue)) {
            spinner.setSelection(field.getPredefinedValues().indexOf(savedValue));
        }

        // This runs after the restore above, so for the FEED_TYPE_ID field a passed index wins
        // over a saved value.
        int defaultSelectIndex = getArguments().getInt(DEFAULT_SELECT_CATAGORY_INDEX, -1);
        if (defaultSelectIndex != -1 && field.getId() == FEED_TYPE_ID) {
            spinner.setSelection(defaultSelectIndex);
        }
    }

    private void addTextFeild(final CustomField field) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uv_text_field_item, mCustomFieldArea, false);
        mCustomFieldArea.addView(view);
        TextView headerText = (TextView) view.findViewById(R.id.uv_header_text);
        EditText editText = (EditText) view.findViewById(R.id.uv_text_field);
        String savedValue = mCustomFieldValues.get(field.getName());
        // Text fields use the raw field name as their header, while predefined fields use the
        // resource name.
        headerText.setText(field.getName());
        editText.setHint(R.string.uv_value);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        // A null saved value leaves the box empty.
        editText.setText(savedValue);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The text is also copied into mCustomFieldValues when the field loses focus.
                if (!hasFocus) {
                    mCustomFieldValues.put(field.getName(), ((EditText) view).getText().toString());
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is written to mCustomFieldValues at once, so the value is current
                // even if focus never leaves the box before submit.
                mCustomFieldValues.put(field.getName(), s.toString());
            }
        });
    }

    /**
     * Returns false at the first required field whose value is missing or empty; a value made only
     * of spaces passes. With no config there is nothing to check, and the result is true.
     */
    private boolean validateCustomFields() {
        if (mClientConfig != null) {
            for (CustomField field : mClientConfig.getCustomFields()) {
                if (!field.isAllowBlank()) {
                    String value = mCustomFieldValues.get(field.getName());
                    if (value == null || value.length() == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The attach action exists only once a config is known; onClientConfigLoaded invalidates
        // the menu so that this runs again.
        if (mClientConfig != null) inflater.inflate(R.menu.uv_menu_contact, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is still passed to the base class after the attach flow starts.
        if (item.getItemId() == R.id.uv_action_attact) {
            addAttachmentWithPermissionChecking();
        }
        return super.onOptionsItemSelected(item);
    }

    public void addAttachment() {
        // Asks a local content provider for one openable image; the result arrives in
        // onActivityResult with RESULT_SELECT_PHOTO.
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(photoPickerIntent, RESULT_SELECT_PHOTO);
    }

    //After the screen rotation (or even the image in other app is deleted), all the paths of the attached pictures will be invalid, 
    //so to deal this special case, we need to record the paths before the screen rotation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        log("ContactFragment onActivityResult");
        if (requestCode == RESULT_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // The area is shown as soon as a pick succeeds, before the file is checked.
            mAttachmentArea.setVisibility(View.VISIBLE);

            Uri selectedImage = imageReturnedIntent.getData();
            // Utils.getPath turns the content Uri into a file path; a null path silently ignores
            // the pick.
            String path = Utils.getPath(getActivity(), selectedImage);

            if (path != null) {
                // The type is guessed from the extension of the path alone. /sdcard/a.png gives
                // png and image/png, which passes. a.txt gives text/plain, and an unknown
                // extension gives null; both are rejected.
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        extension);
                if (mimetype == null) {
                    showToast(R.string.uf_sdk_attachment_format_warning);
                } else if (!mimetype.startsWith("image")) {
                    showToast(R.string.uf_sdk_attachment_format_warning);
                } else {
                    File file = new File(path);
                    // The size is added before the limit check, so the check sees the would-be
                    // total. With 2.5 MB held, a 1 MB pick gives 3.5 MB, which is above 3,145,728
                    // bytes, so it is rejected.
                    mAttTotalSize += file.length();
                    log("mAttTotalSize is:" + ((mAttTotalSize) / 1024 / 1024) + "MB");
                    if ((mAttTotalSize > MAX_ATTACHMENT_PIC_TOTAL_SIZE)
                            || mPictureNumber >= ATTACHED_PICTURE_NUMBER_UPPER_BOUND) {
                        // Undoes the addition above so mAttTotalSize again counts only the
                        // accepted pictures. mPathRecord does not get the path.
                        mAttTotalSize -= file.length();
                        log("mAttTotalSize > MAX_ATTACHMENT_PIC_TOTAL_SIZE, now mAttTotalSize is:"
                                + (mAttTotalSize / 1024 / 1024) + "MB");
                        showToast(R.string.uf_sdk_attachment_warning);
                    } else {
                        // The count, the file list and the path record are updated together;
                        // removal in attachedPictureAreaInit reverses all three.
                        mPictureNumber++;
                        log("Total picture number is:" + mPictureNumber);
                        mAttachmentPic.add(file);
                        // record the image path
                        mPathRecord.add(path);
                        log(LOG_TAG_ACTIVITY_RESULT + "After add, the mPathRecord is:" + mPathRecord);
                        attachedPictureAreaInit(path, file, LOG_TAG_ACTIVITY_RESULT);
                    }
                }

            }
        }
    }

    /**
     * Removes only the file from the list sent with the ticket; the count, the size, the path
     * record and the thumbnail stay as they are.
     */
    public void attRemove(File file) {
        mAttachmentPic.remove(file);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment as able to pop right away, then performs a pop that was deferred
        // while it was paused.
        mPop = true;
        if (mNeedPop) popBackStack();
        mNeedPop = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, a successful submit sets mNeedPop instead of popping.
        mPop = false;
    }

    public void doSubmit() {
        String emailAddress = mEmailAddress.getText().toString();
        String contactText = mContactText.getText().toString();
        String name = mName.getText().toString();
        // True for an empty message or one made only of space characters.
        final boolean blankCheck = continuousBlank(contactText);
        // The checks run in order and stop at the first failure: missing email, bad email format,
        // blank message, then required custom fields.
        if (TextUtils.isEmpty(emailAddress)) {
            ShowAlertDialog(R.string.uv_error, R.string.uv_msg_user_identity_validation);
        } else if (!mEmailFormat.matcher(emailAddress).matches()) {
            ShowAlertDialog(R.string.uv_error, R.string.uv_msg_bad_email_format);
        } else {
            // The email and name are saved as soon as the email is valid, even if the message or
            // the fields then fail.
            saveEmailAndName(emailAddress, name);
            if (TextUtils.isEmpty(contactText) || blankCheck) {
                ShowAlertDialog(R.string.uv_error, R.string.uv_msg_custom_fields_validation);
            } else {
                if (validateCustomFields()) {
                    hideKeyboard();
                    List<LocalAttachment> attachments = new ArrayList<LocalAttachment>();
                    for (String key : mCustomFieldValues.keySet()) {
                        // When the field named Feedback type holds Bug report, both compared
                        // ignoring case, the list is replaced by the result of tryGetLog, which
                        // holds at most the one log file. Pictures are added after this step, so
                        // they are kept.
                        if (key.equalsIgnoreCase("Feedback type") && mCustomFieldValues.get(key).equalsIgnoreCase("Bug report")) {
                            attachments = tryGetLog();
                        }
                    }
                    for (File file : mAttachmentPic) {
                        // Each picture is sent as image/jpeg whatever its actual type, with its
                        // file name and Base64 content.
                        attachments.add(
                                new LocalAttachment(file.getName(), "image/jpeg", encodeFileToBase64(file)));
                    }
                    // Disabled before the request so that a second tap cannot send another ticket
                    // while this one is in flight; both callbacks enable it again.
                    mSubmitButton.setEnabled(false);
                    mTicketService.createTicket(emailAddress, name, contactText, attachments, mCustomFieldValues, new Callback<JsonElement>() {

                        @Override
                        public void success(JsonElement jsonElement, Response response) {
                            Babayaga.track(Babayaga.Event.SUBMIT_TICKET);
                            mSubmitButton.setEnabled(true);
                            showToast(R.string.uf_sdk_msg_ticket_created);
                            // If the fragment is paused, the pop is deferred to onResume through
                            // mNeedPop.
                            if (mPop) popBackStack();
                            else mNeedPop = true;
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            mSubmitButton.setEnabled(true);
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.uv_msg_custom_fields_validation, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    private List<LocalAttachment> tryGetLog() {
        // The log file path comes from the SDK config; a null config or a null path yields an
        // empty list.
        List<LocalAttachment> attachList = new ArrayList<LocalAttachment>();
        Config config = UserVoice.getConfig();
        String attachmentPath = config == null ? null : config.getAttachmentPath();
        if (attachmentPath != null) {
            File logFile = new File(attachmentPath);
            // The file must exist and be under 2 MB. It is sent as text/plain under the name
            // attachment, and it is skipped when encoding returns null or empty.
            if (logFile.exists() && logFile.length() < MAX_ATTACHMENT_FILE_SIZE) {
                String attText = encodeFileToBase64(logFile);
                if (!TextUtils.isEmpty(attText)) {
                    attachList.add(new LocalAttachment("attachment", "text/plain", attText));
                }
            }
        }
        return attachList;
    }

    /**
     * Encodes the file content to a Base64 string.
     *
     * @param file the file to encode
     * @return the Base64 string, or null if the file can't be read
     */
    private String encodeFileToBase64(File file) {
        // Reads the file with a single read call into a buffer 100 bytes larger than the reported
        // length, then encodes only the bytes that were read.
        int len = 0;
        try {
            FileInputStream inputFile = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length() + 100];
            len = inputFile.read(buffer);
            inputFile.close();
            // convert the bytes read to a Base64 string
            return Base64.encodeToString(buffer, 0, len, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    @Override
    protected void onClientConfigLoaded(ClientConfig config) {
        // Stores the config before building the fields, because setupCustomField reads
        // mClientConfig; the menu is then rebuilt so the attach action appears.
        mClientConfig = config;
        setupCustomField();
        // Call onCreateOptionsMenu again
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Writes a verbose-level log under TAG; it is used for the attachment bookkeeping traces.
     */
    final void log(String message) {
        Log.v(TAG, message);
    }

    private void handleScreenRotation(Bundle savedInstanceState) {
        // Restore the attached pictures only when there is a saved state
        if (savedInstanceState != null) {
            log(TAG + " savedInstanceState != null");
            // Replaces the current path list and counters with the saved ones, then draws one
            // thumbnail for each saved path; the area stays hidden when the saved count is zero.
            mPathRecord = savedInstanceState.getStringArrayList(GET_SAVED_PATH_RECORD);
            mPictureNumber = savedInstanceState.getInt(GET_SAVED_PICTURE_NUMBER);
            mAttTotalSize = savedInstanceState.getDouble(GET_SAVED_TOTAL_PICTURE_SIZE);
            log(LOG_TAG_ACTIVITY_CREATED + "mPathRecord original is:" + mPathRecord);
            if (mPictureNumber == 0) {
                mAttachmentArea.setVisibility(View.GONE);
            } else {
                mAttachmentArea.setVisibility(View.VISIBLE);
            }
            for (int index = 0; index < mPathRecord.size(); index++) {
                log("onActivityCreated, for loop");
                String selectedImage = mPathRecord.get(index);
                File file = new File(selectedImage);
                attachedPictureAreaInit(selectedImage, file, LOG_TAG_ACTIVITY_CREATED);
            }
        } else {
            // A fresh start has no pictures, so the area is hidden.
            mAttachmentArea.setVisibility(View.GONE);
        }
    }

    private void attachedPictureAreaInit(final String selectedImage, final File file,
                                         final String LOG_TAG) {

        //Add the delete view to the page
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.uv_fragment_contact_attachment,
                null);
        ImageView imageView = (ImageView) view.findViewById(R.id.uv_attachment_image);
        mImageLoader.displayImage("file://" + selectedImage, imageView);
        // The label shows megabytes rounded half up to two places: 1,572,864 bytes gives 1.5,
        // shown as 1.5 MB / 3 MB.
        mAttTotalSizeView = (TextView) findViewById(R.id.attachment_total_size);
        mAttachmentList.addView(view);
        // The total size of the attached pictures is limited to 3 MB
        mAttTotalSizeView
                .setText(getString(R.string.uf_sdk_attachment_total_size)
                        + String.format(": %s MB / 3 MB ",
                        new BigDecimal(mAttTotalSize / 1024 / 1024).setScale(2,
                                BigDecimal.ROUND_HALF_UP).doubleValue()));

        view.findViewById(R.id.uv_attachment_remove).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undoes everything the add did (view, file, path, count and bytes), then redraws
                // the label.
                mAttachmentList.removeView(view);
                mAttachmentPic.remove(file);
                mPathRecord.remove(selectedImage);
                mPictureNumber--;
                mAttTotalSize = mAttTotalSize - file.length();
                log(LOG_TAG + "After remove, mPathRecord is:" + String.valueOf(mPathRecord));
                log(LOG_TAG + "After remove, mAttachmentPic size is:" + mAttachmentPic.size());
                log(LOG_TAG + "After remove, total picture number is:" + mPictureNumber);
                log(LOG_TAG + "After remove, mAttTotalSize is:" + (mAttTotalSize / 1024 / 1024) + "MB");
                mAttTotalSizeView.setText(getString(R.string.uf_sdk_attachment_total_size)
                        + String.format(": %s MB / 3 MB ",
                        new BigDecimal(mAttTotalSize / 1024 / 1024).setScale(2,
                                BigDecimal.ROUND_HALF_UP).doubleValue()));
                // When the last picture goes, the area is hidden and the counters are set back to
                // zero, so no leftover value carries into later adds.
                if (mAttachmentPic.size() == 0) {
                    mAttachmentArea.setVisibility(View.GONE);
                    mPathRecord.clear();
                    mPictureNumber = 0;
                    mAttTotalSize = 0;
                }
            }
        });
    }

    /**
     * Shows a dialog with only a title and a message and no buttons; it is used for validation and
     * email errors.
     */
    final void ShowAlertDialog(int title, int Message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(Message);
        dialog.create().show();
    }

    private boolean continuousBlank(String text) {
        boolean blankCheck = false;
        int blankCheckVar = 0;
        int index = 0;
        // Counts leading space characters only; the result is true when they make up the whole
        // string. An empty string gives 0 == 0, true. Three spaces give 3 == 3, true. " a" gives 1
        // != 2, false. A newline alone gives 0 != 1, false.
        while (index < text.length() && text.charAt(index) == ' ') {
            blankCheckVar++;
            index++;
        }
        if (blankCheckVar == text.length())
            blankCheck = true;
        return blankCheck;
    }
}
