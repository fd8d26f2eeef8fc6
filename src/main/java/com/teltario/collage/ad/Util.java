package com.teltario.collage.ad;

public class Util {
    public static int getMediaViewHeight(int layoutWidth, int imageWidth, int imageHeight) {
        // keep the shorter edge in imageWidth and the longer one in imageHeight
        if (imageWidth > imageHeight) {
            int temp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = temp;
        }
        // Height is layoutWidth times short/long edge ratio, for example 1080/1200*800 = 720.
        return (int) (layoutWidth / (double) imageHeight * imageWidth);
    }
}
