package am.mediastre.mediastreamplatformsdkandroid;

public final class Util {

  // Default buffer size in bytes for the given track type
  public static int getDefaultBufferSize(int trackType) {
    switch (trackType) {
      case 0:
        return 16777216;
      case 1:
        return 3538944;
      case 2:
        return 13107200;
      case 3:
        return 131072;
      case 5:
        return 131072;
      case 6:
        return 131072;
      case -2:
        return 0;
      default:
        throw new IllegalArgumentException();
    }
  }

}
