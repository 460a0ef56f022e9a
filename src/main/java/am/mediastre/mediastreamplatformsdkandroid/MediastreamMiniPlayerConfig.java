/*
 * A plain mutable holder: setters store values unchecked and getters hand them back, with nothing
 * derived. The previous and next flags start false, so a config that never sets them offers
 * neither.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the media notification shows: colour, images, texts and whether previous and next exist.
 */
public class MediastreamMiniPlayerConfig {
    /**
     * Boxed, so it stays null until setColor runs, and getColor can return null.
     */
    private Integer color;
    private String imageUrl;
    // A drawable id
    private int imageIconUrl;
    private String albumName;
    private String songName;
    private String description;
    private boolean hasNext = false;
    private boolean hasPrevious = false;

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the int drawable id, which is 0 until setImageIconUrl runs because the field is
     * primitive.
     */
    public int getImageIconUrl() {
        return imageIconUrl;
    }

    public void setImageIconUrl(int imageIconUrl) {
        this.imageIconUrl = imageIconUrl;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean getHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }
}
