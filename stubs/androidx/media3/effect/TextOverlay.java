package androidx.media3.effect;

import android.text.SpannableString;

import androidx.media3.common.OverlaySettings;

/** Stand-in for the media3-effect renderer: text drawn over each frame at its presentation time. */
public abstract class TextOverlay {
    public abstract SpannableString getText(long presentationTimeUs);

    public OverlaySettings getOverlaySettings(long presentationTimeUs) {
        return new StaticOverlaySettings.Builder().build();
    }
}
