// Device stand-in: the camera's still picture. Robolectric's ImageReader can't hold a JPEG. With this
// shadow, a JPEG reader that a capture request targets (see ShadowCaptureSession) gets a picture of its
// size, a dark disc on a white ground, and its listener is told on the handler the app gave it, as the
// native reader does. acquireNextImage() and acquireLatestImage() then hand out a JPEG Image whose one
// plane holds the whole file; with no picture waiting they give null, as a device does.
package com.prireren.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;

/** Register with {@code @Config(shadows = ShadowJpegImageReader.class)}. */
@Implements(ImageReader.class)
public class ShadowJpegImageReader extends ShadowImageReader {

    /** The readers made so far, weakly held: each is found through its own getSurface(). */
    private static final Set<ImageReader> READERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @RealObject private ImageReader reader;
    private final Queue<byte[]> pictures = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        READERS.add(reader);
        return super.nativeGetSurface();
    }

    @Implementation
    protected Image acquireNextImage() {
        // No limit on images held at once here; Android throws IllegalStateException once
        // maxImages are acquired.
        byte[] jpeg = pictures.poll();
        return jpeg == null ? null : new JpegImage(jpeg, reader.getWidth(), reader.getHeight());
    }

    @Implementation
    protected Image acquireLatestImage() {
        byte[] latest = null;
        for (byte[] jpeg; (jpeg = pictures.poll()) != null; ) {
            latest = jpeg;
        }
        return latest == null ? null : new JpegImage(latest, reader.getWidth(), reader.getHeight());
    }

    /** The camera exposes a picture: each JPEG reader among the targets gets one and its listener is told. */
    static void expose(Collection<Surface> targets) {
        synchronized (READERS) {
            for (ImageReader reader : READERS) {
                if (!targets.contains(reader.getSurface()) || reader.getImageFormat() != ImageFormat.JPEG) {
                    continue;
                }
                ShadowJpegImageReader shadow = Shadow.extract(reader);
                shadow.pictures.add(picture(reader.getWidth(), reader.getHeight()));
                ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(reader)));
            }
        }
    }

    private static byte[] picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.DARK_GRAY);
        int diameter = Math.min(width, height) / 2;
        graphics.fillOval((width - diameter) / 2, (height - diameter) / 2, diameter, diameter);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jpeg.toByteArray();
    }

    /** A JPEG image: one plane whose buffer holds the whole file. */
    private static class JpegImage extends Image {
        private final byte[] jpeg;
        private final int width;
        private final int height;

        JpegImage(byte[] jpeg, int width, int height) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0 here; on Android it is the capture time of the frame.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }

        @Override
        public void close() {
            // Only marks the image invalid; on Android closing also gives its slot back to the
            // reader.
            mIsImageValid = false;
        }
    }
}
