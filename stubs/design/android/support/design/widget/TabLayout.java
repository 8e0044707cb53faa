/*
 * Stand-in for the design library's TabLayout, whose AAR needs the whole support library: only
 * TabView.performClick(), which the transform hooks (Constant.ANDRIOD_SPECIFIED_CLASS).
 */
package android.support.design.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class TabLayout {

    public static class TabView extends LinearLayout {
        public TabView(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
