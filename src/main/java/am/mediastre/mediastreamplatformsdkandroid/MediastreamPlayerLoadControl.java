package am.mediastre.mediastreamplatformsdkandroid;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * Buffering rules of the remote player: the target buffer size is the sum of
 * Util.getDefaultBufferSize over the renderers that have a selection.
 */
public class MediastreamPlayerLoadControl implements LoadControl {
    /**
     * Minimum and maximum are equal, so loading always stops once 50 s is buffered.
     */
    static final long MIN_BUFFER_US = 50_000_000;
    static final long MAX_BUFFER_US = 50_000_000;
    /**
     * First start needs 2.5 s buffered; a start after a rebuffer needs 5 s.
     */
    static final long BUFFER_FOR_PLAYBACK_US = 2_500_000;
    static final long BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US = 5_000_000;

    /**
     * Trims its buffers on reset and hands them out in ExoPlayer's default segment size.
     */
    private final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
    private int targetBufferSize;

    @Override
    public void onPrepared() {
        reset();
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        // Renderers and selections share an index. Example: audio and text selected gives 3 538
        // 944 + 131 072 = 3 670 016 bytes; a renderer without a selection adds nothing.
        int size = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections[i] != null) {
                size += Util.getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        targetBufferSize = size;
        // The allocator gets the same target, so lowering it lets the allocator trim spare
        // buffers.
        allocator.setTargetBufferSize(size);
    }

    @Override
    public void onStopped() {
        reset();
    }

    @Override
    public void onReleased() {
        reset();
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        // No back buffer: nothing behind the playback position is kept.
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // As ExoPlayer's default load control, with time not put before size: loading goes on while
        // the buffer is under the minimum duration and under the target size, never past the maximum.
        return bufferedDurationUs < MIN_BUFFER_US && bufferedDurationUs < MAX_BUFFER_US
                && allocator.getTotalBytesAllocated() < targetBufferSize;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        // Thresholds are inclusive; playback speed and target live offset play no part.
        return bufferedDurationUs >= (rebuffering ? BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US : BUFFER_FOR_PLAYBACK_US);
    }

    private void reset() {
        // With a zero target, shouldContinueLoading is false until tracks are selected again.
        targetBufferSize = 0;
        allocator.reset();
    }
}
