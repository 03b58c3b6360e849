/*
 * Builds three platform-drawable ImageView handles: a center caret marker and left and right
 * selection ends. Each handle's touch listener turns raw screen drags into a position, snapped to
 * whole caret lines when multiline, and passes it to the linked view's selectionHandleMovedPos.
 * Placement runs on the UI thread and turns a content Y into an on-screen margin by subtracting
 * the renderer's scroll. It stores the resulting margins in the prev fields, which later drags and
 * re-showing use as their base. setupHandlesEvent must run before any handle is shown or updated,
 * since placement reads linkedView; the enable flags gate the update methods.
 */
package com.talrifen.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;

public class SelectionHandles {
    private static final String LOG_TAG = "SelectionHandles";

    /**
     * Set only by setupHandlesEvent; placement, the show paths and all three touch listeners read
     * it.
     */
    private TalrifenView linkedView;
    private ImageView selectionHandleLeft;
    private ImageView selectionHandleCenter;
    private ImageView selectionHandleRight;

    private Context context;

    /**
     * Last margins applied to the center handle, already shifted by half the handle width and by
     * the scroll, so they are screen-relative rather than content positions.
     */
    private int prevMiddleMarkerPosX = 0;
    private int prevMiddleMarkerPosY = 0;

    private int prevLeftHandlePosX = 0;
    private int prevLeftHandlePosY = 0;

    private int prevRightHandlePosX = 0;
    private int prevRightHandlePosY = 0;

    /**
     * Last position sent to the linked view during a drag; written by all three touch listeners.
     */
    private int correctX = 0;
    private int correctY = 0;

    /**
     * Measured once from the center drawable; its width also sets the horizontal offsets of the
     * left and right handles.
     */
    private int selectionHandleWidth = 0;
    private int selectionHandleHeight = 0;
    /**
     * Height of one text line, taken from the latest update call; it is the step for snapping
     * drags and stays 0 until an update method runs.
     */
    private int caretHeight = 0;

    /**
     * Shared by the three listeners; each ACTION_DOWN overwrites it, so it refers only to the drag
     * in progress.
     */
    private int firstTouchedPosY = 0;
    private int baseCenterPosY = 0;
    private int baseSelectionPosY = 0;

    /**
     * Both start false, so update calls place nothing until a caller enables them.
     */
    private boolean isEnabledSelectionHandleLeftRight;
    private boolean isEnabledSelectionHandleCenter;

    private boolean isMultiline;

    /**
     * Gravity LEFT|TOP makes leftMargin and topMargin plain offsets from the parent's top-left
     * corner, which is how placement positions the handles.
     */
    FrameLayout.LayoutParams middleLayoutParam;
    FrameLayout.LayoutParams leftLayoutParam;
    FrameLayout.LayoutParams rightLayoutParam;

    public SelectionHandles(Context context) {
        int selectionHandleLeftId = 0;
        int selectionHandleRightId = 0;
        int selectionHandleCenterId = 0;

        // The platform drawable names differ by SDK level; N and above use the mtrl_alpha set,
        // which is also the set tinted below. getIdentifier returns 0 when a name is not found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            selectionHandleLeftId = Resources.getSystem().getIdentifier("text_select_handle_left", "drawable", "android");
            selectionHandleRightId = Resources.getSystem().getIdentifier("text_select_handle_right", "drawable", "android");
            selectionHandleCenterId  =  Resources.getSystem().getIdentifier("text_select_handle_middle", "drawable", "android");
        }
        else {
            selectionHandleLeftId = Resources.getSystem().getIdentifier("text_select_handle_left_mtrl_alpha", "drawable", "android");
            selectionHandleRightId = Resources.getSystem().getIdentifier("text_select_handle_right_mtrl_alpha", "drawable", "android");
            selectionHandleCenterId  =  Resources.getSystem().getIdentifier("text_select_handle_middle_mtrl_alpha", "drawable", "android");
        }

        this.context = context;
        middleLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        middleLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

        leftLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

        rightLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;

        selectionHandleCenter = new ImageView(context);
        selectionHandleCenter.setImageResource(selectionHandleCenterId);
        selectionHandleCenter.setLayoutParams(middleLayoutParam);
        selectionHandleCenter.setScaleType(ImageView.ScaleType.MATRIX);
        // Only the center drawable is measured; the left and right handles reuse its width for
        // their offsets.
        selectionHandleWidth = selectionHandleCenter.getDrawable().getIntrinsicWidth();
        selectionHandleHeight = selectionHandleCenter.getDrawable().getIntrinsicHeight();
        Log.d(LOG_TAG, "selectionHandleHeight=" + selectionHandleHeight);
        // Handles start GONE; the hide path does not read linkedView, so it can run here, before
        // setupHandlesEvent.
        setVisibilitySelectionHandleCenter(false);

        selectionHandleLeft = new ImageView(context);
        selectionHandleLeft.setImageResource(selectionHandleLeftId);
        selectionHandleLeft.setLayoutParams(leftLayoutParam);
        selectionHandleLeft.setScaleType(ImageView.ScaleType.MATRIX);
        setVisibilitySelectionHandleLeft(false);

        selectionHandleRight = new ImageView(context);
        selectionHandleRight.setImageResource(selectionHandleRightId);
        selectionHandleRight.setLayoutParams(rightLayoutParam);
        selectionHandleRight.setScaleType(ImageView.ScaleType.MATRIX);
        setVisibilitySelectionHandleRight(false);

        // set base tint color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            selectionHandleLeft.setImageTintList(ColorStateList.valueOf(Color.BLUE));
            selectionHandleRight.setImageTintList(ColorStateList.valueOf(Color.BLUE));
            selectionHandleCenter.setImageTintList(ColorStateList.valueOf(Color.BLUE));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupHandlesEvent(TalrifenView view) {
        // Must happen before any handle is shown or updated, since the show and place paths read
        // linkedView's renderer.
        linkedView = view;
        selectionHandleCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Any in-progress composition is finished before the drag starts. The
                        // drag's vertical base is the center handle's stored on-screen top margin.
                        KeypadManager.getInstance().forceFinishIfComposing();
                        linkedView.selectionHandleCenterDragging(true);
                        baseCenterPosY = prevMiddleMarkerPosY;
                        // Raw coordinates are screen-based, so they are not affected by the handle
                        // moving under the finger.
                        firstTouchedPosY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getRawX();
                        int y = (int)event.getRawY();
                        int lines = 0;

                        // snap vertical drag to whole caret lines
                        if (isMultiline == true) {
                            if ((y - firstTouchedPosY) > caretHeight) {
                                // The division is on ints and truncates: with caretHeight 20, a
                                // drag of 45 px down gives 45 / 20 = 2, so lines = 40. A drag of
                                // exactly one caretHeight does not move a line, because the test
                                // is strictly greater than.
                                lines = (y - firstTouchedPosY) / caretHeight;
                                lines *= caretHeight;
                            } else if ((firstTouchedPosY - y) > caretHeight) {
                                lines = (firstTouchedPosY - y) / caretHeight;
                                lines *= caretHeight;
                                lines *= -1;
                            }
                        }

                        correctX = x;
                        // With baseCenterPosY 300, a snapped move of 40 and caretHeight 20,
                        // correctY = 300 + 40 - 10 = 330. X is the raw finger X with no handle
                        // offset.
                        correctY = baseCenterPosY + lines - (caretHeight / 2);

                        linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_MIDDLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    // Falls through with ACTION_UP, so a cancel or any other action also ends the
                    // dragging state.
                    default:
                        linkedView.selectionHandleCenterDragging(false);
                        break;
                }

                // Returning true consumes ACTION_DOWN, which is what makes the later MOVE and UP
                // events arrive at this listener.
                return true;
            }
        });

        selectionHandleLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // baseSelectionPosY and firstTouchedPosY are shared with the right handle;
                        // each DOWN re-seeds them from the touched handle's own stored top margin.
                        baseSelectionPosY = prevLeftHandlePosY;
                        firstTouchedPosY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getRawX();
                        int y = (int)event.getRawY();
                        int lines = 0;

                        if (isMultiline == true) {
                            if ((y - firstTouchedPosY) > caretHeight) {
                                lines = (y - firstTouchedPosY) / caretHeight;
                                lines *= caretHeight;
                            } else if ((firstTouchedPosY - y) > caretHeight) {
                                lines = (firstTouchedPosY - y) / caretHeight;
                                lines *= caretHeight;
                                lines *= -1;
                            }
                        }

                        // Shifts the finger X right by a quarter handle width; with width 48 the
                        // reported X is x + 12.
                        correctX = x + (selectionHandleWidth / 4);
                        correctY = baseSelectionPosY + lines - (caretHeight / 2);

                        linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_LEFF);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting a left or right handle reopens the clipboard menu and carries
                        // over the current menu's password flag. The center handle instead only
                        // clears its dragging state.
                        linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        selectionHandleRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        baseSelectionPosY = prevRightHandlePosY;
                        firstTouchedPosY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getRawX();
                        int y = (int)event.getRawY();
                        int lines = 0;

                        if (isMultiline == true) {
                            if ((y - firstTouchedPosY) > caretHeight) {
                                lines = (y - firstTouchedPosY) / caretHeight;
                                lines *= caretHeight;
                            } else if ((firstTouchedPosY - y) > caretHeight) {
                                lines = (firstTouchedPosY - y) / caretHeight;
                                lines *= caretHeight;
                                lines *= -1;
                            }
                        }

                        // Mirror of the left handle: with width 48 the reported X is x - 12.
                        correctX = x - (selectionHandleWidth / 4);
                        correctY = baseSelectionPosY + lines - (caretHeight / 2);

                        linkedView.selectionHandleMovedPos(correctX, correctY, Constant.SELECTION_HANDLE_RIGHT);
                        break;
                    case MotionEvent.ACTION_UP:
                        linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

    /**
     * A touch down on the parent hides and disables the center handle. Touch up only re-enables
     * it, so it reappears on the next updateMiddleMarker call.
     */
    public void parentEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isEnabledSelectionHandleCenter = false;
                setVisibilitySelectionHandleCenter(false);
                break;
            case MotionEvent.ACTION_UP:
                isEnabledSelectionHandleCenter = true;
                break;
            default:
                break;
        }
    }

    public ImageView getSelectionHandleCenter() {
        return selectionHandleCenter;
    }

    public ImageView getSelectionHandleLeft() { return selectionHandleLeft; }

    public ImageView getSelectionHandleRight() { return selectionHandleRight; }

    private void setPosSelectionHandleCenter(final int caretPosX, final int caretPosY) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The constructor sets this field, so it is null only if cleared elsewhere; the
                // handle's current params are then used.
                if (middleLayoutParam == null)
                    middleLayoutParam = (FrameLayout.LayoutParams)selectionHandleCenter.getLayoutParams();
                int scrollY = linkedView.getRenderer().getScrollY();

                // Centers the handle on the caret. With caretPosX 200 and width 48, leftMargin is
                // 176. caretPosY is a content coordinate, turned into screen space by subtracting
                // the scroll.
                middleLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 2);
                middleLayoutParam.topMargin = caretPosY - scrollY;
                selectionHandleCenter.setLayoutParams(middleLayoutParam);

                // Stored values equal the margins just applied; drags and re-showing start from
                // them.
                prevMiddleMarkerPosX = caretPosX - (selectionHandleWidth / 2);
                prevMiddleMarkerPosY = caretPosY - scrollY;

                if (selectionHandleCenter.getVisibility() != View.VISIBLE)
                    selectionHandleCenter.setVisibility(View.VISIBLE);

                // Keeps the handle drawn above sibling views added later.
                selectionHandleCenter.bringToFront();
            }
        });
    }

    private void setPosSelectionHandleLeft(final int leftX, final int leftY) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftLayoutParam == null)
                    leftLayoutParam = (FrameLayout.LayoutParams)selectionHandleLeft.getLayoutParams();

                int scrollY = linkedView.getRenderer().getScrollY();

                // The left handle sits three quarters of its width to the left of leftX. Integer
                // division rounds first: with width 50, 50 / 4 = 12 and 12 * 3 = 36.
                leftLayoutParam.leftMargin = leftX - (selectionHandleWidth / 4) * 3;
                leftLayoutParam.topMargin = leftY - scrollY;
                selectionHandleLeft.setLayoutParams(leftLayoutParam);

                prevLeftHandlePosX = leftX - (selectionHandleWidth / 4) * 3;
                prevLeftHandlePosY = leftY - scrollY;

                if (selectionHandleLeft.getVisibility() != View.VISIBLE)
                    selectionHandleLeft.setVisibility(View.VISIBLE);

                selectionHandleLeft.bringToFront();
            }
        });
    }

    private void setPosSelectionHandleRight(final int rightX, final int rightY) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rightLayoutParam == null)
                    rightLayoutParam = (FrameLayout.LayoutParams)selectionHandleRight.getLayoutParams();

                int scrollY = linkedView.getRenderer().getScrollY();

                // The right handle sits a quarter width left of rightX, the mirror of the left
                // handle's offset.
                rightLayoutParam.leftMargin = rightX - (selectionHandleWidth / 4);
                rightLayoutParam.topMargin = rightY - scrollY;
                selectionHandleRight.setLayoutParams(rightLayoutParam);

                prevRightHandlePosX = rightX - (selectionHandleWidth / 4);
                prevRightHandlePosY = rightY - scrollY;

                if (selectionHandleRight.getVisibility() != View.VISIBLE)
                    selectionHandleRight.setVisibility(View.VISIBLE);

                selectionHandleRight.bringToFront();
            }
        });
    }

    /**
     * Showing re-runs placement from the stored margins, with the width and scroll offsets added
     * back so that placement takes them off once. Hiding uses GONE, so the handle takes no layout
     * space.
     */
    public void setVisibilitySelectionHandleCenter(boolean visibility) {
        if (visibility == true) {
            setPosSelectionHandleCenter(prevMiddleMarkerPosX + (selectionHandleWidth / 2), prevMiddleMarkerPosY + linkedView.getRenderer().getScrollY());
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectionHandleCenter.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same scheme as the center handle: the three-quarter-width and scroll offsets are added back
     * so placement removes them once.
     */
    public void setVisibilitySelectionHandleLeft(boolean visibility) {
        if (visibility == true) {
            setPosSelectionHandleLeft(prevLeftHandlePosX + (selectionHandleWidth / 4) * 3, prevLeftHandlePosY + linkedView.getRenderer().getScrollY());
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectionHandleLeft.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same scheme, adding back the quarter-width offset used by right-handle placement.
     */
    public void setVisibilitySelectionHandleRight(boolean visibility) {
        if (visibility == true) {
            setPosSelectionHandleRight(prevRightHandlePosX + (selectionHandleWidth / 4), prevRightHandlePosY + linkedView.getRenderer().getScrollY());
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectionHandleRight.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Compares against the center handle's stored margins, after half-width and scroll removal, so
     * the arguments must be in that same adjusted form to count as unchanged.
     */
    public boolean isChangedMarkerPos(int caretPosX, int caretPosY) {
        if ((prevMiddleMarkerPosX != caretPosX) || (prevMiddleMarkerPosY != caretPosY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing while the center handle is disabled, e.g. between a parent touch down and up.
     * When it does run, it saves the line height and multiline flag used by drag snapping.
     */
    public void updateMiddleMarker(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline) {
        if (isEnabledSelectionHandleCenter) {
            this.caretHeight = caretHeight;
            this.isMultiline = isMultiline;

            setPosSelectionHandleCenter(caretPosX, caretPosY);
        }
    }

    /**
     * The center handle is hidden whenever it is visible, even if left/right handles are disabled;
     * only the left/right placement depends on the flag.
     */
    public void updateSelectionHandle(int leftX, int leftY, int rightX, int rightY, int caretHeight, boolean isMultiline) {
        if (getSelectionHandleCenter().getVisibility() == View.VISIBLE) {
            setVisibilitySelectionHandleCenter(false);
        }

        if (isEnabledSelectionHandleLeftRight) {
            this.caretHeight = caretHeight;
            this.isMultiline = isMultiline;

            setPosSelectionHandleLeft(leftX, leftY);
            setPosSelectionHandleRight(rightX, rightY);
        }
    }

    public void setEnableSelectionHandleCenter(boolean enable) {
        isEnabledSelectionHandleCenter = enable;
    }

    public void setEnableSelectionHandleLeftRight(boolean enable) {
        isEnabledSelectionHandleLeftRight = enable;
    }

    /**
     * Reports only the left/right flag; the center handle has its own getter below.
     */
    public boolean isEnabledSelectionHandle() {
        return isEnabledSelectionHandleLeftRight;
    }

    public boolean isEnabledCenterHandle() {
        return isEnabledSelectionHandleCenter;
    }

    /**
     * Returns the height saved by the most recent update call that ran, or 0 before any.
     */
    public int getCaretHeight() {
        return caretHeight;
    }

    public int getSelectionHandleHeight() {
        return selectionHandleHeight;
    }
}
