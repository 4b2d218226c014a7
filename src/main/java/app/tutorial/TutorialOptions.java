package app.tutorial;

import android.graphics.Color;

/**
 * How a tutorial overlay looks. Targets take the shape set when they are added.
 */
public class TutorialOptions {
    public enum Shape {
        RECTANGLE, CIRCLE
    }

    long delay;
    long fadeDuration;
    int maskColor = 0xcc000000;
    int contentTextColor = Color.WHITE;
    int dismissTextColor = Color.WHITE;
    boolean dismissOnTouch = true;
    int shapePadding;
    Shape shape = Shape.RECTANGLE;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFadeDuration(long fadeDuration) {
        this.fadeDuration = fadeDuration;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setShapePadding(int shapePadding) {
        this.shapePadding = shapePadding;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    /**
     * The overlay always stays inside its window, so it never covers the navigation bar.
     */
    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
    }

    /**
     * Shapes are drawn still.
     */
    public void setShapeAnimated(boolean shapeAnimated) {
    }

    /**
     * The overlay has no skip button: each step is dismissed by a touch.
     */
    public void setShowSkipButton(boolean showSkipButton) {
    }
}
