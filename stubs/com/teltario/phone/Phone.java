/*
 * Stand-in for the phone: the start launcher. It is not the app's code. Under Robolectric, the app's
 * host, it does what the phone and the user would do and no more: it starts MyApplication (from the
 * manifest) and the launcher activity or an activity by intent, as another app or the system would,
 * then runs the steps of a small text file and prints, after each step, the foreground activity, its
 * dialogs and popup windows and its visible views. The phone has two other apps: a camera, answered by
 * a "result" step, and a mail app that takes pictures. Usage: ./run.sh steps.txt  (steps: see README.md).
 */
package com.teltario.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class Phone {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: ./run.sh STEPS_FILE");
            System.exit(2);
        }
        System.setProperty("phone.steps", new File(args[0]).getAbsolutePath());
        // Windows placed as the window manager places them: a window of its own size where its gravity
        // and offsets put it, kept on the screen (a popup near the right edge is shifted left).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        if (System.getenv("PHONE_LOG") == null) {
            // What the app prints to stderr (caught stack traces and the like) goes to a file.
            try {
                new File("target").mkdirs();
                System.setErr(new java.io.PrintStream(new FileOutputStream("target/phone-stderr.log"), true));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Result result = new JUnitCore().run(Request.method(Run.class, "run"));
        result.getFailures().forEach(f -> {
            System.out.println("PHONE FAILED: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One activity on the phone's stack, with the request that started it. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** An intent that no activity of the app handles: another app's, answered by a "result" step. */
    static class Outside {
        final Screen from;
        final Intent intent;
        final int requestCode;

        Outside(Screen from, Intent intent, int requestCode) {
            this.from = from;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The window manager's part in window focus: each window added or removed hands the focus on
     * (Run.focus), as a phone's window manager does when a dialog or popup shows or closes.
     */
    @org.robolectric.annotation.Implements(value = android.view.WindowManagerImpl.class, isInAndroidSdk = false)
    public static class ShadowWindows extends ShadowWindowManagerImpl {
        static Runnable changed = () -> { };

        @org.robolectric.annotation.Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            super.addView(view, params);
            changed.run();
        }

        @org.robolectric.annotation.Implementation
        @Override
        public void removeView(View view) {
            super.removeView(view);
            changed.run();
        }

        @org.robolectric.annotation.Implementation
        @Override
        protected void removeViewImmediate(View view) {
            super.removeViewImmediate(view);
            changed.run();
        }
    }

    /**
     * The window manager keeps the size that each window last asked for, as a phone's does: when the
     * system bars change, Robolectric's session lays every window out again from its attributes alone,
     * which would give a dialog (wrap_content) the whole screen, at 0,0, instead of its own size where
     * its gravity puts it (centred).
     */
    @org.robolectric.annotation.Implements(value = android.view.WindowManagerGlobal.class, isInAndroidSdk = false)
    public static class ShadowWindowSizes extends org.robolectric.shadows.ShadowWindowManagerGlobal {
        @Override
        protected WindowSessionDelegate createWindowSessionDelegate() {
            return new WindowSessionDelegate() {
                @Override
                protected int relayout(Object[] args) {
                    int result = super.relayout(args);
                    // relayout(window, attrs, requestedWidth, requestedHeight, …): the window's stored
                    // attributes keep the size asked for where they say wrap_content.
                    Object window = ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(this, "windows")).get(args[0]);
                    if (window != null) {
                        WindowManager.LayoutParams kept = org.robolectric.util.ReflectionHelpers.getField(window, "attrs");
                        boolean wrap = kept.width == ViewGroup.LayoutParams.WRAP_CONTENT || kept.height == ViewGroup.LayoutParams.WRAP_CONTENT;
                        if (kept.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            kept.width = (Integer) args[2];
                        }
                        if (kept.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            kept.height = (Integer) args[3];
                        }
                        if (wrap) {
                            // A re-layout sent before the size was known is followed by one at that size.
                            org.robolectric.util.ReflectionHelpers.callInstanceMethod(WindowSessionDelegate.class, this, "sendResize",
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.IWindow.class, args[0]));
                        }
                    }
                    return result;
                }
            };
        }
    }

    /** The phone's camera and mail apps (the mail app is the one whose package the share screen knows). */
    static final String CAMERA = "com.android.camera";
    static final String MAIL = "com.google.android.gm";

    @RunWith(RobolectricTestRunner.class)
    // The phone's screen (a common one of the app's phones: 360x640 dp, mdpi) and its shadows, one a line.
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {
            ShadowMediaScanner.class,
            ShadowPortalSearchManager.class,
            ShadowFaceDetector.class,
            ShadowWindows.class,
            ShadowWindowSizes.class,
    })
    public static class Run {
        private final Deque<Screen> stack = new ArrayDeque<>();
        private Outside outside;
        /** Whether an activity of the app has been opened: after that, the launcher does not reopen it unasked. */
        private boolean started;
        private Application app;
        private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
        private int startId;

        @Test
        public void run() throws Exception {
            if (System.getenv("PHONE_LOG") != null) {
                ShadowLog.stream = System.out;
            }
            app = RuntimeEnvironment.getApplication();
            ShadowWindows.changed = () -> {
                if (!switching) {
                    focus();
                }
            };
            MediaStoreProvider.install();
            // One shared storage, as on a phone: Pictures/, DCIM/… lie in the external storage's root.
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            // The phone's other apps: a camera (its answer comes from a "result" step) and a mail app
            // that takes pictures (it shows what it was sent).
            otherApp(CAMERA, "Camera", null, MediaStore.ACTION_IMAGE_CAPTURE);
            otherApp(MAIL, "Mail", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
            // A phone with 4 GB of memory (the app hides the 360 collage below 3 GB).
            android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
            memory.totalMem = 4L << 30;
            memory.availMem = 2L << 30;
            shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
            // On Wi-Fi (Robolectric's phone is on mobile data; the promotions post only on Wi-Fi).
            shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
            com.android.vending.billing.InAppBillingServiceStandIn.install(app);
            // The user allows what the app asks for.
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) {
                shadowOf(app).grantPermissions(asked);
            }
            // The phone's storage has room, and its graphics are warmed up on the main thread.
            org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);
            org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 100000, 80000, 80000);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
            // The app's own test-server switch: on when a proxy points at the content server stand-in.
            if (System.getProperty("http.proxyHost") != null) {
                new File(Environment.getExternalStorageDirectory(), "A5U5TestCDN").mkdirs();
            }
            List<String> lines = Files.readAllLines(new File(System.getProperty("phone.steps")).toPath());
            int n = 0;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                n++;
                System.out.println("== step " + n + ": " + line);
                boolean onScreen = !line.matches("(start|media|uninstall|broadcast|notification|alarms|wait)\\b.*");
                if (stack.isEmpty() && onScreen && !started) {
                    start(launcherIntent());
                }
                if (stack.isEmpty() && onScreen) {
                    System.out.println("   the app is closed: a start step opens it again");
                } else {
                    step(line);
                }
                settle();
                report();
            }
            if (n == 0) {
                start(launcherIntent());
                settle();
                report();
            }
            System.out.println("== files the app wrote:");
            listFiles(app.getFilesDir().getParentFile());
            listFiles(Environment.getExternalStorageDirectory());
        }

        private void step(String line) throws Exception {
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "start":
                    start(arg.isEmpty() ? launcherIntent() : intentFrom(arg));
                    break;
                case "media": {
                    // media [taken=YYYY-MM-DDTHH:MM] FILE...: taken one minute apart from that time
                    long taken = 0;
                    for (String path : arg.split("\\s+")) {
                        if (path.startsWith("taken=")) {
                            // taken=-NyTHH:MM: today's date N years ago
                            String t = path.substring(6);
                            java.time.LocalDateTime at = t.matches("-\\d+yT.*")
                                    ? java.time.LocalDate.now().minusYears(Integer.parseInt(t.substring(1, t.indexOf('y'))))
                                            .atTime(java.time.LocalTime.parse(t.substring(t.indexOf('T') + 1)))
                                    : java.time.LocalDateTime.parse(t);
                            taken = at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                            continue;
                        }
                        File file = new File(path).getAbsoluteFile();
                        addToMediaStore(file, taken != 0 ? taken : file.lastModified());
                        taken += taken != 0 ? 60000 : 0;
                    }
                    break;
                }
                case "alarms":
                    // The alarm manager's time comes: every alarm set so far goes off.
                    android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
                    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
                        if (alarm.operation != null) {
                            System.out.println("   alarm goes off: " + shadowOf(alarm.operation).getSavedIntent());
                            alarm.operation.send();
                            if (alarm.interval == 0) {
                                am.cancel(alarm.operation);
                            }
                        }
                    }
                    break;
                case "click":
                    click(find(arg), false);
                    break;
                case "longclick":
                    click(find(arg), true);
                    break;
                case "drag": {
                    // drag KEY x1,y1 x2,y2: a finger drawn across the view (pixels within the view)
                    String[] d = arg.split("\\s+");
                    drag(find(d[0]), d[1].split(","), d[2].split(","));
                    break;
                }
                case "type": {
                    String[] t = arg.split("\\s+", 2);
                    TextView field = (TextView) find(t[0]);
                    // The tap on the field gives it focus first (the field that had it loses it).
                    field.requestFocus();
                    field.setText(t.length > 1 ? t[1] : "");
                    break;
                }
                case "enter": {
                    // The keyboard's Enter key in a field: a new line in a multi-line one, else the
                    // field's editor action (search, go, done…), as the keyboard sends them.
                    TextView field = (TextView) find(arg);
                    field.requestFocus();
                    android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
                    field.onCreateInputConnection(info);
                    if ((info.imeOptions & android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    } else {
                        field.onEditorAction(info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                    }
                    break;
                }
                case "uninstall": {
                    // uninstall PACKAGE: the app goes from the phone, with the intents that its activities answered.
                    org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
                    java.util.Map<Intent, List<ResolveInfo>> answers = org.robolectric.util.ReflectionHelpers.getStaticField(
                            org.robolectric.shadows.ShadowPackageManager.class, "resolveInfoForIntent");
                    for (Intent intent : new ArrayList<>(answers.keySet())) {
                        pm.removeResolveInfosForIntent(intent, arg);
                    }
                    pm.removePackage(arg);
                    break;
                }
                case "menu":
                    menu(arg);
                    break;
                case "broadcast": {
                    Intent intent = intentFrom(arg);
                    if (intent.getComponent() != null) {
                        intent.setClassName(app, intent.getComponent().getClassName());
                    }
                    app.sendBroadcast(intent);
                    break;
                }
                case "notification": {
                    android.service.notification.StatusBarNotification posted = notifications().get(Integer.parseInt(arg) - 1);
                    android.app.PendingIntent tap = posted.getNotification().contentIntent;
                    if ((posted.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                        // The phone takes a notification built with auto-cancel away when it is tapped.
                        notificationManager().cancel(posted.getTag(), posted.getId());
                    }
                    if (shadowOf(tap).isActivityIntent()) {
                        // Opened once here (send() would log the start in both of Robolectric's lists).
                        open(top(), shadowOf(tap).getSavedIntent(), -1);
                    } else {
                        tap.send();
                    }
                    break;
                }
                case "back": {
                    // The topmost window gets the key: a showing dialog or popup first, as on a phone.
                    List<View> roots = roots();
                    View front = roots.get(roots.size() - 1);
                    if (roots.size() > 1) {
                        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else {
                        top().activity().onBackPressed();
                    }
                    break;
                }
                case "result":
                    answerOutside(arg);
                    break;
                case "wait":
                    waitFor(Long.parseLong(arg));
                    break;
                case "shot":
                    shot(new File(arg));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
        }

        private Intent launcherIntent() {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
            return main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }

        /** start [Class] [action=A] [type=T] [data=URI] [stream=FILE,FILE] [extra:KEY=VALUE] */
        private Intent intentFrom(String arg) {
            Intent intent = new Intent();
            ArrayList<Uri> streams = new ArrayList<>();
            String data = null;
            String type = null;
            for (String p : arg.split("\\s+")) {
                if (p.startsWith("action=")) {
                    intent.setAction(p.substring(7));
                } else if (p.startsWith("type=")) {
                    type = p.substring(5);
                } else if (p.startsWith("data=")) {
                    data = p.substring(5);
                } else if (p.startsWith("stream=")) {
                    for (String f : p.substring(7).split(",")) {
                        streams.add(Uri.fromFile(new File(f).getAbsoluteFile()));
                    }
                } else if (p.startsWith("extra:")) {
                    String[] kv = p.substring(6).split("=", 2);
                    intent.putExtra(kv[0], kv[1]);
                } else if (p.matches("(int|long|bool):.*")) {
                    String[] kv = p.substring(p.indexOf(':') + 1).split("=", 2);
                    if (p.startsWith("int:")) {
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    } else if (p.startsWith("long:")) {
                        intent.putExtra(kv[0], "now".equals(kv[1]) ? System.currentTimeMillis() : Long.parseLong(kv[1]));
                    } else {
                        intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    }
                } else {
                    String cls = p.startsWith(".") ? app.getPackageName() + p : p;
                    intent.setComponent(new ComponentName(app.getPackageName(), cls));
                }
            }
            if (data != null && type != null) {
                intent.setDataAndType(Uri.parse(data), type);
            } else if (data != null) {
                intent.setData(Uri.parse(data));
            } else if (type != null) {
                intent.setType(type);
            }
            if (streams.size() == 1 && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            } else if (!streams.isEmpty()) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            }
            return intent;
        }

        private Screen top() {
            return stack.peek();
        }

        private void start(Intent intent) throws Exception {
            launch(intent, -1);
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent, int requestCode) throws Exception {
            ComponentName c = intent.getComponent();
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            Screen below = top();
            if (below != null) {
                below.controller.pause();
            }
            started = true;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(new Screen(controller, requestCode));
            switching = true;
            controller.setup();
            switching = false;
            focus();
            if (below != null && !below.activity().isFinishing()) {
                below.controller.stop();
            }
        }

        /** While an activity comes or goes, the focus waits until it has resumed, as on a phone. */
        private boolean switching;
        /** The window that has the window focus. */
        private View focused;

        /**
         * The window manager gives the window focus to the topmost window of the activity in front
         * that takes it (a dialog, a focusable popup, else the activity's own): the window that loses
         * it and the one that gets it are told.
         */
        private void focus() {
            View next = null;
            if (top() != null && top().activity().getWindow().peekDecorView() != null) {
                for (View root : roots()) {
                    if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        next = root;
                    }
                }
            }
            if (next == focused) {
                return;
            }
            if (focused != null && focused.getViewRootImpl() != null) {
                Shadow.<org.robolectric.shadows.ShadowViewRootImpl>extract(focused.getViewRootImpl()).callWindowFocusChanged(false);
            }
            focused = next;
            if (next != null && next.getViewRootImpl() != null) {
                Shadow.<org.robolectric.shadows.ShadowViewRootImpl>extract(next.getViewRootImpl()).callWindowFocusChanged(true);
            }
        }

        /** Runs what the app posted, starts what it asked to start, and closes what it finished. */
        private void settle() throws Exception {
            for (int round = 0; round < 50; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = false;
                // Each start is logged twice by Robolectric: the starts with their requests are taken
                // in turn (the screen in front made them), and the other log is emptied, so that no old
                // start comes back once the app has closed.
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                    changed = true;
                    open(top(), next.intent, next.requestCode);
                }
                shadowOf(app).clearNextStartedActivities();
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    System.out.println("   service started: " + service);
                    ComponentName sc = service.getComponent();
                    if (sc != null && app.getPackageName().equals(sc.getPackageName())) {
                        // The app's own service runs, as the system would run it.
                        @SuppressWarnings("unchecked")
                        Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(sc.getClassName());
                        // One running instance a service, as on a phone: an IntentService handles its starts in turn.
                        org.robolectric.android.controller.ServiceController<?> running = services.get(cls);
                        if (running == null) {
                            running = Robolectric.buildService(cls, service).create();
                            services.put(cls, running);
                        }
                        running.withIntent(service).startCommand(0, ++startId);
                        changed = true;
                    }
                }
                Screen t = top();
                if (t != null && t.activity().isFinishing()) {
                    changed = true;
                    close(stack.pop());
                }
                if (!changed) {
                    focus();
                    return;
                }
            }
        }

        private void open(Screen from, Intent intent, int requestCode) throws Exception {
            Intent target = intent;
            if (target.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(target, 0);
                if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                    target = new Intent(target).setComponent(
                            new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
            }
            if (target.getComponent() != null && app.getPackageName().equals(target.getComponent().getPackageName())) {
                System.out.println("   starts " + target.getComponent().getShortClassName()
                        + (requestCode >= 0 ? " for result " + requestCode : ""));
                launch(target, requestCode);
            } else if (isMail(intent)) {
                // The mail app shows what it was sent.
                System.out.println("   the mail app gets " + intent.getAction() + " " + intent.getType());
                ArrayList<Uri> files = new ArrayList<>();
                if (intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
                    files.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
                } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                    files.add(intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
                }
                for (Uri file : files) {
                    long size = 0;
                    try (java.io.InputStream in = app.getContentResolver().openInputStream(file)) {
                        size = in.transferTo(java.io.OutputStream.nullOutputStream());
                    }
                    System.out.println("     " + file + " (" + size + " bytes)");
                }
            } else {
                System.out.println("   asks another app: " + intent.toUri(0)
                        + (requestCode >= 0 ? " (for result " + requestCode + "; answer with a result step)" : ""));
                outside = requestCode >= 0 ? new Outside(from, intent, requestCode) : null;
            }
        }

        private boolean isMail(Intent intent) {
            if (intent.getComponent() != null) {
                return MAIL.equals(intent.getComponent().getPackageName());
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            return info != null && MAIL.equals(info.activityInfo.packageName);
        }

        /** Puts another app on the phone: its package, and an activity that takes the given actions. */
        private void otherApp(String pkg, String label, String type, String... actions) throws Exception {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).installPackage(info);
            android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
            activity.packageName = pkg;
            activity.name = pkg + ".Main";
            activity.nonLocalizedLabel = label;
            activity.applicationInfo = info.applicationInfo;
            activity.exported = true;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
            android.content.IntentFilter filter = new android.content.IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (type != null) {
                filter.addDataType(type);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        }

        private void close(Screen done) throws Exception {
            ShadowActivity sa = shadowOf(done.activity());
            int code = sa.getResultCode();
            Intent data = sa.getResultIntent();
            switching = true;
            done.controller.pause().stop().destroy();
            System.out.println("   finished " + done.activity().getClass().getSimpleName()
                    + " result " + code + (data != null ? " " + data.toUri(0) + " " + data.getExtras() : ""));
            Screen below = top();
            if (below == null) {
                System.out.println("   the app is closed");
            } else {
                below.controller.restart();
                if (done.requestCode >= 0) {
                    deliver(below.activity(), done.requestCode, code, data);
                }
                below.controller.resume();
            }
            switching = false;
            focus();
        }

        private void deliver(Activity to, int requestCode, int resultCode, Intent data) throws Exception {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(to, requestCode, resultCode, data);
        }

        /** result ok|cancel [FILE ...]: another app's answer to the last request. */
        private void answerOutside(String arg) throws Exception {
            if (outside == null) {
                throw new IllegalStateException("no other app was asked for a result");
            }
            String[] w = arg.split("\\s+");
            int code = "ok".equals(w[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            Intent data = null;
            Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null && w.length > 1) {
                // A camera app writes the picture to the output it was given, and answers with no data.
                if ("file".equals(output.getScheme())) {
                    new File(output.getPath()).getParentFile().mkdirs();
                }
                try (java.io.InputStream in = new java.io.FileInputStream(w[1]);
                        java.io.OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                                : app.getContentResolver().openOutputStream(output)) {
                    System.out.println("   the camera writes " + w[1] + " to " + output + " (" + in.transferTo(out) + " bytes)");
                }
            } else if (w.length > 1) {
                data = new Intent();
                data.setData(Uri.fromFile(new File(w[1]).getAbsoluteFile()));
                if (w.length > 2) {
                    ClipData clip = ClipData.newRawUri("", data.getData());
                    for (int i = 2; i < w.length; i++) {
                        clip.addItem(new ClipData.Item(Uri.fromFile(new File(w[i]).getAbsoluteFile())));
                    }
                    data.setClipData(clip);
                }
            }
            Outside o = outside;
            outside = null;
            deliver(o.from.activity(), o.requestCode, code, data);
        }

        private void addToMediaStore(File file, long taken) {
            Uri uri = MediaStoreProvider.add(app, file, taken);
            System.out.println("   media store: " + uri + " " + file);
        }

        private android.app.NotificationManager notificationManager() {
            return (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        }

        private List<android.service.notification.StatusBarNotification> notifications() {
            return java.util.Arrays.asList(notificationManager().getActiveNotifications());
        }

        /**
         * The app's background work runs for that long, then its main thread's clock moves on as on a
         * phone, which draws a frame each 16 ms: each window that has changed since it was last drawn.
         */
        private void waitFor(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(Math.min(50, ms));
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (long t = 0; t < ms; t += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(16, ms - t)));
                for (View root : roots()) {
                    if (root.isDirty()) {
                        copy(root);
                    }
                }
            }
        }

        /**
         * The top activity's window, then the windows over it as the window manager holds them, oldest
         * first: its dialogs (on the activity's token) and the popup windows and list popups anchored in
         * any of these (on that window's token).
         */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            if (top() == null) {
                return roots;
            }
            Window window = top().activity().getWindow();
            roots.add(window.getDecorView());
            java.util.Set<android.os.IBinder> tokens = new java.util.HashSet<>();
            tokens.add(window.getAttributes().token);
            tokens.add(window.getDecorView().getWindowToken());
            ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE));
            for (View w : wm.getViews()) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                if (lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION && lp.token != null
                        && tokens.contains(lp.token) && w.isShown() && !roots.contains(w)) {
                    roots.add(w);
                    tokens.add(w.getWindowToken());
                }
            }
            return roots;
        }

        private static boolean isPopup(View root) {
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
        }

        /**
         * A visible view by its id name (or number), else by its text, description or class name; the
         * topmost window first. KEY#N takes the N-th such view on screen.
         */
        private View find(String key) {
            int nth = 1;
            if (key.matches(".*#\\d+")) {
                nth = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
                key = key.substring(0, key.lastIndexOf('#'));
            }
            int id = key.matches("\\d+") ? Integer.parseInt(key)
                    : app.getResources().getIdentifier(key, "id", app.getPackageName());
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0; i--) {
                List<View> found = new ArrayList<>();
                collect(roots.get(i), key, id, found);
                if (found.size() >= nth) {
                    return found.get(nth - 1);
                }
            }
            throw new IllegalArgumentException("no visible view " + key + (nth > 1 ? " #" + nth : ""));
        }

        private void collect(View v, String key, int id, List<View> found) {
            if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return;
            }
            if (id != 0 ? v.getId() == id
                    : v.getClass().getSimpleName().equals(key)
                    || v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))
                    || v.getContentDescription() != null && key.equalsIgnoreCase(v.getContentDescription().toString())) {
                found.add(v);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), key, id, found);
                }
            }
        }

        private Spinner spinner;

        /**
         * The screen drawn, then DOWN at the start, five MOVEs 20 ms apart along the line, UP at the end,
         * dispatched to the view. The two points are pixels within the view as it lies when the finger
         * comes down; the finger then stays on the screen's line between them, whatever the view does: each
         * event holds its point on the screen as its raw coordinates and, as the window's dispatch gives
         * it, within the view where the view lies at that moment. A drag that stays on one spot is a tap:
         * the app's posted work waits until the finger lifts (its animations' frames would move the clock
         * on, and a tap would turn into a long press).
         */
        private void drag(View v, String[] from, String[] to) {
            float[] line = {Float.parseFloat(from[0]), Float.parseFloat(from[1]), Float.parseFloat(to[0]), Float.parseFloat(to[1])};
            // The finger touches what a phone has drawn: the screen is drawn first.
            View root = v.getRootView();
            copy(root);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            v.transformMatrixToGlobal(matrix);
            matrix.mapPoints(line);
            int[] was = new int[2], now = new int[2];
            v.getLocationOnScreen(was);
            long down = android.os.SystemClock.uptimeMillis();
            for (int i = 0; i <= 6; i++) {
                int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                        : i < 6 ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP;
                float f = Math.min(i, 5) / 5f;
                android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                        action, line[0] + (line[2] - line[0]) * f, line[1] + (line[3] - line[1]) * f, 0);
                matrix.reset();
                v.transformMatrixToGlobal(matrix);
                matrix.invert(matrix);
                e.transform(matrix);
                v.dispatchTouchEvent(e);
                e.recycle();
                if (line[0] == line[2] && line[1] == line[3]) {
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
                } else {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                }
            }
            v.getLocationOnScreen(now);
            if (now[0] != was[0] || now[1] != was[1]) {
                System.out.println("   moved: " + v.getClass().getSimpleName() + " from " + was[0] + "," + was[1] + " to " + now[0] + "," + now[1]);
            }
        }

        private void click(View v, boolean longClick) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) c.getParent();
                    // A spinner opens its list; an entry of that list is selected as on a phone
                    // (the shadow's setSelection(int) would report the selection twice).
                    ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
                    if (list instanceof Spinner && !longClick) {
                        spinner = (Spinner) list;
                        list.performClick();
                        return;
                    }
                    if (spinner != null && popup != null && popup.isShowing() && list == popup.getListView()) {
                        spinner.setSelection(list.getPositionForView(c), false);
                        popup.dismiss();
                        return;
                    }
                    int pos = list.getPositionForView(c);
                    if (longClick && list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                        return;
                    }
                    if (!longClick && !c.isClickable()) {
                        list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                        return;
                    }
                }
                if (longClick ? c.isLongClickable() : c.isClickable()) {
                    if (longClick) {
                        c.performLongClick();
                    } else {
                        c.performClick();
                    }
                    return;
                }
            }
            if (longClick) {
                v.performLongClick();
            } else {
                v.performClick();
            }
        }

        private void menu(String key) {
            Activity a = top().activity();
            int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
            Menu menu = shadowOf(a).getOptionsMenu();
            if (id == 0 && menu != null) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                        id = item.getItemId();
                    }
                }
            }
            if (id == 0) {
                throw new IllegalArgumentException("no menu item " + key);
            }
            shadowOf(a).clickMenuItem(id);
        }

        private Toast lastToast;

        private void report() {
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            Screen t = top();
            System.out.println("activity: " + (t == null ? "(none)" : t.activity().getClass().getName()
                    + (t.activity().getTitle() != null ? " \"" + t.activity().getTitle() + "\"" : "")));
            int n = 0;
            for (android.service.notification.StatusBarNotification posted : notifications()) {
                android.app.Notification note = posted.getNotification();
                System.out.println("notification " + ++n + ": \"" + note.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + "\" \"" + note.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"");
            }
            List<View> roots = roots();
            for (int i = 0; i < roots.size(); i++) {
                if (i > 0) {
                    // Where the window manager placed the window, and its size.
                    int[] at = new int[2];
                    roots.get(i).getLocationOnScreen(at);
                    System.out.println((isPopup(roots.get(i)) ? "popup:" : "dialog:") + " at " + at[0] + "," + at[1]
                            + " " + roots.get(i).getWidth() + "x" + roots.get(i).getHeight());
                }
                dump(roots.get(i), 1);
            }
        }

        private void dump(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return;
            }
            StringBuilder b = new StringBuilder();
            if (v.getId() != View.NO_ID) {
                String name;
                try {
                    // The platform's own ids as steps name them: android:NAME.
                    name = ("android".equals(v.getResources().getResourcePackageName(v.getId())) ? "android:" : "")
                            + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    name = String.valueOf(v.getId());
                }
                b.append(" #").append(name);
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                b.append(" \"").append(((TextView) v).getText()).append('"');
            }
            if (v instanceof CompoundButton) {
                b.append(((CompoundButton) v).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (!v.isEnabled()) {
                b.append(" [disabled]");
            }
            if (v.isSelected()) {
                b.append(" [selected]");
            }
            if (b.length() > 0) {
                System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + b);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i), b.length() > 0 ? depth + 1 : depth);
                }
            }
        }

        /**
         * shot FILE.png: the screen as a phone shows it: each window's surface copied (PixelCopy, which
         * draws it through the hardware renderer: each view records on a canvas of its own size) where
         * the window manager placed it, dialogs and popups on top.
         */
        private void shot(File out) throws Exception {
            View screen = top().activity().getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            for (View root : roots()) {
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.drawBitmap(copy(root), at[0], at[1], null);
            }
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("   screen saved: " + out.getAbsolutePath());
        }

        /** A window's surface as the phone draws it: copied by PixelCopy, through the hardware renderer. */
        private Bitmap copy(View root) {
            Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            if (root.getViewRootImpl() == null) {
                // not attached to a window yet (an activity that is starting): drawn in software
                root.draw(new Canvas(window));
                return window;
            }
            int[] result = {-1};
            android.view.PixelCopy.request(root.getViewRootImpl().mSurface, window, r -> result[0] = r,
                    new android.os.Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            if (result[0] != android.view.PixelCopy.SUCCESS) {
                throw new IllegalStateException("the window's pixels could not be copied: " + result[0]);
            }
            return window;
        }

        private void listFiles(File dir) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    listFiles(f);
                } else {
                    System.out.println("   " + f.getPath() + " (" + f.length() + " bytes)");
                }
            }
        }
    }
}
