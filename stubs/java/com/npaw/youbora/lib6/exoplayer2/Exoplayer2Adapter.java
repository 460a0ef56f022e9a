/*
 * Stand-in for the Youbora ExoPlayer adapter, which no package registry here serves. It keeps
 * what it is given; nothing is sent anywhere.
 */
package com.npaw.youbora.lib6.exoplayer2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class Exoplayer2Adapter {
    private final ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;

    /**
     * Unlike the real adapter, nothing here listens to the player.
     */
    public Exoplayer2Adapter(ExoPlayer player) {
        this.player = player;
    }

    public void setCustomEventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }
}
