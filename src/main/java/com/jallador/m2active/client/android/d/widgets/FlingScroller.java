package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * This class encapsulates scrolling with the ability to overshoot the bounds
 * of a scrolling operation.
 */
public class FlingScroller {

    /**
     * 0 drives both axes from one time-based interpolation (startScroll); 1 lets each axis run its
     * own physics (fling, springBack).
     */
    private int mode = 0;

    private ScrollAxis horizontal;

    private ScrollAxis vertical;

    private static float sViscousFluidScale = 8.0f;

    /**
     * viscousFluid multiplies by this field, so it must still be 1 when the static block computes
     * the raw end value; the block then makes viscousFluid(1) return 1.
     */
    private static float sViscousFluidNormalize = 1.0f;

    static {
        // Normalize the viscous fluid curve so that it ends at 1
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    /**
     * Null selects viscousFluid in computeScrollOffset.
     */
    private final Interpolator interpolator;

    /**
     * Create a FlingScroller using the default (viscous) interpolator.
     */
    public FlingScroller(Context context) {
        this(context, null);
    }

    /**
     * Create a FlingScroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, 0.16f, 0.16f);
    }

    /**
     * Friction is kept per axis and is only used in the BALLISTIC update.
     */
    public FlingScroller(Context context, Interpolator interpolator, float hFriction, float vFriction) {

        this.interpolator = interpolator;
        horizontal = new ScrollAxis();
        vertical = new ScrollAxis();
        // physicalCoeff is static, so the display density of the most recently built scroller
        // applies to every instance.
        ScrollAxis.initPhysicalCoeff(context);
        horizontal.setFriction(hFriction);
        vertical.setFriction(vFriction);
    }

    /**
     * The state of the animation.
     * 
     * @return True if the FlingScroller has finished animating.
     */
    public final boolean isFinished() {
        // Both axes start finished, so a new scroller reports finished until a scroll, fling or
        // springback starts.
        return horizontal.finished && vertical.finished;
    }

    /**
     * The current X offset as calculated by the FlingScroller.
     * 
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return horizontal.current;
    }

    /**
     * The current Y offset as calculated by the FlingScroller.
     * 
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return vertical.current;
    }

    /**
     * The final X offset as calculated by the FlingScroller.
     * 
     * @return The final X offset as an absolute distance from the origin.
     */
    public final int getStartX() {
        return horizontal.finalPosition;
    }

    /**
     * The final Y offset as calculated by the FlingScroller.
     * 
     * @return The final Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return vertical.finalPosition;
    }

    /**
     * How long the scroll operation should take, in milliseconds.
     * 
     * @return The duration of the scroll in milliseconds.
     */
    @Deprecated
    public final int getDuration() {
        // The longer of the two axes; in fling mode each axis may end at a different time.
        return Math.max(horizontal.duration, vertical.duration);
    }

    // Viscous fluid interpolation curve
    static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787945f;
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= sViscousFluidNormalize;
        return x;
    }

    /**
     * Call this when you want to know the new location.  If it returns true,
     * the animation is not yet finished.
     */
    public boolean computeScrollOffset() {
        boolean result;
        if (isFinished()) {
            result = false;
        }
        else {
            switch (mode) {
                case 0 :
                    long time = AnimationUtils.currentAnimationTimeMillis();
                    // Any scroller can be used for time, since they were started
                    // together in scroll mode. We use X here.
                    final long elapsedTime = time - horizontal.startTime;

                    final int duration = horizontal.duration;
                    if (elapsedTime < duration) {
                        // 100 ms into a 250 ms scroll gives 0.4 before interpolation. A zero
                        // duration never reaches this division and finishes at once.
                        float q = (float)(elapsedTime) / duration;

                        if (null == interpolator) {
                            q = viscousFluid(q);
                        }
                        else {
                            q = interpolator.getInterpolation(q);
                        }
                        horizontal.interpolate(q);
                        vertical.interpolate(q);
                    }
                    else {
                        // Once past the duration, both axes jump to finalPosition.
                        abortAnimation();
                    }
                    break;
                case 1 :
                    // An axis finishes only when its current segment has run out (updateScroll
                    // false) and update finds no next segment.
                    if (!horizontal.finished && !horizontal.updateScroll() && !horizontal.update()) {
                        horizontal.finish();
                    }

                    if (!vertical.finished && !vertical.updateScroll() && !vertical.update()) {
                        vertical.finish();
                    }

                    break;
            }

            // Also true on the call that finishes, so callers read the final position once more;
            // the next call returns false.
            result = true;
        }
        return result;
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel,
     * using a duration of 250 milliseconds.
     * 
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param dx Change to add to the current X position
     * @param dy Change to add to the current Y position
     */
    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, 250);
    }

    /**
     * Start scrolling by providing a starting point, the distance to travel
     * and the duration of the scroll.
     * 
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param dx Change to add to the current X position
     * @param dy Change to add to the current Y position
     * @param duration Duration of the scroll in milliseconds.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // In mode 0, computeScrollOffset times both axes from the horizontal start time.
        mode = 0;
        horizontal.startScroll(startX, dx, duration);
        vertical.startScroll(startY, dy, duration);
    }

    /**
     * Call this when you want to 'spring back' into a valid coordinate range.
     * 
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param minX Minimum valid X value
     * @param maxX Maximum valid X value
     * @param minY Minimum valid Y value
     * @param maxY Maximum valid Y value
     * @return true if a springback was initiated, false if startX and startY were
     *          already within the valid range.
     */
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        mode = 1;
        boolean springbackX = horizontal.springBack(startX, minX, maxX);
        boolean springbackY = vertical.springBack(startY, minY, maxY);
        // Both axes are set up before combining, so neither springback is skipped.
        return springbackX || springbackY;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     * 
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *          second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *          second
     * @param minX Minimum X value. The scroller will not scroll past this point
     *          unless overX > 0. If overfling is allowed, it will use minX as
     *          a springback boundary.
     * @param maxX Maximum X value. The scroller will not scroll past this point
     *          unless overX > 0. If overfling is allowed, it will use maxX as
     *          a springback boundary.
     * @param minY Minimum Y value. The scroller will not scroll past this point
     *          unless overY > 0. If overfling is allowed, it will use minY as
     *          a springback boundary.
     * @param maxY Maximum Y value. The scroller will not scroll past this point
     *          unless overY > 0. If overfling is allowed, it will use maxY as
     *          a springback boundary.
     * @param overX Overfling range. If > 0, horizontal overfling in either
     *          direction will be possible.
     * @param overY Overfling range. If > 0, vertical overfling in either
     *          direction will be possible.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int overX, int overY) {
        mode = 1;
        horizontal.fling(startX, velocityX, minX, maxX, overX);
        vertical.fling(startY, velocityY, minY, maxY, overY);
    }

    /**
     * Stops the animation, moving the scroller to the final x and y
     * position.
     */
    public void abortAnimation() {
        horizontal.finish();
        vertical.finish();
    }

    /**
     * One axis of motion. SPLINE_POSITION decelerates at a constant rate; SPLINE_TIME and
     * BALLISTIC follow a sine curve around start.
     */
    static class ScrollAxis {

        static float physicalCoeff;

        final static int SPLINE_POSITION = 0;

        final static int SPLINE_TIME = 1;

        final static int BALLISTIC = 2;

        private int state = 0;

        private float friction = 0.16f;

        int start;

        int finalPosition;

        int current;

        int velocity;

        int duration;

        long startTime;

        boolean finished = true;

        float deceleration;

        float currVelocity;

        private int edgeLimit;

        ScrollAxis() {}

        static void initPhysicalCoeff(Context context) {
            // Deceleration magnitude, scaled by screen density and the platform scroll friction.
            physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0f * 386.0878f
                    * ViewConfiguration.getScrollFriction();
        }

        void interpolate(float progress) {
            // Start 100, final 300 and progress 0.25 give 150.
            current = start + Math.round((finalPosition - start) * progress);
        }

        static float getSplineDeceleration(int velocity) {
            // The sign is opposite to velocity, so motion always slows; zero velocity gets
            // positive deceleration.
            return (velocity > 0 ? -physicalCoeff : physicalCoeff);
        }

        static int getSplineFlingDuration(int start, int end, float vel, float deceleration) {
            // Duration is the positive solution to this quadratic equation:
            // accel*t^2 + velocity*t + (start-end) == 0
            // accel and velocity must have opposite signs. (accel has same sign as
            // direction of travel and velocity has the opposite sign.)
            float d = vel * vel - (start - end) * (2.0f * deceleration);
            // A negative discriminant means the end point is never reached, giving duration 0.
            if (d < 0.0f) {
                return 0;
            }
            final float root = (float)Math.sqrt(d);
            final float denom = (deceleration < 0.0f ? -root : root);
            int time = (int)(1000.0f * (-vel - denom) / deceleration);
            return time;
        }

        void startScroll(int start, int distance, int duration) {

            finished = false;
            this.start = start;
            finalPosition = start + distance;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = duration;
            deceleration = 0.0f;
            velocity = 0;
        }

        void finish() {

            current = finalPosition;
            finished = true;
        }

        void setFriction(float friction) {

            this.friction = friction;
        }

        boolean springBack(int start, int min, int max) {

            // Marked finished first; only startAfterEdge clears the flag, so a start inside [min,
            // max] returns false.
            finished = true;
            this.start = start;
            velocity = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            duration = 0;

            if (start < min) {
                startAfterEdge(start, min, false);
            }
            else if (start > max) {
                startAfterEdge(start, max, true);
            }

            return !finished;
        }

        /**
         * Bounce from an overshoot back to the edge: start and final both equal edge, and the
         * motion is a sine offset from it.
         */
        private void startAfterEdge(int start, int edge, boolean positive) {

            finished = false;
            state = BALLISTIC;
            finalPosition = edge;
            this.start = edge;
            duration = 350;
            startTime -= 175L;// Start halfway into the 350ms bounce.
            // Velocity derived from the distance to the edge.
            velocity = (int)((positive ? 1 : -1)
                    * (Math.abs(edge - start)
                    * // Distance to the edge
                    8.97598f));
        }

        void fling(int start, int velocity, int min, int max, int limit) {

            state = SPLINE_POSITION;
            edgeLimit = limit;

            finished = false;
            this.start = start;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            this.velocity = velocity;
            deceleration = getSplineDeceleration(velocity);
            // Time until velocity reaches zero; velocity 1000 with deceleration -2000 gives 500
            // ms.
            duration = (int)(-1000.0f * velocity / deceleration);

            // Duration is the solution to this equation:
            // velocityX == 0 == velocityX +deceleration * duration1000;
            finalPosition = start - Math.round(velocity * velocity / (2.0f * deceleration));

            // Clamping to a bound cuts the duration to the time the decelerating motion needs to
            // reach it.
            if (finalPosition < min) {
                finalPosition = min;
                duration = getSplineFlingDuration(this.start, min, this.velocity, deceleration);
            }
            if (finalPosition > max) {
                finalPosition = max;
                duration = getSplineFlingDuration(this.start, max, this.velocity, deceleration);
            }

            // Starting beyond max: at or past max + limit it springs back from max + limit; moving
            // back toward the range it springs back from start; moving further out it continues as
            // a sine overshoot.
            if (start > max) {
                if (start >= max + limit) {
                    springBack(max + limit, min, max);
                }
                else if (velocity <= 0) {
                    springBack(start, min, max);
                }
                else {
                    final long now = AnimationUtils.currentAnimationTimeMillis();
                    // Phase t in seconds at which a sine with this velocity would already be start
                    // - max past the edge.
                    final double t = Math.atan((start - max) * 8.97598f
                            / velocity) / 8.975979804992676;
                    // Simulate this time to be even spent on the edge.
                    startTime = (long)(now - 1000 * t);
                    this.start = max; // Springback after the acquired 'end' -> will bounce back immediately
                    // Initial velocity of that sine, so its speed at phase t equals the fling
                    // velocity.
                    this.velocity = (int)(velocity / Math.cos(t * 8.975979804992676));
                    adjustDuration();
                }
            }
            else if (start < min) {
                // Mirror of the branch above for the min side.
                if (start <= min - limit) {
                    springBack(min - limit, min, max);
                }
                else if (velocity >= 0) {
                    springBack(start, min, max);
                }
                else {
                    final long now = AnimationUtils.currentAnimationTimeMillis();
                    final double t = Math.atan((start - min) * 8.97598f
                            / velocity) / 8.975979804992676;
                    // Simulate this time to be even spent on the edge.
                    startTime = (long)(now - 1000 * t);
                    this.start = min; // Springback after the acquired 'end' -> will bounce back immediately
                    this.velocity = (int)(velocity / Math.cos(t * 8.975979804992676));
                    adjustDuration();
                }
            }
        }

        /**
         * The sine amplitude q = velocity / 8.97598 picks the next segment. If q stays inside
         * edgeLimit, it bounces back to start at once. Otherwise it runs out to the limit:
         * velocity 898 and edgeLimit 50 give q ≈ 100 and asin(0.5) / 8.976, about 58 ms.
         */
        private void adjustDuration() {

            final float q = velocity / 8.97598f;
            if (Math.abs(q) < edgeLimit) {
                // We're not even reaching finalX during duration -> We are already on the spring back part of the edge animation
                state = BALLISTIC;
                finalPosition = start;
                duration = 350;
            }
            else {
                state = SPLINE_TIME;
                final int offset = velocity > 0 ? edgeLimit : -edgeLimit;
                finalPosition = start + offset;
                // Time needed to reach the edge limit
                duration = (int)(1000.0d * Math.asin(offset / q)
                        / 8.975979804992676);
            }
        }

        boolean update() {

            switch (state) {

                case SPLINE_POSITION :
                    // Time until velocity hits zero; a shorter duration means a bound was reached
                    // while still moving.
                    final int timeToStop = (int)(-1000.0f * velocity / deceleration);
                    if (duration < timeToStop) {
                        // We didn't even get into deceleration
                        start = finalPosition;
                        // Velocity at the moment the bound is reached, carried into the edge
                        // segment.
                        velocity = (int)(velocity + deceleration * duration / 1000.0f);
                        startTime += duration;
                        adjustDuration();
                    }
                    else {
                        return false;
                    }
                    break;
                case SPLINE_TIME :
                    // Let it settle on final location
                    startTime += duration;
                    // Turn around at the edge limit and bounce back toward the edge.
                    startAfterEdge(finalPosition,
                            finalPosition - (velocity > 0 ? edgeLimit : -edgeLimit), velocity > 0);
                    break;
                case BALLISTIC :
                    velocity *= friction;
                    if (Math.abs(velocity) < Float.MAX_VALUE) {
                        return false;
                    }
                    startTime += duration;
                    break;
                default :
                    break;
            }

            // Recompute current right away for the new segment.
            updateScroll();
            return true;
        }

        boolean updateScroll() {

            long time = AnimationUtils.currentAnimationTimeMillis() - startTime;
            final boolean result;
            // A time equal to duration still produces a position.
            if (time > duration) {
                result = false;
            }
            else {
                final double distance;
                final float t = time / 1000.0f;
                if (state == SPLINE_POSITION) {
                    currVelocity = velocity + deceleration * t;
                    distance = velocity * t + deceleration * t * t / 2.0f;
                }
                else {
                    // Use sine waves for springing back.
                    final float dt = t * 8.97598f;
                    currVelocity = (float)velocity * (float)Math.cos(dt);
                    distance = (velocity / 8.97598f)
                            * Math.sin(dt);
                }
                // Truncates toward zero rather than rounding.
                current = (int)distance + start;
                result = true;
            }
            return result;
        }
    }
}
