package co.midalor.bigfishscenepack;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is pressed and restores it when the touch ends; the touch goes on to the
 * button's own click handling.
 */
public class ChangeButtonAlphaOnInteraction implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    private static final float NORMAL_ALPHA = 1.0f;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(NORMAL_ALPHA);
                break;
            default:
                break;
        }
        return false;
    }
}
