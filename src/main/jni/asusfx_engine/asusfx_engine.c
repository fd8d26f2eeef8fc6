/*
 * Native part of com.teltario.camerafx.engine.AsusFxEngine: the droste mappings and runs, the
 * polar panorama and the colour projection of bitmaps.
 *
 * Droste coordinates run from -1 to 1 over the outer region, whose centre is 0. The inner region
 * (the nested copy) has its centre at shift and the size scaleFactor; the copies nest around the
 * fixed point offset = shift / (1 - scaleFactor). An output point z is turned into the spiral by
 * u = (z - shift) ^ (1 + i ln(scaleFactor) / 2pi) / zoom, taken about the fixed point, and then
 * moved by whole copies (u * scaleFactor or u / scaleFactor) into the band between the outer
 * region and the inner one, where the source is sampled.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define DROSTE_MODE_RECT 1
#define DROSTE_MODE_OVAL 2
#define MAX_RECURRENCE 10
#define SPIRAL_NUMBER 1.0f
#define PI_X2 6.2831855f

/* Complex logarithm with the angle in (-pi/2, 3pi/2], as Complex.Ln; zero stays zero. */
static void complex_ln(float *re, float *im) {
    float r = sqrtf(*re * *re + *im * *im);
    float theta;
    if (r == 0) {
        return;
    }
    if (*im == 0) {
        theta = *re >= 0 ? 0 : 3.1415927f;
    } else if (*re == 0) {
        theta = *im > 0 ? 3.1415927f / 2 : -3.1415927f / 2;
    } else if (*re > 0) {
        theta = atanf(*im / *re);
    } else {
        theta = atanf(*im / *re) + 3.1415927f;
    }
    *re = logf(r);
    *im = theta;
}

/* (re, im) ^ (SPIRAL_NUMBER, SPIRAL_NUMBER * ln(scale) / 2pi) */
static void droste_power(float re, float im, float scaleFactor, float *outRe, float *outIm) {
    float expRe = SPIRAL_NUMBER;
    float expIm = SPIRAL_NUMBER * logf(scaleFactor) / PI_X2;
    float lr, li, mr, mi, m;
    complex_ln(&re, &im);
    lr = re;
    li = im;
    mr = lr * expRe - li * expIm;
    mi = lr * expIm + li * expRe;
    m = expf(mr);
    *outRe = m * cosf(mi);
    *outIm = m * sinf(mi);
}

static int outside_outer(float wr, float wi, int mode) {
    if (mode == DROSTE_MODE_OVAL) {
        return sqrtf(wr * wr + wi * wi) > 1.0f;
    }
    return fabsf(wr) > 1.0f || fabsf(wi) > 1.0f;
}

static int inside_inner(float wr, float wi, float shiftX, float shiftY, float scaleFactor, int mode) {
    float dr = wr - shiftX, di = wi - shiftY;
    if (mode == DROSTE_MODE_OVAL) {
        return sqrtf(dr * dr + di * di) < scaleFactor;
    }
    return fabsf(dr) < scaleFactor && fabsf(di) < scaleFactor;
}

/*
 * Moves u (relative to the fixed point) by whole copies into the band and samples the source
 * there. Returns the pixel; *rim tells whether the point lies on the inner oval's rim.
 */
static jint droste_sample(float ur, float ui, const jint *src, int srcWidth, int srcHeight,
        float scaleFactor, int mode, float shiftX, float shiftY, float offsetX, float offsetY,
        int *rim) {
    int j, r, c;
    float wr, wi, dr, di, d;
    *rim = 0;
    if (srcWidth <= 0 || srcHeight <= 0) {
        return 0;
    }
    if (isnan(ur) || isnan(ui)) {
        ur = 0;
        ui = 0;
    }
    for (j = 0; j < MAX_RECURRENCE; j++) {
        if (outside_outer(ur + offsetX, ui + offsetY, mode)) {
            ur *= scaleFactor;
            ui *= scaleFactor;
        } else {
            break;
        }
    }
    for (j = 0; j < MAX_RECURRENCE; j++) {
        if (inside_inner(ur + offsetX, ui + offsetY, shiftX, shiftY, scaleFactor, mode)) {
            ur /= scaleFactor;
            ui /= scaleFactor;
        } else {
            break;
        }
    }
    wr = ur + offsetX;
    wi = ui + offsetY;
    dr = wr - shiftX;
    di = wi - shiftY;
    d = sqrtf(dr * dr + di * di);
    *rim = mode == DROSTE_MODE_OVAL && d >= scaleFactor && d < scaleFactor * 1.02f;
    if (isnan(wr) || isnan(wi)) {
        wr = 0;
        wi = 0;
    }
    wr = fmaxf(-1.0f, fminf(1.0f, wr));
    wi = fmaxf(-1.0f, fminf(1.0f, wi));
    c = (int) ((wr + 1.0f) / 2.0f * srcWidth);
    r = (int) ((wi + 1.0f) / 2.0f * srcHeight);
    if (c < 0) c = 0;
    if (r < 0) r = 0;
    if (c > srcWidth - 1) c = srcWidth - 1;
    if (r > srcHeight - 1) r = srcHeight - 1;
    return src[srcWidth * r + c];
}

/* Adds AsusFxEngine.FramePoint(x, y) to the list (the workers share it, so under its lock). */
static void add_frame_point(JNIEnv *env, jobject list, jclass pointClass, jmethodID ctor,
        jfieldID fx, jfieldID fy, jmethodID add, int x, int y) {
    jobject point = (*env)->NewObject(env, pointClass, ctor);
    if (point == NULL) {
        return;
    }
    (*env)->SetIntField(env, point, fx, x);
    (*env)->SetIntField(env, point, fy, y);
    (*env)->MonitorEnter(env, list);
    (*env)->CallBooleanMethod(env, list, add, point);
    (*env)->MonitorExit(env, list);
    (*env)->DeleteLocalRef(env, point);
}

/* The spiral of every output pixel in columns [index * W / N, (index + 1) * W / N), before zoom. */
JNIEXPORT void JNICALL Java_com_teltario_camerafx_engine_AsusFxEngine_drosteMapRunNative(
        JNIEnv *env, jclass clazz, jfloatArray hCoordinates, jfloatArray vCoordinates,
        jfloat scaleFactor, jint outputWidth, jint outputHeight, jfloat shiftX, jfloat shiftY,
        jfloatArray cacheMapRe, jfloatArray cacheMapIm, jint index, jint N) {
    jfloat *h = (*env)->GetFloatArrayElements(env, hCoordinates, NULL);
    jfloat *v = (*env)->GetFloatArrayElements(env, vCoordinates, NULL);
    int begin = index * outputWidth / N;
    int end = (index + 1) * outputWidth / N;
    int x, y;
    /* The workers share the arrays, so each writes back only its own columns. */
    jfloat *re = (jfloat *) malloc(sizeof(jfloat) * (size_t) (end - begin + 1));
    jfloat *im = (jfloat *) malloc(sizeof(jfloat) * (size_t) (end - begin + 1));
    for (y = 0; y < outputHeight && re != NULL && im != NULL; y++) {
        for (x = begin; x < end; x++) {
            float ur, ui;
            droste_power(h[x] - shiftX, v[y] - shiftY, scaleFactor, &ur, &ui);
            re[x - begin] = ur;
            im[x - begin] = ui;
        }
        (*env)->SetFloatArrayRegion(env, cacheMapRe, y * outputWidth + begin, end - begin, re);
        (*env)->SetFloatArrayRegion(env, cacheMapIm, y * outputWidth + begin, end - begin, im);
    }
    free(re);
    free(im);
    (*env)->ReleaseFloatArrayElements(env, hCoordinates, h, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, vCoordinates, v, JNI_ABORT);
}

/* One still droste picture: this worker's columns of output; rim pixels go to framePixels. */
JNIEXPORT void JNICALL Java_com_teltario_camerafx_engine_AsusFxEngine_drosteRun2Native(
        JNIEnv *env, jclass clazz, jint srcWidth, jint srcHeight, jintArray srcAry,
        jfloatArray hCoordinates, jfloatArray vCoordinates, jfloat scaleFactor, jint outputWidth,
        jint outputHeight, jintArray output, jint index, jint N, jint mode, jfloat zoom,
        jfloat shiftX, jfloat shiftY, jfloat offsetX, jfloat offsetY, jobject framePixels) {
    jint *src = (*env)->GetIntArrayElements(env, srcAry, NULL);
    jfloat *h = (*env)->GetFloatArrayElements(env, hCoordinates, NULL);
    jfloat *v = (*env)->GetFloatArrayElements(env, vCoordinates, NULL);
    int begin = index * outputWidth / N;
    int end = (index + 1) * outputWidth / N;
    int x, y, count = 0;
    /* The workers share output, so each writes back only its own columns. */
    jint *out = (jint *) malloc(sizeof(jint) * (size_t) (end - begin + 1));
    int *rims = (int *) malloc(sizeof(int) * 2 * (size_t) (end - begin) * (size_t) outputHeight + sizeof(int) * 2);
    for (y = 0; y < outputHeight && out != NULL; y++) {
        for (x = begin; x < end; x++) {
            float ur, ui;
            int rim = 0;
            droste_power(h[x] - shiftX, v[y] - shiftY, scaleFactor, &ur, &ui);
            ur /= zoom;
            ui /= zoom;
            out[x - begin] = droste_sample(ur, ui, src, srcWidth, srcHeight, scaleFactor,
                    mode, shiftX, shiftY, offsetX, offsetY, &rim);
            if (rim && rims != NULL) {
                rims[count++] = x;
                rims[count++] = y;
            }
        }
        (*env)->SetIntArrayRegion(env, output, outputWidth * y + begin, end - begin, out);
    }
    free(out);
    (*env)->ReleaseIntArrayElements(env, srcAry, src, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, hCoordinates, h, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, vCoordinates, v, JNI_ABORT);
    if (framePixels != NULL && rims != NULL && count > 0) {
        jclass pointClass = (*env)->FindClass(env, "com/teltario/camerafx/engine/AsusFxEngine$FramePoint");
        jclass listClass = (*env)->GetObjectClass(env, framePixels);
        if (pointClass != NULL) {
            jmethodID ctor = (*env)->GetMethodID(env, pointClass, "<init>", "()V");
            jfieldID fx = (*env)->GetFieldID(env, pointClass, "x", "I");
            jfieldID fy = (*env)->GetFieldID(env, pointClass, "y", "I");
            jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
            int i;
            if (ctor != NULL && fx != NULL && fy != NULL && add != NULL) {
                for (i = 0; i < count; i += 2) {
                    add_frame_point(env, framePixels, pointClass, ctor, fx, fy, add, rims[i], rims[i + 1]);
                }
            }
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
    free(rims);
}

/* One animation frame from the cached spiral, zoomed by zoom. */
JNIEXPORT void JNICALL Java_com_teltario_camerafx_engine_AsusFxEngine_drosteRun3Native(
        JNIEnv *env, jclass clazz, jint srcWidth, jint srcHeight, jintArray srcAry,
        jfloatArray cacheMapRe, jfloatArray cacheMapIm, jfloat scaleFactor, jint outputWidth,
        jint outputHeight, jintArray output, jint index, jint N, jint mode, jfloat zoom,
        jfloat shiftX, jfloat shiftY, jfloat offsetX, jfloat offsetY) {
    jint *src = (*env)->GetIntArrayElements(env, srcAry, NULL);
    jfloat *re = (*env)->GetFloatArrayElements(env, cacheMapRe, NULL);
    jfloat *im = (*env)->GetFloatArrayElements(env, cacheMapIm, NULL);
    int begin = index * outputWidth / N;
    int end = (index + 1) * outputWidth / N;
    int x, y;
    /* The workers share output, so each writes back only its own columns. */
    jint *out = (jint *) malloc(sizeof(jint) * (size_t) (end - begin + 1));
    for (y = 0; y < outputHeight && out != NULL; y++) {
        for (x = begin; x < end; x++) {
            int rim;
            int i = y * outputWidth + x;
            out[x - begin] = droste_sample(re[i] / zoom, im[i] / zoom, src, srcWidth, srcHeight, scaleFactor,
                    mode, shiftX, shiftY, offsetX, offsetY, &rim);
        }
        (*env)->SetIntArrayRegion(env, output, outputWidth * y + begin, end - begin, out);
    }
    free(out);
    (*env)->ReleaseIntArrayElements(env, srcAry, src, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, cacheMapRe, re, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, cacheMapIm, im, JNI_ABORT);
}

/*
 * Polar panorama ("little planet"): the panorama wrapped round a circle of radius circleRadius.
 * The distance from the centre picks the row (with flip the top row is at the centre, else the
 * bottom row), the angle (turned by rotate degrees) picks the column. Pixels outside the circle
 * repeat its outermost ring. Returns the (2 * circleRadius)^2 pixels.
 */
JNIEXPORT jintArray JNICALL Java_com_teltario_camerafx_engine_AsusFxEngine_polarPanoramaNative(
        JNIEnv *env, jclass clazz, jintArray srcAry, jint srcWidth, jint srcHeight, jboolean flip,
        jfloat rotate, jint circleRadius) {
    int side = circleRadius * 2;
    jintArray result = (*env)->NewIntArray(env, side * side);
    jint *src, *out;
    int x, y;
    float rotation = PI_X2 - rotate * (3.1415927f / 180.0f);
    float rowsPerPixel = (float) srcHeight / circleRadius;
    float colsPerRadian = (srcWidth - 1) / PI_X2;
    int threshold = (circleRadius - 1) * (circleRadius - 1);
    if (result == NULL) {
        return NULL;
    }
    src = (*env)->GetIntArrayElements(env, srcAry, NULL);
    out = (*env)->GetIntArrayElements(env, result, NULL);
    for (y = 0; y < side; y++) {
        int cy = y - circleRadius;
        for (x = 0; x < side; x++) {
            int cx = x - circleRadius;
            int d2 = cx * cx + cy * cy;
            float theta;
            int row, col;
            if (d2 > threshold) {
                d2 = threshold;
            }
            row = (int) (sqrtf((float) d2) * rowsPerPixel);
            if (row > srcHeight - 1) row = srcHeight - 1;
            if (!flip) {
                row = srcHeight - row - 1;
            }
            theta = atan2f((float) cy, (float) cx) + 3.1415927f + rotation;
            while (theta >= PI_X2) theta -= PI_X2;
            while (theta < 0) theta += PI_X2;
            col = (int) (theta * colsPerRadian);
            if (col > srcWidth - 1) col = srcWidth - 1;
            out[y * side + x] = src[row * srcWidth + col];
        }
    }
    (*env)->ReleaseIntArrayElements(env, srcAry, src, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, result, out, 0);
    return result;
}

/*
 * dst = src through one table per channel (alpha kept), for width x height pixels. The pixels go
 * through Bitmap.getPixels and setPixels, so this runs wherever the Bitmap class does.
 */
JNIEXPORT void JNICALL Java_com_teltario_camerafx_engine_AsusFxEngine_colorProjectionNative(
        JNIEnv *env, jclass clazz, jobject srcBitmap, jobject dstBitmap, jint width, jint height,
        jintArray rTable, jintArray gTable, jintArray bTable) {
    jclass bitmapClass = (*env)->GetObjectClass(env, srcBitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jintArray pixels;
    jint *p, *rt, *gt, *bt;
    int i, n = width * height;
    if (getPixels == NULL || setPixels == NULL || n <= 0) {
        return;
    }
    pixels = (*env)->NewIntArray(env, n);
    if (pixels == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, srcBitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    p = (*env)->GetIntArrayElements(env, pixels, NULL);
    rt = (*env)->GetIntArrayElements(env, rTable, NULL);
    gt = (*env)->GetIntArrayElements(env, gTable, NULL);
    bt = (*env)->GetIntArrayElements(env, bTable, NULL);
    for (i = 0; i < n; i++) {
        unsigned int c = (unsigned int) p[i];
        unsigned int r = (unsigned int) rt[(c >> 16) & 0xff] & 0xff;
        unsigned int g = (unsigned int) gt[(c >> 8) & 0xff] & 0xff;
        unsigned int b = (unsigned int) bt[c & 0xff] & 0xff;
        p[i] = (jint) ((c & 0xff000000u) | (r << 16) | (g << 8) | b);
    }
    (*env)->ReleaseIntArrayElements(env, rTable, rt, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, gTable, gt, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, bTable, bt, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    (*env)->CallVoidMethod(env, dstBitmap, setPixels, pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
}
