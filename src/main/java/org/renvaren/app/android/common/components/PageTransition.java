package org.renvaren.app.android.common.components;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.renvaren.app.lib.common.settings.TransitionStyle;

/**
 * How pages move when the pager turns: SLIDE moves them side by side, FADE cross-fades them in place,
 * SLIDE_OVER slides the next page over the current one, which stays put.
 */
public class PageTransition implements ViewPager.PageTransformer {
    private TransitionStyle style;

    public PageTransition(TransitionStyle style) {
        this.style = style;
    }

    public void setStyle(TransitionStyle style) {
        this.style = style;
    }

    @Override
    public void transformPage(View page, float position) {
        float alpha = 1;
        float translation = 0;
        if (position > -1 && position < 1) {
            switch (style) {
                case FADE:
                    alpha = 1 - Math.abs(position);
                    translation = -position * page.getWidth();
                    break;
                case SLIDE_OVER:
                    if (position < 0)
                        translation = -position * page.getWidth();
                    break;
                default:
                    break;
            }
        }
        page.setAlpha(alpha);
        page.setTranslationX(translation);
    }
}
