/*
 * Samples a grid of packed ARGB pixels through PixelSampler, skipping a band of
 * BOTTOM_MARGIN_PERCENT at both top and bottom, and reduces them to a BrightnessStats. The dark
 * verdict needs two things: a mean channel value under DARK_MEAN_LIMIT, and fewer bright samples
 * than a limit that grows with the sample count. A few bright spots on a black screen are
 * therefore enough to clear it.
 */
package com.garmevan.mutongji.services;

public final class ScreenContentAnalyzer {
    public static final int SAMPLE_STEP_DIVISOR = 64;
    public static final int MIN_SAMPLE_STEP = 4;
    public static final int BOTTOM_MARGIN_PERCENT = 5;
    public static final int DARK_MEAN_LIMIT = 20;
    public static final int BRIGHT_CHANNEL_MIN = 48;
    public static final int MIN_BRIGHT_LIMIT = 3;
    public static final int SAMPLES_PER_BRIGHT = 1000;

    public interface PixelSampler {
        int pixelAt(int x, int y);
    }

    public static BrightnessStats analyze(int width, int height, PixelSampler sampler) {
        if (width <= 0 || height <= 0 || sampler == null) {
            return BrightnessStats.empty();
        }

        // Grid spacing scales with the shorter side; for 1080 by 2400, step is max(4, 1080/64 =
        // 16) = 16, top 120 and bottom 2280, so rows run 128 to 2272 and columns 8 to 1064, giving
        // 135 by 67 = 9045 samples.
        int step = Math.max(MIN_SAMPLE_STEP, Math.min(width, height) / SAMPLE_STEP_DIVISOR);
        int top = height * BOTTOM_MARGIN_PERCENT / 100;
        int bottom = height - top;
        if (bottom <= top) {
            top = 0;
            bottom = height;
        }

        // Starting half a step in centres the grid; the clamps keep the first sample inside the
        // image, so a width of 1 still samples column 0.
        int startX = Math.min(width - 1, step / 2);
        int startY = Math.min(bottom - 1, top + (step / 2));
        long total = 0;
        int samples = 0;
        int brightSamples = 0;
        int minLuma = 255;
        int maxLuma = 0;
        int minAlpha = 255;
        int maxAlpha = 0;
        int translucentSamples = 0;

        for (int y = startY; y < bottom; y += step) {
            for (int x = startX; x < width; x += step) {
                int color = sampler.pixelAt(x, y);
                // Unsigned shift keeps alpha from being sign-extended; luma here is the plain
                // integer average of the three channels, not a weighted one.
                int alpha = (color >>> 24) & 0xff;
                int red = (color >> 16) & 0xff;
                int green = (color >> 8) & 0xff;
                int blue = color & 0xff;
                int maxChannel = Math.max(red, Math.max(green, blue));
                int colorSum = red + green + blue;
                int luma = colorSum / 3;
                total += colorSum;
                samples++;
                // A sample is bright if any single channel reaches the threshold, so a saturated
                // pure colour counts even when its average is low.
                if (maxChannel >= BRIGHT_CHANNEL_MIN) {
                    brightSamples++;
                }
                minLuma = Math.min(minLuma, luma);
                maxLuma = Math.max(maxLuma, luma);
                minAlpha = Math.min(minAlpha, alpha);
                maxAlpha = Math.max(maxAlpha, alpha);
                if (alpha < 255) {
                    translucentSamples++;
                }
            }
        }

        if (samples == 0) {
            return BrightnessStats.empty();
        }

        // Multiplying by 3L keeps the divisor in long arithmetic; the mean is per channel, on the
        // same 0 to 255 scale as luma.
        double mean = (double) total / (samples * 3L);
        // Ceiling of samples over SAMPLES_PER_BRIGHT, at least MIN_BRIGHT_LIMIT; the 9045-sample
        // example gives ceil(9.045) = 10.
        int brightLimit = Math.max(MIN_BRIGHT_LIMIT, (samples + SAMPLES_PER_BRIGHT - 1) / SAMPLES_PER_BRIGHT);
        boolean dark = mean < DARK_MEAN_LIMIT && brightSamples < brightLimit;
        return new BrightnessStats(
            dark,
            samples,
            brightSamples,
            brightLimit,
            mean,
            minLuma,
            maxLuma,
            minAlpha,
            maxAlpha,
            translucentSamples
        );
    }

    public static final class BrightnessStats {
        public final boolean dark;
        public final int sampleCount;
        public final int brightSamples;
        public final int brightLimit;
        public final double meanLuma;
        public final int minLuma;
        public final int maxLuma;
        public final int minAlpha;
        public final int maxAlpha;
        public final int translucentSamples;

        public BrightnessStats(
            boolean dark,
            int sampleCount,
            int brightSamples,
            int brightLimit,
            double meanLuma,
            int minLuma,
            int maxLuma,
            int minAlpha,
            int maxAlpha,
            int translucentSamples
        ) {
            this.dark = dark;
            this.sampleCount = sampleCount;
            this.brightSamples = brightSamples;
            this.brightLimit = brightLimit;
            this.meanLuma = meanLuma;
            this.minLuma = minLuma;
            this.maxLuma = maxLuma;
            this.minAlpha = minAlpha;
            this.maxAlpha = maxAlpha;
            this.translucentSamples = translucentSamples;
        }

        /**
         * Reports dark with every count and range zero, which is what callers get for a
         * non-positive size, a null sampler or a grid with no samples.
         */
        public static BrightnessStats empty() {
            return new BrightnessStats(true, 0, 0, 0, 0.0, 0, 0, 0, 0, 0);
        }
    }
}
