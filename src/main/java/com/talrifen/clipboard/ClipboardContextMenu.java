/*
 * Offers copy, cut, paste and select-all for a linked view, and reads and writes the system
 * clipboard. A show call records the selection, password and clipboard-restriction flags, then
 * builds the menu in one of two forms. If a "clipboard_view" layout resource exists, a QuickAction
 * popup is used; otherwise an AlertDialog list is used. Either form lists its items from those
 * flags and from whether the clipboard holds data, and sends the chosen command to
 * linkedView.clipboardAction. The isShow flag is set on show and cleared by click, dismiss, back
 * and cancel callbacks, and it blocks a second show while a menu is up.
 */
package com.talrifen.clipboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Constant;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindowManager;

import java.util.ArrayList;

/*
 * ContextMenu 관련 Class
 */
public class ClipboardContextMenu {
    
    /**
     * Static, so every instance shares the context passed to the most recent constructor.
     */
    private static Context mContext;
    private final TalrifenView linkedView;
    private QuickAction          mQuickAction;
    /**
     * Holds the text last passed to setClipdata; menu clicks and dismissal reset it to an empty
     * string.
     */
    private String              mSelectedText  = "";
    private boolean             isShow         = false;
    private boolean             isPassword     = false;
    private boolean             isSelected     = false;
    private boolean             isPreventClipboard = false;

    /**
     * Action ids attached to QuickAction items so the click listener can tell which command was
     * picked.
     */
    private static final int ID_COPY      = 1;
    private static final int ID_CUT       = 2;
    private static final int ID_PASTE     = 3;
    private static final int ID_SELECTALL = 4;

    public ClipboardContextMenu(Context context, TalrifenView linkedView) {
        ClipboardContextMenu.mContext = context;
        this.linkedView = linkedView;
    }

    /**
     * Only this overload updates isPreventClipboard; the two-argument form keeps whatever value an
     * earlier call left.
     */
    public void show(boolean isSelected, boolean isPassword, boolean isPreventClipboard) {
        if (isVisible()) return;

        this.isPreventClipboard = isPreventClipboard;
        show(isSelected, isPassword);
    }
    public void show(boolean isSelected, boolean isPassword) {
        if (isVisible()) return;

        this.isPassword = isPassword;
        this.isSelected = isSelected;

        int resID;
        // getIdentifier returns 0 when the layout is absent from the app package, which selects
        // the dialog fallback.
        resID = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());

        if(resID != 0) {
            showQuickactionUI();
        } else {
            showContextMenuUI();
        }
    }

    private void showQuickactionUI() {
        // A new QuickAction is built on every show, so its items always match the current flags
        // and clipboard content.
        final QuickAction quickAction = new QuickAction(mContext);

        for (final ActionItem actionItem : getClipboardActionItem()) {
            quickAction.addActionItem(actionItem);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                if (actionId == ID_CUT) {   // 잘라내기
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_CUT, 0);
                } else if(actionId == ID_PASTE) {   // 붙여넣기
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_PASTE, 0);
                } else if(actionId == ID_SELECTALL) {   // 모두 선택
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_SELECTALL, 0);
                } else if(actionId == ID_COPY){
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_COPY, 0);
                    // After a copy from the popup, the native selection is also cancelled; the
                    // dialog path does not do this.
                    linkedView.nativeCancelSelectionText();
                }

                mSelectedText = "";
                isShow = false;

            }});

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSelectedText = "";
                isShow = false;
            }
        });

        if(isShow) {
            close();
        }

        // Places the popup above the selection handle when there is room and below it otherwise,
        // measured against the view's scroll offset.
        calcPositionY(quickAction);

        quickAction.show((View)TalrifenWindowManager.getInstance().getFocusedWindow());
        // Kept so close() can dismiss this popup later; the dialog path never sets it.
        mQuickAction = quickAction;

        isShow = true;
    }

    private void showContextMenuUI() {

        final String items[] = getClipboardStringItem().toArray(new String[getClipboardStringItem().size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The dialog reports only a position, so the tapped label is compared
                // case-insensitively with each localized resource string to recover the command.
                if (items[id].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("copy"))) { // 복사
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_COPY, 0);
                } else if (items[id].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("paste"))) { // 붙여넣기
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_PASTE, 0);
                } else if (items[id].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("cut"))) { // 잘라내기
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_CUT, 0);
                } else if (items[id].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("selectall"))) { // 전체선택
                    linkedView.clipboardAction(Constant.CY_EDIT_CONTEXTMENU_SELECTALL, 0);
                }

                mSelectedText = "";
                isShow = false;
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Acts only on the key release of an uncancelled back press; returning true
                    // consumes it, and every other key falls through with false.
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        isShow = false;

                        dialog.dismiss();
                        return true;
                    }
                }

                return false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                isShow = false;
            }
        });
        builder.create();
        builder.show();

        isShow = true;
    }

    /**
     * Builds the labels for the dialog form. For example, a password field with text on the
     * clipboard yields paste and select all; with no selection and an empty clipboard only select
     * all remains.
     */
    private ArrayList<String> getClipboardStringItem() {
        ArrayList<String> items = new ArrayList<String>();

        ResourceUtils resourceUtils = ResourceUtils.getInstance();

        if (isPreventClipboard == false && isPassword == false && isSelected == true) { // 클립보드 제한이 없고 암호입력 Component가 아니며 선택된 경우 복사/잘라내기 Menu Item 추가
            items.add(resourceUtils.getStringFromResourceName("copy"));
            items.add(resourceUtils.getStringFromResourceName("cut"));
        }

        if (getClipdata().length() > 0) {
            items.add(resourceUtils.getStringFromResourceName("paste"));
        }

        items.add(resourceUtils.getStringFromResourceName("selectall"));

        return items;
    }

    /**
     * Same rules as getClipboardStringItem, but each label is paired with an ID_* value for the
     * popup's click listener.
     */
    private ArrayList<ActionItem> getClipboardActionItem() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        ResourceUtils resourceUtils = ResourceUtils.getInstance();

        // Copy and cut are offered only when clipboard use is allowed, the field is not a password
        // and some text is selected.
        if (isPreventClipboard == false && isPassword == false && isSelected == true) { // 클립보드 제한이 없고 암호입력 Component가 아니며 선택된 경우 복사/잘라내기 Menu Item 추가
            items.add(new ActionItem(ID_COPY, resourceUtils.getStringFromResourceName("copy")));
            items.add(new ActionItem(ID_CUT, resourceUtils.getStringFromResourceName("cut")));
        }

        if (getClipdata().length() > 0) {
            items.add(new ActionItem(ID_PASTE, resourceUtils.getStringFromResourceName("paste")));
        }

        items.add(new ActionItem(ID_SELECTALL, resourceUtils.getStringFromResourceName("selectall")));

        return items;
    }

    /* 클립보드 데이터 반환 */
    public String getClipdata() {
        // Stays empty when the clipboard has no data or no readable form, and callers treat length
        // 0 as "nothing to paste".
        String clipText = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                // Only the first item of the primary clip is read, checked in this order: plain
                // text, then URI, then intent, then HTML text.
                android.content.ClipData.Item item = clip.getItemAt(0);
                if (item.getText() != null) {
                    clipText = item.getText().toString(); // 일반 텍스트값이 있는 경우
                } else if (item.getUri() != null) {
                    clipText = item.getUri().toString(); // URI 정보가 있는 경우
                } else if (item.getIntent() != null) {
                    clipText = item.getIntent().toString(); // Intent 정보가 있는 경우
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && item.getHtmlText() != null) {
                    clipText = item.getHtmlText(); // html 형식 텍스트가 있는 경우
                }
            }
        } else {
            // Older devices only have the text-only clipboard service.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) {
                clipText = clipboard.getText().toString();
            }
        }
        return clipText;
    }

    /* 클립보드에 데이터 등록 */
    public void setClipdata(String selectedText) {
        this.mSelectedText = selectedText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // Stored as a plain-text clip with the label "text", replacing the previous primary
            // clip.
            android.content.ClipData clipData = android.content.ClipData.newPlainText("text", mSelectedText);
            clipboard.setPrimaryClip(clipData);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(mSelectedText);
        }
    }

    public boolean isVisible() {
        return isShow;
    }

    public void close() {
        // Only a QuickAction can be closed here, and isShow is not reset by this method itself.
        if(mQuickAction == null)
            return;

        mQuickAction.dismiss();
        mQuickAction = null;
    }

    /**
     * With the left handle visible at top 500, caret height 40, popup height 100 and scroll 0: 500
     * - 40 - 120 = 340. If the task bar size is 150, 340 is returned. With a handle top of 200,
     * the result is 40, which is not above 150, so the handle's bottom + 120 - scroll is used.
     */
    private int calcPositionY(QuickAction quickAction) {
        int nOffsetY = linkedView.getRenderer().getScrollY();
        int nQuickActionHeight = quickAction.getHeight();
        int nCaretHeight = linkedView.getSelectionHandles().getCaretHeight();

        //상태바크기 + 액션바크기
        int nTaskBarSize = SystemManager.getTaskBarSize();

        int nTop = 0;

        // The left selection handle is the anchor when it is shown; otherwise the center (caret)
        // handle is used.
        if (linkedView.getSelectionHandleLeft().getVisibility() == View.VISIBLE)
            nTop = linkedView.getSelectionHandleLeft().getTop() - nCaretHeight - (int) (1.2 * nQuickActionHeight);
        else
            nTop = linkedView.getSelectionHandleCenter().getTop() - nCaretHeight - (int) (1.2 * nQuickActionHeight);

        nTop -= nOffsetY;

        // The value must lie below the status and action bars; otherwise the popup is moved under
        // the handle.
        if(nTop > nTaskBarSize) //상태바크기 + 액션바크기
            return nTop;

        if (linkedView.getSelectionHandleLeft().getVisibility() == View.VISIBLE)
            nTop = linkedView.getSelectionHandleLeft().getBottom() + (int) (1.2 * nQuickActionHeight);
        else
            nTop = linkedView.getSelectionHandleCenter().getBottom() + (int) (1.2 * nQuickActionHeight);

        nTop -= nOffsetY;

        return nTop;

    }

    public boolean isPassword() {
        return isPassword;
    }

    /**
     * The next show call overwrites this value with its own isPassword argument.
     */
    public void setPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }
    
}
