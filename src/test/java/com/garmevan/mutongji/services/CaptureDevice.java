package com.garmevan.mutongji.services;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The screen under Robolectric: no virtual display renders into an ImageReader here, so a test shows a bitmap it made
 * with {@link #showFrame}, and the reader delivers it as its next RGBA frame, as a mirrored display would.
 */
@Implements(ImageReader.class)
public class CaptureDevice extends ShadowNativeImageReader {
    private static final Deque<Image> frames = new ArrayDeque<>();
    private static ImageReader current;
    private static ImageReader.OnImageAvailableListener listener;
    private static Handler handler;

    @RealObject
    private ImageReader self;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
        current = self;
        listener = l;
        handler = h;
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image latest = null;
        while (!frames.isEmpty()) {
            if (latest != null) latest.close();
            latest = frames.poll();
        }
        return latest;
    }

    /** Queues the bitmap as the next frame of the reader last given a listener, and notifies it on its handler. */
    public static void showFrame(Bitmap screen) {
        frames.add(new Frame(screen));
        ImageReader reader = current;
        handler.post(() -> listener.onImageAvailable(reader));
    }

    static final class Frame extends Image {
        private final int width;
        private final int height;
        private final ByteBuffer rgba;

        Frame(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            rgba = ByteBuffer.allocateDirect(width * height * 4);
            bitmap.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(rgba);
            rgba.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public void close() { }
        @Override public int getScalingMode() { return 0; }
        @Override public int getTransform() { return 0; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return rgba; }
            }};
        }
    }
}
