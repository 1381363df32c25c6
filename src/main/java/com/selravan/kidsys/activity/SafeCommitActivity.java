/*
 * Edits or displays one geofence ("fencing"): its name, the terminals it applies to and its notice
 * rule, all seeded from Intent extras in onCreate. onCreate reads the extras, initViews wires the
 * views for the chosen layout, and loadData fills the summary texts and, for an existing fence,
 * requests its terminal relations. Replies to the relation query, the save and the update requests
 * all come back through one ResultHandler, switched on msg.what. selectedIds is the shared state
 * behind both the checkbox list and the terminal summary text, and it is what gets sent as a
 * comma-joined id list when the user taps complete.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.AnimationUtils;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.ByteLengthInputFilter;
import com.selravan.kidsys.extra.net.QueryFencingRelationParams;
import com.selravan.kidsys.extra.net.QueryFencingRelationResult;
import com.selravan.kidsys.extra.net.SaveFencingParams;
import com.selravan.kidsys.extra.net.UpdateFencingParams;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Uses one OnClickListener for the back icon, complete button, preset name buttons and the three
 * collapsible sections; only the lookup layout (intentType 1) leaves all but the back icon without
 * a listener.
 */
public class SafeCommitActivity extends AutoLoginActivity implements
        View.OnClickListener {

    /* views */
    private EditText nameEditText;
    /**
     * Summary texts for the three sections; they are found at the end of initViews in both
     * layouts, so loadData can set them regardless of intentType.
     */
    private TextView nameTextView;
    private View nameDetailView;
    private View nameArrowView;

    /**
     * The detail, arrow and list views of the terminal and rule sections are only assigned in the
     * edit layout and stay null in lookup mode.
     */
    private TextView terminalListTextView;
    private View terminalListDetailView;
    private View terminalListArrowView;
    private ListView terminalListView;

    private TextView ruleTextView;
    private View ruleDetailView;
    private View ruleArrowView;

    /* terminal list */
    private List<String> terminalIds;

    /* data from intent */
    private String terminalId; // shown terminal id
    /**
     * Null when adding a new fence; for an edit it keys both the relation query and the update
     * request.
     */
    private String fencingId; // current fencing id
    private String fencingName = "";
    /**
     * Notice rule code sent to the server: 3 maps to notice_rule1 and radio button 1, 1 to
     * notice_rule2 and radio button 2, 2 to notice_rule3 and radio button 3; 3 is the default when
     * the extra is absent.
     */
    private int noticeRule;
    private int fencingType;
    private String fencingDesc;
    /* 地图类型 */
    private int mapType = 0;
    /**
     * Ids of the terminals the fence applies to; a set, so the shown terminal added in onCreate
     * and the same id returned by the relation query are stored once.
     */
    private Set<String> selectedIds = new HashSet<String>(); // selected

    /**
     * Stays null in lookup mode, which is why the relation reply checks it before notifying.
     */
    private TerminalListAdapter terminalListAdapter;

    /**
     * Chooses between the save request (new fence, no fencingId) and the update request, and
     * whether loadData queries existing relations.
     */
    private boolean isAdd;

    /* 是否为通用围栏 */
    private boolean isDefaultFencing;
    /**
     * Shown just before a save or update request and dismissed when the matching reply arrives,
     * whatever its result code.
     */
    private WaitDialog waitDialog;

    /**
     * 1 selects the read-only details layout; any other value selects the editable settings
     * layout.
     */
    private int intentType;

    /**
     * Preset name buttons; each one writes a string resource into both the summary text and the
     * edit field.
     */
    private Button homeButton, grandmotherButton, grandmaHomeButton, schoolButton, cramSchoolButton, teacherButton;

    /**
     * Must run after initViews, because it writes into the summary TextViews that initViews looks
     * up.
     */
    private void loadData() {
        nameTextView.setText(fencingName);
        terminalListTextView.setText(joinSelectedNames());
        ruleTextView.setText(getNoticeText());
        // A new fence has no server-side relations yet, so only an existing one asks for the
        // terminals already bound to it; the reply arrives as msg.what 1013.
        if (!isAdd) {
            NetworkHelper.requestIfEnabled(handler,
                    new QueryFencingRelationParams(
                            GlobalState.userKey, terminalId,
                            fencingId), this);
        }
    }

    /**
     * 10088 is the result code the calling activity receives for a successful save or update.
     */
    private void finishWithSuccess() {
        setResult(10088);
        SafeCommitActivity.this.finish();
    }

    /**
     * Dispatches network replies by msg.what: 1011 for save, 1052 for update, 1013 for the
     * relation query; a null msg.obj means no reply and shows the no-connection toast.
     */
    private ResultHandler handler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Save reply: only result code 0 finishes the activity; any other code just closes
                // the wait dialog and leaves the form open for another try.
                case 1011:
                    waitDialog.dismiss();

                    String saveResult = (String) msg.obj;
                    if (saveResult != null) {
                        if (NetworkHelper.getResultCode(saveResult) == 0) {
                            finishWithSuccess();
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }

                    break;
                // Update reply, handled the same way as the save reply.
                case 1052:
                    waitDialog.dismiss();

                    String updateResult = (String) msg.obj;
                    if (updateResult != null) {
                        if (NetworkHelper.getResultCode(updateResult) == 0) {
                            finishWithSuccess();
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Relation reply: merges the fence's terminals into selectedIds, ignoring ids
                // absent from the user's terminal cache, since only cached terminals appear in the
                // list.
                case 1013:
                    String jsonstr = (String) msg.obj;
                    if (jsonstr != null) {
                        if (NetworkHelper.getResultCode(jsonstr) == 0) {
                            TypeToken<List<QueryFencingRelationResult>> token = new TypeToken<List<QueryFencingRelationResult>>() {
                            };
                            List<QueryFencingRelationResult> fencingRelations = NetworkHelper
                                    .parseResult(token.getType(), jsonstr);
                            // Adds without clearing, so terminals the user has already ticked stay
                            // selected.
                            for (QueryFencingRelationResult result : fencingRelations) {
                                if (GlobalState.userTerminalInfoCache.keySet()
                                        .contains(result.terminalId)) {
                                    selectedIds.add(result.terminalId);
                                }
                            }
                            // Refreshes the summary and the checkbox rows so both reflect the
                            // merged selection.
                            terminalListTextView.setText(joinSelectedNames());
                            if (terminalListAdapter != null) {
                                terminalListAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }

            }
        }
    };

    /**
     * Order matters: extras must be read before initViews, which uses terminalId, fencingName,
     * noticeRule and isDefaultFencing, and initViews must finish before loadData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra key is spelled "intentype"; a missing extra falls back to 1, the lookup
        // layout.
        intentType = intent.getIntExtra("intentype", 1);
        if (intentType == 1) {
            setContentView(R.layout.activity_safezoom_lookup);
        } else {
            setContentView(R.layout.activity_safezoom_commit);
        }

        // A default fence keeps its preset name: the name editor is hidden and the intent's
        // fencingName is submitted unchanged.
        isDefaultFencing = intent.getBooleanExtra("isDefaultFencing", false);
        terminalId = intent.getStringExtra("terminalid");
        // The shown terminal is always part of the selection; its checkbox row is locked checked
        // in the adapter.
        selectedIds.add(terminalId);
        isAdd = intent.getBooleanExtra("isAdd", false);
        fencingName = intent.getStringExtra("fencingname");
        fencingId = intent.getStringExtra("fencingid");
        noticeRule = intent.getIntExtra("notice", 3);
        fencingType = intent.getIntExtra("fencingtype", 1);
        fencingDesc = intent.getStringExtra("fencingdesc");
        mapType = intent.getIntExtra("maptype", 0);

        initViews();
        loadData();
    }

    private void initViews() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.title_bar_title_tv);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 标题栏添加宝贝icon，添加宝贝名字
        ImageView iconImageView = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        iconImageView.setVisibility(View.VISIBLE);
        // Title bar shows the icon and name of the terminal being viewed, resolved from its id
        // through TerminalUtils.
        Bitmap bitmap = TerminalIcons.loadIcon(this,
                TerminalUtils.userTerminalIdOf(terminalId),
                TerminalUtils.terminalGender(terminalId));
        iconImageView.setImageBitmap(bitmap);

        TextView terminalNameTextView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        terminalNameTextView.setVisibility(View.VISIBLE);
        terminalNameTextView.setText(TerminalUtils.terminalName(terminalId));

        homeButton = (Button) findViewById(R.id.dialog_safezoom_home);
        grandmotherButton = (Button) findViewById(R.id.dialog_safezoom_grandmother);
        grandmaHomeButton = (Button) findViewById(R.id.dialog_safezoom_grandmahome);
        schoolButton = (Button) findViewById(R.id.dialog_safezoom_school);
        cramSchoolButton = (Button) findViewById(R.id.dialog_safezoom_cramschool);
        teacherButton = (Button) findViewById(R.id.dialog_safezoom_teacher);

        // For one specific channel value, two preset buttons carry alternate labels; the matching
        // onClick cases pick the same alternate strings.
        if ("SampleBrand-DEMO_Partner".equals(GlobalState.channel)) {
            grandmaHomeButton.setText(R.string.default_fencing_name8);
            schoolButton.setText(R.string.default_fencing_name9);
        }
        // Everything below for the edit layout is skipped in lookup mode, leaving those view
        // fields null.
        if (intentType == 1) {
            titleTextView.setText(getString(R.string.details));
        } else {
            titleTextView.setText(getString(R.string.settings));
            // For a default fence the header shows an icon and label matched against three preset
            // names; any other name leaves the header image and text as the layout defines them.
            if (isDefaultFencing) {
                findViewById(R.id.listview_head_ll).setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) findViewById(R.id.listview_head_iv);
                TextView tv = (TextView) findViewById(R.id.listview_head_tv);
                if (getString(R.string.default_fencing_name4).equals(fencingName)) {
                    iv.setImageResource(R.drawable.fencing_default_school);
                    tv.setText(R.string.default_fencing_name4);
                } else if (getString(R.string.default_fencing_name1).equals(fencingName)) {
                    iv.setImageResource(R.drawable.fencing_default_home);
                    tv.setText(R.string.default_fencing_name1);
                } else if (getString(R.string.default_fencing_name7).equals(fencingName)) {
                    iv.setImageResource(R.drawable.fencing_default_school);
                    tv.setText(R.string.default_fencing_name7);
                }
                // Hides the name editing block for default fences, so nameDetailView and
                // nameArrowView stay null here.
                findViewById(R.id.set_fencingname_ll).setVisibility(
                        View.GONE);
            } else {
                /* name part */
                findViewById(R.id.safezoom_name_layout).setOnClickListener(
                        this);
                nameDetailView = findViewById(R.id.safezoom_name_detail);
                nameArrowView = findViewById(R.id.safezoom_name_right_iv);
                homeButton.setOnClickListener(this);
                grandmotherButton.setOnClickListener(this);
                grandmaHomeButton.setOnClickListener(this);
                schoolButton.setOnClickListener(this);
                cramSchoolButton.setOnClickListener(this);
                teacherButton.setOnClickListener(this);
                nameEditText = (EditText) findViewById(R.id.dialog_safezoom_edittext);
                // Text and cursor are set before the watcher is attached, so this initial fill
                // does not trigger it.
                nameEditText.setText(fencingName);
                nameEditText.setSelection(fencingName.length());
                // Mirrors every edit into nameTextView, which is where the complete action reads
                // the name from.
                nameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        nameTextView.setText(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Length is limited by ByteLengthInputFilter, not by a character count.
                nameEditText
                        .setFilters(new InputFilter[]{new ByteLengthInputFilter()});
                // The name section starts open; a rotation duration of 0 turns the arrow to 90
                // degrees immediately with no visible animation.
                nameDetailView.setVisibility(View.VISIBLE);
                AnimationUtils.animateRotation(nameArrowView, 0, 90, 0);
            }
            /* terminal list part */
            findViewById(R.id.safezoom_terminallist_layout).setOnClickListener(
                    this);
            findViewById(R.id.safezoom_rule_layout)
                    .setOnClickListener(this);
            findViewById(R.id.safezoom_complete).setOnClickListener(this);

            terminalListDetailView = findViewById(R.id.safezoom_terminallist_detail);
            terminalListArrowView = findViewById(R.id.safezoom_terminallist_right_iv);
            terminalListView = (ListView) findViewById(R.id.safezoom_terminallist_lv);
            // Builds the list rows from the user's cached terminals, with the shown terminal moved
            // to index 0; the adapter relies on this when it locks position 0.
            terminalIds = new ArrayList<String>();
            // put current terminal id first
            for (Iterator<String> iterator = GlobalState.userTerminalInfoCache
                    .keySet().iterator(); iterator.hasNext(); ) {
                String id = iterator.next();
                // Other ids keep the cache key set's iteration order behind the first one.
                if (terminalId.equals(id)) {
                    terminalIds.add(0, id);
                } else {
                    terminalIds.add(id);
                }
            }
            // Created only in edit mode; lookup mode never fills a terminal list.
            terminalListAdapter = new TerminalListAdapter();
            terminalListView.setAdapter(terminalListAdapter);
            /* rule part */
            ruleDetailView = findViewById(R.id.safezoom_rule_detail);
            ruleArrowView = findViewById(R.id.safezoom_rule_right_iv);
            RadioGroup noticeRuleRadioGroup = (RadioGroup) findViewById(R.id.safezoom_rule_group);
            // The saved rule is checked before the listener is attached, so restoring it does not
            // rewrite noticeRule; codes other than 1 and 2 select button 1.
            if (noticeRule == 1) {
                noticeRuleRadioGroup.check(R.id.safezoom_rule_radioBtn2);
            } else if (noticeRule == 2) {
                noticeRuleRadioGroup.check(R.id.safezoom_rule_radioBtn3);
            } else {
                noticeRuleRadioGroup.check(R.id.safezoom_rule_radioBtn1);
            }

            noticeRuleRadioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // Converts the checked button back into its rule code and refreshes
                            // the summary text, e.g. button 3 gives code 2 and the notice_rule3
                            // text.
                            switch (checkedId) {
                                case R.id.safezoom_rule_radioBtn1:
                                    noticeRule = 3;
                                    ruleTextView
                                            .setText(getNoticeText());
                                    break;
                                case R.id.safezoom_rule_radioBtn2:
                                    noticeRule = 1;
                                    ruleTextView
                                            .setText(getNoticeText());
                                    break;
                                case R.id.safezoom_rule_radioBtn3:
                                    noticeRule = 2;
                                    ruleTextView
                                            .setText(getNoticeText());
                                    break;

                            }
                        }
                    });
        }

        // Looked up in both layouts, after the branch above, yet before loadData uses them; the
        // name watcher only reads nameTextView on later user edits.
        nameTextView = (TextView) findViewById(R.id.safezoom_name_tv);
        terminalListTextView = (TextView) findViewById(R.id.safezoom_terminallist_tv);
        ruleTextView = (TextView) findViewById(R.id.safezoom_rule_tv);

        // Touches outside the wait dialog do not dismiss it, so it stays until a save or update
        // reply closes it.
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Collapse and expand hide or show a section body and rotate its arrow between 0 and 90
     * degrees over 200 ms.
     */
    private void collapseNameDetail() {
        nameDetailView.setVisibility(View.GONE);
        AnimationUtils.animateRotation(nameArrowView, 90, 0, 200);
    }

    private void collapseTerminalList() {
        terminalListDetailView.setVisibility(View.GONE);
        AnimationUtils.animateRotation(terminalListArrowView, 90, 0, 200);
    }

    private void collapseRule() {
        ruleDetailView.setVisibility(View.GONE);
        AnimationUtils.animateRotation(ruleArrowView, 90, 0, 200);
    }

    private void expandNameDetail() {
        nameDetailView.setVisibility(View.VISIBLE);
        AnimationUtils.animateRotation(nameArrowView, 0, 90, 200);
    }

    private void expandTerminalList() {
        terminalListDetailView.setVisibility(View.VISIBLE);
        AnimationUtils.animateRotation(terminalListArrowView, 0, 90, 200);
    }

    private void expandRule() {
        ruleDetailView.setVisibility(View.VISIBLE);
        AnimationUtils.animateRotation(ruleArrowView, 0, 90, 200);
    }

    /**
     * Returns an empty string for any rule code other than 1, 2 or 3.
     */
    public String getNoticeText() {
        String noticeText = "";
        switch (noticeRule) {
            case 1:
                noticeText = getString(R.string.notice_rule2);
                break;
            case 2:
                noticeText = getString(R.string.notice_rule3);
                break;
            case 3:
                noticeText = getString(R.string.notice_rule1);
                break;
        }
        return noticeText;
    }

    /**
     * Each name is prefixed with a comma and the first comma is removed afterwards; e.g. ids for A
     * and B give ",A,B" and then "A,B". Order follows HashSet iteration, not the list order.
     */
    private String joinSelectedNames() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iterator = selectedIds.iterator(); iterator
                .hasNext(); ) {
            String id = iterator.next();
            builder.append(",").append(TerminalUtils.terminalName(id));
        }
        // Drops the leading comma added before the first name.
        builder.deleteCharAt(0);
        return builder.toString();
    }

    /**
     * Builds the same comma-separated shape as joinSelectedNames, but from raw ids, for the save
     * and update requests.
     */
    private String joinSelectedIds() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iterator = selectedIds.iterator(); iterator
                .hasNext(); ) {
            String id = iterator.next();
            builder.append(",").append(id);
        }
        builder.deleteCharAt(0);
        return builder.toString();
    }

    /**
     * Section headers behave as an accordion: opening one closes whichever other section is open,
     * and tapping an open header closes it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                this.finish();
                break;
            case R.id.safezoom_complete:
                String name;
                // A default fence submits its name from the intent; any other fence submits the
                // trimmed summary text, which mirrors the edit field.
                if (isDefaultFencing) {
                    name = fencingName;
                } else {
                    // An all-whitespace name trims to "" and is refused with a toast before any
                    // request is sent.
                    name = nameTextView.getText().toString().trim();
                    if ("".equals(name)) {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.set_safezoom_name));
                        return;
                    }
                }
                // The dialog stays up until the handler's 1011 or 1052 case dismisses it.
                waitDialog.show();
                // Both requests carry the same fields from selectedIds, the form and the intent;
                // only the update adds fencingId.
                if (isAdd) {
                    NetworkHelper.requestIfEnabled(handler, new SaveFencingParams(
                            GlobalState.userKey, joinSelectedIds(),
                            fencingDesc, name, fencingType, noticeRule, mapType), this);
                } else {
                    NetworkHelper.requestIfEnabled(handler,
                            new UpdateFencingParams(GlobalState.userKey,
                                    joinSelectedIds(), fencingDesc, name, fencingType,
                                    noticeRule, fencingId, mapType), this);
                }
                break;
            // Reachable only when the name editor exists, since this listener is attached only for
            // non-default fences in edit mode, so nameDetailView is not null here.
            case R.id.safezoom_name_layout:
                if (nameDetailView.getVisibility() == View.VISIBLE) {
                    collapseNameDetail();
                } else {
                    // The terminal and rule sections always exist while this listener is attached,
                    // so they are not null-checked.
                    if (terminalListDetailView.getVisibility() == View.VISIBLE) {
                        collapseTerminalList();
                    }
                    if (ruleDetailView.getVisibility() == View.VISIBLE) {
                        collapseRule();
                    }
                    expandNameDetail();
                }
                break;
            // Preset buttons set both the summary and the edit field, leaving the cursor at the
            // end; the watcher would also update the summary from setText.
            case R.id.dialog_safezoom_home:
                String safeHome = getString(R.string.default_fencing_name1);
                nameTextView.setText(safeHome);
                nameEditText.setText(safeHome);
                nameEditText.setSelection(safeHome.length());
                break;
            case R.id.dialog_safezoom_grandmother:
                String safeGrandmother = getString(R.string.default_fencing_name2);
                nameTextView.setText(safeGrandmother);
                nameEditText.setText(safeGrandmother);
                nameEditText.setSelection(safeGrandmother.length());
                break;
            case R.id.dialog_safezoom_grandmahome:
                // Same channel test as in initViews, so the inserted name always matches the
                // alternate button label.
                if ("SampleBrand-DEMO_Partner".equals(GlobalState.channel)) {
                    String safeGrandmaHome = getString(R.string.default_fencing_name8);
                    nameTextView.setText(safeGrandmaHome);
                    nameEditText.setText(safeGrandmaHome);
                    nameEditText.setSelection(safeGrandmaHome.length());
                    break;
                } else {
                    String safeGrandmaHome = getString(R.string.default_fencing_name3);
                    nameTextView.setText(safeGrandmaHome);
                    nameEditText.setText(safeGrandmaHome);
                    nameEditText.setSelection(safeGrandmaHome.length());
                    break;
                }

            case R.id.dialog_safezoom_school:
                if ("SampleBrand-DEMO_Partner".equals(GlobalState.channel)) {
                    String safeSchool = getString(R.string.default_fencing_name9);
                    nameTextView.setText(safeSchool);
                    nameEditText.setText(safeSchool);
                    nameEditText.setSelection(safeSchool.length());
                    break;
                } else {
                    String safeSchool = getString(R.string.default_fencing_name4);
                    nameTextView.setText(safeSchool);
                    nameEditText.setText(safeSchool);
                    nameEditText.setSelection(safeSchool.length());
                    break;
                }
            case R.id.dialog_safezoom_cramschool://课外班
                String safeCramSchool = getString(R.string.default_fencing_name5);
                nameTextView.setText(safeCramSchool);
                nameEditText.setText(safeCramSchool);
                nameEditText.setSelection(safeCramSchool.length());
                break;
            case R.id.dialog_safezoom_teacher://老师家
                String safeTeacher = getString(R.string.default_fencing_name6);
                nameTextView.setText(safeTeacher);
                nameEditText.setText(safeTeacher);
                nameEditText.setSelection(safeTeacher.length());
                break;
            // nameDetailView is null-checked here and in the rule case because default fences
            // never assign it.
            case R.id.safezoom_terminallist_layout:
                if (terminalListDetailView.getVisibility() == View.VISIBLE) {
                    collapseTerminalList();
                } else {
                    if (nameDetailView != null
                            && nameDetailView.getVisibility() == View.VISIBLE) {
                        collapseNameDetail();
                    }
                    if (ruleDetailView.getVisibility() == View.VISIBLE) {
                        collapseRule();
                    }
                    expandTerminalList();
                }
                break;
            case R.id.safezoom_rule_layout:
                if (ruleDetailView.getVisibility() == View.VISIBLE) {
                    collapseRule();
                } else {
                    if (nameDetailView != null
                            && nameDetailView.getVisibility() == View.VISIBLE) {
                        collapseNameDetail();
                    }
                    if (terminalListDetailView.getVisibility() == View.VISIBLE) {
                        collapseTerminalList();
                    }
                    expandRule();
                }
                break;
        }
    }

    /**
     * Rows show every cached terminal with a checkbox bound to selectedIds; row 0 is the shown
     * terminal, locked checked and disabled.
     */
    private class TerminalListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return terminalIds.size();
        }

        @Override
        public Object getItem(int position) {
            return terminalIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id of 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused.
            View view = View.inflate(SafeCommitActivity.this,
                    R.layout.listview_item_addtermile, null);
            TextView textView = (TextView) view
                    .findViewById(R.id.safeadd_textview_title);
            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.safeadd_checkbox);
            final String id = terminalIds.get(position);
            textView.setText(TerminalUtils.terminalName(id));
            // dont' change original terminal state
            if (position == 0) { // current terminal id
                checkBox.setChecked(true);
                checkBox.setEnabled(false);
            } else {
                if (selectedIds.contains(id)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setEnabled(true);
            }
            // The listener is attached after the initial setChecked, so drawing a row never
            // changes selectedIds; only user taps add or remove its id and refresh the summary.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        selectedIds.add(id);
                        terminalListTextView.setText(joinSelectedNames());
                    } else {
                        selectedIds.remove(id);
                        terminalListTextView.setText(joinSelectedNames());
                    }
                }
            });
            return view;
        }
    }

    /**
     * Network replies can still arrive after teardown, and every handler case touches views or
     * waitDialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the cancelled flag on the handler after the activity is destroyed.
        handler.cancelled = true;
    }

}
