package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.garmevan.mutongji.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import androidx.annotation.Nullable;

import ledger.FormState;


/**
 * 图像加载工具；random:// 地址按 SHA-256 派生的偏移从素材图逐层裁剪合成。
 */
public final class ImageUtils {

    public static Bitmap scrambleBitmap(Bitmap source, int[] mapping) {
        return shuffleTiles(source, mapping);
    }

    public static Bitmap shuffleTiles(Bitmap bitmap, int[] mapping) {
        int rowsAndCols = 6;
        // The source is read as six rows of square tiles, each a sixth of the height tall. A
        // 600px-high source gives tileSize 100 and a 100x100 result.
        int tileSize = bitmap.getHeight() / rowsAndCols;
        Bitmap scrambled = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scrambled);
        Rect srcRect = new Rect();
        Rect destRect = new Rect(0, 0, tileSize, tileSize);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int[] distantMap = {0, 2, 1, 5, 4, 3};
        // All six crops land on the same square in the order 0, 2, 1, 5, 4, 3, so later rows paint
        // over earlier ones and row 3 ends on top. For i = 1, idx is 2, top is 200 and left is
        // mapping[2] * 100.
        for (int i = 0; i < rowsAndCols; i++) {
            int idx = distantMap[i];
            // 每一层取第 idx 行，列偏移由 mapping 决定
            int left = mapping[idx] * tileSize;
            int top = idx * tileSize;
            srcRect.set(left, top, left + tileSize, top + tileSize);
            canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        }
        return scrambled;
    }

    public static void loadImage(ImageView imageView, String pathOrUrl) {
        if (pathOrUrl != null && pathOrUrl.startsWith("random://")) {
            // Cancels any earlier Glide request on this view before the new one starts.
            Glide.with(imageView).clear(imageView);
            int[] mapping = deriveTileKeys(pathOrUrl);
            Glide.with(imageView)
                    .asBitmap()
                    .load(R.drawable.R0)
                    .override(Target.SIZE_ORIGINAL)
                    .dontTransform()
                    .dontAnimate()
                    .error(R.drawable.W)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        public void setResource(@Nullable Bitmap resource) {
                            super.setResource(resource == null ? null : scrambleBitmap(resource, mapping));
                        }
                    });
            return;
        }
        String resolved = pathOrUrl;
        if (pathOrUrl != null && pathOrUrl.startsWith("assets/")) {
            resolved = "file:///android_asset/flutter_assets/" + pathOrUrl;
        }
        Glide.with(imageView)
                .load(resolved)
                .centerCrop()
                .error(R.drawable.W)
                .placeholder(R.drawable.W)
                .into(imageView);
    }

    public static void loadItemImage(ImageView imageView, FormState txn) {
        String pathOrUrl = txn == null ? null : txn.imageUrl;
        if (txn != null && (pathOrUrl == null || pathOrUrl.isEmpty())) {
            pathOrUrl = txn.iconUrl;
        }
        // A type of 0 overrides both URLs with a fixed asset. equals avoids unboxing, so a null
        // type never matches.
        if (txn != null && Integer.valueOf(0).equals(txn.type)) {
            pathOrUrl = "assets/images/unknow.png";
        }
        loadImage(imageView, pathOrUrl);
    }

    public static int[] deriveTileKeys(String url) {
        int[] mapping = new int[6];
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }

        StringBuilder expanded = new StringBuilder(64);
        // Only hex digits 0-9 are kept, high nibble before low. Bytes 0x3A and 0xF7 give 3, then
        // 7, producing "37".
        for (byte b : digest) {
            int high = (b & 0xff) >> 4;
            int low = b & 0x0f;
            if (high < 10) {
                expanded.append(high);
            }
            if (low < 10) {
                expanded.append(low);
            }
        }
        while (expanded.length() < 12) {
            expanded.append('0');
        }
        for (int i = 0; i < 6; i++) {
            int perTwo = i * 2;
            // Each two-digit pair from 00 to 99, times 0.47 and rounded, gives a column key from 0
            // to 47. For example, "37" gives 17.39, which rounds to 17.
            mapping[i] = (int) Math.round(Integer.parseInt(expanded.substring(perTwo, perTwo + 2)) * 0.47);
        }
        return mapping;
    }

}
