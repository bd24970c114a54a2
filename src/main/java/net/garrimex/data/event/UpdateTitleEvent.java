package net.garrimex.data.event;

/** A screen tells its host the title to show, at a level of the screen stack (1 for the first). */
public class UpdateTitleEvent {
    public final int level;
    public final String subTitle;
    public final String title;

    public UpdateTitleEvent(int level, String subTitle, String title) {
        this.level = level;
        this.subTitle = subTitle;
        this.title = title;
    }
}
