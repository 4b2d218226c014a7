/*
 * Shows a sequence of tutorial steps over a window. Targets are collected with addTarget, and
 * start posts the first overlay after the configured delay. Each Overlay draws the mask, holds its
 * target and index, and on a finishing touch removes itself and calls show for the next index. The
 * listener hears the start, each target's click and dismissal, and the finish. Options are read
 * both when targets are added and each time an overlay is built or touched.
 */
package app.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its targets one after another over the window: a mask with a hole around the target and
 * the target's title and message. A touch moves on; after the last target the listener hears
 * onFinish.
 */
public class TutorialSequence {
    private final Activity activity;
    private final List<TutorialTarget> targets = new ArrayList<>();
    /**
     * Call setOptions before addTarget: each target copies the shape when it is added, while the
     * other options are read when overlays are shown.
     */
    private TutorialOptions options = new TutorialOptions();
    /**
     * Overlays attach to this window's decor view; it defaults to the activity's own window.
     */
    private Window window;
    private TutorialListener listener;

    public TutorialSequence(Activity activity) {
        this.activity = activity;
        this.window = activity.getWindow();
    }

    public void setOptions(TutorialOptions options) {
        this.options = options;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    /**
     * The shape is taken from the options in force now; a later setOptions doesn't change it.
     */
    public void addTarget(View view, String title, String message) {
        targets.add(new TutorialTarget(view, title, message, options.shape));
    }

    /**
     * Runs on the main looper after options.delay ms, so onStart fires then, not during this call.
     */
    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) {
                listener.onStart(this);
            }
            show(0);
        }, options.delay);
    }

    private void show(int index) {
        // Past the last target the listener hears onFinish; a sequence with no targets finishes
        // right after start.
        if (index >= targets.size()) {
            if (listener != null) {
                listener.onFinish(this);
            }
            return;
        }
        ViewGroup decor = (ViewGroup) window.getDecorView();
        Overlay overlay = new Overlay(activity, targets.get(index), index);
        // A full-size child of the decor view, so it lies above the window's content.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Fades in over fadeDuration; removal on dismiss happens at once, with no fade.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(options.fadeDuration);
    }

    private class Overlay extends FrameLayout {
        private final TutorialTarget target;
        private final int index;
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Recomputed on every draw; onTouchEvent tests touches against the last one drawn.
         */
        private final Rect hole = new Rect();

        Overlay(Context context, TutorialTarget target, int index) {
            super(context);
            this.target = target;
            this.index = index;
            // A FrameLayout skips onDraw unless this is cleared.
            setWillNotDraw(false);
            maskPaint.setColor(options.maskColor);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Padding is in pixels, not scaled for screen density.
            texts.setPadding(32, 32, 32, 32);
            TextView title = new TextView(context);
            title.setText(target.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(options.contentTextColor);
            TextView message = new TextView(context);
            message.setText(target.message);
            message.setTextColor(options.contentTextColor);
            TextView dismiss = new TextView(context);
            dismiss.setText(android.R.string.ok);
            dismiss.setTextColor(options.dismissTextColor);
            texts.addView(title);
            texts.addView(message);
            texts.addView(dismiss);
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The target's window position minus the overlay's gives the hole in overlay
            // coordinates: a 50x40 target at (100,300), an overlay at (0,24) and padding 8 give
            // the hole (92,268) to (158,324).
            int[] at = new int[2];
            int[] own = new int[2];
            target.view.getLocationInWindow(at);
            getLocationInWindow(own);
            int pad = options.shapePadding;
            hole.set(at[0] - own[0] - pad, at[1] - own[1] - pad,
                    at[0] - own[0] + target.view.getWidth() + pad, at[1] - own[1] + target.view.getHeight() + pad);
            Path mask = new Path();
            if (target.shape == TutorialOptions.Shape.CIRCLE) {
                // The circle is centred on the hole with half its longer side as radius, so a
                // 66x56 hole gets radius 33.
                mask.addCircle(hole.exactCenterX(), hole.exactCenterY(), Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW);
            } else {
                mask.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
            }
            // INVERSE_EVEN_ODD paints everything outside the shape, leaving the target clear.
            mask.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawPath(mask, maskPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With dismissOnTouch off, touches are still consumed, so the sequence stays on this
            // step.
            if (event.getAction() == MotionEvent.ACTION_UP && options.dismissOnTouch) {
                // A click is reported only when the finger lifts inside the hole; the event's
                // coordinates are overlay coordinates, like the hole's.
                if (listener != null && hole.contains((int) event.getX(), (int) event.getY())) {
                    listener.onTargetClick(target, index);
                }
                ((ViewGroup) getParent()).removeView(this);
                // Order on dismissal: click, removal, dismiss, then the next step.
                if (listener != null) {
                    listener.onTargetDismiss(target, index);
                }
                // The next overlay is shown at once, without the start delay.
                show(index + 1);
            }
            // Every touch is consumed, so views underneath, the target included, receive none
            // while the overlay is up.
            return true;
        }
    }
}
