// Stand-in for appintro 4.1.0's DefaultIndicatorController (com.github.paolorotolo.appintro), which the served
// library keeps package-private: the same dot indicator, made public. It replaces the library's class file, and
// the library itself only creates it with the no-arg constructor and uses it through IndicatorController.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DefaultIndicatorController implements IndicatorController {
    private LinearLayout dotLayout;
    private int position;
    private Integer selectedColor;
    private Integer unselectedColor;

    public DefaultIndicatorController() {
    }

    @Override
    public View newInstance(Context context) {
        dotLayout = (LinearLayout) View.inflate(context, R.layout.default_indicator, null);
        return dotLayout;
    }

    /**
     * One dot per slide, the first one selected.
     */
    @Override
    public void initialize(int slideCount) {
        dotLayout.removeAllViews();
        for (int i = 0; i < slideCount; i++) {
            dotLayout.addView(new ImageView(dotLayout.getContext()), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        selectPosition(0);
    }

    @Override
    public void selectPosition(int index) {
        position = index;
        if (dotLayout == null) {
            return;
        }
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            ImageView dot = (ImageView) dotLayout.getChildAt(i);
            boolean selected = i == index;
            dot.setImageResource(selected ? R.drawable.indicator_dot_white : R.drawable.indicator_dot_grey);
            Integer color = selected ? selectedColor : unselectedColor;
            if (color == null) {
                dot.clearColorFilter();
            } else {
                dot.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void setSelectedIndicatorColor(int color) {
        selectedColor = color;
        selectPosition(position);
    }

    @Override
    public void setUnselectedIndicatorColor(int color) {
        unselectedColor = color;
        selectPosition(position);
    }
}
