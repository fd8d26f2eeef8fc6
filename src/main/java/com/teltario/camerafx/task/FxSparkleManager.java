/*
 * Scatters copies of a sparkle drawable onto a caller-supplied bitmap around given points, drawing
 * on a small thread pool. The constructor sets up the pool, a Canvas over the bitmap, the decoded
 * sparkle image, a SCREEN-blend paint and a per-pixel record buffer. startSparkle then queues one
 * SparkleTask per point. Tasks run in parallel, but each draws and marks the record buffer while
 * holding the manager's lock, so each pixel position gets at most one sparkle. reset retargets a
 * new bitmap and clears the record; destroy drains and stops the pool and frees the image.
 */
package com.teltario.camerafx.task;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.teltario.camerafx.R;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FxSparkleManager {

    private static final String TAG = "FxSparkleManager";

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Pool thread count; init lowers both values to 3 on devices with under 1536 MB of memory.
     */
    private int CORE_POOL_SIZE = 5;
    private int MAXIMUM_POOL_SIZE = 5;
    private BlockingQueue<Runnable> mSparkleQueue = null;
    private ThreadPoolExecutor mSparkleThreadPool = null;
    private boolean mIsInitialized = false;

    private Context mContext = null;
    private Canvas mCanvas = null;
    private Bitmap mSparkleBitmap;
    private Rect mSparkleBitmapBounds = null;
    private Paint mSparklePaint = new Paint();

    /**
     * Sparkle scale bounds, as fractions of the sparkle image's size; SparkleTask picks a uniform
     * random scale between them.
     */
    private float mMaxSize = 0.12f;
    private float mMinSize = 0.02f;

    //record the where had been drawed by sparkle in this bitmap;
    private float mRecordBuffer[] = null;

    public FxSparkleManager(Context context, Bitmap _2ndLayerBitmap){

        initialize(context, _2ndLayerBitmap);
    }

    /**
     * Creates the task queue and the pool only if they don't exist yet, so repeated calls keep the
     * existing pool. The pool gets 5 threads, or 3 when total device memory is below 1536 MB (e.g.
     * 1024 MB gives 3).
     */
    private void init(Context context){

        if(mSparkleQueue == null) {
            Log.d(TAG, "initialize mSparkleQueue");
            mSparkleQueue = new LinkedBlockingQueue<Runnable>();
        }

        if(mSparkleThreadPool == null) {
            Log.d(TAG, "initialize mSparkleThreadPool");

            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // get total memory size (M)
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(outInfo);

            if (outInfo != null){
                // totalMem is in bytes; two divisions by 1024 turn it into whole megabytes, e.g.
                // 2147483648 bytes becomes 2048.
                long totalMem = outInfo.totalMem/1024/1024;
                Log.d(TAG, "device total memory: "+ totalMem + " mb");

                if (totalMem < 1536){
                    CORE_POOL_SIZE = 3;
                    MAXIMUM_POOL_SIZE = 3;
                }
            }

            // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
            // past the core size and extra tasks wait in the queue.
            mSparkleThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                                                        MAXIMUM_POOL_SIZE,
                                                        1,
                                                        KEEP_ALIVE_TIME_UNIT,
                                                        mSparkleQueue);
        }
    }

    /**
     * The canvas must exist before the record buffer, whose size comes from the canvas width times
     * height, e.g. 1080x1920 gives 2,073,600 entries.
     */
    private void initialize(Context context, Bitmap _2ndLayerBitmap){

        mIsInitialized = false;

        mContext = context;

        init(context);

        mCanvas = null;
        mCanvas = new Canvas( _2ndLayerBitmap );
        mSparkleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sparkle01);
        mSparkleBitmapBounds = new Rect(0, 0, mSparkleBitmap.getWidth(), mSparkleBitmap.getHeight());
        // SCREEN blending only brightens: where the sparkle is black or transparent the layer
        // keeps its pixels, so overlapping sparkles add light instead of covering each other.
        mSparklePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mSparklePaint.setAntiAlias(true);
        mSparklePaint.setFilterBitmap(true);

        mRecordBuffer = new float[mCanvas.getWidth()*mCanvas.getHeight()];

        mIsInitialized = true;
    }

    /**
     * Queues one task and returns at once; the drawing happens later on a pool thread. Valid only
     * between construction and destroy, since destroy drops the pool.
     */
    public void startSparkle(int pointX, int pointY, int strokeSize){

        SparkleTask sparkleTask = new SparkleTask(pointX, pointY, strokeSize);

        mSparkleThreadPool.execute(sparkleTask);
    }

    public void setMaxSparkleSize( float fxCurSize ){

        // Both bounds grow linearly with fxCurSize: at 0 they are 0.12 and 0.02, at 1 they are
        // 0.40 and about 0.12.
        mMinSize = (0.12f+0.28f*fxCurSize);
        mMaxSize = (0.02f+0.099999994f*fxCurSize);

        Log.d(TAG, "setMaxSparkleSize(), mMaxSize = " + mMaxSize + ", mMinSize = " + mMinSize );
    }

    /**
     * Points drawing at a new bitmap and allocates a fresh, all-zero record buffer sized to it, so
     * every pixel can take a sparkle again. Failures are only printed.
     */
    public void reset(Bitmap _2ndLayerBitmap){
        Log.d(TAG, "reset");

        try {
            mCanvas = null;
            mCanvas = new Canvas( _2ndLayerBitmap );
            mRecordBuffer = null;
            mRecordBuffer = new float[mCanvas.getWidth()*mCanvas.getHeight()];
        }catch ( Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears pending tasks before shutdown so that only tasks already running finish, then blocks
     * until they are done, logging every 10 seconds. The sparkle image is recycled only after this
     * wait, so no running task is still drawing with it.
     */
    public void destroy(){
        Log.d(TAG, "stop threadpool and clear queue");
        if (mSparkleQueue != null){
            mSparkleQueue.clear();
            mSparkleQueue = null;
        }

        if (mSparkleThreadPool != null){
            mSparkleThreadPool.shutdown();
            try{
                while(!mSparkleThreadPool.awaitTermination(10, TimeUnit.SECONDS)){
                    Log.d(TAG, "awaiting completion of threads");
                }
            }catch (InterruptedException ie){
                ie.printStackTrace();
            }

            mSparkleThreadPool = null;
        }
        mCanvas = null;
        if(mSparkleBitmap!=null){
            mSparkleBitmap.recycle();
            mSparkleBitmap = null;
        }
        mRecordBuffer = null;
    }

    /**
     * Scatters up to 10 sparkles around one point. Tasks run concurrently, but access to the shared
     * canvas and record buffer is serialized.
     */
    private class SparkleTask implements Runnable{

        int pointX = 0;
        int pointY = 0;
        int strokeSize = 0;

        public SparkleTask(int pointX, int pointY, int strokeSize) {
            this.pointX = pointX;
            this.pointY = pointY;
            this.strokeSize = strokeSize;
        }

        @Override
        public void run() {

            try{

                RectF mSparkleBounds = new RectF();

                final int DRAW_TIMES = 10;
                // The walk starts at the top-left corner of a strokeSize square centred on the
                // point, and each step adds 0..strokeSize to both coordinates, so it drifts down
                // and right. Example: point (100,100) with strokeSize 20 starts at (90,90), and
                // the first step lands in 90..110.
                int x = pointX - strokeSize/2;
                int y = pointY - strokeSize/2;
                double distance;

                Random r = new Random();

                for( int i=0 ; i<DRAW_TIMES ; i++) {

                    // nextInt throws for a negative strokeSize, and the catch below logs it. With
                    // strokeSize 0 every step adds 0, so all ten tries hit the point itself.
                    x += r.nextInt(strokeSize+1);
                    y += r.nextInt(strokeSize+1);

                    distance = Math.sqrt(Math.pow(x - pointX, 2) + Math.pow(y - pointY, 2));

                    // Only positions within strokeSize of the touch point are drawn; steps that
                    // land farther away are skipped.
                    if(distance <= strokeSize) {

                        // Column 0 and row 0 are excluded as well as anything past the edges; this
                        // also keeps k inside the record buffer.
                        if (x > 0 && x < mCanvas.getWidth() && y > 0 && y < mCanvas.getHeight()) {

                            // Row-major pixel index, e.g. x 10, y 2 on a 1080-wide canvas gives
                            // 2170.
                            int k = y * mCanvas.getWidth() + x;

                            // draw at most one sparkle per pixel position
                            synchronized (FxSparkleManager.this) {
                            if (mRecordBuffer[k] == 0.0f) {

                                float scale = 0.0f;
                                // Uniform between mMinSize and mMaxSize, whichever of the two is
                                // larger.
                                scale = mMinSize + (mMaxSize - mMinSize) * r.nextFloat();

                                float w = scale * mSparkleBitmap.getWidth();
                                float h = scale * mSparkleBitmap.getHeight();

                                // w and h are half extents, so the sparkle covers 2w by 2h centred
                                // on (x, y): scale 0.1 on a 100-pixel image gives a 20-pixel
                                // square.
                                mSparkleBounds.set(x - w, y - h, x + w, y + h);
                                mCanvas.drawBitmap(mSparkleBitmap, mSparkleBitmapBounds, mSparkleBounds, mSparklePaint);

                                mRecordBuffer[k] = 1.0f;
                            }
                            }
                        }
                    }
                }

            }catch ( Exception e){
                Log.d("SparkleTask", "SparkleTask error");
                e.printStackTrace();
            }
        }
    }
}
