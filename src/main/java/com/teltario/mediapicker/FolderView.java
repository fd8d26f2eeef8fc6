/*
 * Draws one album tile with a cover image, a name, an optional count, a selection border and, in
 * some layouts, a checkbox. The album can be local, Facebook or Drive, and the tile keeps its
 * identity: cloud type, album ID and the local folder path. A tap on an unselected tile selects it
 * and notifies the listener. A tap on a tile that is already selected toggles the checkbox, and
 * the listener decides whether checking is allowed and is told when it is undone. Remote cover
 * images that have not finished loading are requested once more after a delay.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.facebook.FBAlbum;
import com.teltario.mediapicker.imageutil.SmartImageTask;

import java.io.File;

public class FolderView extends FrameLayout {
    
    /**
     * Null when the inflated layout has no checkbox, so every use is guarded.
     */
    private ImageButton checkoutBox;
    
    /**
     * Animates a view's width linearly from its current width to a target: from 100 to 200, the
     * width is 150 halfway through.
     */
    public class ResizeAnimation extends Animation {
        final int startWidth;
        final int targetWidth;
        View view;  

        public ResizeAnimation(View view, int targetWidth) {
            this.view = view;
            this.targetWidth = targetWidth;
            // The start width is captured here, so the view should already be laid out when the
            // animation is built, or the start would be 0.
            startWidth = view.getWidth();  
        }  

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
            // Writing the layout width each frame and then requesting layout makes the parent
            // re-measure the view.
            view.getLayoutParams().width = newWidth; 
            view.requestLayout();
        }  

        @Override  
        public void initialize(int width, int height, int parentWidth, int parentHeight) {  
            super.initialize(width, height, parentWidth, parentHeight);  
        }  

        @Override
        public boolean willChangeBounds() {  
            // Reporting true tells the framework that the animation changes the view's bounds.
            return true;  
        }  
        
    }
    
    public static enum CloudType {
        /**
         * Init carries -1, but valusOf never returns it, and officalName gives null for it.
         */
        Init(-1),
        None(0), Facebook(1), Drive(2);
        
        private int value = 0;
        private CloudType(int value) {    
            this.value = value;
        }
        
        /**
         * Only 1 and 2 map to cloud types; every other value, -1 included, falls back to None.
         */
        public static CloudType valusOf(int value) {
            switch(value) {
            case 1:
                return Facebook;
            case 2:
                return Drive;
            default:
                return None;
            }
        }
        
        public int value() {
            return this.value;
        }
        
        /**
         * Switches on the stored number, so None gives "My Photo" and Init gives null.
         */
        public String officalName() {
            switch(value) {
            case 1:
                return "Facebook";
            case 2:
                return "Google Drive";
            case 0:
                return "My Photo";
            default:
                return null;
            }
        }
    }
    
    private TextView nameTextView;
    private TextView countTextView;
    private String   name;
    private SquareImageView2 imageView;
    private View border;
    private Context context;
    private FBAlbum fbAlbum;
    private DriveAlbum driveAlbum;
    private int     size; 
    private String  photoUrl;
    
    private boolean checked;
    private CloudType cloudType;
    private String albumID;
    private String localPath;
    
    /**
     * Set by the image load's completion callback, so refresh skips images that have already
     * loaded.
     */
    private boolean isImageReady;
    
    public interface FolderViewListener {
        void folderViewDidClicked(FolderView folderView);
        void folderViewDidLongClicked(FolderView folderView);
        boolean canSelectAll();
        void unSelectAll();
    }
    
    private FolderViewListener listener;
    
    public FolderView(Context context) {
        super(context);
        // All three constructors set the same defaults before init, because init's listeners read
        // checked and cloudType.
        size = -1;
        checked = false;
        this.context = context;
        cloudType = CloudType.None;
        albumID = "";
        localPath = "";
        
        isImageReady = false;
        
        init();
    }
    
    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = -1;
        checked = false;
        cloudType = CloudType.None;
        albumID = "";
        this.context = context;
        localPath = "";
        isImageReady = false;
        init();
    }

    public FolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        size = -1;
        checked = false;
        this.context = context;
        cloudType = CloudType.None;
        albumID = "";
        localPath = "";
        isImageReady = false;
        init();
    }
    
    public void setFolderViewListener(FolderViewListener listener) {
        this.listener = listener;
    }
    
    private void init() {
        // The collage layout is used in FX mode or when multi-select is allowed; otherwise the
        // microfilm layout is used.
        if (Tool.getIsFX()) {
            inflate(getContext(), R.layout.view_folder_collage, this);
        } else {
            if (Tool.getAllowMultiSelect()) {
                inflate(getContext(), R.layout.view_folder_collage, this);
            } else {
                inflate(getContext(), R.layout.view_folder_microfilm, this);    
            }
        }
        
        nameTextView = (TextView)    findViewById(R.id.folder_name);
        countTextView = (TextView)   findViewById(R.id.image_count);
        imageView   = (SquareImageView2)   findViewById(R.id.folder_image);
        border      = findViewById(R.id.folder_border);
        // Border visibility doubles as the selected state that the click handler tests.
        border.setVisibility(View.INVISIBLE);
        
        checkoutBox = (ImageButton)findViewById(R.id.checkbox);
        
        OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only selects the tile; further taps on the selected tile act on
                // the checkbox.
                if (border.getVisibility() == View.INVISIBLE) {
                    setSelected(true, true);
                    
                } else {
                    if (checkoutBox != null) {
                    
                        if (checked) {
                            // Unchecking needs a listener, which clears the selection before the
                            // box is turned off.
                            if (listener != null) {
                                listener.unSelectAll();
                                checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_off);
                                checked = false;
                            }
                            
                        } else {
                            
                            // Checking happens only if the listener allows it; with no listener
                            // the tap does nothing.
                            if (listener != null && listener.canSelectAll()) {
                                checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_on);
                                checked = true;
                            }
                            
                        }
                    }
                }
            }
        };
        
        if (checkoutBox != null) {
            checkoutBox.setOnClickListener(clickListener);
        }

        nameTextView.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
        countTextView.setOnClickListener(clickListener);
        // The same handler goes on the tile and each child, so a tap anywhere on it behaves the
        // same.
        setOnClickListener(clickListener);
        
        OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.folderViewDidLongClicked(FolderView.this);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
            
        };
        
        nameTextView.setOnLongClickListener(longClickListener);
        imageView.setOnLongClickListener(longClickListener);
        countTextView.setOnLongClickListener(longClickListener);
        setOnLongClickListener(longClickListener);
    }
    
    public void setName(String msg) {
        if (nameTextView!= null) {
            nameTextView.setText(msg);
            // The name is stored only when the text view exists, so setCount reapplies what was
            // shown.
            this.name = msg;
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * The name is applied again here. A count of 0 hides the count, and any other count shows it
     * again.
     */
    public void setCount(int count) {
        if (nameTextView!= null) {
            nameTextView.setText(name);
            // A count of 12, for example, is shown as " (12)".
            countTextView.setText(" (" + String.valueOf(count) + ")");
        }
        if(count == 0)
            countTextView.setVisibility(View.GONE);
        else
            countTextView.setVisibility(View.VISIBLE);
    }

    /**
     * A null path is ignored; otherwise the image is loaded with two fallback drawables, and the
     * completion callback marks it ready.
     */
    public void setImage(String path) {
        if (path != null){
            if (imageView != null) {
                photoUrl = path;
                
                imageView.setImageUrl(photoUrl, 
                    Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll), 
                    Integer.valueOf(R.drawable.abc_ab_solid_light_holo),
                    new SmartImageTask.OnCompleteListener() {

                        @Override
                        public void onComplete() {
                            isImageReady = true;
                        }
                    
                });
            }
            
            if (!path.startsWith("http")) {
                File imgFile = new File(path);
                if(imgFile != null && imgFile.exists()){
                    // For a local file, the tile records the folder that holds it, for example
                    // /sdcard/DCIM/Camera for /sdcard/DCIM/Camera/a.jpg.
                    localPath = imgFile.getParentFile().getAbsolutePath();
                }
            } else {
                // Retry the remote image later in case the first load has not finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 5000);
            }
        }
    }
    
    public boolean getChecked() {
        return this.checked;
    }
    
    /**
     * Reloads only when the image has not completed and a URL was given, so an early load is not
     * repeated; each setImage call schedules at most one retry.
     */
    public void refresh() {
        if (!isImageReady && photoUrl != null) {
            if (imageView != null) {
                imageView.setImageUrl(photoUrl, 
                    Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll), 
                    Integer.valueOf(R.drawable.abc_ab_solid_light_holo),
                    new SmartImageTask.OnCompleteListener() {

                        @Override
                        public void onComplete() {
                            isImageReady = true;
                        }
                    
                });
            }
        }
    }
    
    public void setSelected(boolean selected, boolean fromUserAction) {
        if (selected) {
            border.setVisibility(View.VISIBLE);
            // This local size shadows the field.
            int size = context.getResources().getDimensionPixelSize(R.dimen.folder_min_size);
            nameTextView.setTextColor(getResources().getColor(R.color.main_text));
            countTextView.setTextColor(getResources().getColor(R.color.main_text));
            
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
            
            // Only user actions notify the listener, so selecting a tile from code does not
            // re-enter the click handling.
            if (fromUserAction && listener != null) {
                listener.folderViewDidClicked(this);
            }
            if (checkoutBox != null) {
                checkoutBox.setVisibility(View.VISIBLE);
            }
        } else {
            border.setVisibility(View.INVISIBLE);
            nameTextView.setTextColor(getResources().getColor(R.color.folder_text));
            countTextView.setTextColor(getResources().getColor(R.color.folder_text));
            
            int size = context.getResources().getDimensionPixelSize(R.dimen.folder_size);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
            
            // A checked tile keeps its checkbox visible after deselection, so the tick stays on
            // screen.
            if (checkoutBox != null && !checked) {
                checkoutBox.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public void uncheck() {
        if (checkoutBox != null) {
            checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_off);
            // After unchecking, the box stays visible only while the tile is selected.
            if (border.getVisibility() == View.VISIBLE) {
                checkoutBox.setVisibility(View.VISIBLE);
            } else {
                checkoutBox.setVisibility(View.INVISIBLE);
            }
            checked = false;
        }
    }
    
    public void check() {
        if (checkoutBox != null) {
            checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_on);
            checkoutBox.setVisibility(View.VISIBLE);
            checked = true;
        }
    }
    
    public void setCloudType(CloudType type) {
        // This replaces the displayed name with the type's display name, which is null for Init.
        this.cloudType = type;
        this.nameTextView.setText(cloudType.officalName());
        this.name = cloudType.officalName();
    }
    
    public CloudType getCloudType() { return this.cloudType; }
    
    public void setFBAlbum(FBAlbum data) {
        this.fbAlbum = data;
        // The album ID is copied from the album object, so the argument must not be null.
        this.albumID = fbAlbum.getId();
    }
    
    public FBAlbum getFBAlbum() { return this.fbAlbum; }
    
    public void setDriveAlbum(DriveAlbum data) {
        this.driveAlbum = data;
        this.albumID = driveAlbum.getId();
    }
    
    public DriveAlbum getDriveAlbum() { return this.driveAlbum; }
    
    public void setAlbumId(String albumID) {
        this.albumID = albumID;
    }
    
    public String getAlbumId() { return this.albumID; }
    
    public void setLocalPath(String path) {
        this.localPath = path;
    }
    
    public String getLocalPath() { return this.localPath; }
}
