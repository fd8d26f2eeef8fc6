/*
 * Stand-in for the third-party native GIF encoder library "gifencoder" that
 * com.teltario.camerafx.gif.ArcGifEncoder loads (init, addFrame, close). It writes a looping
 * GIF89a: each frame file is decoded through android.graphics.BitmapFactory, scaled to the GIF's
 * size, mapped onto a fixed 6x6x6 colour cube and LZW-compressed.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libgifencoder.so gifencoder.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *gif_file = NULL;
static int gif_width, gif_height, gif_delay;

static void put16(FILE *f, int v) {
    fputc(v & 0xff, f);
    fputc((v >> 8) & 0xff, f);
}

/* Bit packer writing 255-byte GIF sub-blocks. */
typedef struct {
    FILE *f;
    unsigned char block[255];
    int count;
    unsigned long bits;
    int nbits;
} packer;

static void pack_flush_block(packer *p) {
    if (p->count > 0) {
        fputc(p->count, p->f);
        fwrite(p->block, 1, (size_t) p->count, p->f);
        p->count = 0;
    }
}

static void pack_code(packer *p, int code, int size) {
    p->bits |= ((unsigned long) code) << p->nbits;
    p->nbits += size;
    while (p->nbits >= 8) {
        p->block[p->count++] = (unsigned char) (p->bits & 0xff);
        p->bits >>= 8;
        p->nbits -= 8;
        if (p->count == 255) {
            pack_flush_block(p);
        }
    }
}

/* LZW with 8-bit minimum code size; the dictionary is a (prefix, byte) -> code table. */
static void lzw_write(FILE *f, const unsigned char *pixels, int n) {
    const int clear = 256, end = 257;
    int *table = (int *) malloc(sizeof(int) * 4096 * 256);
    packer p;
    int next = 258, size = 9, prefix, i;
    if (table == NULL) {
        return;
    }
    memset(&p, 0, sizeof(p));
    p.f = f;
    memset(table, -1, sizeof(int) * 4096 * 256);
    fputc(8, f);
    pack_code(&p, clear, size);
    prefix = pixels[0];
    for (i = 1; i < n; i++) {
        int c = pixels[i];
        int code = table[prefix * 256 + c];
        if (code >= 0) {
            prefix = code;
            continue;
        }
        pack_code(&p, prefix, size);
        if (next < 4096) {
            table[prefix * 256 + c] = next++;
            if (next > (1 << size) && size < 12) {
                size++;
            }
        } else {
            pack_code(&p, clear, size);
            memset(table, -1, sizeof(int) * 4096 * 256);
            next = 258;
            size = 9;
        }
        prefix = c;
    }
    pack_code(&p, prefix, size);
    pack_code(&p, end, size);
    if (p.nbits > 0) {
        p.block[p.count++] = (unsigned char) (p.bits & 0xff);
    }
    pack_flush_block(&p);
    fputc(0, f);
    free(table);
}

JNIEXPORT jint JNICALL Java_com_teltario_camerafx_gif_ArcGifEncoder_init(JNIEnv *env, jobject thiz,
        jstring fileName, jint width, jint height, jint nSizeH, jint quality, jint delay) {
    const char *name;
    int i;
    if (gif_file != NULL || width <= 0 || height <= 0) {
        return -1;
    }
    name = (*env)->GetStringUTFChars(env, fileName, NULL);
    gif_file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (gif_file == NULL) {
        return -1;
    }
    gif_width = width;
    gif_height = height;
    gif_delay = delay > 0 ? delay : 100;
    fwrite("GIF89a", 1, 6, gif_file);
    put16(gif_file, width);
    put16(gif_file, height);
    fputc(0xF7, gif_file); /* global colour table of 256 entries */
    fputc(0, gif_file);
    fputc(0, gif_file);
    for (i = 0; i < 256; i++) {
        if (i < 216) {
            fputc((i / 36) * 51, gif_file);
            fputc(((i / 6) % 6) * 51, gif_file);
            fputc((i % 6) * 51, gif_file);
        } else {
            int g = (i - 216) * 255 / 39;
            fputc(g, gif_file);
            fputc(g, gif_file);
            fputc(g, gif_file);
        }
    }
    /* loop forever */
    fputc(0x21, gif_file);
    fputc(0xFF, gif_file);
    fputc(11, gif_file);
    fwrite("NETSCAPE2.0", 1, 11, gif_file);
    fputc(3, gif_file);
    fputc(1, gif_file);
    put16(gif_file, 0);
    fputc(0, gif_file);
    return 0;
}

static int nearest(int r, int g, int b) {
    int cube = ((r + 25) / 51) * 36 + ((g + 25) / 51) * 6 + (b + 25) / 51;
    int maxc = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int minc = r < g ? (r < b ? r : b) : (g < b ? g : b);
    if (maxc - minc < 12) {
        return 216 + (r + g + b) / 3 * 39 / 255;
    }
    return cube;
}

/* Adds the picture in fileName (any format BitmapFactory reads), turned by rotation degrees. */
JNIEXPORT jint JNICALL Java_com_teltario_camerafx_gif_ArcGifEncoder_addFrame(JNIEnv *env, jobject thiz,
        jstring fileName, jint rotation) {
    jclass factory, bitmapClass;
    jmethodID decodeFile, createScaled, getPixels;
    jobject bitmap, scaled;
    jintArray pixels;
    jint *px;
    unsigned char *index;
    int n = gif_width * gif_height, i, w = gif_width, h = gif_height;
    if (gif_file == NULL) {
        return 0x1007;
    }
    if (rotation == 90 || rotation == 270) {
        w = gif_height;
        h = gif_width;
    }
    factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (factory == NULL || bitmapClass == NULL) {
        return 0x1007;
    }
    decodeFile = (*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    createScaled = (*env)->GetStaticMethodID(env, bitmapClass, "createScaledBitmap",
            "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
    getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    bitmap = (*env)->CallStaticObjectMethod(env, factory, decodeFile, fileName);
    if ((*env)->ExceptionCheck(env) || bitmap == NULL) {
        (*env)->ExceptionClear(env);
        return 0x1007;
    }
    scaled = (*env)->CallStaticObjectMethod(env, bitmapClass, createScaled, bitmap, w, h, JNI_TRUE);
    pixels = (*env)->NewIntArray(env, n);
    if (scaled == NULL || pixels == NULL) {
        return 0x1007;
    }
    (*env)->CallVoidMethod(env, scaled, getPixels, pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0x1007;
    }
    px = (*env)->GetIntArrayElements(env, pixels, NULL);
    index = (unsigned char *) malloc((size_t) n);
    if (index == NULL) {
        (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
        return 0x1007;
    }
    for (i = 0; i < n; i++) {
        int x = i % gif_width, y = i / gif_width, sx = x, sy = y;
        unsigned int c;
        if (rotation == 90) {
            sx = y;
            sy = h - 1 - x;
        } else if (rotation == 180) {
            sx = w - 1 - x;
            sy = h - 1 - y;
        } else if (rotation == 270) {
            sx = w - 1 - y;
            sy = x;
        }
        c = (unsigned int) px[sy * w + sx];
        index[i] = (unsigned char) nearest((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    /* graphic control: delay in hundredths of a second */
    fputc(0x21, gif_file);
    fputc(0xF9, gif_file);
    fputc(4, gif_file);
    fputc(0, gif_file);
    put16(gif_file, gif_delay / 10);
    fputc(0, gif_file);
    fputc(0, gif_file);
    /* image descriptor */
    fputc(0x2C, gif_file);
    put16(gif_file, 0);
    put16(gif_file, 0);
    put16(gif_file, gif_width);
    put16(gif_file, gif_height);
    fputc(0, gif_file);
    lzw_write(gif_file, index, n);
    free(index);
    return 0;
}

JNIEXPORT void JNICALL Java_com_teltario_camerafx_gif_ArcGifEncoder_close(JNIEnv *env, jobject thiz) {
    if (gif_file != NULL) {
        fputc(0x3B, gif_file);
        fclose(gif_file);
        gif_file = NULL;
    }
}
