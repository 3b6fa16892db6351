package com.velnora.eric.calibrebox.database;

/**
 * <p>
 * Provides capabilities to map values between a floating/integer  point range and an integer range.
 *
 */
public final class ProgressScale {

    /**
     * The minimum value of the original range
     */
    private final Number min;
    /**
     * The maximum value of the original range.
     */
    private final Number max;
    /**
     * The number of steps per unit of the original range; at least 1.
     */
    private final int steps;

    /**
     * A float range gets at least 30 steps in total. For example, 0f..1f with steps 10 gives 10 <
     * 30, so steps becomes 30. Integer ranges keep steps as given.
     */
    public ProgressScale(Number min, Number max, int steps) {
        this.min = min;
        this.max = max;
        if (steps <= 0) {
            steps = 1;
        }
        if (this.min instanceof Float || this.min instanceof Double) {
            if (steps * (max.floatValue() - this.min.floatValue()) < 30) {
                steps = (int) (30.0f / (max.floatValue() - this.min.floatValue()));
            }
        }
        this.steps = steps;
    }

    public final int stepCount() {
        return (int) (((max.doubleValue() - min.doubleValue()) * steps));
    }

    /**
     * Step 0 maps exactly to min, and stepCount or above maps to max. Integer steps use long
     * division after the multiplication: for 0..10 with steps 2 (stepCount 20), step 5 gives 2.
     */
    public final String formatValue(int value) {
        int stepCount = stepCount();
        double doubResult;
        long longResult;
        if (min instanceof Float || min instanceof Double) {


            if (value == 0 || stepCount == 0) {
                doubResult = min.doubleValue();
            } else {
                if (value >= stepCount) {
                    doubResult = max.doubleValue();
                } else {
                    doubResult = (max.doubleValue() - min.doubleValue()) / stepCount;
                    doubResult *= value;
                    doubResult += min.doubleValue();
                }
            }

            // Uses the default locale, which may print a decimal comma. toStep accepts it back.
            return String.format("%1$." + (steps > 10 ? 3 : 2) + "f", doubResult);
        } else {

            if (value == 0 || stepCount == 0) {
                longResult = min.longValue();
            } else {
                if (value >= stepCount) {
                    longResult = max.longValue();
                } else {
                    longResult = (max.longValue() - min.longValue()) * value;
                    longResult /= stepCount;
                    longResult += min.longValue();
                }
            }
            return String.format("%1$d", longResult);
        }
    }

    /**
     * The inverse of formatValue, clamped to 0..stepCount. Integer input must parse as a long.
     */
    public final int toStep(String value) {
        double doubResult;
        long longResult;

        if (min instanceof Float || min instanceof Double) {
            doubResult = Double.parseDouble(value.replace(',', '.'));
            if (doubResult <= min.doubleValue()) {
                return 0;
            }
            doubResult -= min.doubleValue();//min-value always transitions to 0
            doubResult *= steps;
            return Math.min((int) doubResult, stepCount());
        } else {
            longResult = Long.parseLong(value);
            if (longResult <= min.longValue()) {
                return 0;
            }
            return Math.min((int) ((longResult - min.longValue()) * steps), stepCount());
        }
    }
}
