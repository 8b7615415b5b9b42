/*
 * Shows five star glyphs in a row and keeps a score clamped to 0..5. Each star's click handler
 * computes a new score and passes it through setScore, which clamps it and repaints every star as
 * full, half or empty. Only taps reach the score callback; calling setScore from code does not.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Five stars; a tap on a star sets the score to its position (or to the half below it with
 * half stars on).
 */
public class CustomRatingBar extends LinearLayout {
    private static final int STARS = 5;

    public interface IRatingBarCallbacks {
        void scoreChanged(float score);
    }

    private float score;
    private boolean halfStars = true;
    private IRatingBarCallbacks onScoreChanged;

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < STARS; i++) {
            // Stars are numbered from 1, so the star's position equals the score that a plain tap
            // on it gives.
            final int position = i + 1;
            TextView star = new TextView(context);
            star.setTextSize(36);
            star.setPadding(8, 0, 8, 0);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    float newScore = position;
                    // Tapping the star that already equals the score steps down a half. With score
                    // 3, tapping star 3 gives 2.5; tapping it again gives 3, because 2.5 no longer
                    // equals the position.
                    if (halfStars && score == position) {
                        newScore = position - 0.5f;
                    }
                    setScore(newScore);
                    if (onScoreChanged != null) {
                        onScoreChanged.scoreChanged(score);
                    }
                }
            });
            addView(star);
        }
        setScore(0);
    }

    public void setScore(float score) {
        // A value of 7 becomes 5 and -1 becomes 0. The children are read by index, so this relies
        // on the five stars added by the constructor being the only children, in order.
        this.score = Math.max(0, Math.min(STARS, score));
        for (int i = 0; i < STARS; i++) {
            TextView star = (TextView) getChildAt(i);
            boolean full = this.score >= i + 1;
            // A star is half when the score lies strictly inside its interval. For 2.5, stars 1
            // and 2 are full, star 3 (i=2) is half, and stars 4 and 5 are empty. Half stars keep
            // the filled glyph but use the lighter colour.
            boolean half = !full && this.score > i;
            star.setText(full || half ? "\u2605" : "\u2606");
            star.setTextColor(half ? Color.parseColor("#FFCC80") : Color.parseColor("#FFA000"));
        }
    }

    public float getScore() {
        return score;
    }

    public void setHalfStars(boolean halfStars) {
        this.halfStars = halfStars;
    }

    public void setOnScoreChanged(IRatingBarCallbacks onScoreChanged) {
        this.onScoreChanged = onScoreChanged;
    }
}
