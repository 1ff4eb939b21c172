/*
 * An empty item list is accepted here, where media3 throws.
 */
package androidx.media3.transformer;

import com.google.common.collect.ImmutableList;

/** Stand-in for the media3-transformer renderer: items played one after another. */
public final class EditedMediaItemSequence {
    public final ImmutableList<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(ImmutableList<EditedMediaItem> items) {
        editedMediaItems = items;
    }

    public static final class Builder {
        private final ImmutableList<EditedMediaItem> items;

        public Builder(ImmutableList<EditedMediaItem> items) {
            this.items = items;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items);
        }
    }
}
