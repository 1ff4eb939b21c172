package androidx.media3.effect;

import androidx.media3.common.Effect;

/**
 * Stand-in for the media3-effect renderer, which no registry serves: it only carries the target
 * frame size that the real effect would scale to.
 */
public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT_WITH_CROP = 1;

    public final int width;
    public final int height;
    public final int layout;

    private Presentation(int width, int height, int layout) {
        this.width = width;
        this.height = height;
        this.layout = layout;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation(width, height, layout);
    }
}
