/*
 * Drives the card-number screen of FFunionPayActivity through views found by child index. With a
 * valid number, typing and pressing next broadcasts the digits and finishes the screen. An empty
 * or wrong number only shows a toast, and the return text broadcasts an empty number.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.SDK.activity.FFunionPayActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BankCardScreenTest extends PayTestBase {

    private FFunionPayActivity screen;
    private ViewGroup root;

    private void open() {
        screen = Robolectric.buildActivity(FFunionPayActivity.class).setup().get();
        root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private EditText cardField() {
        // The card field is the second child of the root's second child; any change to that layout
        // breaks this lookup.
        return (EditText) ((ViewGroup) root.getChildAt(1)).getChildAt(1);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Appends one character at a time, so any per-keystroke handling of the field runs as
            // if a user typed.
            cardField().append(String.valueOf(c));
        }
    }

    private void pressNext() {
        Button next = (Button) root.getChildAt(2);
        assertEquals("下一步", next.getText().toString());
        // A down event followed by an up event at (1,1) makes the button see a full tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            next.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("cn.zitopay", last.getAction());
        return last;
    }

    @Test
    public void validCardIsGroupedAndBroadcast() {
        open();
        type("6228480402564890018");
        // The 19 digits come back grouped in fours, with 3 in the last group.
        assertEquals("6228 4804 0256 4890 018", cardField().getText().toString());
        pressNext();
        Intent sent = lastBroadcast();
        // The broadcast carries the digits without spaces and is addressed only to this app's
        // package.
        assertEquals("6228480402564890018 " + screen.getPackageName(), sent.getStringExtra("cardNum") + " " + sent.getPackage());
        assertTrue(screen.isFinishing());

        open();
        // Setting the whole number at once must pass as well.
        cardField().setText("6228480402564890018");
        pressNext();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrInvalidCardIsRefusedAndReturnSendsEmpty() {
        open();
        pressNext();
        assertEquals("银行卡号不能为空", ShadowToast.getTextOfLatestToast());
        // Differs from the valid number only in its last digit, yet it is refused.
        type("6228480402564890019");
        pressNext();
        assertEquals("您输入的银行卡号有误", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().isEmpty());

        TextView back = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("返回", back.getText().toString());
        back.performClick();
        assertEquals("", lastBroadcast().getStringExtra("cardNum"));
        assertTrue(screen.isFinishing());
    }
}
