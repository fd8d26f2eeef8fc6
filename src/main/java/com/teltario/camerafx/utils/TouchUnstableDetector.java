/*
 * Tracks how jittery a stream of float samples is, using class-wide static state. init sets the
 * range and listener, push feeds samples, and destroy stops processing. Each sample inside the
 * current range adds an energy that grows exponentially with its jump from the previous sample
 * relative to the range. That energy goes into a sum that decays by one per push, and the callback
 * fires only when the sum crosses 10 in either direction.
 */
package com.teltario.camerafx.utils;

public class TouchUnstableDetector {

    public interface CallBack {
        void updateStability(boolean isStable);
    }

    /**
     * Starts true and is not reset by init; initStable sets it without notifying the callback.
     */
    private static boolean isStable = true;

    private static CallBack callBack;

    private static DecayEnergy decayEnergy;
    private static float maxValue;
    private static float minValue;
    /**
     * Holds the previous sample; push measures the next jump against it.
     */
    private static float oValue;
    /**
     * Holds the smallest nonzero jump seen since init; a jump of this size yields no energy.
     */
    private static float step;

    public static void init(float maxValue, float minValue, CallBack callBack) {
        TouchUnstableDetector.decayEnergy = new DecayEnergy(1);
        TouchUnstableDetector.maxValue = maxValue;
        TouchUnstableDetector.minValue = minValue;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. Setting step
        // to MAX_VALUE makes the first nonzero jump become the step.
        TouchUnstableDetector.oValue = Float.MIN_VALUE;
        TouchUnstableDetector.step = Float.MAX_VALUE;
        TouchUnstableDetector.callBack = callBack;
    }

    public static void initStable(boolean stable) {
        TouchUnstableDetector.isStable = stable;
    }

    /**
     * Only the energy sum and callback are dropped, so push does nothing until the next init.
     * Range, step and isStable keep their values.
     */
    public static void destroy() {
        TouchUnstableDetector.decayEnergy = null;
        TouchUnstableDetector.callBack = null;
    }

    public static void push(float value, boolean reset_level) {
        if (TouchUnstableDetector.decayEnergy == null) {
            return;
        }
        // A reset sample only becomes the new reference and may widen the range; it adds no energy
        // and cannot change stability.
        if (reset_level) {
            TouchUnstableDetector.oValue = value;
            TouchUnstableDetector.updateMinMax(value);
        } else {
            // A sample that widens the range also adds no energy, but it still becomes the
            // reference below.
            if (!TouchUnstableDetector.updateMinMax(value)) {
                TouchUnstableDetector.decayEnergy.push(TouchUnstableDetector.energy(value, TouchUnstableDetector.oValue));
                // The flag and callback change only when the sum crosses 10, so further samples on
                // the same side stay silent.
                if (isStable && TouchUnstableDetector.decayEnergy.value > 10) {
                    isStable = false;
                    if (TouchUnstableDetector.callBack != null) {
                        TouchUnstableDetector.callBack.updateStability(false);
                    }
                } else if (!isStable && TouchUnstableDetector.decayEnergy.value <= 10) {
                    isStable = true;
                    if (TouchUnstableDetector.callBack != null) {
                        TouchUnstableDetector.callBack.updateStability(true);
                    }
                }
            }
            TouchUnstableDetector.oValue = value;
        }
    }

    private static boolean updateMinMax(float value) {
        boolean isChanged = false;
        if (TouchUnstableDetector.maxValue < value) {
            TouchUnstableDetector.maxValue = value;
            isChanged = true;
        }
        if (TouchUnstableDetector.minValue > value) {
            TouchUnstableDetector.minValue = value;
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Subtracts step from the absolute jump, so the smallest jump yields 0, then maps the excess
     * to 1000^(excess / range). Example with range 100 and step 1: a jump of 51 gives 1000^0.5 ≈
     * 31.6, enough on its own to go unstable, while a jump of 11 gives about 2.0, netting +1 after
     * decay. Equal samples give 0.
     */
    private static float energy(float valueA, float valueB) {
        float value = 0;
        if (valueA != valueB) {
            float diff = Math.abs(valueA - valueB);
            if (TouchUnstableDetector.step > diff) {
                TouchUnstableDetector.step = diff;
            }
            diff = diff - TouchUnstableDetector.step;
            if (!(diff < 0.00001f)) {
                value = (float) Math.pow(1000, diff / (TouchUnstableDetector.maxValue - TouchUnstableDetector.minValue));
            }
        }
        return value;
    }

    /**
     * Keeps a running sum: each push adds the energy minus decayValue, and the result is floored
     * at 0. With decay 1, a zero-energy sample lowers the sum by 1.
     */
    private static class DecayEnergy {
        private final double decayValue;

        private double value;

        public DecayEnergy(double decayValue) {
            this.decayValue = decayValue;
            this.value = 0;
        }

        public void push(double energy) {
            this.value += energy - this.decayValue;
            if (this.value < 0) {
                this.value = 0;
            }
        }
    }
}
