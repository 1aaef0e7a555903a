/*
 * Shows a card-number entry screen built entirely in code. It reports the result through a
 * broadcast with action "cn.zitopay" and extra "cardNum", then finishes. The back label sends an
 * empty cardNum; the next button strips spaces, checks the number with
 * PayStringUtils.isValidCardNumber and sends it only when valid. A text watcher regroups digits
 * with spaces as the user types and keeps islocked in step with whether the field is empty, which
 * decides how the button reacts. Button backgrounds are bitmaps drawn once the button has been
 * measured.
 */
package com.SDK.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SDK.utils.PayStringUtils;
import com.SDK.utils.CommonUtils;

public class FFunionPayActivity extends Activity {

    private View mView;
    private TextView mReturnTextView;
    private EditText mEtBankView;
    private Button mNextbutton;

    private Bitmap mBitmapRect;
    private Bitmap mBitmapRectHover;
    private Bitmap mBitmapReturn;
    /**
     * Text length just before each edit, so onTextChanged can tell typing (longer text) from
     * deleting.
     */
    private int beforeLength = 0;

    /**
     * ARGB colors: blue marks the button as usable, and grey is its empty or pressed look.
     */
    private int mainBlue = 0xFF2898E0;
    private int mainGrey = 0xFF898989;
    /**
     * True while the card field is empty; it starts true because the field starts empty.
     */
    private boolean islocked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = initView();
        setContentView(mView);

        initReturnbutton();

        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its size
        // first.
        BitmapDrawable returnDrawable = new BitmapDrawable(null, mBitmapReturn);
        returnDrawable.setBounds(0, 0, returnDrawable.getMinimumWidth(), returnDrawable.getMinimumHeight());
        mReturnTextView.setCompoundDrawables(returnDrawable, null, null, null);

        // Measured width and height are zero until layout, so the button bitmaps are made on the
        // first global layout. The listener then removes itself, so they are drawn only once.
        // Until then the button keeps the blue color from initView; afterwards it turns grey.
        mNextbutton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initRoundRect();
                initRoundRectHover();
                mNextbutton.setBackground(new BitmapDrawable(null, mBitmapRect));
                mNextbutton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mReturnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back still broadcasts, carrying an empty cardNum, before finishing.
                Intent localIntent = new Intent();
                localIntent.setAction("cn.zitopay");
                localIntent.putExtra("cardNum", "");
                sendBroadcast(localIntent);
                finish();
            }
        });

        // Handles presses through touch rather than a click listener and returns true for every
        // event, consuming them all. On DOWN an empty field only shows a toast; on UP with text
        // present, spaces are stripped and the number is validated.
        mNextbutton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!islocked) {
                            // The button shows grey while pressed, and release restores blue.
                            mNextbutton.setBackground(new BitmapDrawable(null, mBitmapRect));
                        } else {
                            CommonUtils.showToast("银行卡号不能为空", FFunionPayActivity.this);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!islocked) {
                            mNextbutton.setBackground(new BitmapDrawable(null, mBitmapRectHover));
                            String cardnum = PayStringUtils.removeSpaces(mEtBankView.getText().toString());
                            if (PayStringUtils.isValidCardNumber(cardnum)) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("cn.zitopay");
                                // setPackage limits delivery to receivers in this app's package.
                                localIntent.setPackage(getPackageName());
                                localIntent.putExtra("cardNum", cardnum);
                                sendBroadcast(localIntent);
                                finish();
                            } else {
                                CommonUtils.showToast("您输入的银行卡号有误", FFunionPayActivity.this);
                            }
                        }
                        break;
                }
                return true;
            }
        });

        mEtBankView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Growth means digits were typed, so the whole text is regrouped and the cursor
                // moved to the end. setText re-enters this watcher, and the nested calls stop once
                // a pass leaves the length unchanged.
                if (beforeLength < s.length()) {
                    String in = PayStringUtils.groupBySpaces(mEtBankView.getText().toString());
                    mEtBankView.setText(in);
                    mEtBankView.setSelection(mEtBankView.length());

                } else if (s.toString().endsWith(" ")) {
                    // When the text did not grow, a trailing space is dropped, so "6222 " becomes
                    // "6222" and a separator never stays alone at the end.
                    StringBuilder sb = new StringBuilder(s.toString());
                    sb.delete(s.length() - 1, s.length());
                    mEtBankView.setText(sb);
                    mEtBankView.setSelection(sb.length());
                }
                // Any text unlocks the button and paints it blue; an empty field locks it and
                // paints it grey.
                if (mEtBankView.length() > 0) {
                    islocked = false;
                    mNextbutton.setBackground(new BitmapDrawable(null, mBitmapRectHover));
                } else if (mEtBankView.length() == 0) {
                    islocked = true;
                    mNextbutton.setBackground(new BitmapDrawable(null, mBitmapRect));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Draws the back arrow as a white chevron on a transparent 20x35 dp bitmap. The stroke is 7 px
     * and runs from the top-right corner to a point 3 dp from the left at mid-height, then back to
     * the bottom-right.
     */
    public void initReturnbutton() {
        int widthSize = CommonUtils.dpToPx(this, 20);
        int heightSize = CommonUtils.dpToPx(this, 35);
        mBitmapReturn = Bitmap.createBitmap(widthSize, heightSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmapReturn);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(7);
        canvas.drawLine(widthSize, 0, CommonUtils.dpToPx(this, 3), heightSize * 0.5f, paint);
        canvas.drawLine(CommonUtils.dpToPx(this, 3), heightSize * 0.5f, widthSize, heightSize, paint);
        canvas.save();
    }

    /**
     * Draws a grey rounded rectangle with a 10 px corner radius at the button's measured size. It
     * needs layout to have run first, since a zero size cannot make a bitmap.
     */
    public void initRoundRect() {
        int width = mNextbutton.getMeasuredWidth();
        int height = mNextbutton.getMeasuredHeight();
        mBitmapRect = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmapRect);
        Paint paint = new Paint();
        paint.setColor(mainGrey);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 10, 10, paint);
        canvas.save();
    }

    /**
     * Same shape in blue, used when the field has text and when the button is released.
     */
    public void initRoundRectHover() {
        int width = mNextbutton.getMeasuredWidth();
        int height = mNextbutton.getMeasuredHeight();
        mBitmapRectHover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmapRectHover);
        Paint paint = new Paint();
        paint.setColor(mainBlue);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 10, 10, paint);
        canvas.save();
    }

    /**
     * Builds the view tree: a light-grey vertical root holds a 50 dp black title bar (back label
     * on the left, title centered), a 50 dp white input row 30 dp below it, and a 50 dp next
     * button with 20 dp side margins.
     */
    private View initView() {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.setLayoutParams(params1);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(0xfff5f5f5);

        LinearLayout.LayoutParams lpfix1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dpToPx(this, 50));
        RelativeLayout mRelativeLayout1 = new RelativeLayout(this);
        mRelativeLayout1.setLayoutParams(lpfix1);
        mRelativeLayout1.setBackgroundColor(Color.BLACK);
        mLinearLayout.addView(mRelativeLayout1);

        RelativeLayout.LayoutParams lpfixre1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lpfixre1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpfixre1.setMargins(CommonUtils.dpToPx(this, 20), 0, 0, 0);
        mReturnTextView = new TextView(this);
        mReturnTextView.setText("返回");
        mReturnTextView.setTextColor(Color.WHITE);
        mReturnTextView.setTextSize(18);
        mReturnTextView.setGravity(Gravity.CENTER);
        mRelativeLayout1.addView(mReturnTextView, lpfixre1);

        RelativeLayout.LayoutParams lpfixre2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lpfixre2.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView mTextView = new TextView(this);
        mTextView.setText("输入卡号");
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(20);
        mTextView.setGravity(Gravity.CENTER);
        mRelativeLayout1.addView(mTextView, lpfixre2);

        LinearLayout.LayoutParams lpfix2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dpToPx(this, 50));
        lpfix2.setMargins(0, CommonUtils.dpToPx(this, 30), 0, 0);
        LinearLayout mLinearLayout2 = new LinearLayout(this);
        mLinearLayout2.setLayoutParams(params1);
        mLinearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        mLinearLayout2.setBackgroundColor(Color.WHITE);
        mLinearLayout2.setGravity(Gravity.CENTER);
        mLinearLayout.addView(mLinearLayout2, lpfix2);

        // Weights 1 and 3 give the label a quarter and the field three quarters of the row width
        // left after margins.
        LinearLayout.LayoutParams lpfixweight1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        lpfixweight1.setMargins(CommonUtils.dpToPx(this, 10), 0, 0, 0);
        TextView mTextView2 = new TextView(this);
        mTextView2.setBackgroundColor(Color.WHITE);
        mTextView2.setText("银行卡号");
        mTextView2.setTextSize(18);
        mTextView2.setTextColor(Color.BLACK);
        mTextView2.setGravity(Gravity.CENTER);
        mLinearLayout2.addView(mTextView2, lpfixweight1);

        LinearLayout.LayoutParams lpfixweight2 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                3.0f);
        lpfixweight2.setMargins(CommonUtils.dpToPx(this, 10), 0, 0, 0);
        mEtBankView = new EditText(this);
        mEtBankView.setBackgroundColor(Color.WHITE);
        mEtBankView.setHint("请输入银行卡号");
        mEtBankView.setTextSize(18);
        mEtBankView.setMaxLines(1);
        // The 24-char limit also counts the spaces the watcher inserts.
        mEtBankView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        mEtBankView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mLinearLayout2.addView(mEtBankView, lpfixweight2);

        LinearLayout.LayoutParams lpfixnext = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dpToPx(this, 50));
        lpfixnext.setMargins(CommonUtils.dpToPx(this, 20), CommonUtils.dpToPx(this, 30), CommonUtils.dpToPx(this, 20),
                0);
        mNextbutton = new Button(this);
        mNextbutton.setBackgroundColor(mainBlue);
        mNextbutton.setText("下一步");
        mNextbutton.setTextColor(Color.WHITE);
        mNextbutton.setGravity(Gravity.CENTER);
        mLinearLayout.addView(mNextbutton, lpfixnext);

        return mLinearLayout;
    }
}
