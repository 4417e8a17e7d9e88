/*
 * Holds the settings for one recording encoder: the input device, both as an id and as an
 * AudioDeviceInfo, the encoder name, sample rate, channel count, bits per sample and three
 * audio-effect switches. Each getter returns its public final field as stored.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.ranges.RangesKt;

/**
 * This class is immutable: every field is final and set once. Only channels is altered; the
 * rest are stored as given, without checks.
 */
public final class EncoderConfig {
    /**
     * Both deviceId and device may be null, and the constructor does not check that they refer to
     * the same input.
     */
    @Nullable
    public final String deviceId;
    @NotNull
    public final String encoder;
    public final int sampleRate;
    public final int channels;
    @Nullable
    public final AudioDeviceInfo device;
    public final boolean noiseSuppressor;
    public final boolean automaticGainControl;
    public final boolean echoCanceler;
    public final int bitsPerSample;

    public EncoderConfig(
            @Nullable String deviceId,
            @NotNull String encoder,
            int sampleRate,
            int channels,
            int bitsPerSample,
            @Nullable AudioDeviceInfo device,
            boolean noiseSuppressor,
            boolean automaticGainControl,
            boolean echoCanceler
    ) {
        this.deviceId = deviceId;
        this.encoder = encoder;
        this.sampleRate = sampleRate;
        this.device = device;
        this.noiseSuppressor = noiseSuppressor;
        this.automaticGainControl = automaticGainControl;
        this.echoCanceler = echoCanceler;
        // 限制在 1 到 2 之间
        this.channels = RangesKt.coerceAtMost(2, RangesKt.coerceAtLeast(1, channels));
        this.bitsPerSample = bitsPerSample;
    }

    public final boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    @Nullable
    public final AudioDeviceInfo getDevice() {
        return device;
    }

    public final boolean isAutomaticGainControl() {
        return automaticGainControl;
    }

    @NotNull
    public final String getEncoder() {
        return encoder;
    }

    public final boolean isEchoCanceler() {
        return echoCanceler;
    }

    public final int getBitsPerSample() {
        return bitsPerSample;
    }

    @Nullable
    public final String getDeviceId() {
        return deviceId;
    }

    public final int getChannels() {
        return channels;
    }

}
