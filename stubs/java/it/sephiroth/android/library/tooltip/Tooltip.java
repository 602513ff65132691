/*
 * Stand-in for the target tooltip library's Tooltip
 * (it.sephiroth.android.library.targettooltip:target-tooltip-library), written for this project:
 * a text bubble shown over the activity's decor view next to an anchor view, optionally with an
 * arrow, a pulsing overlay on the anchor and a floating animation, closed by touches (per the
 * close policy) or after the policy's timeout.
 */
package it.sephiroth.android.library.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds tooltips: {@code Tooltip.make(context, new Tooltip.Builder(id)...build()).show()}.
 * The context must be (or wrap) the Activity the anchor belongs to. A tooltip with the same id
 * still on screen is replaced.
 */
public final class Tooltip {

    private Tooltip() {
    }

    /** Creates the tooltip described by {@code builder}; it appears on {@link TooltipView#show()}. */
    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    /** Where the bubble sits relative to its anchor. */
    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /** A shown (or to-be-shown) tooltip. */
    public interface TooltipView {
        void show();

        void hide();
    }

    /**
     * Which touches close the tooltip and whether they are then consumed: inside = on the
     * bubble, outside = anywhere else.
     */
    public static final class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            this.insideClose = close;
            this.insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            this.outsideClose = close;
            this.outsideConsume = consume;
            return this;
        }
    }

    /** An endless back-and-forth drift of the bubble: radius in dp, one sweep's duration in ms. */
    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder(8, 400, true);

        final int radiusDp;
        final long duration;
        final boolean vertical;

        private AnimationBuilder(int radiusDp, long duration, boolean vertical) {
            this.radiusDp = radiusDp;
            this.duration = duration;
            this.vertical = vertical;
        }
    }

    /** Describes one tooltip; every setter returns the builder. */
    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false);
        long closeTimeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int styleId;
        int maxWidth;
        boolean arrow = true;
        boolean overlay;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** {@code timeout} in ms closes the tooltip by itself; 0 keeps it until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        /** Touches are ignored (nothing closes) for this many ms after the tooltip appears. */
        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        /** The tooltip appears this many ms after show(). */
        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** A TextView style (android:background, android:textColor, padding...) for the bubble. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /** Maximum bubble width in pixels. */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** Draws an arrow from the bubble to the anchor (not for Gravity.CENTER). */
        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /** Shows a pulsing ring over the anchor's centre while the tooltip is up. */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            // Returns the same builder and leaves it open to changes; in the library, build()
            // marks the builder complete, and any setter called afterwards throws
            // IllegalStateException.
            return this;
        }
    }

    /** Shows the tooltip in a full-size layer added to the activity's decor view. */
    private static final class TooltipViewImpl implements TooltipView {
        private static final long FADE_MS = 200;

        private final Context context;
        private final Builder builder;
        private FrameLayout layer;
        private LinearLayout bubble;
        private long shownAt;
        private final Runnable showRunnable = this::attach;
        private final Runnable hideRunnable = this::hide;

        TooltipViewImpl(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        @Override
        public void show() {
            View anchor = builder.anchor;
            if (anchor == null) return;
            anchor.postDelayed(showRunnable, builder.showDelay);
        }

        @Override
        public void hide() {
            if (builder.anchor != null) {
                builder.anchor.removeCallbacks(showRunnable);
                builder.anchor.removeCallbacks(hideRunnable);
            }
            final FrameLayout shown = layer;
            layer = null;
            if (shown == null) return;
            shown.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
                if (shown.getParent() instanceof ViewGroup) {
                    ((ViewGroup) shown.getParent()).removeView(shown);
                }
            });
        }

        private void attach() {
            Activity activity = findActivity(context);
            View anchor = builder.anchor;
            if (activity == null || activity.isFinishing() || anchor.getWindowToken() == null) return;
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

            View previous = decor.findViewById(builder.id);
            if (previous != null && previous.getParent() == decor) decor.removeView(previous);

            layer = new FrameLayout(context) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return onLayerTouch(event);
                }
            };
            layer.setId(builder.id);

            int[] decorPos = new int[2];
            decor.getLocationOnScreen(decorPos);
            int[] anchorPos = new int[2];
            anchor.getLocationOnScreen(anchorPos);
            Rect anchorRect = new Rect(anchorPos[0] - decorPos[0], anchorPos[1] - decorPos[1],
                    anchorPos[0] - decorPos[0] + anchor.getWidth(), anchorPos[1] - decorPos[1] + anchor.getHeight());

            if (builder.overlay) addOverlay(anchorRect);
            addBubble(decor, anchorRect);

            layer.setAlpha(0f);
            decor.addView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layer.animate().alpha(1f).setDuration(FADE_MS);
            startFloating();
            shownAt = SystemClock.uptimeMillis();
            if (builder.closeTimeout > 0) anchor.postDelayed(hideRunnable, builder.closeTimeout);
        }

        private void addBubble(ViewGroup decor, Rect anchorRect) {
            TextView text = builder.styleId != 0
                    ? new TextView(context, null, 0, builder.styleId)
                    : new TextView(context);
            text.setText(builder.text);
            if (text.getBackground() == null) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.WHITE);
                background.setCornerRadius(dp(4));
                text.setBackground(background);
                text.setTextColor(Color.BLACK);
            }
            if (text.getPaddingLeft() == 0 && text.getPaddingTop() == 0) {
                text.setPadding(dp(12), dp(8), dp(12), dp(8));
            }
            if (builder.maxWidth > 0) text.setMaxWidth(builder.maxWidth);

            Gravity gravity = builder.gravity == null ? Gravity.CENTER : builder.gravity;
            boolean arrow = builder.arrow && gravity != Gravity.CENTER;
            bubble = new LinearLayout(context);
            bubble.setOrientation(gravity == Gravity.LEFT || gravity == Gravity.RIGHT
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            bubble.setGravity(android.view.Gravity.CENTER);
            View arrowView = null;
            if (arrow) {
                arrowView = new View(context);
                arrowView.setBackground(new ArrowDrawable(gravity, colorOf(text.getBackground())));
            }
            int arrowSize = dp(10);
            // The arrow sits on the side that faces the anchor.
            if (arrowView != null && (gravity == Gravity.BOTTOM || gravity == Gravity.RIGHT)) {
                bubble.addView(arrowView, new LinearLayout.LayoutParams(arrowSize, arrowSize));
            }
            bubble.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (arrowView != null && (gravity == Gravity.TOP || gravity == Gravity.LEFT)) {
                bubble.addView(arrowView, new LinearLayout.LayoutParams(arrowSize, arrowSize));
            }

            int width = decor.getWidth();
            int height = decor.getHeight();
            bubble.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            int bw = bubble.getMeasuredWidth();
            int bh = bubble.getMeasuredHeight();
            int x;
            int y;
            switch (gravity) {
                case TOP:
                    x = anchorRect.centerX() - bw / 2;
                    y = anchorRect.top - bh;
                    break;
                case BOTTOM:
                    x = anchorRect.centerX() - bw / 2;
                    y = anchorRect.bottom;
                    break;
                case LEFT:
                    x = anchorRect.left - bw;
                    y = anchorRect.centerY() - bh / 2;
                    break;
                case RIGHT:
                    x = anchorRect.right;
                    y = anchorRect.centerY() - bh / 2;
                    break;
                default:
                    x = anchorRect.centerX() - bw / 2;
                    y = anchorRect.centerY() - bh / 2;
                    break;
            }
            x = Math.max(0, Math.min(x, width - bw));
            y = Math.max(0, Math.min(y, height - bh));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bw, bh);
            params.leftMargin = x;
            params.topMargin = y;
            layer.addView(bubble, params);
        }

        private void addOverlay(Rect anchorRect) {
            int size = dp(32);
            View ring = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(dp(2), Color.WHITE);
            shape.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
            ring.setBackground(shape);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.leftMargin = anchorRect.centerX() - size / 2;
            params.topMargin = anchorRect.centerY() - size / 2;
            layer.addView(ring, params);
            ObjectAnimator pulseX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.6f, 1.2f);
            ObjectAnimator pulseY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.6f, 1.2f);
            for (ObjectAnimator pulse : new ObjectAnimator[]{pulseX, pulseY}) {
                pulse.setDuration(800);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.start();
            }
            ring.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    pulseX.cancel();
                    pulseY.cancel();
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }

        private void startFloating() {
            AnimationBuilder animation = builder.floatingAnimation;
            if (animation == null) return;
            float radius = dp(animation.radiusDp);
            final ObjectAnimator drift = ObjectAnimator.ofFloat(bubble,
                    animation.vertical ? View.TRANSLATION_Y : View.TRANSLATION_X, -radius, radius);
            drift.setDuration(animation.duration);
            drift.setRepeatMode(ValueAnimator.REVERSE);
            drift.setRepeatCount(ValueAnimator.INFINITE);
            drift.start();
            bubble.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    drift.cancel();
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }

        /** Not consuming a touch lets it reach the views under the tooltip. */
        private boolean onLayerTouch(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || layer == null) return false;
            if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay) return false;
            Rect bubbleRect = new Rect();
            bubble.getHitRect(bubbleRect);
            boolean inside = bubbleRect.contains((int) event.getX(), (int) event.getY());
            ClosePolicy policy = builder.closePolicy;
            boolean close = inside ? policy.insideClose : policy.outsideClose;
            boolean consume = inside ? policy.insideConsume : policy.outsideConsume;
            if (close) hide();
            return consume;
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        private static int colorOf(Drawable background) {
            if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
            if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
                return ((GradientDrawable) background).getColor().getDefaultColor();
            }
            return Color.WHITE;
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) return (Activity) context;
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }

    /** A filled triangle pointing from the bubble towards the anchor. */
    private static final class ArrowDrawable extends Drawable {
        private final Gravity gravity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowDrawable(Gravity gravity, int color) {
            this.gravity = gravity;
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            path.reset();
            switch (gravity) {
                case BOTTOM: // bubble below the anchor: point up
                    path.moveTo(b.left, b.bottom);
                    path.lineTo(b.centerX(), b.top);
                    path.lineTo(b.right, b.bottom);
                    break;
                case TOP: // point down
                    path.moveTo(b.left, b.top);
                    path.lineTo(b.centerX(), b.bottom);
                    path.lineTo(b.right, b.top);
                    break;
                case RIGHT: // point left
                    path.moveTo(b.right, b.top);
                    path.lineTo(b.left, b.centerY());
                    path.lineTo(b.right, b.bottom);
                    break;
                default: // LEFT: point right
                    path.moveTo(b.left, b.top);
                    path.lineTo(b.right, b.centerY());
                    path.lineTo(b.left, b.bottom);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
