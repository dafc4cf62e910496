/*
 * Edits a ConstraintLayout's constraints in batches. edit() copies the layout's current
 * constraints into editedSet and returns a shared editor; its chained calls change only that copy
 * until apply() writes it back to the layout.
 */
package com.quick.gamebox.utils;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class ConstraintHelper {
    private ConstraintLayout layout;
    private ConstraintSet editedSet = new ConstraintSet();
    private ConstraintSet originalSet = new ConstraintSet();

    private ConstraintEditor editor;

    public ConstraintHelper(ConstraintLayout l) {
        this.layout = l;
        originalSet.clone(l);
    }

    /**
     * Each call re-clones from the layout, so changes from an earlier edit that were never applied
     * are dropped. The editor is created once and reused.
     */
    public ConstraintEditor edit() {
        synchronized (ConstraintEditor.class) {
            if (editor == null) {
                editor = new ConstraintEditor();
            }
        }
        editedSet.clone(layout);
        return editor;
    }


    public class ConstraintEditor {
        public ConstraintEditor constrainWidth(int viewId, int width) {
            editedSet.constrainWidth(viewId, width);
            return this;
        }

        public ConstraintEditor constrainHeight(int viewId, int height) {
            editedSet.constrainHeight(viewId, height);
            return this;
        }

        public ConstraintEditor setRatio(int viewId, String ratio) {
            editedSet.setDimensionRatio(viewId, ratio);
            return this;
        }

        /**
         * Nothing reaches the layout before this call.
         */
        public void apply() {
            editedSet.applyTo(layout);
        }
    }

}
