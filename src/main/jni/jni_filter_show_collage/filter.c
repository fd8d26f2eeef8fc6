/*
 * Native filters of the photo popup menu (PopMenuFilter, FxFilter, OilPaintFilter, CharcoalFilter).
 * Pixels are packed ARGB ints as Java's Bitmap.getPixels gives them. An FxFilter mask is a colour
 * table: for inputs on a grid of N steps a channel, N tiles of N x N side by side (N*N wide, N high;
 * tile = blue step, column = red step, row = green step) hold the output colours. A call to
 * FxFilter.blockFilter() sets a flag that makes a running filter loop stop; each filter clears it
 * when it starts.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static volatile int g_block = 0;

#define A(p) (((p) >> 24) & 0xFF)
#define R(p) (((p) >> 16) & 0xFF)
#define G(p) (((p) >> 8) & 0xFF)
#define B(p) ((p) & 0xFF)
#define ARGB(a, r, g, b) ((jint) (((unsigned) (a) << 24) | ((r) << 16) | ((g) << 8) | (b)))

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static jint *read_pixels(JNIEnv *env, jobject bitmap, int w, int h, jintArray *arr) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID get = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    *arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, get, *arr, 0, w, 0, 0, w, h);
    return (*env)->GetIntArrayElements(env, *arr, NULL);
}

/* Maps the pixels start..end-1 of src through the colour table (mw x mh), between its 8 nearest entries. */
static void apply_mask(jint *src, int w, int h, const jint *mask, int mw, int mh, int start, int end) {
    int n = mh, i, k, c;
    if (start < 0) start = 0;
    if (end > w * h) end = w * h;
    for (i = start; i < end && !g_block; i++) {
        jint p = src[i];
        int in[3] = {R(p), G(p), B(p)}, lo[3];
        float f[3], out[3] = {0, 0, 0};
        for (k = 0; k < 3; k++) {
            float pos = in[k] * (n - 1) / 255.0f;
            lo[k] = pos >= n - 1 ? n - 2 : (int) pos;
            f[k] = pos - lo[k];
        }
        for (c = 0; c < 8; c++) {
            float wgt = (c & 1 ? f[0] : 1 - f[0]) * (c & 2 ? f[1] : 1 - f[1]) * (c & 4 ? f[2] : 1 - f[2]);
            jint m = mask[(lo[1] + !!(c & 2)) * mw + (lo[2] + !!(c & 4)) * n + lo[0] + (c & 1)];
            out[0] += wgt * R(m);
            out[1] += wgt * G(m);
            out[2] += wgt * B(m);
        }
        src[i] = ARGB(A(p), clamp255((int) (out[0] + 0.5f)), clamp255((int) (out[1] + 0.5f)),
                      clamp255((int) (out[2] + 0.5f)));
    }
}

JNIEXPORT void JNICALL Java_com_teltario_collage_popmenu_filter_PopMenuFilter_nativeApplyFilter(
        JNIEnv *env, jobject thiz, jobject source, jint w, jint h, jobject mask, jint maskW, jint maskH,
        jint start, jint end) {
    jintArray srcArr, maskArr;
    jint *src, *m;
    jclass cls;
    g_block = 0;
    src = read_pixels(env, source, w, h, &srcArr);
    m = read_pixels(env, mask, maskW, maskH, &maskArr);
    /* start and end count bytes of 4-byte pixels here */
    apply_mask(src, w, h, m, maskW, maskH, start / 4, end / 4);
    (*env)->ReleaseIntArrayElements(env, maskArr, m, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, srcArr, src, 0);
    if (!g_block) {
        cls = (*env)->GetObjectClass(env, source);
        (*env)->CallVoidMethod(env, source, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                               srcArr, 0, w, 0, 0, w, h);
    }
}

JNIEXPORT jintArray JNICALL Java_com_teltario_collage_popmenu_filter_PopMenuFilter_nativeApplyFilterPixel(
        JNIEnv *env, jobject thiz, jintArray src_pix, jint w, jint h, jobject mask, jint maskW, jint maskH,
        jint start, jint end) {
    jintArray maskArr;
    jint *src, *m;
    g_block = 0;
    src = (*env)->GetIntArrayElements(env, src_pix, NULL);
    m = read_pixels(env, mask, maskW, maskH, &maskArr);
    apply_mask(src, w, h, m, maskW, maskH, start, end);
    (*env)->ReleaseIntArrayElements(env, maskArr, m, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, src_pix, src, 0);
    return src_pix;
}

/* Oil paint: each pixel takes the mean colour of the most common intensity level around it. */
JNIEXPORT jintArray JNICALL Java_com_teltario_collage_popmenu_filter_PopMenuFilter_oilPaintingFilter(
        JNIEnv *env, jobject thiz, jintArray src_pix, jint w, jint h) {
    enum { RADIUS = 3, LEVELS = 20 };
    jint *src = (*env)->GetIntArrayElements(env, src_pix, NULL);
    jint *dst = (jint *) malloc(sizeof(jint) * (size_t) w * h);
    jintArray out = (*env)->NewIntArray(env, w * h);
    int x, y, dx, dy;
    g_block = 0;
    for (y = 0; y < h && !g_block; y++) {
        for (x = 0; x < w; x++) {
            int count[LEVELS] = {0}, sr[LEVELS] = {0}, sg[LEVELS] = {0}, sb[LEVELS] = {0};
            int best = 0, k;
            for (dy = -RADIUS; dy <= RADIUS; dy++) {
                int yy = y + dy;
                if (yy < 0 || yy >= h) continue;
                for (dx = -RADIUS; dx <= RADIUS; dx++) {
                    int xx = x + dx;
                    jint p;
                    int level;
                    if (xx < 0 || xx >= w) continue;
                    p = src[yy * w + xx];
                    level = ((R(p) + G(p) + B(p)) / 3) * (LEVELS - 1) / 255;
                    count[level]++;
                    sr[level] += R(p);
                    sg[level] += G(p);
                    sb[level] += B(p);
                }
            }
            for (k = 1; k < LEVELS; k++) {
                if (count[k] > count[best]) best = k;
            }
            dst[y * w + x] = ARGB(A(src[y * w + x]), sr[best] / count[best], sg[best] / count[best],
                                  sb[best] / count[best]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, src_pix, src, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, out, 0, w * h, dst);
    free(dst);
    return out;
}

/* Edge pass of the charcoal look: dark Sobel edges on white, from gray input. */
JNIEXPORT jintArray JNICALL Java_com_teltario_collage_popmenu_filter_PopMenuFilter_edgeDetectFilter(
        JNIEnv *env, jobject thiz, jintArray src_pix, jint w, jint h) {
    jint *src = (*env)->GetIntArrayElements(env, src_pix, NULL);
    jint *dst = (jint *) malloc(sizeof(jint) * (size_t) w * h);
    jintArray out = (*env)->NewIntArray(env, w * h);
    int x, y;
    g_block = 0;
    for (y = 0; y < h && !g_block; y++) {
        for (x = 0; x < w; x++) {
            int xm = x > 0 ? x - 1 : x, xp = x < w - 1 ? x + 1 : x;
            int ym = y > 0 ? y - 1 : y, yp = y < h - 1 ? y + 1 : y;
#define V(xx, yy) B(src[(yy) * w + (xx)])
            int gx = -V(xm, ym) - 2 * V(xm, y) - V(xm, yp) + V(xp, ym) + 2 * V(xp, y) + V(xp, yp);
            int gy = -V(xm, ym) - 2 * V(x, ym) - V(xp, ym) + V(xm, yp) + 2 * V(x, yp) + V(xp, yp);
#undef V
            int v = 255 - clamp255(abs(gx) + abs(gy));
            dst[y * w + x] = ARGB(A(src[y * w + x]), v, v, v);
        }
    }
    (*env)->ReleaseIntArrayElements(env, src_pix, src, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, out, 0, w * h, dst);
    free(dst);
    return out;
}

JNIEXPORT void JNICALL Java_com_teltario_collage_popmenu_filter_FxFilter_blockFilter(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_block = 1;
    (*env)->SetBooleanField(env, thiz, (*env)->GetFieldID(env, cls, "mBlock", "Z"), JNI_TRUE);
}
