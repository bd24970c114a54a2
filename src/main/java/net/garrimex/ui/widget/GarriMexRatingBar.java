/*
 * A RatingBar whose grade is read as the rating rounded to a whole star, e.g. 3.5 gives 4, and is
 * set from an int.
 */
package net.garrimex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/** The customer-service rating: whole stars. */
public class GarriMexRatingBar extends RatingBar {

    public GarriMexRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelectGrade() {
        return Math.round(getRating());
    }

    public void setCurrGrade(int grade) {
        setRating(grade);
    }
}
