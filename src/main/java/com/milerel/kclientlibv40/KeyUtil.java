package com.milerel.kclientlibv40;

import android.view.KeyEvent;

/**
 * Key codes of the project's key events (MFACT.ACTEVN): the desktop's virtual-key codes that the
 * projects are designed with.
 */
public class KeyUtil {
    public static final int VK_TAB = 9;
    public static final int VK_RETURN = 13;

    /**
     * The project's code of an Android key; 0 for a key the projects have no code for.
     */
    public static int mapKeyCode(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits map to their characters: KEYCODE_7 gives '7', that is 55.
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters map to upper-case characters: KEYCODE_C gives 'C', that is 67.
            return 'A' + keyCode - KeyEvent.KEYCODE_A;
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            // F1 gives 112 and F12 gives 123.
            return 112 + keyCode - KeyEvent.KEYCODE_F1;
        }
        switch (keyCode) {
            // Android's DEL is the backspace key, hence 8.
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_TAB:
                return VK_TAB;
            case KeyEvent.KEYCODE_ENTER:
            // The D-pad centre acts as Enter, so both give VK_RETURN.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return VK_RETURN;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_SPACE:
                return 32;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            default:
                return 0;
        }
    }
}
