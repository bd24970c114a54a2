package net.garrimex.data.event;

/** A screen tells its host whether the search view is to be shown. */
public class SearchViewVisibilityChangeEvent {
    public final boolean visible;

    public SearchViewVisibilityChangeEvent(boolean visible) {
        this.visible = visible;
    }
}
