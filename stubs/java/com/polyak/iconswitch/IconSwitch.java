// Stand-in for the IconSwitch library's two-state switch (com.polyak.iconswitch), which is not
// served here. Written from the app's callers: LEFT/RIGHT, toggles on a click, starts LEFT.
package com.polyak.iconswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IconSwitch extends View {

    public enum Checked {
        LEFT, RIGHT
    }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }

    private Checked checked = Checked.LEFT;
    private CheckedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconSwitch(Context context) {
        this(context, null);
    }

    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public Checked getChecked() {
        return checked;
    }

    /**
     * Moves the switch. The listener hears of it only when the side actually changes, the same
     * as for a click; it reads getChecked() already holding the new side.
     */
    public void setChecked(Checked newChecked) {
        if (newChecked == checked) {
            return;
        }
        checked = newChecked;
        invalidate();
        if (listener != null) {
            listener.onCheckChanged(checked);
        }
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT);
        super.performClick();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (96 * density), widthMeasureSpec),
                resolveSize((int) (36 * density), heightMeasureSpec));
    }

    /**
     * Two halves side by side; the checked one is filled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws plain filled halves with no icons; the library's switch shows its two icons and a
        // thumb.
        float half = getWidth() / 2f;
        float left = checked == Checked.LEFT ? 0 : half;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawRect(left, 0, left + half, getHeight(), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        canvas.drawLine(half, 0, half, getHeight(), paint);
    }
}
