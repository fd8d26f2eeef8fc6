/*
 * Defines twelve fixed yearly date windows and tests whether a month and day fall inside one of
 * them. The abstract Birthday holds the test in isNow, which reads its bounds only through the
 * five abstract getters. Each nested subclass just returns constants: a start and end month on a
 * 1–12 scale, a start and end day, and an index. Every subclass here keeps its window inside a
 * single month and spans three days, and the indexes run from 1 to 12 in declaration order.
 */
package com.teltario.collage.promotion;

public class BirthdayPromotionUtils {

    public abstract static class Birthday {
        public abstract int getStartMonth();
        public abstract int getStartDay();
        public abstract int getEndMonth();
        public abstract int getEndDay();
        public abstract int getBirthdayIndex();

        /**
         * Returns true when month/day lies in the inclusive window from the start month/day to the
         * end month/day. month is compared directly with the 1–12 getter values, so a zero-based
         * month would match the wrong window. The branches below test the start month, then the
         * end month, then the months strictly between.
         */
        public boolean isNow(int month, int day, int year) {
            int startMonth = getStartMonth();
            int endMonth = getEndMonth();
            // A window whose start month is after its end month crosses the year end, so the end
            // month and any month up to it are moved up by 12 to make the range increasing.
            // Example: for December 22 to January 5, endMonth becomes 13. January 3 becomes month
            // 13, reaches the end-month branch and passes since 3 <= 5. February stays 2 and fails
            // every branch.
            if (startMonth > endMonth) {
                if (month<=endMonth) {
                    month = month + 12;
                }
                endMonth = endMonth + 12;
            }
            // In the start month, a window that also ends in that month needs both day bounds.
            // Otherwise only the start day matters, since the window runs on into later months.
            // Example with March 21–23: March 22 returns true, while March 20 and March 24 return
            // false.
            if (month == startMonth) {
                if (startMonth == endMonth) {
                    if (day >= getStartDay() && day <= getEndDay()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (day >= getStartDay()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (month == endMonth) {
                // Reached only when the start and end months differ; any day up to and including
                // the end day counts.
                if (day <= getEndDay()) {
                    return true;
                } else {
                    return false;
                }
            } else if (month > startMonth && month < endMonth) {
                // Whole months strictly between the bounds count whatever the day.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * March 21 to 23 with index 1. Every subclass keeps its start and end month equal, so isNow
     * never takes the year-end branch for any of them.
     */
    public static class Aries extends Birthday {
        @Override
        public int getStartMonth() {
            return 3;
        }

        @Override
        public int getStartDay() {
            return 21;
        }

        @Override
        public int getEndMonth() {
            return 3;
        }

        @Override
        public int getEndDay() {
            return 23;
        }

        @Override
        public int getBirthdayIndex() {
            return 1;
        }
    }

    public static class Taurus extends Birthday {
        @Override
        public int getStartMonth() {
            return 4;
        }

        @Override
        public int getStartDay() {
            return 21;
        }

        @Override
        public int getEndMonth() {
            return 4;
        }

        @Override
        public int getEndDay() {
            return 23;
        }

        @Override
        public int getBirthdayIndex() {
            return 2;
        }
    }

    public static class Gemini extends Birthday {
        @Override
        public int getStartMonth() {
            return 5;
        }

        @Override
        public int getStartDay() {
            return 22;
        }

        @Override
        public int getEndMonth() {
            return 5;
        }

        @Override
        public int getEndDay() {
            return 24;
        }

        @Override
        public int getBirthdayIndex() {
            return 3;
        }
    }

    public static class Cancer extends Birthday {
        @Override
        public int getStartMonth() {
            return 6;
        }

        @Override
        public int getStartDay() {
            return 22;
        }

        @Override
        public int getEndMonth() {
            return 6;
        }

        @Override
        public int getEndDay() {
            return 24;
        }

        @Override
        public int getBirthdayIndex() {
            return 4;
        }
    }

    public static class Leo extends Birthday {
        @Override
        public int getStartMonth() {
            return 7;
        }

        @Override
        public int getStartDay() {
            return 23;
        }

        @Override
        public int getEndMonth() {
            return 7;
        }

        @Override
        public int getEndDay() {
            return 25;
        }

        @Override
        public int getBirthdayIndex() {
            return 5;
        }
    }

    public static class Virgo extends Birthday {
        @Override
        public int getStartMonth() {
            return 8;
        }

        @Override
        public int getStartDay() {
            return 23;
        }

        @Override
        public int getEndMonth() {
            return 8;
        }

        @Override
        public int getEndDay() {
            return 25;
        }

        @Override
        public int getBirthdayIndex() {
            return 6;
        }
    }

    public static class Libra extends Birthday {
        @Override
        public int getStartMonth() {
            return 9;
        }

        @Override
        public int getStartDay() {
            return 24;
        }

        @Override
        public int getEndMonth() {
            return 9;
        }

        @Override
        public int getEndDay() {
            return 26;
        }

        @Override
        public int getBirthdayIndex() {
            return 7;
        }
    }

    public static class Scorpio extends Birthday {
        @Override
        public int getStartMonth() {
            return 10;
        }

        @Override
        public int getStartDay() {
            return 24;
        }

        @Override
        public int getEndMonth() {
            return 10;
        }

        @Override
        public int getEndDay() {
            return 26;
        }

        @Override
        public int getBirthdayIndex() {
            return 8;
        }
    }

    public static class Sagittarius extends Birthday {
        @Override
        public int getStartMonth() {
            return 11;
        }

        @Override
        public int getStartDay() {
            return 23;
        }

        @Override
        public int getEndMonth() {
            return 11;
        }

        @Override
        public int getEndDay() {
            return 25;
        }

        @Override
        public int getBirthdayIndex() {
            return 9;
        }
    }

    public static class Capricorn extends Birthday {
        @Override
        public int getStartMonth() {
            return 12;
        }

        @Override
        public int getStartDay() {
            return 22;
        }

        @Override
        public int getEndMonth() {
            return 12;
        }

        @Override
        public int getEndDay() {
            return 24;
        }

        @Override
        public int getBirthdayIndex() {
            return 10;
        }
    }

    public static class Aquarius extends Birthday {
        @Override
        public int getStartMonth() {
            return 1;
        }

        @Override
        public int getStartDay() {
            return 21;
        }

        @Override
        public int getEndMonth() {
            return 1;
        }

        @Override
        public int getEndDay() {
            return 23;
        }

        @Override
        public int getBirthdayIndex() {
            return 11;
        }
    }

    /**
     * Starts on the 20th, earlier in the month than any other window, and closes the index range
     * at 12.
     */
    public static class Pisces extends Birthday {
        @Override
        public int getStartMonth() {
            return 2;
        }

        @Override
        public int getStartDay() {
            return 20;
        }

        @Override
        public int getEndMonth() {
            return 2;
        }

        @Override
        public int getEndDay() {
            return 22;
        }

        @Override
        public int getBirthdayIndex() {
            return 12;
        }
    }

}
