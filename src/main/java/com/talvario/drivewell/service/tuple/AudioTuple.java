package com.talvario.drivewell.service.tuple;

/**
 *  Audio tuple extends Tuple, and stores the audio route, output volume and music playback state.
 *
 */

public class AudioTuple extends Tuple {

    /**
     *  Audio route
     */
    public enum AudioRoute {
        HEADPHONES,     /* audio route is wired headphones */
        DEFAULT,        /* default audio route */
        SPEAKERPHONE,   /* audio route is speaker phone */
        BLUETOOTHA_2DP,  /* audio route is Bluetooth with Advanced Audio Distribution profile */
        BLUETOOTH_HEADSET, /* audio route is Bluetooth with Headset Profile */
        OTHER           /* unknown route */
    }
  
    private AudioRoute audioRoute;
    private int outputVolume;
    private boolean musicPlaying;

    /**
     * Equality covers route, volume and playback state. The getClass check keeps a subclass
     * instance from ever equalling an AudioTuple.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioTuple audioTuple = (AudioTuple) o;

        if (outputVolume != audioTuple.outputVolume) return false;
        if (musicPlaying != audioTuple.musicPlaying) return false;
        return audioRoute == audioTuple.audioRoute;

    }

    @Override
    public int hashCode() {
        // A null route contributes 0, consistent with equals treating two null routes as equal.
        int result = audioRoute != null ? audioRoute.hashCode() : 0;
        result = 31 * result + outputVolume;
        result = 31 * result + (musicPlaying ? 1 : 0);
        return result;
    }

    public AudioTuple(AudioRoute audioRoute, int outputVolume, boolean musicPlaying) {

        this.audioRoute = audioRoute;
        this.outputVolume = outputVolume;
        this.musicPlaying = musicPlaying;
    }

    @Override
    public String toString() {
        return "AudioTuple [" +
                "audioRoute=" + audioRoute +
                ", outputVolume=" + outputVolume +
                ", musicPlaying=" + musicPlaying +
                ']';
    }
}
