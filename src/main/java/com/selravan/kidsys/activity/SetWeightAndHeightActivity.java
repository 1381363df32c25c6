/*
 * Five-step wizard that gathers a child's gender, weight and height, the user's relation, and a
 * nickname with a phone number, and returns them in a UserInfo. currentStep, from 0 to 4, drives
 * the flow. Each button handler calls switchStep, which fades out the old step's views through
 * hideStepView and fades in the new step's views through showStepView, while one shared kid image
 * is moved, scaled and hidden between steps. Weight and height are read from the scroll offsets of
 * two ruler scroll views at unitScale pixels per unit. A country code chosen in a separate
 * activity is required before submitUserInfo returns the data with RESULT_OK.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.entity.KeyValue;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.dialog.ByteLengthInputFilter;
import com.selravan.kidsys.extra.register.UserInfo;
import com.selravan.kidsys.extra.view.MyHorizontalScrollView;
import com.selravan.kidsys.extra.view.MyScrollView;
import com.selravan.kidsys.relation.RelationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class SetWeightAndHeightActivity extends AutoLoginActivity implements View.OnClickListener {

    /**
     * Index of the visible step: 0 gender, 1 weight, 2 height, 3 relation, 4 nickname and phone.
     * It starts at 0 and changes by one for each accepted click.
     */
    private int currentStep;
    /**
     * Pixels per kilogram or centimetre on the rulers: 7 dp converted to pixels in onCreate, so 14
     * at density 2.
     */
    private float unitScale;
    private TextView numberTv1;
    private TextView numberTv2;
    private GridView relationGridView;
    private RelationAdapter relationAdapter;
    private TextView relationDescTv;

    /**
     * Horizontal position the kid image is placed at after a gender choice, and the vertical
     * offset chosen per gender in onClick.
     */
    private float kidCenterX;
    private float kidY;

    /**
     * Positions the kid image animates between: the start point it holds outside the height step
     * and the target it moves to while the height ruler is shown.
     */
    private float kidStartX;
    private float kidTargetX;
    private float kidStartY;
    private float kidTargetY;

    /**
     * Time of the last accepted click, read and updated only by isClickAllowed; its start value of
     * 0 lets the first click through.
     */
    private long lastClickTime;

    private ImageView kidIv;
    private Button nextBtn;
    private Button preBtn;

    private MyHorizontalScrollView weightScrollView;
    private MyScrollView heightScrollView;

    private View genderLayout;
    private View numberLayout;
    private View setWeightLayout;
    private View setHeightLayout;
    private View saveBtn;

    private ImageView girlIv;
    private ImageView boyIv;
    private View skipView;

    private View inputLayout;
    private EditText nickNameEditText;
    private EditText phoneNumberEditText;

    /**
     * Result object, filled step by step and returned to the caller. It is created in
     * initUserInfo, which runs after initViews.
     */
    private UserInfo userInfo;

    private TextView countryView;
    /**
     * Code picked in ChooseCountryActivity. It stays null until a pick arrives, and while it is
     * null validateInput fails.
     */
    private String countryCode;

    /**
     * Float variant used only for unitScale; the layout code uses DensityUtil.dpToPx, whose
     * results are ints.
     */
    private float dpToPx(float dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Converts the horizontal ruler offset to a weight, rounded to the nearest unit, where offset
     * 0 means 5. With unitScale 14, the initial scroll of 490 px gives 490/14 + 0.5 = 35.5,
     * truncated to 35, plus 5, which is 40, the default weight.
     */
    private int pixelToWeight(int x) {
        float weight = x / unitScale + 0.5f;
        return (int) weight + 5;
    }

    /**
     * Creates the result object with the imei extra and the defaults height 140 and weight 40,
     * which match the rulers' initial scroll offsets. It also computes the kid image's start and
     * target positions.
     */
    private void initUserInfo() {
        String imei = getIntent().getStringExtra("imei");

        userInfo = new UserInfo();
        userInfo.imei = imei;

        // default height / weight
        userInfo.height = 140;
        userInfo.weight = 40;

        // The start point has the same x as kidCenterX. The target lies 54 dp further left and 110
        // dp lower.
        kidStartX = GlobalState.screenWidth / 2 - DensityUtil.dpToPx(this, 56);
        kidStartY = DensityUtil.dpToPx(this, 70);

        kidTargetX = GlobalState.screenWidth / 2 - DensityUtil.dpToPx(this, 110);
        kidTargetY = DensityUtil.dpToPx(this, 180);
    }

    /**
     * Animates translation over 500 ms, so x and y are offsets from the place the layout gives the
     * image.
     */
    private void moveKid(float x, float y) {
        ViewPropertyAnimator.animate(kidIv).translationX(x).translationY(y).setDuration(500).start();
    }

    /**
     * Callers pass currentStep and then a pre-incremented or pre-decremented currentStep. Java
     * evaluates arguments left to right, so from is the old step and to the new one, e.g. from 1
     * to 2. The skip link comes back only when the target is the gender step.
     */
    private void switchStep(final int from, final int to) {
        // step1, hide from view and then show to view
        hideStepView(from);
        showStepView(to);

        if (to == 0) {
            skipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes alpha to 0 over 200 ms and sets the view INVISIBLE in onAnimationEnd; until then the
     * view stays VISIBLE.
     */
    private void fadeOut(final View view) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0);
        oa.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        oa.setDuration(200).start();
    }

    /**
     * Takes alpha to 1 over 200 ms after an optional delay. The view is set VISIBLE in
     * onAnimationEnd, once the alpha has reached 1.
     */
    private void fadeIn(final View view, long delay) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 1);
        // A delay of 0 or less starts the fade at once.
        if (delay > 0) {
            oa.setStartDelay(delay);
        }
        oa.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        oa.setDuration(200).start();
    }

    /**
     * Converts the vertical ruler offset to a height that falls as the offset grows, where offset
     * 0 means 200. With unitScale 14, the initial scroll of 840 px gives 840/14 + 0.5 = 60.5,
     * truncated to 60, and 200 - 60 is 140, the default height.
     */
    private int pixelToHeight(int y) {
        float height = y / unitScale + 0.5f;
        return 200 - (int) height;
    }

    /**
     * Finds and wires the views of every step. It runs before initUserInfo, so it reads userInfo
     * only inside the posted runnables and listeners, which run later.
     */
    private void initViews() {

        /* country picker */
        countryView = (TextView) findViewById(R.id.country_view);
        countryView.setText(getString(R.string.regist_country_region) + " 〉");
        countryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Request code 10000 is the one onActivityResult checks for.
                startActivityForResult(new Intent(SetWeightAndHeightActivity.this, ChooseCountryActivity.class), 10000);
            }
        });

        /* 返回 */
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
        titleTv.setText(getString(R.string.terminalinfo));
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetWeightAndHeightActivity.this.finish();
            }
        });

        /* 上一步 下一步 */
        preBtn = (Button) findViewById(R.id.pre_btn);
        preBtn.setOnClickListener(this);
        nextBtn = (Button) findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(this);
        /* 孩子图标 */
        kidIv = (ImageView) findViewById(R.id.kid_iv);
        // Half the screen width minus 56 dp; on a 1080 px screen at density 3 that is 540 - 168 =
        // 372 px.
        kidCenterX = GlobalState.screenWidth / 2 - DensityUtil.dpToPx(getApplicationContext(), 56);
        /* set weight */
        View weightIv = findViewById(R.id.weight_iv);
        // Gives both sides of the weight ruler the same padding, half the screen width less the
        // weight_rule_margin dimension and 31 dp; the right side gets one pixel more.
        int weightMarginPx = GlobalState.screenWidth / 2 - (int) getResources().getDimension(R.dimen.weight_rule_margin)
                - DensityUtil.dpToPx(getApplicationContext(), 31);
        weightIv.setPadding(weightMarginPx, 0, weightMarginPx + 1, 0);
        setWeightLayout = findViewById(R.id.setWeight_rl);
        weightScrollView = (MyHorizontalScrollView) findViewById(R.id.weight_hsv);
        // View.post runs this on the UI thread after onCreate has returned, so userInfo and
        // numberTv1 exist before the listener writes to them.
        weightScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls 35 units in, which pixelToWeight maps back to the default weight 40. The
                // listener is attached only after this scroll.
                weightScrollView.scrollTo((int) (35 * unitScale + 0.5f), 0);
                weightScrollView.setScrollChangedListener(new MyHorizontalScrollView.HorizontalScrollChangedListener() {

                    @Override
                    public void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                        // Only horizontal movement changes the weight.
                        if (x != oldx) {
                            userInfo.weight = pixelToWeight(x);
                            numberTv1.setText(String.valueOf(userInfo.weight));
                        }
                    }
                });
            }
        });
        /* set height */
        View heightIv = findViewById(R.id.height_iv);
        // The height ruler's top and bottom padding take 5 and 9 units off fixed dp amounts. This
        // reads unitScale, so onCreate must set it before initViews runs.
        int heightTopMarginPx = DensityUtil.dpToPx(getApplicationContext(), 85) - (int) (5 * unitScale + 0.5f);
        int heightBottomMarginPx = DensityUtil.dpToPx(this, 251) - (int) (9 * unitScale + 0.5f);
        heightIv.setPadding(0, heightTopMarginPx, 0, heightBottomMarginPx);
        setHeightLayout = findViewById(R.id.setHeight_rl);
        heightScrollView = (MyScrollView) findViewById(R.id.height_sv);
        heightScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls 60 units down, which pixelToHeight maps back to the default height 140.
                heightScrollView.scrollTo(0, (int) (60 * unitScale + 0.5f));
                heightScrollView.setScrollChangedListener(new MyScrollView.ScrollViewChangedListener() {
                    @Override
                    public void onScrollChanged(MyScrollView scrollView, int x, int y,
                            int oldx, int oldy) {
                        // Only vertical movement changes the height. The value goes to the same
                        // numberTv1 that the weight step uses.
                        if (y != oldy) {
                            userInfo.height = pixelToHeight(y);
                            numberTv1.setText(String.valueOf(userInfo.height));
                        }
                    }
                });
            }
        });
        /* 体重身高显配数字 */
        numberLayout = findViewById(R.id.setting_number_ll);
        numberTv1 = (TextView) findViewById(R.id.setting_number_tv1);
        numberTv2 = (TextView) findViewById(R.id.setting_number_tv2);
        /* 男女头像 */
        skipView = findViewById(R.id.gender_tv_skip);
        genderLayout = findViewById(R.id.setGender_ll);
        girlIv = (ImageView) findViewById(R.id.gender_girl_iv);
        boyIv = (ImageView) findViewById(R.id.gender_boy_iv);
        // One distribution channel value swaps in other head images; the same check chooses the
        // kid image in onClick.
        if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
            girlIv.setImageResource(R.drawable.userinfo_head_girl_new);
            boyIv.setImageResource(R.drawable.userinfo_head_boy_new);
        }
        girlIv.setOnClickListener(this);
        boyIv.setOnClickListener(this);
        skipView.setOnClickListener(this);
        /* 昵称号码输入 */
        inputLayout = findViewById(R.id.input_rl);
        nickNameEditText = (EditText) findViewById(R.id.nick_name_et);
        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_et);
        nickNameEditText.setFilters(new InputFilter[] { new ByteLengthInputFilter() });
        /* 保存用户 */
        saveBtn = findViewById(R.id.title_save_btn);
        saveBtn.setOnClickListener(this);
        /* 关系 */
        relationGridView = (GridView) findViewById(R.id.set_relation_gv);
        relationAdapter = new RelationAdapter(this);
        relationGridView.setAdapter(relationAdapter);
        relationDescTv = (TextView) findViewById(R.id.set_relation_desc_tv);
        relationGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter keeps the selection, and submitUserInfo reads it back.
                relationAdapter.setSelected(position);
            }
        });
    }

    /**
     * Shows the views of one step. It expects hideStepView to have run for the step being left,
     * which switchStep does first.
     */
    private void showStepView(int step) {
        switch (step) {
            case 0:// gender select
                showGenderStep();
                // The navigation buttons and the number readout are hidden on the gender step;
                // choosing or skipping a gender advances instead.
                fadeOut(nextBtn);
                fadeOut(preBtn);
                fadeOut(numberLayout);
                break;
            case 1:// weight input
                fadeIn(setWeightLayout, 0);
                // move step number textview
                RelativeLayout.LayoutParams weightLayoutParams = (RelativeLayout.LayoutParams) numberLayout
                        .getLayoutParams();
                // Moves the readout 270 dp down and 70 dp left of the screen centre for the weight
                // step.
                weightLayoutParams.topMargin = DensityUtil.dpToPx(getApplicationContext(), 270);
                weightLayoutParams.leftMargin = GlobalState.screenWidth / 2
                        - DensityUtil.dpToPx(this, 70);
                numberLayout.setLayoutParams(weightLayoutParams);

                // Shows the stored weight, so going back shows the last ruler reading again.
                numberTv1.setText(String.valueOf(userInfo.weight));
                numberTv2.setText(getString(R.string.baby_info_weight));

                fadeIn(numberLayout, 300);
                break;
            case 2:// height input
                // Undoes the 0.6 scale set on step 4 when the user goes back through step 3.
                kidIv.setScaleX(1);
                kidIv.setScaleY(1);

                fadeIn(setHeightLayout, 0);
                moveKid(kidTargetX, kidTargetY);

                RelativeLayout.LayoutParams heightLayoutParams = (RelativeLayout.LayoutParams) numberLayout
                        .getLayoutParams();
                heightLayoutParams.topMargin = DensityUtil.dpToPx(getApplicationContext(), 110);
                heightLayoutParams.leftMargin = (GlobalState.screenWidth - DensityUtil.dpToPx(this, 240)) / 2;
                numberLayout.setLayoutParams(heightLayoutParams);
                numberTv1.setText(String.valueOf(userInfo.height));
                numberTv2.setText(R.string.baby_info_height);

                fadeIn(numberLayout, 0);
                break;
            case 3:// relation show
                // When the user goes back, the kid image returns through hideStepView(3) and the
                // readout through showStepView(2).
                fadeOut(kidIv);
                fadeOut(numberLayout);

                // show relation view
                fadeIn(relationGridView, 0);
                relationDescTv.setText(getString(R.string.set_relation_desc));
                fadeIn(relationDescTv, 0);
                break;
            case 4:// phone number input
                // Shrinks the kid image and sets its vertical translation to 25 dp, replacing the
                // offset from earlier steps; hideStepView(3) has just faded it back in.
                kidIv.setScaleX(0.6f);
                kidIv.setScaleY(0.6f);
                kidIv.setTranslationY(DensityUtil.dpToPx(this, 25));
                // show input view
                fadeIn(inputLayout, 0);
                // On the last step the next button reads finish, and onClick submits instead of
                // advancing while currentStep is 4.
                nextBtn.setText(getString(R.string.finish));
                break;
            default:
                break;
        }
    }

    /**
     * Rejects any click less than 500 ms after the last accepted one, so a second tap cannot start
     * another step switch while the 200 to 500 ms animations run. With clicks at 1000 ms and 1300
     * ms, the second is refused and lastClickTime stays 1000.
     */
    private boolean isClickAllowed() {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime < 500) {
            return false;
        }
        lastClickTime = currentClickTime;
        return true;
    }

    /**
     * Reverses what showStepView did for the step being left; switchStep calls it before showing
     * the new step.
     */
    private void hideStepView(int step) {
        switch (step) {
            case 0:
                // Leaving the gender step brings back the navigation buttons that showStepView(0)
                // faded out.
                hideGenderStep();
                fadeIn(nextBtn, 0);
                fadeIn(preBtn, 0);
                break;
            case 1:// weight input
                fadeOut(setWeightLayout);

                break;
            case 2:// height input
                fadeOut(setHeightLayout);

                // Returns the kid image to its start point after the height step moved it to the
                // target.
                moveKid(kidStartX, kidStartY);
                break;
            case 3:// relation show
                // Brings back the kid image that showStepView(3) faded out.
                fadeIn(kidIv, 0);
                fadeOut(relationGridView);
                fadeOut(relationDescTv);
                break;
            case 4:// nickname and phone number input
                fadeOut(inputLayout);

                // Restores the label that step 4 replaced with finish.
                nextBtn.setText(getString(R.string.next));

                break;
            default:
                break;
        }
    }

    /**
     * Copies the trimmed fields into userInfo before checking, so they are stored even when
     * validation fails. An empty nickname, an empty phone or no chosen country all give the same
     * toast. Otherwise the phone must fully match the regex in the regex_terminal_phonenumber
     * string resource.
     */
    private boolean validateInput() {
        userInfo.nickName = nickNameEditText.getText().toString().trim();
        userInfo.phoneNumber = phoneNumberEditText.getText().toString().trim();

        if ("".equals(userInfo.nickName) || "".equals(userInfo.phoneNumber) || TextUtils.isEmpty(countryCode)) {
            ToastUtil.showShort(getApplicationContext(), getString(R.string.input_empty));
            return false;
        } else if (!userInfo.phoneNumber.matches(getString(R.string.regex_terminal_phonenumber))) {
            ToastUtil.showShort(getApplicationContext(), getString(R.string.error_phonenumber_input));
            return false;
        }

        return true;
    }

    /**
     * For valid input, takes the relation key and picture path from the adapter's selected entry
     * and returns the whole UserInfo under "userinfo" with RESULT_OK. It is reached from the save
     * button at any step, or from the next button on step 4.
     */
    private void submitUserInfo() {
        if (validateInput()) {
            KeyValue kv = relationAdapter.getSelected();
            userInfo.relation = kv.key;
            userInfo.picPath = kv.value;

            Intent intent = new Intent();
            intent.putExtra("userinfo", userInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Hides the kid image and shows both heads. The head matching userInfo.gender slides from the
     * offset set by hideGenderStep back to 0 over 500 ms while the other head fades in; that is
     * the girl for 0 and the boy for any other value, including -1 after a skip.
     */
    private void showGenderStep() {
        fadeIn(genderLayout, 0);

        kidIv.setVisibility(View.INVISIBLE);
        if (userInfo.gender == 0) {
            girlIv.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(girlIv, "translationY", 0).setDuration(500).start();
            fadeIn(boyIv, 0);
        } else {
            boyIv.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(boyIv, "translationY", 0).setDuration(500).start();
            fadeIn(girlIv, 0);
        }
    }

    /**
     * Hides both heads at once, shows the kid image and slides it to kidStartY. The chosen head is
     * then offset upward, by -60 dp for the girl or -225 dp otherwise, so a later showGenderStep
     * has a distance to animate back from.
     */
    private void hideGenderStep() {
        fadeOut(genderLayout);

        girlIv.setVisibility(View.INVISIBLE);
        boyIv.setVisibility(View.INVISIBLE);
        kidIv.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(kidIv, "translationY", kidStartY).setDuration(500).start();

        if (userInfo.gender == 0) {
            ViewHelper.setTranslationY(girlIv, DensityUtil.dpToPx(this, -60));
        } else {
            ViewHelper.setTranslationY(boyIv, DensityUtil.dpToPx(this, -225));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10000 with result code 10001 is handled, and its data must then carry the
        // "number" extra.
        if (requestCode == 10000 && resultCode == 10001) {
            countryCode = data.getStringExtra("number");
            countryView.setText(countryCode);
            // areaCode drops the first character of the returned code, e.g. "+86" becomes "86".
            userInfo.areaCode = countryCode.substring(1, countryCode.length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_left_iv:
                SetWeightAndHeightActivity.this.finish();
                break;
            case R.id.gender_girl_iv:
                // A gender choice counts only on step 0 and only if isClickAllowed accepts the
                // click.
                if (currentStep != 0 || !isClickAllowed()) {
                    return;
                }
                skipView.setVisibility(View.GONE);
                userInfo.gender = 0;
                if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
                    kidIv.setImageResource(R.drawable.s_girl_older);
                } else {
                    kidIv.setImageResource(R.drawable.s_girl);
                }
                // The girl image starts 130 dp down, the boy and no-gender images 295 dp down.
                // hideGenderStep then animates translationY to kidStartY.
                kidY = DensityUtil.dpToPx(getApplicationContext(), 130);
                ViewHelper.setTranslationX(kidIv, kidCenterX);
                ViewHelper.setTranslationY(kidIv, kidY);
                switchStep(currentStep, ++currentStep);
                break;
            case R.id.gender_boy_iv:
                if (currentStep != 0 || !isClickAllowed()) {
                    return;
                }
                userInfo.gender = 1;
                skipView.setVisibility(View.GONE);
                if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
                    kidIv.setImageResource(R.drawable.s_boy_older);
                } else {
                    kidIv.setImageResource(R.drawable.s_boy);
                }
                kidY = DensityUtil.dpToPx(getApplicationContext(), 295);
                ViewHelper.setTranslationX(kidIv, kidCenterX);
                ViewHelper.setTranslationY(kidIv, kidY);
                switchStep(currentStep, ++currentStep);
                break;
            case R.id.title_save_btn:
                submitUserInfo();
                break;
            case R.id.pre_btn:
                // The pre-decrement makes the target one step below the current step.
                if (isClickAllowed()) {
                    switchStep(currentStep, --currentStep);
                }
                break;
            case R.id.next_btn:
                if (isClickAllowed()) {
                    // Step 4 is the last step, so next submits instead of advancing.
                    if (currentStep == 4) {
                        submitUserInfo();
                    } else {
                        switchStep(currentStep, ++currentStep);
                    }
                }
                break;
            // Skip sets gender to -1, which shows the neutral kid image now and the boy head if
            // the gender step is shown again.
            case R.id.gender_tv_skip:
                skipView.setVisibility(View.GONE);
                userInfo.gender = -1;
                kidIv.setImageResource(R.drawable.s_no_gender);
                kidY = DensityUtil.dpToPx(getApplicationContext(), 295);
                ViewHelper.setTranslationX(kidIv, kidCenterX);
                ViewHelper.setTranslationY(kidIv, kidY);
                switchStep(currentStep, ++currentStep);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setweightandheight);
        // unitScale must be set before initViews, which reads it for the height ruler padding.
        // initUserInfo runs after initViews, and the scroll listeners that write to userInfo are
        // attached only inside the posted runnables.
        unitScale = dpToPx(7);
        initViews();
        initUserInfo();
    }
}
