package app.audio;

import tz.l_2;

/// 录音输出支持的编码格式名称。
public final class AudioFormats {
    @l_2
    public static final String WAV = "wav";
    @l_2
    public static final String AAC_LC = "aacLc";
    @l_2
    public static final String AAC_HE = "aacHe";
    @l_2
    public static final String AAC_ELD = "aacEld";
    @l_2
    public static final String AMR_NB = "amrNb";
    @l_2
    public static final String AMR_WB = "amrWb";
    @l_2
    public static final String OPUS = "opus";
    @l_2
    public static final String FLAC = "flac";
    /**
     * The value is "pcm16bits", which differs from the constant name.
     */
    @l_2
    public static final String PCM_16BIT = "pcm16bits";

    @l_2
    public static final Defaults DEFAULTS = new Defaults();

    /**
     * This class holds no fields. DEFAULTS is its single shared instance.
     */
    public static final class Defaults {
        public Defaults() {
        }
    }
}
