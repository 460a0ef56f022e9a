/*
 * Maps a track-type constant from the library's C class to a default buffer size in bytes.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import com.google.android.exoplayer2.C;

public final class Util {

  // Default buffer size in bytes for the given track type
  public static int getDefaultBufferSize(int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_DEFAULT:
        return 16777216;
      case C.TRACK_TYPE_AUDIO:
        return 3538944;
      case C.TRACK_TYPE_VIDEO:
        return 13107200;
      case C.TRACK_TYPE_TEXT:
        return 131072;
      case C.TRACK_TYPE_METADATA:
        return 131072;
      case C.TRACK_TYPE_CAMERA_MOTION:
        return 131072;
      case C.TRACK_TYPE_NONE:
        return 0;
      default:
        // Any track type not listed above is rejected.
        throw new IllegalArgumentException();
    }
  }

}
