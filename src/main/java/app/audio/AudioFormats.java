/*
 * String names for the encoder formats that recording output supports, plus one shared Defaults
 * instance.
 */
package app.audio;

import org.jetbrains.annotations.NotNull;

/// 录音输出支持的编码格式名称。
public final class AudioFormats {
    @NotNull
    public static final String WAV = "wav";
    @NotNull
    public static final String AAC_LC = "aacLc";
    @NotNull
    public static final String AAC_HE = "aacHe";
    @NotNull
    public static final String AAC_ELD = "aacEld";
    @NotNull
    public static final String AMR_NB = "amrNb";
    @NotNull
    public static final String AMR_WB = "amrWb";
    @NotNull
    public static final String OPUS = "opus";
    @NotNull
    public static final String FLAC = "flac";
    @NotNull
    public static final String PCM_16BIT = "pcm16bits";

    /**
     * Single shared instance. Defaults declares nothing beyond its public no-argument constructor,
     * so it can also be built directly.
     */
    @NotNull
    public static final Defaults DEFAULTS = new Defaults();

    public static final class Defaults {
        public Defaults() {
        }
    }
}
