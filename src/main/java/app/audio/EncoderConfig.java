package app.audio;

import android.media.AudioDeviceInfo;

import tz.l_2;
import tz.m_2;

import uw.u_2;

/**
 * This class is immutable: every field is final and set once. Only bitsPerSample is altered; the
 * rest are stored as given, without checks.
 */
public final class EncoderConfig {
    @m_2
    public final String deviceId;
    @l_2
    public final String encoder;
    public final int sampleRate;
    public final int channels;
    @m_2
    public final AudioDeviceInfo device;
    public final boolean noiseSuppressor;
    public final boolean automaticGainControl;
    public final boolean echoCanceler;
    public final int bitsPerSample;

    /**
     * Argument order differs from field order: bitsPerSample comes before device, so positional
     * callers must follow this list.
     */
    public EncoderConfig(
            @m_2 String deviceId,
            @l_2 String encoder,
            int sampleRate,
            int channels,
            int bitsPerSample,
            @m_2 AudioDeviceInfo device,
            boolean noiseSuppressor,
            boolean automaticGainControl,
            boolean echoCanceler
    ) {
        this.deviceId = deviceId;
        this.encoder = encoder;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.device = device;
        this.noiseSuppressor = noiseSuppressor;
        this.automaticGainControl = automaticGainControl;
        this.echoCanceler = echoCanceler;
        // 限制在 1 到 2 之间
        this.bitsPerSample = u_2.B(2, u_2.u(1, bitsPerSample));
    }

    public final boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    @m_2
    public final AudioDeviceInfo getDevice() {
        return device;
    }

    public final boolean isAutomaticGainControl() {
        return automaticGainControl;
    }

    @l_2
    public final String getEncoder() {
        return encoder;
    }

    public final boolean isEchoCanceler() {
        return echoCanceler;
    }

    public final int getBitsPerSample() {
        return bitsPerSample;
    }

    @m_2
    public final String getDeviceId() {
        return deviceId;
    }

    public final int getChannels() {
        return channels;
    }

}
