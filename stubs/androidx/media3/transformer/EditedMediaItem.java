/*
 * Effects stay null unless set, whereas media3's builder starts from Effects.EMPTY.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/** Stand-in for the media3-transformer renderer: one source with what to keep and its effects. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final Effects effects;

    private EditedMediaItem(Builder builder) {
        mediaItem = builder.mediaItem;
        removeAudio = builder.removeAudio;
        removeVideo = builder.removeVideo;
        effects = builder.effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private boolean removeVideo;
        private Effects effects;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setRemoveVideo(boolean removeVideo) {
            this.removeVideo = removeVideo;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(this);
        }
    }
}
