/*
 * Chooses, once at construction from a month and a day, which string resource a button shows and a
 * numeric click state that goes with it. The constructor stores its inputs and runs
 * SelectBehavior. SelectBehavior picks a seasonal entry for inclusive day ranges in each month;
 * otherwise it falls back to a default that depends on the isVr360Available flag. Callers read the
 * pair through the getters, and the public setters can overwrite either value afterwards.
 */
package com.teltario.collage.app;

import android.app.Activity;

import com.teltario.collage.R;

public class ButtonDateSelector {
    private Activity mActivity;
    private int mMonth;
    private int mButtonClickState;
    private int mButtonStringId;
    private int mDay;
    private boolean mIsVr360Available = false;

    ButtonDateSelector(Activity activity, int month, int day, boolean isVr360Available){
        mActivity = activity;
        mMonth = month;
        mDay = day;
        // The flag must be stored before SelectBehavior runs, because the default branch reads it.
        mIsVr360Available = isVr360Available;
        SelectBehavior(mMonth, mDay);
    }

    /**
     * month is expected to be 1 to 12. Any other value hits the empty default case and leaves both
     * fields at 0. Within a month, the first matching range wins. For example, month 12 day 28
     * fails 20..25, matches 26 or later, and yields the new-year string with state 3. A day
     * outside every range, such as month 3 day 10, takes the default pair.
     */
    private void SelectBehavior(int month, int day){
        switch (month){
            case 1:
                if (day <= 2)
                    setIdAndState(R.string.button_collage_festival_new_years_day, 3);
                else if (21 <= day && day <= 23)
                    setIdAndState(R.string.button_collage_festival_paternity_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 2:
                if (13 <= day && day <= 14)
                    setIdAndState(R.string.button_collage_festival_valentine_day, 3);
                else if (20 <= day && day <= 23)
                    setIdAndState(R.string.button_collage_festival_office_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 3:
                if (21 <= day && day <= 23)
                    setIdAndState(R.string.button_collage_festival_maternity_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 4:
                if (21 <= day && day <= 23)
                    setIdAndState(R.string.button_collage_festival_easter, 2);
                else if (30 <= day)
                    setIdAndState(R.string.button_collage_festival_april_fools, 3);
                else
                    setDefaultIdAndState();
                break;
            case 5:
                if (day <= 8)
                    setIdAndState(R.string.button_collage_festival_april_fools, 3);
                else if (22 <= day && day <= 25)
                    setIdAndState(2131230836, 2);
                else
                    setDefaultIdAndState();
                break;
            case 6:
                if (22 <= day && day <= 25)
                    setIdAndState(R.string.button_collage_festival_father_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 7:
                if (22 <= day && day <= 25)
                    setIdAndState(R.string.button_collage_festival_nerd_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 8:
                if (23 <= day && day <= 25)
                    setIdAndState(R.string.button_collage_festival_mother_day, 2);
                else
                    setDefaultIdAndState();
                break;
            case 9:
                if (24 <= day && day <= 26)
                    setIdAndState(2131230839, 2);
                else
                    setDefaultIdAndState();
                break;
            case 10:
                if (24 <= day && day <= 27)
                    setIdAndState(R.string.button_collage_festival_friendship_day, 2);
                else if (day == 31)
                    setIdAndState(R.string.button_collage_festival_halloween_day, 3);
                else
                    setDefaultIdAndState();
                break;
            case 11:
                if (23 <= day && day <= 24)
                    setIdAndState(R.string.button_collage_festival_thanksgiving_day, 3);
                else if (25 <= day && day <= 27)
                    setIdAndState(R.string.button_collage_festival_black_friday, 2);
                else
                    setDefaultIdAndState();
                break;
            case 12:
                if (20 <= day && day <= 25)
                    setIdAndState(R.string.button_collage_festival_merry_christmas, 3);
                else if (26 <= day)
                    setIdAndState(R.string.button_collage_festival_new_years_day, 3);
                else
                    setDefaultIdAndState();
                break;
            default:
                break;
        }
    }

    /**
     * Sets both values together, so the string and the state never come from different branches.
     */
    private void setIdAndState(int id, int state){
        setmButtonStringId(id);
        setmButtonClickState(state);
    }

    /**
     * Fallback when no dated range matches: state 5 when the flag is set and 1 otherwise. Seasonal
     * entries use only 2 or 3, so the state value shows which kind of choice was made.
     */
    private void setDefaultIdAndState() {
        if (mIsVr360Available) {
            setIdAndState(R.string.collage_repeat_vr360_style, 5);
        } else {
            setIdAndState(R.string.button_pre_collage, 1);
        }
    }

    /**
     * Public, so a caller can replace the computed string id after construction. Nothing rechecks
     * the new id against the click state.
     */
    public void setmButtonStringId(int stringId){
        mButtonStringId = stringId;
    }

    public int getmButtonStringId(){
        return mButtonStringId;
    }

    public void setmButtonClickState(int state){
        mButtonClickState = state;
    }

    public int getmButtonClickState(){
        return mButtonClickState;
    }
}
