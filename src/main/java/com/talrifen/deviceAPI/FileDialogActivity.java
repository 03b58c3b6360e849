/*
 * Runs a file chooser, built in code, for opening one or several files, saving under a typed name
 * or picking a folder, and reports the outcome to native code as a JSON "_onclose" event through
 * Native.SendDeviceEvent. onCreate builds the views, then init reads the mode, title, start path
 * and filter string from the Intent, parses the filters, lists the start folder and prunes it by
 * filter. Listings live in two parallel lists, display names and full paths, indexed by row;
 * getFile rebuilds both and filterStart prunes both. The current folder is shown as a "/home/" or
 * "/sd_card/" label that Pathchange and PathChangeReal convert to and from real paths.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Native;
import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDialogActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG = "FileDialogActivity";

    /**
     * Static, so its value is shared by every instance of the screen; only init writes it, setting
     * it true in SAVE mode. While true, each item click stores the tapped full path in
     * fileEditPath.
     */
    private static boolean textviewEditMode = false;   //SAVE mode일때 filename을 editbox에 set 해주는 역할 
    /**
     * True only in SELFOLDER mode; getFile then lists directories alone, and the Send button
     * returns the folder named by the path label.
     */
    private boolean selFolder = false;      //Folder선택 가능(open,save,multi->false , selectfolder->true)
    /**
     * Read from the Intent, true when absent. When true, Save adds the current filter's extension
     * to a name that has no dot or ends in a dot.
     */
    private boolean defaultextension;
    /**
     * Written by fileClickOnTouchListener on each touch and read in onItemClick, which runs after
     * the touch events of the same tap. True means the tap landed in the right-edge band, so a
     * folder that has subfolders is selected instead of entered.
     */
    private boolean bRightEdge = false;         //selectfolder의 경우 directory에서 오른쪽 column click시 해당 path재설정위해서

    /**
     * Dialog mode from the Intent extra "constOpenMode", compared against FileDialog.LOAD, SAVE,
     * MULTILOAD and SELFOLDER; it is 0 when the extra is missing.
     */
    private int constOpenMode;
    /**
     * Index into filterArrayList and filterArrayListCopy; it starts from the Intent, is replaced
     * by the popup choice, and Save uses it to pick the extension to append.
     */
    private int filterindex;                 //filter combobox index
    /**
     * Row layout resource given to FileDialogAdapter; init swaps in the single-choice or
     * multiple-choice dialog row before the adapter is created, so the layout is fixed once init
     * has run.
     */
    private int listViewMode = android.R.layout.simple_list_item_1;             //for FileDialogAdapter 

    private Button m_btSend, m_btCanel, m_btFolderup, m_btUserapp, m_btSdcard, m_btFilter;
    private TextView m_tvTitle, m_tvMoveLabel, m_tvPathLabel, m_tvFilterLabel;
    private EditText m_edtFileName;
    private ListView m_fileListView;

    /**
     * Name of the last tapped row, or "" after a reset. Save compares the typed name against it to
     * decide whether to ask before replacing.
     */
    private String strListName = "";
    /**
     * Display label of the current filter, set by setFilter and by the filter popup.
     */
    private String strFilterList = "";
    public String getListName() {
        return strListName;
    }
    public String getStrFilterList() {
        return strFilterList;
    }

    /**
     * Current filter pattern, such as "txt" or "*", set by setFilter and filterStart; each folder
     * change reapplies it so the new listing is pruned the same way.
     */
    private String saveFilter = "";
    /**
     * Initial file name from the Intent; SAVE mode puts it back in the edit box whenever the
     * folder changes through the Up, SD card or home buttons.
     */
    private String saveFileName = "";
    /**
     * filePath is the real folder last passed to getFile, filter is the raw filter string from the
     * Intent, and fileEditPath is the full target path built for Save.
     */
    private String filePath, filter, fileEditPath;

    /**
     * Names toggled on and off by taps in MULTILOAD mode; cleared on folder, filter or dialog
     * changes. The files sent on Send come from the list's checked ids.
     */
    private ArrayList<String> listNameArrayList = new ArrayList<String>();
    /**
     * Extension patterns parsed from the filter string, one per filter and aligned by index with
     * the labels in filterArrayListCopy.
     */
    private ArrayList<String> filterArrayList = new ArrayList<String>();
    private ArrayList<String> filterArrayListCopy = new ArrayList<String>();
    /**
     * Display names for the rows, directories ending in "/"; the adapter is built over this same
     * list object, so changes show after notifyDataSetChanged.
     */
    private ArrayList<String> fileListArray = new ArrayList<String>();
    /**
     * Full path for the row at the same index in fileListArray. Click handling and sendJson read
     * it by row position, so every add or remove must touch both lists together.
     */
    private ArrayList<String> filelistPath = new ArrayList<String>();

    private FileDialogAdapter m_fileda;
    private FileDialogFilterAdapter m_filedafilter;

    private PopupWindow filterPopup;

    private LinearLayout m_rootLiLayout;
    private LinearLayout m_linearTop;
    private LinearLayout m_linearMovelabel;
    private LinearLayout m_linearPathlabel;
    private LinearLayout m_linearCenter;
    private LinearLayout m_filterLinear;
    private LinearLayout m_editboxLinear;

    /**
     * Object id from the Intent; static, and passed as the first argument of every
     * Native.SendDeviceEvent call in this class.
     */
    public static String _id = null;

    public ArrayList<String> getListNameArrayList() {
        return listNameArrayList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // layoutStart creates m_rootLiLayout and every child view, so it must run before
        // setContentView; init wires listeners and reads the Intent, so it needs those views to
        // exist.
        layoutStart();
        setContentView(m_rootLiLayout);
        init();
    }

    @SuppressWarnings("deprecation")
    private void layoutStart() {

        // Shared by the bars: full width, height of their content. paramsTop adds weight 1 so a
        // label takes the width left over beside the fixed-width buttons.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams paramsTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        /* top */
        // Title upper bar
        m_tvTitle = new TextView(this);
        m_tvTitle.setPaintFlags(m_tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        m_tvTitle.setTextColor(Color.BLACK);
        m_tvTitle.setGravity(Gravity.CENTER);
        m_tvTitle.setLayoutParams(paramsTop);

        // Save button
        m_btSend = new Button(this);
        // The caption is looked up by resource name at runtime through getIdentifier and set as a
        // string resource id; the other captions work the same way.
        m_btSend.setText(getResources().getIdentifier("fd_ok", "string", getPackageName()));
        m_btSend.setTextSize(13.0f);
        m_btSend.setWidth(100);

        // Cancel button
        m_btCanel = new Button(this);
        m_btCanel.setText(getResources().getIdentifier("fd_cancel", "string", getPackageName()));
        m_btCanel.setTextSize(13.0f);
        m_btCanel.setWidth(100);

        // Layout
        m_linearTop = new LinearLayout(this);
        m_linearTop.setLayoutParams(layoutParams);
        m_linearTop.setBackgroundColor(Color.parseColor("#808080"));
        m_linearTop.setGravity(Gravity.CENTER);
        m_linearTop.addView(m_btCanel);
        m_linearTop.addView(m_tvTitle);
        m_linearTop.addView(m_btSend);

        /* move label */
        m_tvMoveLabel = new TextView(this);
        m_tvMoveLabel.setPaintFlags(m_tvMoveLabel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG );
        m_tvMoveLabel.setText(getResources().getIdentifier("move", "string", getPackageName()));
        m_tvMoveLabel.setTextColor(Color.BLACK);
        m_tvMoveLabel.setGravity(Gravity.CENTER);
        m_tvMoveLabel.setLayoutParams(paramsTop);

        m_btFolderup = new Button(this);
        m_btFolderup.setText(getResources().getIdentifier("upper", "string", getPackageName()));
        m_btFolderup.setTextSize(13.0f);
        m_btFolderup.setWidth(130);

        m_btUserapp = new Button(this);
        m_btUserapp.setText(getResources().getIdentifier("home", "string", getPackageName()));
        m_btUserapp.setTextSize(13.0f);
        m_btUserapp.setWidth(130);

        m_btSdcard = new Button(this);
        // Unlike the other buttons, this caption is a literal rather than a string resource.
        m_btSdcard.setText("SD_CARD");
        m_btSdcard.setTextSize(13.0f);
        m_btSdcard.setWidth(130);

        m_linearMovelabel = new LinearLayout(this);
        m_linearMovelabel.setLayoutParams(layoutParams);
        m_linearMovelabel.setBackgroundColor(Color.parseColor("#A0A0A0"));
        m_linearMovelabel.setGravity(Gravity.CENTER);
        m_linearMovelabel.addView(m_tvMoveLabel);
        m_linearMovelabel.addView(m_btFolderup);
        m_linearMovelabel.addView(m_btUserapp);
        m_linearMovelabel.addView(m_btSdcard);

        /* path label */
        m_tvPathLabel = new TextView(this);
        // A marquee only scrolls on single-line text in a selected view, hence the next two calls.
        m_tvPathLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        m_tvPathLabel.setSingleLine(true);
        m_tvPathLabel.setSelected(true);
        m_tvPathLabel.setTextSize(14.0f);
        m_tvPathLabel.setTextColor(Color.BLACK);
        m_tvPathLabel.setGravity(Gravity.LEFT);
        m_tvPathLabel.setLayoutParams(paramsTop);

        m_linearPathlabel = new LinearLayout(this);
        m_linearPathlabel.setLayoutParams(layoutParams);
        m_linearPathlabel.setBackgroundColor(Color.parseColor("#BEBEBE"));
        m_linearPathlabel.addView(m_tvPathLabel);

        /* center */
        m_linearCenter = new LinearLayout(this);
        // Weight 3 with match-parent height; it is the only weighted child of the vertical root,
        // so the list area takes the height the bars leave.
        ViewGroup.LayoutParams paramsCenter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 3);

        m_linearCenter.setLayoutParams(paramsCenter);

        // file dialog
        m_fileListView = new ListView(this);
        m_fileListView.setLayoutParams(layoutParams);
        // Rows do not take focus, so taps reach the list's own item click handling.
        m_fileListView.setItemsCanFocus(false);
        m_fileListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The touch listener sees a tap's touch events before the item click fires, which lets it
        // set bRightEdge in time for that click.
        m_fileListView.setOnItemClickListener(fileClickListener);
        m_fileListView.setOnTouchListener(fileClickOnTouchListener);
        m_linearCenter.addView(m_fileListView);

        /* Filter */
        m_tvFilterLabel = new TextView(this);
        m_tvFilterLabel.setTextSize(20.0f);
        m_tvFilterLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        m_tvFilterLabel.setSingleLine(true);
        m_tvFilterLabel.setSelected(true);
        m_tvFilterLabel.setTextColor(Color.BLACK);
        m_tvFilterLabel.setGravity(Gravity.CENTER);
        m_tvFilterLabel.setLayoutParams(paramsTop);

        m_btFilter = new Button(this);
        m_btFilter.setText(getResources().getIdentifier("filter", "string", getPackageName()));
        m_btFilter.setGravity(Gravity.CENTER);
        m_btFilter.setTextSize(13.0f);
        m_btFilter.setWidth(120);

        m_filterLinear = new LinearLayout(this);
        m_filterLinear.setLayoutParams(layoutParams);
        m_filterLinear.setBackgroundColor(Color.parseColor("#808080"));
        m_filterLinear.setGravity(Gravity.CENTER);
        m_filterLinear.addView(m_tvFilterLabel);
        m_filterLinear.addView(m_btFilter);

        /* edit box */
        m_edtFileName = new EditText(this);
        m_edtFileName.setSingleLine(true); // single line of input
        m_edtFileName.setSelected(true);
        m_edtFileName.setTextSize(13.0f);
        m_edtFileName.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams paramsBottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        m_edtFileName.setLayoutParams(paramsBottom);
        m_edtFileName.setHint("Save Filename");

        m_editboxLinear = new LinearLayout(this);
        m_editboxLinear.setLayoutParams(layoutParams);
        m_editboxLinear.addView(m_edtFileName);

        m_rootLiLayout = new LinearLayout(this);
        m_rootLiLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        m_rootLiLayout.setBackgroundColor(Color.WHITE);
        m_rootLiLayout.setOrientation(LinearLayout.VERTICAL);

        // Rows from top to bottom: buttons and title, navigation, path label, file list, filter
        // bar, file name box.
        m_rootLiLayout.addView(m_linearTop);
        m_rootLiLayout.addView(m_linearMovelabel);
        m_rootLiLayout.addView(m_linearPathlabel);
        m_rootLiLayout.addView(m_linearCenter);
        m_rootLiLayout.addView(m_filterLinear);
        m_rootLiLayout.addView(m_editboxLinear);
    }

    /**
     * init() function
     */
    private void init() {
        m_rootLiLayout.setFocusable(true);
        m_rootLiLayout.setFocusableInTouchMode(true);

        m_btSend.setOnClickListener(this);
        m_btCanel.setOnClickListener(this);
        m_btFolderup.setOnClickListener(this);
        m_btSdcard.setOnClickListener(this);
        m_btUserapp.setOnClickListener(this);
        // The filter button has its own listener; all other buttons go through onClick.
        m_btFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Popup_menu();
            }
        });

        m_edtFileName.setFocusable(true);

        // Intent로 전달된 값을 받아온다.
        Intent intent = getIntent();
        // Title
        m_tvTitle.setText(intent.getStringExtra("title"));
        // Init 경로
        filePath = intent.getStringExtra("filePath");
        defaultextension = intent.getBooleanExtra("defaultextension", true);

        // filter has no default and setFilter calls indexOf on it, so the Intent must supply it;
        // filterindex and constOpenMode fall back to 0.
        filter = intent.getStringExtra("filter");
        filterindex = intent.getIntExtra("filterindex", 0);
        constOpenMode = intent.getIntExtra("constOpenMode", 0);
        // save시 초기 파일명 설정
        saveFileName = intent.getStringExtra("saveFileName");
        // Kept statically in _id for every later native event.
        _id = intent.getStringExtra("objectid");

        // The starting path must lie under the TALRIFEN files folder or the external storage root,
        // or the label cannot be built.
        String label = Pathchange(filePath, true);
        m_tvPathLabel.setText(label);

        // Each mode chooses the row layout and which bottom bars show: LOAD and MULTILOAD hide the
        // name box, SELFOLDER hides both the name box and the filter bar, SAVE keeps both.
        if(constOpenMode == FileDialog.LOAD){            
        // FileDialog.LOAD(열기)의 경우 저장 EditBox숨기기
        	listViewMode = android.R.layout.select_dialog_singlechoice;
            m_editboxLinear.setVisibility(View.GONE);
        }
        else if(constOpenMode == FileDialog.SAVE){
        // FileDialog.SAVE(저장)의 경우 저장 EditBox보이기
        	m_edtFileName.setFocusable(true);
            // Next, fileEditPath joins filePath and saveFileName with no separator, so the name
            // lands right after whatever filePath ends with.
            m_edtFileName.setText(saveFileName);
            //전체경로
            fileEditPath = filePath + saveFileName;
            textviewEditMode = true;
            listViewMode = android.R.layout.select_dialog_singlechoice;
        }
        else if(constOpenMode == FileDialog.MULTILOAD){
            //FileDialog.MULTILOAD(다중열기)의 경우 
            m_fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // With multiple choice set just above, several rows stay checked and Send collects all
            // of them through getCheckItemIds.
            listViewMode = android.R.layout.select_dialog_multichoice;
            m_editboxLinear.setVisibility(View.GONE);
        }
        else if(constOpenMode == FileDialog.SELFOLDER){
            // FileDialog.SELFOLDER(폴더 선택)의 경우
        	listViewMode = android.R.layout.select_dialog_singlechoice;
            selFolder = true;
            m_editboxLinear.setVisibility(View.GONE);
            m_filterLinear.setVisibility(View.GONE);
        }

        //ListView
        m_fileda = new FileDialogAdapter(this, listViewMode, fileListArray , constOpenMode);
        m_fileListView.setAdapter(m_fileda);

        // Order matters: setFilter sets saveFilter, getFile fills both lists, and filterStart then
        // prunes them with that pattern. If the filter string has no "|", saveFilter stays "" and
        // filterStart keeps every row, since every name ends with the empty suffix.
        setFilter(filter,filterindex);
        getFile(filePath, false);
        // Right after pruning, Up is disabled: the start folder counts as the top until a folder
        // is opened.
        filterStart(saveFilter);
        //최초 파일 List시 이전 버튼 비활성화
        m_btFolderup.setEnabled(false);
    }

    /**
     * Filter Setting
     * Process to changing native filter to file dialog filter.
     * @param filter native set Filter string 
     * @param index native customed Filter string current index
     */
    private void setFilter(String filter,int index){

        String[] splitfilter = null;
        // setFilter
        if(filter.indexOf("|") >= 0)
        {
            // The string holds label and pattern pairs, so parts are read two at a time and i/2 is
            // the pair number; an odd count makes the i+1 read go past the array. For
            // "Text|*.txt|All|*.*" with index 1, labels become [Text, All], patterns [txt, *], the
            // label shows All and saveFilter is "*".
            splitfilter = filter.split("\\|");
            for(int i = 0; i < splitfilter.length; i++,i++ ){
                // AddArrayString
                filterArrayListCopy.add(splitfilter[i]);
                // AddArrayStringCopy
                int pos = splitfilter[i+1].indexOf("*.");
                // Keeps what follows the first "*.": "*.txt" gives "txt", "*.*" gives "*", and
                // "*.txt;*.pdf" gives "txt;*.pdf", whose remaining "*." part filterStart handles.
                String resultFilter = splitfilter[i+1].substring(pos+2, splitfilter[i+1].length());

                // Filter Setting
                if((i/2) == index){
                    // SetFilterName
                    m_tvFilterLabel.setText(filterArrayListCopy.get(index));
                    strFilterList = filterArrayListCopy.get(index);
                    saveFilter = resultFilter;
                }
                // AddArrayString Filtered
                filterArrayList.add(resultFilter);
            }
        }
    }

    /**
     * subDirectory Search
     * Search a directory folder.
     * @param dir  File Directory
     * @return boolean(true or false)
     */
    private boolean isDir_subFolder(File dir){

        // listFiles returns null for a file or an unreadable folder, which counts as having no
        // subfolder. In SELFOLDER mode a folder with no subfolders is selected on tap instead of
        // entered.
        File[] files = dir.listFiles();
        if(files != null){
            for(int i =0; i < files.length; i++){
                if(files[i].isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Listview select
     * @param fileName fileList(ListView) selected filename
     * @return int  select listview index
     */
    private int selList(String fileName)
    {
        // 현재 포커싱 되어있는 선택 항목(선택 항목 유지)
        int checkedItem = m_fileListView.getCheckedItemPosition();
        // In single-choice mode the list checks the tapped row before its click listener runs, so
        // checkedItem is the tapped position. getChildCount counts only row views now on screen,
        // so indexes 0 to that count minus one are unchecked, then the tapped row is checked
        // again.
        for (int i = 0; i < m_fileListView.getChildCount(); i++)
            m_fileListView.setItemChecked(i, false); // 리스트 아이템 초기화
        m_fileListView.setItemChecked(checkedItem, true);	// 선택 항목 설정(Check True)

        // Recorded for the replace check in Save.
        strListName = fileName;                 // 선택 Filename
        return checkedItem;
    }

    /**
     * FILE List Setting
     * @param _filePath search file directory
     * @param allFlag  when filePath is a file, also list its parent
     */
    private void getFile(String _filePath,boolean allFlag) { // 전체 파일을 탐색함

        // Records the folder so the filter popup and a "*" filter can list it again, then empties
        // both parallel lists before refilling them.
        filePath = _filePath;
        fileListArray.clear();
        filelistPath.clear();
        //선택한 파일
        File fileList = new File(filePath);
        // listFiles() returns null for a non-directory or an unreadable path. In that case the list
        // is left empty.
        if(null != fileList.listFiles()) {     
            if (fileList.exists()) {
                if (fileList.isDirectory()) {   
                    File[] files = fileList.listFiles();
                    for (int i = 0; i < files.length; i++) {

                        // Directories get a trailing "/" and are always listed; plain files are
                        // left out in SELFOLDER mode.
                        if (files[i].isDirectory()) {
                            fileListArray.add(files[i].getName() + "/");
                        } else if (!selFolder){

                            if (files[i].isFile()) {
                                fileListArray.add(files[i].getName());
                            }
                        }
                    }
                } else {
                    //Root파일 Add
                    fileListArray.add(fileList.getName());
                    if (allFlag) {
                        getFile(fileList.getParent(), true);
                    }
                }
            } else {
                m_edtFileName.setFocusable(true);
            }

            //listview 기존 선택 해제
            for (int i = 0; i < m_fileListView.getChildCount(); i++)
                m_fileListView.setItemChecked(i, false);

            // Natural String order is case-sensitive and counts the "/" as a character, so "B.txt"
            // sorts before "a/" and folders mix with files.
            Collections.sort(fileListArray);

            // File List Add
            for (String fileName : fileListArray) {
                // filename + path
                fileName = _filePath + "/" + fileName.replaceAll("/", "");
                // Paths are built after sorting so index i in filelistPath matches row i. The "/"
                // marker is stripped and the name joined to _filePath; java.io.File collapses a
                // doubled separator, so "/x/" plus "/a" becomes "/x/a".
                File file = new File(fileName);
                filelistPath.add(file.getPath());
            }
            
            	
        }
        // Runs even when the folder could not be read, so the emptied list is redrawn.
        m_fileda.notifyDataSetChanged();
    }

    //리스트 아이템 터치시 터치 위치 확인(for selectfolder)
    /**
     *  위치 좌표 설정(OnTouch)
     */
    View.OnTouchListener fileClickOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Coordinates are relative to the list view, and below they are compared with the
            // display width.
            int pos_x = (int)event.getX ();
            int pos_y = (int)event.getY ();

            if(constOpenMode == FileDialog.SELFOLDER)
            {
                int height = 0;
                int width = 0;
                // Newer systems report the display size through getSize; Honeycomb and older use
                // the deprecated getters.
                if(Build.VERSION_CODES.HONEYCOMB < Build.VERSION.SDK_INT) {
                    Point outSize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(outSize);
                    height = outSize.y;
                    width = outSize.x;
                }
                else
                {
                    height = getWindowManager().getDefaultDisplay().getHeight();
                    width = getWindowManager().getDefaultDisplay().getWidth();
                }

                // touch near the right edge of the screen selects the folder
                if(pos_x > width - 50 && pos_x < width + 10)
                {   
                    // The band runs from width minus 50 to width plus 10, both ends excluded: on a
                    // 1080-pixel display, x from 1031 to 1089 counts as the edge.
                    bRightEdge = true;
                }
                else
                {   
                    bRightEdge = false;
                }
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and fires its
            // item click.
            return false;
        }
    };

    // fileList 클릭 이벤트
    AdapterView.OnItemClickListener fileClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
            // The row's full path comes from filelistPath at the same position.
            String selectedPath = filelistPath.get(position);
            CheckedTextView fileNameView = (CheckedTextView) v;
            m_fileda.notifyDataSetChanged();

            // In SAVE mode every tap records the tapped path, file or folder.
            if(textviewEditMode) {
                fileEditPath = selectedPath;
            }
            File fileList = new File(selectedPath);
            Log.i(LOG_TAG,"filepath => "+selectedPath + "fileEditPath => "+fileEditPath);
            //sdcard unMount
            if (selectedPath.startsWith("/mnt/sdcard") && !availableSDCard()) {
                // Taps on paths under /mnt/sdcard are ignored while external storage is not
                // mounted.
                Log.i(LOG_TAG, "unmounted!!!");
                return;
            }

            // Three folder cases: in SELFOLDER a folder without subfolders is selected, a
            // right-edge tap selects any folder, and otherwise the folder is opened. Selecting
            // only moves the path label to that folder; the listing stays as it is.
            if (fileList.isDirectory()) { // directory
                //selectfolder(false)
                if (!(isDir_subFolder(fileList)) && constOpenMode == FileDialog.SELFOLDER)
                {
                	// selList gives the checked row, whose full path becomes the label, for
                	// example getFilesDir()+"/TALRIFEN/docs" becomes "/home/docs".
                	String label = Pathchange(filelistPath.get(selList(fileNameView.getText().toString())), true);
                	Log.i(LOG_TAG, "label=>"+label);
                    m_tvPathLabel.setText(label);
                    if(!(label.equals("/home/")) || !(label.equals("/sd_card/"))){
                        m_btFolderup.setEnabled(true);
                    }

                }
                //selectfolder(true)
                else if(bRightEdge) {
                	String label = Pathchange(filelistPath.get(selList(fileNameView.getText().toString())), true);
                	Log.i(LOG_TAG, "label=>"+label);
                    m_tvPathLabel.setText(label);
                    if(!(label.equals("/home/")) || !(label.equals("/sd_card/"))){
                        m_btFolderup.setEnabled(true);
                    }
                }
                //open, save, multi
                else {
                    // Opening a folder drops the multi-select names and the list's checks, since
                    // row positions change; the new listing is loaded further down by getFile.
                    listNameArrayList.clear();
                    
                	String label = Pathchange(selectedPath, true);
                	Log.i(LOG_TAG, "label=>"+label);
                    m_tvPathLabel.setText(label);
                    if(!(label.equals("/home/")) || !(label.equals("/sd_card/"))){
                        m_btFolderup.setEnabled(true);
                    }
                    
                    m_fileListView.clearChoices();
                }
            }
            // 단일 파일 선택
            else  if((fileList.isFile()) && constOpenMode != FileDialog.MULTILOAD ){
                // A single file tap only records the checked row and its name; the name box is
                // filled further down.
                selList(fileNameView.getText().toString());
            }
            // 다중 파일 선택
            else if(fileList.isFile() && constOpenMode == FileDialog.MULTILOAD){
                // MULTILOAD toggles the name: a second tap removes it, a first tap adds it, so the
                // list never holds the same name twice.
                boolean state = false;

                // 재터치시 listNameArrayList에서 해제 
                strListName = fileNameView.getText().toString();

                if(listNameArrayList.size()  > 0){
                    for(int i =0; i < listNameArrayList.size();i++){
                        if(strListName.equals(listNameArrayList.get(i))){
                            Log.e(LOG_TAG,"선택한 아이템 해제....");
                            state = true;
                            // 목록에서 제거
                            listNameArrayList.remove(i);
                            break;
                        }
                    }
                    if(!state){
                        listNameArrayList.add(strListName);
                    }
                }else{
                    listNameArrayList.add(strListName);
                }
            }

            //Select Folder Only isFolder == true
            if(constOpenMode == FileDialog.SELFOLDER)
            {

                // Second pass, with the same cases as above, decides what the name box shows and
                // whether the tapped folder is listed.
                if(!(isDir_subFolder(fileList)))
                {   

                    // Text after the last "/" is the folder or file name, for example
                    // ".../docs/a.txt" gives "a.txt".
                    int nPos = selectedPath.lastIndexOf("/");
                    String _filename = selectedPath.substring(nPos + 1, selectedPath.length());
                    m_edtFileName.setText(_filename);
                }
                else if(bRightEdge) {
                    int nPos = selectedPath.lastIndexOf("/");
                    String _filename = selectedPath.substring(nPos + 1, selectedPath.length());

                    m_edtFileName.setText(_filename);
                }
                else {

                    if(selFolder)
                        m_edtFileName.setText(selectedPath);
                    else
                        m_edtFileName.setText(fileNameView.getText());

                    // getParent is null only for a root path; otherwise the folder is listed and
                    // the filter reapplied. A "*" filter is skipped because filterStart would just
                    // list the folder again.
                    if (!((fileList.getParent()) == null)) {
                        getFile(selectedPath, false);
                        if(!(saveFilter.equals("*"))){
                            filterStart(saveFilter);
                        }
                    }
                }
            }
            else {
                //파일 일경우 정보 표시
                if (!(fileList.isDirectory()))
                {   
                    int nPos = selectedPath.lastIndexOf("/");
                    String _filename = selectedPath.substring(nPos + 1, selectedPath.length());
                    m_edtFileName.setText(_filename);
                }
                else {
                    if (!((fileList.getParent()) == null)) {
                        getFile(selectedPath, false);
                        if(!(saveFilter.equals("*"))){
                            filterStart(saveFilter);
                        }
                    }
                }
            }
        }
    };

    // 선택한 아이템 없이 닫기
    private void sendJsonNoItem()
    {

        // Reason 0 with empty virtualfiles and path is the result for closing with nothing chosen;
        // Cancel and an empty Send in LOAD or MULTILOAD end here, and onKeyDown builds the same
        // object for Back.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("reason", 0);
            jsonObject.put("virtualfiles", "");
            jsonObject.put("path", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
        listNameArrayList.clear();
        strListName = "";
        // onBackPressed closes the screen after the event has been sent.
        onBackPressed();

    }

    /**
     * Single-path form for SAVE and SELFOLDER, with no checked ids.
     */
    private void sendJson(int constOpenMode, String fullPath) {
        sendJson(constOpenMode, null, fullPath);
    }

    /**
     * Builds the close event: reason is the mode, virtualfiles holds one object per chosen file
     * with filename, fullpath and path in %USERAPP% or %SD_CARD% form, and path carries the folder
     * only in SELFOLDER mode.
     */
    private void sendJson(int constOpenMode, long[] checkID,String fullPath)
    {
        String _path = "";
        String _filename = "";
        int nPos = 0;


        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject.put("reason", constOpenMode);

            // Each checked id is used as a row index into filelistPath.
            if (checkID != null) {              
                for (long id : checkID) {
                    String fileFullPath = filelistPath.get((int) id);
                    // For a file at getFilesDir()+"/TALRIFEN/docs/a.txt", when that path starts
                    // with /data/, this gives filename "a.txt", fullpath "%USERAPP%docs/a.txt" and
                    // path "%USERAPP%docs".
                    nPos = fileFullPath.lastIndexOf("/");
                    _path = fileFullPath.substring(0, nPos); //경로
                    String virtualPath = "";
                    _filename = fileFullPath.substring(nPos + 1, fileFullPath.length()); //파일이름

                    JSONObject obj = new JSONObject();
                    obj.put("filename", _filename);

                    //fullPath
                    fileFullPath =Pathchange(fileFullPath,false);
                    obj.put("fullpath", fileFullPath);
                    //path
                    virtualPath =Pathchange(_path,false);
                    obj.put("path", virtualPath);

                    jsonArray.put(obj);
                }

            } else if (fullPath != null && constOpenMode == FileDialog.SAVE) {
                // SAVE sends one entry for the typed path, split the same way.
                String fileFullPath = fullPath;
                nPos = fileFullPath.lastIndexOf("/");
                _path = fileFullPath.substring(0, nPos); //경로
                String virtualPath = "";
                _filename = fileFullPath.substring(nPos + 1, fileFullPath.length()); //파일이름

                JSONObject obj = new JSONObject();
                obj.put("filename", _filename);
                //fullPath
                fileFullPath =Pathchange(fileFullPath,false);
                obj.put("fullpath", fileFullPath);

                //path
                virtualPath =Pathchange(_path,false);
                obj.put("path", virtualPath);

                jsonArray.put(obj);
            } else if (fullPath != null && constOpenMode == FileDialog.SELFOLDER) {
                _path = fullPath;
            }

            // Converted for every mode but sent only in SELFOLDER; the other modes report
            // "undefined".
            _path =Pathchange(_path,false);
            // SELFOLDER sends an empty string here instead of the array.
            jsonObject.put("virtualfiles", ((constOpenMode == FileDialog.SELFOLDER) ? "" : jsonArray));

            if (constOpenMode == FileDialog.SELFOLDER)
                jsonObject.put("path", _path);
            else
                jsonObject.put("path", "undefined");
            Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
            strListName = "";
            listNameArrayList.clear();
            // finish runs only once the event is sent; a JSONException skips both, leaving the
            // screen open.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout Popup_menu()
     * <li>Filter pop_up list</li>
     */
    private void Popup_menu() {
        // A new adapter and popup are made on each tap of the filter button, listing the filter
        // labels.
        m_filedafilter = new FileDialogFilterAdapter(this, android.R.layout.select_dialog_singlechoice,
                filterArrayListCopy); // 리스트뷰를 리턴해서 출력함

        ListView popList = new ListView(this);
        popList.setAdapter(m_filedafilter);
        popList.setCacheColorHint(Color.BLACK);
        popList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        popList.setBackgroundColor(Color.WHITE);

        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {

                CheckedTextView filterNameView = (CheckedTextView) v;
                // The folder is listed afresh first because filterStart only removes rows and
                // cannot bring back ones an earlier filter dropped.
                getFile(filePath, false);
                String indexFilter = filterArrayList.get(position); //pop 리스트 필터
                String filterLabel = filterArrayListCopy.get(position); //TextView값
                m_tvFilterLabel.setText(filterLabel);
                // Setfilter
                filterStart(indexFilter);
                strFilterList = filterNameView.getText().toString();
                filterPopup.dismiss();
               	// The chosen index also decides the extension Save appends.
               	filterindex = position;

                // Selections are cleared since the rows and their positions have changed.
                listNameArrayList.clear();
                strListName = "";
                m_fileListView.clearChoices();
            }
        });

        filterPopup = new PopupWindow(this);
        filterPopup.setTouchable(true);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is 240 dip converted to pixels; showAsDropDown's y offset of -240 shifts the
        // popup up from its default spot below the filter button.
        filterPopup.setHeight(AndroidDisplayUtils.dipToPixel(FileDialogActivity.this, 240));
        filterPopup.setContentView(popList);

        filterPopup.showAsDropDown(m_btFilter, 0, -240);

    }

    /**
     * Retrieve the list of files by filter
     * @param pattern filterString
     * Retrieve the string entered *.[txt;pdf;html;*.img] => [txt;pdf;html;img]
     * Entries that do not match are removed from fileListArray and filelistPath.
     */
    private void filterStart(String pattern) {
        //*로 바뀐(초기화 필터값 재설정)
        saveFilter = pattern;
        //전체 검색이 아닌경우(*)
        if (!(pattern.equals("*"))) {
            String name = "";
            // Walks from the end so a removal never shifts a row still to be checked; the same
            // index is removed from both lists.
            for (int size = fileListArray.size() - 1; size >= 0; size--) {
                name = fileListArray.get(size);

                String[] splitfilter = pattern.split(";");

                // Directory names end in "/", giving an index above 0, so folders always stay;
                // files give -1.
                int index = name.lastIndexOf("/");
                boolean del = false;
                boolean _del = false;

                // Each part is tested in turn, and a row goes only when del and _del are both true
                // at the end. With "txt;*.pdf", "b.jpg" fails both parts (del, then _del) and
                // goes; "a.txt" matches the first part so del stays false; "c.pdf" clears del on
                // the second part.
                for(int i = 0; i <  splitfilter.length; i++){

                    int pos = splitfilter[i].indexOf("*.");
                    String suffix = null;
                    if(pos < 0){
                        suffix = splitfilter[i];
                        // The "../" entry is never marked for removal.
                        if ((!name.endsWith(suffix) && !name.equals("../"))) {
                            del = true;
                            // With one plain part, a mismatch sets both flags, so "txt" removes
                            // "a.pdf" and keeps "a.txt".
                            if(splitfilter.length == 1){
                                _del = true;
                            }
                        } else {
                            del = false;
                        }
                    }else{
                        suffix = splitfilter[i].substring(pos + 2, splitfilter[i].length());
                        if ((!name.endsWith(suffix) && !name.equals("../"))) {
                            _del = true;
                        } else {
                            del = false;
                        }
                    }
                }
                if (index <= 0) {           //index <= 0 (directory 예외처리)
                    if (del && _del) {
                        fileListArray.remove(size);
                        filelistPath.remove(size);
                    }
                }
            }
            m_fileda.notifyDataSetChanged();
        }
        //전체 검색 경우(*)
        else if(pattern.equals("*"))
        {
            // A "*" filter lists the folder again, bringing back rows a previous filter removed.
            getFile(filePath, false);
        }
    }

    /**
     * Toast Messages Display
     * @param s Toast Message
     */
    public void ToastShow(String s) {
        // Short toast shown on the application context.
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * sdcard Check Mount
     */
    private boolean availableSDCard() {

        // Only the exact mounted state counts; storage mounted read-only reports a different state
        // and is treated as unavailable.
        String externalStorageState = Environment.getExternalStorageState();// SDCard상태값을가져옴.
        return externalStorageState.contentEquals(Environment.MEDIA_MOUNTED);      // sdcard card 사용가능
    }

    /**
     * Main click Listener
     * @param view
     */
    public void onClick(View view) {
        // Runs for every button: the box text is stripped of whitespace first, while typedName and
        // indexPos keep the text as typed.
        String typedName = m_edtFileName.getText().toString();

        //Edit box all blank remove
        m_edtFileName.setText(typedName.replaceAll("\\p{Space}", ""));

        //last '.' position
        String dot = ".";
        // indexPos is -1 when the typed name has no dot.
        int indexPos = typedName.lastIndexOf(dot);

        if (view == m_btSend) {
            final String inputTextName;

            /******************************/
            /******** FileDialog.SAVE(저장)의 경우 *********/
            /******************************/
            if (constOpenMode == FileDialog.SAVE) {
                //저장시 파일명 확인
                if (m_edtFileName.getText().toString().replaceAll("\\p{Space}", "").length() == 0) {
                    // A name that is empty after removing whitespace shows the nofilename alert
                    // and stops the send.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getResources().getIdentifier("nofilename", "string", getPackageName()));
                    alert.setPositiveButton(getResources().getIdentifier("ok", "string", getPackageName()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                    return;
                }

                //=> filename + extension 
                if (defaultextension && (indexPos == -1 || indexPos+1 == typedName.length())){
                    
                    // Reached only when the name has no dot or ends in one: with filter "txt",
                    // "a." becomes "a.txt" and "a" becomes "a.txt"; a "*" filter leaves it as
                    // typed.
                    String filterExt = filterArrayList.get(filterindex);

                    if(!filterExt.equals("*") && (indexPos+1 == typedName.length())){
                        m_edtFileName.setText(typedName + filterArrayList.get(filterindex));

                    }else if(!(filterExt.equals("*"))){
                       m_edtFileName.setText(typedName + dot + filterArrayList.get(filterindex));
                    }
                }
                // Reads the box again, so an extension added above is part of the name used below.
                inputTextName = m_edtFileName.getText().toString();

                if (!inputTextName.equals("")) {
                    //기존이름과 같은경우(strListName = 아이템클릭 listViewfilepath)
                    if (inputTextName.equals(strListName)) {
                        // A name matching the last tapped row asks first; OK builds the path from
                        // the label and sends, Cancel leaves the screen open.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage(getResources().getIdentifier("wantreplace", "string", getPackageName()));
                        alert.setPositiveButton(getResources().getIdentifier("ok", "string", getPackageName()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        //m_tvPathLabel 경로 실제파일경로로 변경
                                        String folderPath = PathChangeReal(m_tvPathLabel.getText().toString());
                                        fileEditPath = folderPath + "/" + m_edtFileName.getText().toString();

                                        sendJson(constOpenMode, fileEditPath);
                                    }
                                });
                        alert.setNegativeButton(getResources().getIdentifier("cancel", "string", getPackageName()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                        return;
                    }
                    //기존 경로가 아닌경우(다른 파일명 설정)
                    else{
                    	
                        //m_tvPathLabel 경로 실제파일경로로 변경
                        String folderPath = PathChangeReal(m_tvPathLabel.getText().toString());

                        // The target folder comes from the path label. For example, "/home/docs"
                        // with "a.txt" gives getFilesDir()+"/TALRIFEN/docs/a.txt".
                        fileEditPath = folderPath + "/" + inputTextName;
                        sendJson(constOpenMode, fileEditPath);
                    }
                }
            }

            /******************************/
            /******** FileDialog.SELFOLDER(폴더선택)의 경우 *********/
            /******************************/            
            if (selFolder)
            {
                // selFolder is true only in SELFOLDER, so this never follows a SAVE send; the
                // label's folder, turned into a real path, is the result.
                String fullPathName = m_tvPathLabel.getText().toString();
                fullPathName = PathChangeReal(fullPathName);

                if(m_fileListView.getChildCount() >= 0){
                    sendJson(constOpenMode, fullPathName);
                }
            }
            /******************************/
            /********** FileDialog.LOAD(불러오기) 및 **********/
            /*****FileDialog.MULTILOAD(다중불러오기)의 경우 *****/
            /******************************/  
            else if(constOpenMode == FileDialog.MULTILOAD || constOpenMode == FileDialog.LOAD) {
                // 체크한 아이템의 ID를 반환한다.
                long[] checkID = m_fileListView.getCheckItemIds();
                // Checked ids cover one row in LOAD and any number in MULTILOAD; with none, the
                // dialog closes as if cancelled.
                Log.d(LOG_TAG, "checkID.length : " + checkID.length);

                if(checkID.length > 0){
                    sendJson(constOpenMode, checkID, null);
                } else {
                    Log.d(LOG_TAG, "선택한 아이템이 없음..");
                    sendJsonNoItem();
                }
            }        
        }
        /******************************/
        /******** Cancel Button ********/
        /******************************/
        else if (view == m_btCanel) {
            // Closes with the empty result, reason 0.
            sendJsonNoItem();
        }
        /****************************/
        /******** Folderup Button ********/
        /****************************/
        else if (view == m_btFolderup) {

            // Going up changes the rows, so choices and multi-select names are dropped first.
            m_fileListView.clearChoices(); //listview 항목선택 삭제

            // 변수초기화
            strListName = "";
            listNameArrayList.clear();

            // Path
            String path = m_tvPathLabel.getText().toString();

            //home, sd_card 최상단 디렉토리에서 이전버튼 접기위해서
            if (!(path.equals("/home/")) && !(path.equals("/sd_card/"))) {
                // Reached only below a top label, so the label maps back to a real folder that has
                // a parent.
                String realPath = PathChangeReal(path);
                
                File fileList = new File(realPath);
                // For example, "/home/docs/sub" moves to getFilesDir()+"/TALRIFEN/docs" and shows
                // "/home/docs". Reaching a top disables the button.
                String label = Pathchange(fileList.getParent(),true);
                if(label.equals("/home/") || label.equals("/sd_card/") )
                    m_btFolderup.setEnabled(false);
                
                m_tvPathLabel.setText(label);
                // Lists the parent folder and reapplies a filter other than "*" to it.
                getFile(fileList.getParent(), false);
                //setFilter
                if (!(saveFilter.equals("*"))) {
                        filterStart(saveFilter);
                }
            } else
            {
                // The two top labels have no parent to show, so a toast is shown instead.
                Toast.makeText(getApplicationContext(), "접근할 수 없습니다", Toast.LENGTH_SHORT).show();
            }

            //save mode일경우 파일명 초기화
            if (constOpenMode == FileDialog.SAVE) {
                // SAVE mode puts the Intent's file name back after each move.
                m_edtFileName.setText(saveFileName);
            }

        }
        /*******************************/
        /******** SdCard Button ********/
        /*******************************/
        else if (view == m_btSdcard) {
            // Nothing happens while external storage is not mounted.
            if(availableSDCard()) {
                //save mode일경우 파일명 초기화
                if (constOpenMode == FileDialog.SAVE) {
                    m_edtFileName.setText(saveFileName);
                }

                m_fileListView.clearChoices(); //listview 항목선택 삭제

                // 변수초기화
                strListName = "";
                listNameArrayList.clear();

                // The storage root equals the measuring root in Pathchange, so the label is
                // "/sd_card/" and Up is disabled there.
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                Log.i(LOG_TAG, "sdcard path=>["+rootPath+"]");

                String label = Pathchange(rootPath, true);
                                                
                m_tvPathLabel.setText(label);
                m_btFolderup.setEnabled(false);     //최상단에서 선택하였을경우 up버튼 접기.
                getFile(rootPath, false);
                //Path 변경시 setFilter
                filterStart(saveFilter);
            }
        }
        /********************************/
        /******** UserApp Button ********/
        /********************************/
        else if (view == m_btUserapp) {
            //save mode일경우 파일명 초기화
            if (constOpenMode == FileDialog.SAVE) {
                m_edtFileName.setText(saveFileName);
            }

            m_fileListView.clearChoices();

            // 변수초기화
            strListName = "";
            listNameArrayList.clear();

            // The "home" root is the TALRIFEN folder under the app's private files directory.
            String rootPath = getFilesDir() + "/TALRIFEN";
            String label = Pathchange(rootPath,true);
            
            m_tvPathLabel.setText(label);
            m_btFolderup.setEnabled(false);     //최상단에서 선택하였을경우 up버튼 접기.
            // Home mirrors the SD card button with the app's own root, which maps to "/home/".
            getFile(rootPath, false);
            //Path 변경시 setFilter
            filterStart(saveFilter);
        }
    }

    //Back key onKeyDown event
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The close object is built for every key but sent only for Back.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reason", 0);
            jsonObject.put("path", "");
            jsonObject.put("virtualfiles", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
            listNameArrayList.clear();
            strListName = "";
            // Returning true keeps Back from reaching super.onKeyDown, so the event is sent once
            // per press; onBackPressed then closes the screen.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Path Routine
     * @param path file Path
     * @param pathlabel - true display label
     * @return 경로치환된 String
     * 
     * Path Setting(pathlabel true)= /home/... or /sd_card/...
     * Path Setting(pathlabel false)= %USERAPP%... or %SD_CARD%...
     */
    private String Pathchange(String path,boolean pathlabel){
        String tempPath = "";
        // A path starting with /data/ is measured against getFilesDir()+"/TALRIFEN"; anything else
        // against the external storage root.
        boolean isData =(path.startsWith("/data/"));

        if (isData) {
            tempPath = getFilesDir() + "/TALRIFEN";
        } else {
            tempPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // For a path inside the root, state is true only when the path is the root itself, which
        // gives the bare prefix; longer paths also drop the separator after the root. A path
        // shorter than the root makes substring throw.
        boolean state = path.length() <= tempPath.length();

        // With external root E, "E/Download" gives "/sd_card/Download" as a label and
        // "%SD_CARD%Download" otherwise; E alone gives "/sd_card/" or "%SD_CARD%".
        if(pathlabel){
            if(isData){
                if(state){
                    return "/home/" + path.substring(tempPath.length(), path.length());
                }
                return "/home/" + path.substring(tempPath.length() + 1, path.length());
            }
            else{
                if(state){
                    return "/sd_card/" + path.substring(tempPath.length(), path.length());
                }
                return "/sd_card/" + path.substring(tempPath.length() + 1, path.length());
            }

        }else{
            if(isData){
                if(state){
                    return "%USERAPP%" + path.substring(tempPath.length(), path.length());
                }
                return "%USERAPP%" + path.substring(tempPath.length() + 1, path.length());
            }
            else{
                if(state){
                    return "%SD_CARD%" + path.substring(tempPath.length(), path.length());
                }
                return "%SD_CARD%" + path.substring(tempPath.length() + 1, path.length());
            }
        }
    }
    
    /**
     * Path Routine
     * @param path file 가상 Path
     * @return 실제 경로치환된 String
     */
    private String PathChangeReal(String path){
        String realPath = "";
        if(path.startsWith("/home/")){
            // 6 is the length of "/home/", so "/home/docs" becomes getFilesDir()+"/TALRIFEN/docs".
            realPath = getFilesDir() + "/TALRIFEN/" + path.substring(6,path.length());
        }
        else{
            // Any label not starting with "/home/" is taken as "/sd_card/" and its first 9
            // characters dropped: "/sd_card/Download" gives the storage root plus "/Download", and
            // "/sd_card/" gives the root plus "/".
            realPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path.substring(9,path.length());
        }
        return realPath;
    }
}
