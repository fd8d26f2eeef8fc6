package com.uservoice.uservoicesdk.ekm;

import android.text.TextUtils;

import com.uservoice.uservoicesdk.util.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Define App Catalog constants here
 */

public final class AppCatalog {
    private AppCatalog() {}

    /**
     * To check if this input category name string is a ZenUI catalog name.
     * Only package-level catalogs need to be checked
     * IME doesn't have to be checked here since it is already covered by AppCatalog.ZenUI.IME
     * @param pCategoryName Category name
     * @return true if it is a ZenUI catalog name
     */
    public static boolean isZenUICatalog(String pCategoryName){
        // Null and empty input both become "", which matches no prefix, so the result is false
        // rather than an exception. Locale.US keeps lowercasing stable: under a Turkish default
        // locale, "I" would lowercase to a dotless i and "ZENUI-" would stop matching.
        String categoryName = TextUtils.isEmpty(pCategoryName) ? "" :
                pCategoryName.toLowerCase(Locale.US);

        // The prefix is lowercased the same way, so the match ignores case: "zenui-Music" and
        // "ZENUI-MUSIC" both count. It must stay in step with the "ZenUI-" prefix added in
        // ZenUI.getCatalogName.
        String zenUIPrefix = "ZenUI-".toLowerCase(Locale.US);
        return categoryName.startsWith(zenUIPrefix);
    }

    /**
     * To check if this input category name string is a CSC catalog name.
     * @param pCategoryName Category name
     * @return true if it is a CSC catalog name
     */
    public static boolean isCSCCatalog(String pCategoryName){
        String categoryName = TextUtils.isEmpty(pCategoryName) ? "" :
                pCategoryName.toLowerCase(Locale.US);

        // This is the same case-insensitive test against the "CSC-" prefix that CSC.getCatalogName
        // adds. "csc-Camera" matches, while a bare "Pad-Camera" does not.
        String cscPrefix = "CSC-".toLowerCase(Locale.US);
        return categoryName.startsWith(cscPrefix);
    }

    /**
     * Get category/catalog name based on different ZenUI enum
     * @param zenUI
     * @return
     */
    public static String getAppCatalogName(ZenUI zenUI){
        // A null zenUI throws NullPointerException. The name is "ZenUI-" plus the constant name,
        // e.g. ZenUI.Music gives "ZenUI-Music", so renaming a constant changes its catalog name.
        return zenUI.getCatalogName();
    }

    /**
     * Get category/catalog name based on different CSC enum
     * @param pCSCCatalog
     * @return
     */
    public static String getAppCatalogName(CSC pCSCCatalog){
        // Only the stored catalog name is used, not the constant name. For example, CSC.Pad_Camera
        // gives "CSC-Pad-Camera".
        return pCSCCatalog.getCatalogName();
    }

    /**
     * Get ZenUI by app/catalog package name
     * @param pPackageName com.teltario.music
     * @return ZenUI.Music
     */
    public static ZenUI getZenUIByPackageName(String pPackageName){
        // Null, empty or unmatched input gives Unknown, never null.
        ZenUI zenUI = ZenUI.Unknown;

        if(!TextUtils.isEmpty(pPackageName)){
            // The search runs in declaration order and stops at the first exact, case-sensitive
            // match. If two constants listed the same package, the earlier one would win here.
            for (ZenUI value : ZenUI.values()) {

                String[] packageNames = value.getPackageNames();
                // Top10 and Unknown hold a single "" entry, so no list is ever empty. A "" lookup
                // never reaches this loop because of the isEmpty check.
                List packageNameList = Arrays.asList(packageNames);

                if(!CommonUtils.isCollectionEmpty(packageNameList)
                        && packageNameList.contains(pPackageName)){
                    zenUI = value;
                    break;
                }
            }
        }

        return zenUI;
    }

    /**
     * Get ZenUI by app/catalog name
     * @return ZenUI.Music
     */
    public static ZenUI getZenUIByCatalogName(String pCatalogName){
        ZenUI zenUI = ZenUI.Unknown;

        if(!TextUtils.isEmpty(pCatalogName)){
            for (ZenUI value : ZenUI.values()) {

                // The comparison is against the full prefixed name, ignoring case. "zenui-music"
                // gives Music, but a bare "Music" gives Unknown.
                if(value.getCatalogName().equalsIgnoreCase(pCatalogName)){
                    zenUI = value;
                    break;
                }
            }
        }

        return zenUI;
    }

    /**
     * Build a HashMap to keep records of package name to ZenUI mapping
     *
     * @return HashMap<String, ZenUI>
     */
    public static Map<String, ZenUI> getPackageNameZenUIMap(){
        // A new map is built on each call. A later constant overwrites an earlier one that has the
        // same package, which is the reverse of getZenUIByPackageName. Top10 and Unknown both hold
        // "", so "" ends up mapped to Unknown.
        final Map<String, ZenUI> packageNameZenUIMap = new HashMap<>();

        for (final ZenUI zenUI : ZenUI.values()){
            final List<String> packageNames = Arrays.asList(zenUI.getPackageNames());
            if (!CommonUtils.isCollectionEmpty(packageNames)){
                for(final String pkgName : packageNames){
                    packageNameZenUIMap.put(pkgName, zenUI);
                }
            }
        }

        return packageNameZenUIMap;
    }



    /**
     * ASUS App enum
     * <p>
     * Keep updating the following enum to EKM
     * <p>
     * <b>Important</b><br>
     * 1. <b>Do not change the enum name of already published categories</b><br>
     * 2. Support each package-based enum mapping to its corresponding package names<br>
     *
     */
    public enum ZenUI{
        AppBackup("com.teltario.backuprestore"),
        AudioWizard("com.teltario.maxxaudio.audiowizard"),
        AutoStartManager("com.teltario.mobilemanager"),
        Browser("com.teltario.browser"),
        Calculator("com.teltario.calculator"),
        Calendar("com.teltario.calendar"),
        Camera("com.teltario.camera"),
        Clock("com.teltario.deskclock"),
        Contacts("com.teltario.contacts"),
        CoverView("com.teltario.flipcover2", "com.teltario.flipcover3"),
        DoItLater("com.teltario.task"),
        EasyMode("com.teltario.easylauncher"),
        Email("com.teltario.email"),
        FileManager("com.teltario.filemanager"),
        FlashLight("com.teltario.flashlight"),
        Gallery("com.teltario.gallery"),
        IME("com.teltario.ime"),
        KidsMode("com.teltario.kidslauncher"),
        Launcher("com.teltario.launcher"),
        Message("com.teltario.message"),
        MiniMovie("com.teltario.microfilm"),
        Music("com.teltario.music"),
        MyWater("com.teltario.livewallpaper.asusmywater"),
        PartyLink("com.teltario.wifip2p.networkgrouping"),
        PCLink("com.teltario.linkrim"),
        Phone("com.teltario.asusincallui"),
        PhotoCollage("com.teltario.collage"),
        PowerSaver("com.teltario.powersaver"),
        QuickMemo("com.teltario.quickmemo"),
        ShareLink("com.teltario.sharerim"),
        SnapView("asus.software.snapview"),
        SoundRecorder("com.teltario.soundrecorder"),
        Splendid("com.teltario.splendid"),
        SuperNote("com.teltario.supernote"),
        Theme("com.teltario.themeapp"),
        Weather("com.teltario.weathertime"),
        Wellness("com.teltario.wellness"),
        ZenFit("zenfit"),
        WhatsNext("com.teltario.sitd.whatsnext"),
        ZenCircle("com.teltario.zencircle"),
        ZenMotion("zenmotion"),
        Others("others"),
        AsusSupport("com.teltario.userfeedback"),
        News("news"),
        ZenWatchManager("com.teltario.watchmanager"),
        ZenWatchMusic("com.teltario.wearablemusic"),
        ZenWatchRemoteCamera("com.teltario.rcamera2"),
        Zstylus("zstylus", "asus.hardware.pen"),
        GameCenter("tw.com.allsdk.asus.gamecenter"),
        GameGenie("com.teltario.gamewidget"),
        /**
         * This constant uses the no-argument constructor, so its packageNames is {""} and not an
         * empty array.
         */
        Top10,

        // This entry is for testing purpose only. Do not published it to EKM
        Test("test"),
        Unknown;


        private String[] packageNames;

        /**
         * Constructor
         */
        ZenUI(){
            // This delegates to the varargs constructor with one empty string.
            this("");
        }

        /**
         *  Constructor for one-to-many cases
         * @param packageNames
         */
        ZenUI(String...packageNames){
            // The varargs array is stored as given, and getPackageNames returns that same array.
            // Writing into the returned array therefore changes every later lookup and map.
            this.packageNames = packageNames;
        }

        /**
         * Get String array of package names
         * @return
         */
        public String[] getPackageNames() {
            return packageNames;
        }

        /**
         * Get category name
         * @return category name with its string value appended to it
         */
        private String getCatalogName() {
            // For example, Music gives "ZenUI-Music". The method is private, but AppCatalog can
            // still call it because the enum is nested.
            return "ZenUI-" + this.name();
        }
    }


    /**
     * ASUS SmartPhone CSC enum
     * 1. For Smartphone, page name should be ****.
     * 2. For Padfone and Pad, page name should be Pad-****.
     */
    public enum CSC{
        /**
         * The constant name and the stored name differ. Only the stored name reaches callers, e.g.
         * LTE_GPS gives "CSC-3G/LTE/WIFI/GPS".
         */
        Pairing_USB("Pairing&USB"),
        Camera("Camera"),
        ContactASUS("ContactASUS"), // For Smartphone
        Call("Call"), // For Smartphone
        LTE_GPS("3G/LTE/WIFI/GPS"), // For Smartphone
        Sound("Sound"), // For Smartphone
        Display_Touch("Display&Touch"), // For Smartphone
        SIMCard("SIMCard"), // For Smartphone
        Case_Button("Case&Button"), // For Smartphone
        Battery("Battery"), // For Smartphone
        System("System"),
        Software("Software"),
        Pad_Pairing_USB("Pad-Pairing&USB"), // For Pad
        Pad_Camera("Pad-Camera"), // For Pad
        Pad_ContactASUS("Pad-ContactASUS"), // For Pad
        Pad_LTE_GPS("Pad-3G/LTE/WIFI/GPS"), // For Pad
        Pad_Sound("Pad-Sound"), // For Pad
        Pad_Display_Touch("Pad-Display&Touch"), // For Pad
        Pad_SIMCard("Pad-SIMCard"), // For Pad
        Pad_Case_Button("Pad-Case&Button"), // For Pad
        Pad_Battery("Pad-Battery"), // For Pad
        Pad_System("Pad-System"), // For Pad
        Pad_Software("Pad-Software"), // For Pad
        Pad_Keyboard("Pad-KeyboardDockingStation"), // For Pad
        Top10("Top10"),
        Test("Test");


        private String catalogName;

        /**
         * Constructor for CSC FSM
         *
         * @param catalogName
         */
        CSC(String catalogName){
            this.catalogName = catalogName;
        }

        /**
         * Get CSC's catalog name
         * @return
         */
        private String getCatalogName() {
            // For example, Pad_Keyboard gives "CSC-Pad-KeyboardDockingStation".
            return "CSC-" + this.catalogName;
        }
    }
}
