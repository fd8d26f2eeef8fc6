/*
 * Sets up the message store and the image loader before messages are read or shown. Each call
 * hands SugarApp a Config naming the bean package and schema version 3. The process-wide
 * ImageLoader is configured here only if no earlier caller has done so.
 */
package com.teltario.push.messagemgr;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.Config;
import com.orm.SugarApp;

public class MessageMgrInit {
    public static void init(Context context) {
        // Sugar is configured on the first call, whoever set up the shared ImageLoader (the
        // portal's contact form does too).
        Config dbconfig = new Config();
        dbconfig.setDomainPackageName("com.teltario.push.messagemgr.bean");
        dbconfig.setDatabaseVersion(3);
        SugarApp.init(context, dbconfig);
        // An ImageLoader already set up elsewhere keeps its own settings; this block only supplies
        // a default when none exists yet.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // The default setup caches images in memory and in a disk cache of unlimited size
            // under the app's cache directory.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context.getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .diskCache(new UnlimitedDiskCache(context.getCacheDir()))
                    .threadPriority(Thread.NORM_PRIORITY)
                    .build();

            ImageLoader.getInstance().init(config);
        }
    }
}
