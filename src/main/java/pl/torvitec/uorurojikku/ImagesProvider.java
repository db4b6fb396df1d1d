/*
 * Maps a pack id to the drawable resources for its page background, its unlocked icon, its locked
 * icon and its header. Ids 2 to 6 each have their own set. Any other id, including 1, gets the fan
 * set, except in getPackHeaderId. The long id is cast to int before the switch.
 */
package pl.torvitec.uorurojikku;

public class ImagesProvider {
    public static int getBackgroundId(long packageId){
        int backgroundId = R.drawable.fan_bg;
        switch ((int)packageId) {
            case 2:
                backgroundId = R.drawable.sakura_bg;
                break;
            case 3:
                backgroundId = R.drawable.lantern_bg;
                break;
            case 4:
                backgroundId = R.drawable.sushi_bg;
                break;
            case 5:
                backgroundId = R.drawable.bonsai_bg;
                break;
            case 6:
                backgroundId = R.drawable.temple_bg;
                break;
        }

        return backgroundId;
    }


    public static int getPackIcon(long packageId) {
        int backgroundId = R.drawable.fan_pkg;
        switch ((int)packageId) {
            case 2:
                backgroundId = R.drawable.sakura_pkg;
                break;
            case 3:
                backgroundId = R.drawable.lantern_pkg;
                break;
            case 4:
                backgroundId = R.drawable.sushi_pkg;
                break;
            case 5:
                backgroundId = R.drawable.bonsai_pkg;
                break;
            case 6:
                backgroundId = R.drawable.temple_pkg;
                break;
        }

        return backgroundId;
    }

    public static int getPackIconLocked(long packageId) {
        int backgroundId = R.drawable.fan_pkg_locked;
        switch ((int)packageId) {
            case 2:
                backgroundId = R.drawable.sakura_pkg_locked;
                break;
            case 3:
                backgroundId = R.drawable.lantern_pkg_locked;
                break;
            case 4:
                backgroundId = R.drawable.sushi_pkg_locked;
                break;
            case 5:
                backgroundId = R.drawable.bonsai_pkg_locked;
                break;
            case 6:
                backgroundId = R.drawable.temple_pkg_locked;
                break;
        }

        return backgroundId;
    }

    /**
     * Unlike the other lookups, id 1 has its own case here. Ids outside 1 to 6 fall back to
     * fan_bg, a background image rather than a header.
     */
    public static int getPackHeaderId(long packageId) {
        int backgroundId = R.drawable.fan_bg;
        switch ((int) packageId) {
            case 1:
                backgroundId = R.drawable.fan_header;
                break;
            case 2:
                backgroundId = R.drawable.sakura_header;
                break;
            case 3:
                backgroundId = R.drawable.lantern_header;
                break;
            case 4:
                backgroundId = R.drawable.sushi_header;
                break;
            case 5:
                backgroundId = R.drawable.bonsai_header;
                break;
            case 6:
                backgroundId = R.drawable.temple_header;
                break;
        }

        return backgroundId;
    }
}
