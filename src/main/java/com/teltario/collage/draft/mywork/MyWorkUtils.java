/*
 * Links each draft kind to a stored numeric id, a label string resource and a corner badge
 * drawable, and finds the kind again either from that id or from a set of mode flags.
 */
package com.teltario.collage.draft.mywork;

import com.teltario.collage.R;

public class MyWorkUtils {

    /**
     * The numeric ids 0 to 3 are the values that mappingDraftType(int) matches against.
     */
    public static enum DraftType {

        DRAFT_TYPE_GRID(0, R.string.mywork_grid, R.drawable.cornerbadge_grid),
        DRAFT_TYPE_MAG(1, R.string.mag_notification_title, R.drawable.cornerbadge_mag),
        DRAFT_TYPE_FX(2, R.string.fx_notification_title, R.drawable.cornerbadge_fx),
        DRAFT_TYPE_VR(3, R.string.mywork_vr, R.drawable.cornerbadge_vr);

        private int mIconResId;
        private int mDesStrId;
        private int mTypeId;

        DraftType(int id, int typeDescription, int iconResId) {
            mTypeId = id;
            mDesStrId = typeDescription;
            mIconResId = iconResId;
        }

        public int getTypeId() {
            return mTypeId;
        }

        public int getDescriptionStringId() {
            return mDesStrId;
        }

        public int getIconResId() {
            return mIconResId;
        }

    }

    /**
     * Linear scan over values(); an id with no matching constant, such as 7, returns null.
     */
    public static DraftType mappingDraftType(int draftTypeId) {
        for (int i = 0; i < DraftType.values().length; i++) {
            if (DraftType.values()[i].getTypeId() == draftTypeId)
                return DraftType.values()[i];
        }
        return null;
    }

    /**
     * Flags are tested in the order grid, photo FX, magazine, VR. With isMagazine and isPhotoFx
     * both true the result is FX, and with every flag false it is null.
     */
    public static DraftType mappingDraftType(boolean isGrid, boolean isMagazine,
            boolean isPhotoFx, boolean isVR) {
        return isGrid ? DraftType.DRAFT_TYPE_GRID :
            isPhotoFx ? DraftType.DRAFT_TYPE_FX :
            isMagazine ? DraftType.DRAFT_TYPE_MAG :
            isVR ? DraftType.DRAFT_TYPE_VR : null;
    }
}
