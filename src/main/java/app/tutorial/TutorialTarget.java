package app.tutorial;

import android.view.View;

/**
 * One step of a tutorial: the view to point at and what to say about it.
 */
public class TutorialTarget {
    final View view;
    final String title;
    final String message;
    final TutorialOptions.Shape shape;

    TutorialTarget(View view, String title, String message, TutorialOptions.Shape shape) {
        this.view = view;
        this.title = title;
        this.message = message;
        this.shape = shape;
    }
}
