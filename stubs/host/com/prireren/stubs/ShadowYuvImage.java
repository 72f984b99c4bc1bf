// Device stand-in: Robolectric shadow for android.graphics.YuvImage, so the legacy camera's NV21 preview frame
// becomes a real JPEG (Robolectric's own YuvImage.compressToJpeg returns false and writes nothing).
package com.prireren.stubs;

import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Register with {@code @Config(shadows = ShadowYuvImage.class)}. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage realYuvImage;
    private byte[] data;
    private int format;
    private int width;
    private int height;
    private int[] strides;

    @Implementation
    protected void __constructor__(byte[] yuv, int format, int width, int height, int[] strides) {
        store(yuv, format, width, height, strides);
        // still run the framework constructor: it validates the arguments and keeps the getters working
        Shadow.invokeConstructor(YuvImage.class, realYuvImage,
                ClassParameter.from(byte[].class, yuv), ClassParameter.from(int.class, format),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
                ClassParameter.from(int[].class, strides));
    }

    /** API 34+: the five-argument constructor delegates here with sRGB. */
    @Implementation(minSdk = 34)
    protected void __constructor__(byte[] yuv, int format, int width, int height, int[] strides,
            ColorSpace colorSpace) {
        store(yuv, format, width, height, strides);
        Shadow.invokeConstructor(YuvImage.class, realYuvImage,
                ClassParameter.from(byte[].class, yuv), ClassParameter.from(int.class, format),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
                ClassParameter.from(int[].class, strides), ClassParameter.from(ColorSpace.class, colorSpace));
    }

    private void store(byte[] yuv, int format, int width, int height, int[] strides) {
        this.data = yuv;
        this.format = format;
        this.width = width;
        this.height = height;
        this.strides = strides != null ? strides.clone() : new int[] {width, width}; // NV21 default: Y, VU rows
    }

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Android also compresses YUY2; here every format but NV21 gives false.
        if (format != ImageFormat.NV21) {
            return false; // only NV21 (the camera preview default) is converted here
        }
        if (!new Rect(0, 0, width, height).contains(rectangle)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("quality must be 0..100");
        }
        if (stream == null) {
            throw new IllegalArgumentException("stream cannot be null");
        }
        // like the framework: NV21 crops start on even coordinates and have even sizes
        int left = rectangle.left & ~1, top = rectangle.top & ~1;
        int w = rectangle.width() & ~1, h = rectangle.height() & ~1;
        if (w == 0 || h == 0) {
            return false;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, nv21ToRgb(data, strides[0], strides[1], height, left, top, w, h), 0, w);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = new MemoryCacheImageOutputStream(stream)) { // closing it leaves stream open
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    /**
     * Converts a w x h crop at (left, top) of an NV21 frame (Y plane of {@code imageHeight} rows, then
     * interleaved V/U at half resolution) to packed 0xRRGGBB pixels, row by row, using the full-range
     * (JFIF) YCbCr equations a JPEG encoder applies.
     */
    private static int[] nv21ToRgb(byte[] nv21, int yStride, int vuStride, int imageHeight,
            int left, int top, int w, int h) {
        int[] rgb = new int[w * h];
        int vuStart = yStride * imageHeight;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = left + x, py = top + y;
                int lum = nv21[py * yStride + px] & 0xFF;
                int vu = vuStart + (py >> 1) * vuStride + (px & ~1);
                int v = (nv21[vu] & 0xFF) - 128, u = (nv21[vu + 1] & 0xFF) - 128;
                int r = clamp(Math.round(lum + 1.402f * v));
                int g = clamp(Math.round(lum - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(lum + 1.772f * u));
                rgb[y * w + x] = (r << 16) | (g << 8) | b;
            }
        }
        return rgb;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
