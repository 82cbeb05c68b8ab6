package com.bellenor.tt.transit.android.transitions;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.transition.ArcMotion;

/**
 * ArcMotion that bends the path towards the axis of the end point. The curvature is bounded by
 * {@link #setMinimumHorizontalAngle(float)}, {@link #setMinimumVerticalAngle(float)} and
 * {@link #setMaximumAngle(float)}.
 *
 * If you provide an angle less than 0 or greater than 90, an exception will be thrown.
 */
public class GravityArcMotion extends ArcMotion {
    private static final float DEFAULT_MAX_ANGLE_DEGREES = 70f;

    private static final float DEFAULT_MIN_ANGLE_DEGREES = 0;
    private static final float DEFAULT_MAX_TANGENT = (float) Math.tan(Math.toRadians(DEFAULT_MAX_ANGLE_DEGREES /2 ));


    private float mMinimumHorizontalAngle;
    private float mMinimumVerticalAngle;
    private float mMaximumAngle;

    private float mMinimumHorizontalTangent;
    private float mMinimumVerticalTangent;
    private float mMaximumTangent;


    /**
     * Constructor to use when building a ArcMotion from code.
     */
    public GravityArcMotion() {
        mMinimumHorizontalAngle = DEFAULT_MIN_ANGLE_DEGREES;
        mMinimumVerticalAngle = DEFAULT_MIN_ANGLE_DEGREES;
        mMaximumAngle = DEFAULT_MAX_ANGLE_DEGREES;
        mMinimumHorizontalTangent = 0;
        mMinimumVerticalTangent = 0;
        mMaximumTangent = DEFAULT_MAX_TANGENT;
    }

    /**
     * Constructor used by the LayoutInflater.
     *
     * @param context The Context the ArcMotion is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the ArcMotion.
     * @see #setMinimumHorizontalAngle(float)
     * @see #setMinimumVerticalAngle(float)
     */
    public GravityArcMotion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Sets the minimum angle between the start and end points and the
     * control point for motions that are primarily horizontal.
     *
     * The default minimum horizontal angle is {@link #DEFAULT_MIN_ANGLE_DEGREES}.
     *
     * @param angle The minimum angle between the start and end points and the
     *              control point for horizontal motions, measured in degrees.
     *              The default is {@link #DEFAULT_MIN_ANGLE_DEGREES}.
     */
    @Override
    public void setMinimumHorizontalAngle(float angle) {
        mMinimumHorizontalAngle = angle;
        mMinimumHorizontalTangent = toTangent(angle);
    }

    /**
     * Returns the minimum angle between a horizontal line between the start and
     * end points and the control point for arcs moving primarily horizontally.
     *
     * @return the minimum angle between a horizontal line between the start and
     * end points and the control point for arcs moving primarily horizontally.
     */
    @Override
    public float getMinimumHorizontalAngle() {
        return mMinimumHorizontalAngle;
    }

    /**
     * Sets the minimum angle between the start and end points and the
     * control point for motions that are primarily vertical.
     *
     * The default value is {@link #DEFAULT_MIN_ANGLE_DEGREES}.
     *
     * @param angle The minimum angle between the start and end points and the
     *              control point, measured in degrees. The default value
     *              is {@link #DEFAULT_MIN_ANGLE_DEGREES}.
     */
    @Override
    public void setMinimumVerticalAngle(float angle) {
        mMinimumVerticalAngle = angle;
        mMinimumVerticalTangent = toTangent(angle);
    }

    /**
     * Returns the minimum angle between a vertical line between the start and
     * end points and the control point for arcs moving primarily vertically.
     *
     * @return the minimum angle between a vertical line between the start and
     * end points and the control point for arcs moving primarily vertically.
     */
    @Override
    public float getMinimumVerticalAngle() {
        return mMinimumVerticalAngle;
    }

    /**
     * Sets the maximum angles of the horizontal and vertical arcs.
     *
     * @param angle The maximum angle of horizontal and vertical arcs.
     */
    @Override
    public void setMaximumAngle(float angle) {
        mMaximumAngle = angle;
        mMaximumTangent = toTangent(angle);
    }

    /**
     * Returns the maximum angle of horizontal and vertical arcs.
     *
     * @return the maximum angle of horizontal and vertical arcs.
     */
    @Override
    public float getMaximumAngle() {
        return mMaximumAngle;
    }

    private static float toTangent(float arcInDegrees) {
        if (arcInDegrees < 0 || arcInDegrees > 90) {
            throw new IllegalArgumentException("Arc must be between 0 and 90 degrees");
        }
        return (float) Math.tan(Math.toRadians(arcInDegrees / 2));
    }

    /**
     * Returns the path for the motion of views which move along a curved path.
     *
     * @param startX The X coordinate of the start point of the motion.
     * @param startY The Y coordinate of the start point of the motion.
     * @param endX The X coordinate of the end point of the motion.
     * @param endY The Y coordinate of the end point of the motion.
     * @return The path object to be used for view animations defined by this PathMotion.
     */
    @Override
    public Path getPath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        float firstCpX;
        float firstCpY;
        if (startY == endY) {
            float offset = Math.abs(endX - startX) * mMinimumHorizontalTangent / 2;

            firstCpX = (startX + endX) / 2;
            firstCpY = startY + offset;
        } else if (startX == endX) {
            float offset = Math.abs(endY - startY) * mMinimumVerticalTangent / 2;

            firstCpX = startX + offset;
            firstCpY = (startY + endY) / 2;
        } else {
            float distanceX = endX - startX;
            float distanceY = endY >= startY ? endY - startY : startY - endY;
            float distance = distanceX * distanceX + distanceY * distanceY;

            float pointDeltaX = (startX + endX) / 2;
            float pointDeltaY = (startY + endY) / 2;

            float rDistance = 0.25f * distance;
            float min;

            if (Math.abs(distanceX) < Math.abs(distanceY)) {
                firstCpX = endX;
                firstCpY = endY + distance / (2 * distanceY);
                min = rDistance * mMinimumVerticalTangent * mMinimumVerticalTangent;
            } else {
                firstCpX = endX + distance / (2 * distanceX);
                firstCpY = endY;
                min = rDistance * mMinimumHorizontalTangent * mMinimumHorizontalTangent;
            }

            float dx = pointDeltaX - firstCpX;
            float dy = pointDeltaY - firstCpY;
            float move = dx * dx + dy * dy;
            float max = rDistance * mMaximumTangent * mMaximumTangent;

            float multiplier = 0;
            if (move < min) {
                multiplier = min;
            } else {
                if (move > max) {
                    multiplier = max;
                }
            }

            if (multiplier != 0) {
                float ratio = (float) Math.sqrt(multiplier / move);
                firstCpX = pointDeltaX + ratio * (firstCpX - pointDeltaX);
                firstCpY = pointDeltaY + ratio * (firstCpY - pointDeltaY);
            }
        }

        // create the cubic Bezier curve:
        // control point 1 is halfway between the start point and control point 3
        // control point 2 is halfway between control point 3 and the end point
        float firstCpMidX = (startX + firstCpX) / 2;
        float firstCpMidY = (startY + firstCpY) / 2;

        float secondCpMidX = (firstCpX + endX) / 2;
        float secondCpMidY = (firstCpY + endY) / 2;

        path.cubicTo(firstCpMidX, firstCpMidY, secondCpMidX, secondCpMidY, endX, endY);
        return path;
    }
}
