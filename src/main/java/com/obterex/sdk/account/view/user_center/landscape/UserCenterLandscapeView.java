/*
 * Builds a landscape user-center overlay entirely in code: a dimmed full-screen backdrop, a white
 * profile panel on the start side with avatar, display name, switch-account button and a bottom
 * account tab, and a grey content area two thirds of the screen wide on the end side. The content
 * area stacks three full-size lists (linked accounts, settings, roles), and selectRightView
 * toggles which one shows alongside hidden empty and network-error overlays. User actions are
 * forwarded to the inherited userCenterListener and logged through FunBiUtils. A bind-success
 * event from EventHandler rebuilds the account rows; the handler is registered in the constructor
 * and removed in onDetached.
 */
package com.obterex.sdk.account.view.user_center.landscape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.notify.EventHandler;
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.view.Constant;
import com.obterex.sdk.account.view.user_center.UserCenterView;
import com.obterex.sdk.account.view.user_center.item.AccountAdapter;
import com.obterex.sdk.account.view.user_center.item.AccountData;
import com.obterex.sdk.account.view.user_center.item.RoleAdapter;
import com.obterex.sdk.account.view.user_center.item.SettingAdapter;
import com.obterex.sdk.account.view.user_center.item.SettingData;
import com.obterex.sdk.account.view.widget.EmptyView;
import com.obterex.sdk.account.view.widget.NetWorkErrView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclass of UserCenterView, from which userCenterListener and the onDetached hook come.
 */
public class UserCenterLandscapeView extends UserCenterView {

    /**
     * Only fpUid (for click logging) and userDisplayName are read from this user; refreshBindInfo
     * reads bind data from AccountManager's current user instead.
     */
    private final FPUser mUser;
    /**
     * Handed to the RoleAdapter when the role list is built; not read anywhere else here.
     */
    private final long roleID;
    private RelativeLayout rlRight;
    private LinearLayout llRole;
    private LinearLayout llSetting;
    private LinearLayout llAccount;
    private LinearLayout llAccountTab;
    private RecyclerView rvAccount;
    private RoleAdapter roleAdapter;
    private AccountAdapter accountAdapter;
    private SettingAdapter settingAdapter;
    private List<FPGameRole> mRoleList = new ArrayList<>();
    /**
     * Role lists keyed by the app_id of their first entry, filled by updateRoleList; a later list
     * for the same app_id replaces the earlier one.
     */
    private Map<String, List<FPGameRole>> mRoleMap = new HashMap<>();
    /**
     * One list instance reused by refreshBindInfo: cleared and refilled on each call, then handed
     * to the adapter again.
     */
    private List<AccountData> accountList = new ArrayList<>();
    private List<SettingData> settingList = new ArrayList<>();
    /**
     * Both overlays are created only after the first selectRightView call in initView, so code
     * that can run earlier checks them for null.
     */
    private NetWorkErrView netWorkErr;
    private EmptyView empty;
    /**
     * Bind type codes whose rows refreshBindInfo shows; the first constructor keeps this empty
     * initial list, so no account rows appear with it.
     */
    private List<Integer> bindTypeList = new ArrayList<>();


    /**
     * Registers the bind listener before building views; bindListener is a field initializer, so
     * it is already set when registerEventHandler runs.
     */
    public UserCenterLandscapeView(Context context, FPUser user, long roleID) {
        super(context);
        mUser = user;
        this.roleID = roleID;
        registerEventHandler();
        initView(user);
    }

    public UserCenterLandscapeView(Context context, FPUser user, long roleID, List<Integer> bindTypeList) {
        super(context);
        mUser = user;
        this.roleID = roleID;
        registerEventHandler();
        // Assigned before initView because initRightViews calls refreshBindInfo, which calls
        // contains on this list; it must not be null there.
        this.bindTypeList = bindTypeList;
        initView(user);
    }

    /**
     * Field initializers run after super(context) returns and before the constructor body, so this
     * adapter is ready when initView calls realSize.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT);

    private ImageView ivBack;
    private ImageView ivSetting;
    private TextView btnSwitchAccount;
    private TextView tvAccount;
    private ImageView ivAccount;

    private void initView(FPUser user) {
        // 根视图
        Context context = getContext();

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        // Full-screen translucent backdrop; added first so every later child draws above it, and
        // its click listener below closes the role list or goes back.
        View v = new View(context);
        v.setBackgroundColor(Color.parseColor("#90000000"));
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        rlRight = new RelativeLayout(context);
        rlRight.setId(FunResUtil.generateViewId());
        // Panel widths come from the scaled screen width: with scWidth 1920 the content area is
        // 1920*2/3 = 1280 and the profile panel (int)(1920*0.23) = 441, leaving the rest of the
        // start side showing the backdrop.
        int rightWidth = funSizeAdapter.scWidth() * 2 / 3;

        int leftWidth = (int) (funSizeAdapter.scWidth() * 0.23);
        lp = new LayoutParams(rightWidth, LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        addView(rlRight, lp);
        rlRight.setBackgroundColor(Color.parseColor("#F2F2F2"));


        // One-unit divider anchored to the content area's start edge; the profile panel anchors to
        // the divider in turn, so the three sit edge to edge from the end side inward.
        View v_help = new View(context);
        v_help.setId(FunResUtil.generateViewId());
        lp = new LayoutParams(funSizeAdapter.realSize(1.0F), LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.START_OF, rlRight.getId());
        } else {
            lp.addRule(RelativeLayout.LEFT_OF, rlRight.getId());
        }
        addView(v_help, lp);
        v_help.setBackgroundColor(Color.parseColor("#E8E8E8"));

        RelativeLayout lay = new RelativeLayout(context);
        lay.setId(FunResUtil.generateViewId());
        lp = new LayoutParams(leftWidth, LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.START_OF, v_help.getId());
        } else {
            lp.addRule(RelativeLayout.LEFT_OF, v_help.getId());
        }
        addView(lay, lp);
        lay.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // 返回键
        ivBack = new ImageView(context);
        // The back arrow is a child of the root, not the panel, placed just outside the panel's
        // start edge with a 17-unit gap, over the backdrop.
        lp = new LayoutParams(realSize(36), realSize(35));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.START_OF, lay.getId());
            lp.setMarginEnd(realSize(17));
        } else {
            lp.addRule(RelativeLayout.LEFT_OF, lay.getId());
            lp.rightMargin = realSize(17);
        }

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = realSize(21);
        addView(ivBack, lp);
        ImgLoader.load("android_asset://user_center/fp__user_center_back.png").asDrawable().autoMirrored().into(ivBack);

        // Back is two-stage: while the role list is showing, a tap hides it together with the
        // empty and error overlays; otherwise the listener is asked to close. With no listener set
        // the tap does nothing, not even hiding the role list.
        ivBack.setOnClickListener(v1 -> {
            if (userCenterListener != null) {
                if (llRole.getVisibility() == View.VISIBLE) {
                    llRole.setVisibility(View.GONE);
                    if (empty != null) {
                        empty.setVisibility(GONE);
                    }
                    if (netWorkErr != null) {
                        netWorkErr.setVisibility(GONE);
                    }
                } else {
                    userCenterListener.onBackPress();
                }
            }
        });
        // Passing null still makes the panel clickable, because View.setOnClickListener marks the
        // view clickable, so taps inside the panel are consumed instead of reaching the backdrop's
        // close handler.
        lay.setOnClickListener(null);
        // Same two-stage close as the back arrow, for taps on the exposed backdrop.
        v.setOnClickListener(v1 -> {
            if (userCenterListener != null) {
                if (llRole.getVisibility() == View.VISIBLE) {
                    llRole.setVisibility(View.GONE);
                    if (empty != null) {
                        empty.setVisibility(GONE);
                    }
                    if (netWorkErr != null) {
                        netWorkErr.setVisibility(GONE);
                    }
                } else {
                    userCenterListener.onBackPress();
                }
            }
        });

        // 设置键
        ivSetting = new ImageView(context);
        lp = new LayoutParams(realSize(50), realSize(50));
        // Aligned to the end without the version check used elsewhere, and added to the panel
        // rather than the root.
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMarginEnd(realSize(10));
        lp.topMargin = realSize(10);
        lay.addView(ivSetting, lp);

        // 底部白色视图
        View v_white = new View(context);
        // Grey strip behind the tab bar; its 118-unit height is reused for the tab bar so the two
        // line up at the panel's bottom.
        lp = new LayoutParams(lay.getLayoutParams().width, realSize(118));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        v_white.setBackgroundColor(Color.parseColor("#F2F2F2"));
        lay.addView(v_white, lp);


        // tab栏
        if (true) {
            LinearLayout.LayoutParams ll_lp;
            LinearLayout llTabBar = new LinearLayout(context);
            llTabBar.setOrientation(LinearLayout.VERTICAL);
            // The tab bar is a child of the root, aligned with the panel's start edge and 8 units
            // wider, so it reaches past the panel across the divider.
            lp = new LayoutParams(lay.getLayoutParams().width + realSize(8), v_white.getLayoutParams().height);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_START, lay.getId());
            addView(llTabBar, lp);

            ll_lp = new LinearLayout.LayoutParams(lay.getLayoutParams().width, realSize(1));
            // 分割线
            v = new View(context);
            v.setBackgroundColor(Color.parseColor("#EBEBEB"));
            v_help = new View(context);
            v_help.setBackgroundColor(Color.parseColor("#EBEBEB"));

            // Stacks a one-unit divider, the 117-unit account tab, then a second divider, top to
            // bottom.
            llTabBar.addView(v, ll_lp);

            llAccountTab = new LinearLayout(context);
            llAccountTab.setId(FunResUtil.generateViewId());
            llAccountTab.setOrientation(LinearLayout.HORIZONTAL);
            llAccountTab.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tab_lp = new LinearLayout.LayoutParams(lay.getLayoutParams().width + realSize(7), realSize(117));

            llTabBar.addView(llAccountTab, tab_lp);

            llTabBar.addView(v_help, ll_lp);

            RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl_lp.setMarginStart(realSize(9));
            ivAccount = new ImageView(context);
            // Icon then label, centered in the tab; the icon has no image until selectRightView
            // loads the normal or selected one.
            llAccountTab.addView(ivAccount, new RelativeLayout.LayoutParams(realSize(47), realSize(41)));
            tvAccount = new TextView(context);
            tvAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(26));
            tvAccount.setTypeface(Typeface.DEFAULT_BOLD);
            tvAccount.setText(FunResUtil.getString("fp_account_ui__my_account"));
            llAccountTab.addView(tvAccount, rl_lp);
        }

        ImageView ivAvatar = new ImageView(context);
        ivAvatar.setId(FunResUtil.generateViewId());
        lp = new LayoutParams(realSize(162), realSize(162));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = realSize(57);
        lay.addView(ivAvatar, lp);

        //默认取应用图标
        Bitmap iconBitMap = AppUtils.getIconBitMap(getContext());
        // The avatar is the app icon: the bitmap form is clipped to a circle, and when no bitmap
        // is returned the plain icon drawable is used unclipped.
        if (iconBitMap != null) {
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(FunSdk.getActivity().getResources(), iconBitMap);
            roundedBitmapDrawable.setCircular(true);
            ivAvatar.setImageDrawable(roundedBitmapDrawable);
        } else {
            ivAvatar.setImageDrawable(AppUtils.getIcon(getContext()));
        }


        // 名字
        LinearLayout nameContainer = new LinearLayout(context);
        nameContainer.setId(FunResUtil.generateViewId());
        nameContainer.setOrientation(LinearLayout.HORIZONTAL);
        nameContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, realSize(40));
        lp.addRule(RelativeLayout.BELOW, ivAvatar.getId());
        lp.topMargin = realSize(10);
        lay.addView(nameContainer, lp);

        TextView tvName = new TextView(context);
        tvName.setTextColor(Color.WHITE);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(23));
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        tvName.setGravity(Gravity.CENTER);
        tvName.setBackgroundResource(FunResUtil.getDrawable("fp_user_center__black_bg"));
        // A 34-unit square badge on a dark background holds the account-id label, with the display
        // name beside it.
        tvName.setText(FunResUtil.getString("fp_account_ui__account_id"));
        lp = new RelativeLayout.LayoutParams(realSize(34), realSize(34));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        nameContainer.addView(tvName, lp);


        TextView tvId = new TextView(context);
        tvId.setId(FunResUtil.generateViewId());
        tvId.setText(user.userDisplayName);
        tvId.setTextColor(Color.parseColor("#333333"));
        tvId.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(26));
        tvId.setTypeface(Typeface.DEFAULT_BOLD);
        tvId.setGravity(Gravity.CENTER_VERTICAL);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginStart(realSize(7));
        } else {
            lp.leftMargin = realSize(7);
        }
        nameContainer.addView(tvId, lp);

        btnSwitchAccount = new TextView(context);
        // addRule keeps one anchor per verb and topMargin is reassigned, so the later BELOW
        // nameContainer rule and 16-unit margin are the values that take effect.
        lp = new LayoutParams(realSize(149), realSize(49));
        lp.addRule(RelativeLayout.BELOW, tvId.getId());
        lp.topMargin = realSize(20);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, nameContainer.getId());
        lp.topMargin = realSize(16);
        btnSwitchAccount.setTextColor(Color.parseColor("#C3C3C3"));
        btnSwitchAccount.setText(FunResUtil.getString("fp_account_ui__switch_account"));
        btnSwitchAccount.setGravity(Gravity.CENTER);
        btnSwitchAccount.setBackgroundResource(FunResUtil.getDrawable("fp_user_center__gray_btn"));

        btnSwitchAccount.setOnClickListener(v1 -> {
            if (userCenterListener != null) {
                userCenterListener.onSwitchAccount();
            }
        });
        lay.addView(btnSwitchAccount, lp);

        // The three lists overlap at full size inside the content area and only visibility decides
        // which is seen; llRole is added last so it draws above the other two.
        llSetting = new LinearLayout(context);
        llSetting.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llSetting, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        llAccount = new LinearLayout(context);
        llAccount.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llAccount, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        llRole = new LinearLayout(context);
        llRole.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llRole, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // initRightViews needs the three containers, and selectRightView needs the tab views and
        // setting icon built above, so these calls must stay after them; the account tab starts
        // selected.
        initRightViews(context);
        selectRightView(llAccountTab);

        // Empty and error overlays are added after the lists so they draw on top, centered and
        // hidden. The error view gets null here; showErr supplies its runnable later.
        empty = EmptyView.showEmpty(context, funSizeAdapter);
        empty.setVisibility(GONE);
        lp = new LayoutParams(empty.getLayoutParams());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        rlRight.addView(empty, lp);

        netWorkErr = NetWorkErrView.showNetWorkErr(context, funSizeAdapter, null);

        lp = new LayoutParams(netWorkErr.getLayoutParams());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        netWorkErr.setVisibility(GONE);
        rlRight.addView(netWorkErr, lp);

        // Both tabs go through selectRightView and then log a click tagged with the user's fpUid.
        ivSetting.setOnClickListener(v1 -> {
            selectRightView(ivSetting);
            FunBiUtils.clickUserCenter("setting", String.valueOf(mUser.fpUid));
        });
        llAccountTab.setOnClickListener(v1 -> {
            selectRightView(llAccountTab);
            FunBiUtils.clickUserCenter("associated_account", String.valueOf(mUser.fpUid));
        });

        // INVISIBLE rather than GONE hides the icon but keeps its space in the panel when
        // ConfigManager reports isCnBanShu.
        if (ConfigManager.getInstance().isCnBanShu()) {
            ivSetting.setVisibility(INVISIBLE);
        }
    }

    private void initRightViews(Context context) {
        // One parameter object with 24 scaled units of margin on every side is handed to all three
        // lists.
        LayoutParams margin = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int rightMargin = realSize(24);
        margin.setMargins(rightMargin, rightMargin, rightMargin, rightMargin);

        rvAccount = new RecyclerView(context);
        // Rows are told apart only by title, so these comparisons rely on refreshBindInfo building
        // titles from the same resource strings and the same fixed literal used by the openWX
        // branch. Titles matching none of the three are ignored, and nothing happens without a
        // listener.
        accountAdapter = new AccountAdapter(FunSdk.getActivity(), new AccountAdapter.AccountClickListener() {
            @Override
            public void onAccountClick(AccountData accountData) {
                if (userCenterListener == null) {
                    return;
                }
                if (accountData.title.equals(FunResUtil.getString("fp_account_ui__account_email"))) {
                    userCenterListener.openEmail();
                    FunBiUtils.clickUserCenter("email", String.valueOf(mUser.fpUid));
                } else if (accountData.title.equals(FunResUtil.getString("fp_account_ui__account_phone"))) {
                    userCenterListener.openPhone();
                    FunBiUtils.clickUserCenter("phone_number", String.valueOf(mUser.fpUid));
                } else if (accountData.title.equals("微信")) {
                    userCenterListener.openWX();
                    FunBiUtils.clickUserCenter("wechat", String.valueOf(mUser.fpUid));
                }
            }
        });
        rvAccount.setAdapter(accountAdapter);
        rvAccount.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llAccount.addView(rvAccount, margin);

        // Must come after the adapter is created, because refreshBindInfo pushes its rows into
        // accountAdapter.
        refreshBindInfo();

        RecyclerView rvSetting = new RecyclerView(context);
        settingAdapter = new SettingAdapter(FunSdk.getActivity(), new SettingAdapter.SettingClickListener() {
            @Override
            public void onSettingClick(SettingData settingData) {
                if (userCenterListener == null) {
                    return;
                }
                // Privacy logs a click and then opens; the user agreement opens without logging.
                // Both are skipped when no listener is set, even though neither branch calls it.
                if (settingData.title.equals(FunResUtil.getString("fp_account_ui__setting_privacy"))) {
                    FunBiUtils.clickUserCenter("privacy", String.valueOf(mUser.fpUid));
                    FPHelper.openPrivacyAgreement(UserCenterLandscapeView.this.getContext());
                } else if (settingData.title.equals(FunResUtil.getString("fp_account_ui__setting_user_agree"))) {
                    FPHelper.openUserAgreement(UserCenterLandscapeView.this.getContext());
                }
            }

        });
        rvSetting.setAdapter(settingAdapter);
        rvSetting.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llSetting.addView(rvSetting, margin);

        // 设置item
        SettingData settingPrivacy = new SettingData(FunResUtil.getString("fp_account_ui__setting_privacy"),"","android_asset://fp_res/fp__setting_privacy.png");
        // Built from the same resource strings the click handler compares against, so the titles
        // must stay in step with it.
        SettingData settingAgree = new SettingData(FunResUtil.getString("fp_account_ui__setting_user_agree"),"","android_asset://fp_res/fp__setting_user.png");
        settingList.add(settingPrivacy);
        settingList.add(settingAgree);
        settingAdapter.updateList(settingList);

        RecyclerView rvRole = new RecyclerView(context);
        // Starts with no rows; the role list receives data only through updateRoleList.
        roleAdapter = new RoleAdapter(FunSdk.getActivity(), roleID);
        rvRole.setAdapter(roleAdapter);
        rvRole.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llRole.addView(rvRole, margin);
    }

    /**
     * Hides both overlays, starts from unselected defaults (grey text, background 0, normal icons)
     * and overrides only what the chosen view changes. Choosing ivSetting shows settings but
     * leaves the account tab grey, with only the setting icon selected; choosing llAccountTab
     * shows accounts with orange text and a background picked by layout direction. Any other view
     * toggles no list but still resets both icons and the tab style.
     */
    private void selectRightView(View view) {
        if (netWorkErr != null) {
            netWorkErr.setVisibility(GONE);
        }
        if (empty != null) {
            empty.setVisibility(GONE);
        }

        int tColor = Color.parseColor("#999999");
        int backGround = 0;
        String settingIcon = "android_asset://user_center/fp__user_center_setting_normal.png";
        String accountIcon = "android_asset://user_center/fp__user_center_account_icon_normal.png";
        if (view == ivSetting) {
            llAccount.setVisibility(GONE);
            llSetting.setVisibility(VISIBLE);
            llRole.setVisibility(GONE);
            settingIcon = "android_asset://user_center/fp__user_center_setting_selected.png";
        } else if (view == llAccountTab) {
            tColor = Color.parseColor("#FE6917");
            backGround = FunResUtil.getDrawable(FunLanguageUtils.isLTR()?"fp_user_center__tab_selected":"fp_user_center__tab_selected_rtl");
            llAccount.setVisibility(VISIBLE);
            llSetting.setVisibility(GONE);
            llRole.setVisibility(GONE);
            accountIcon = "android_asset://user_center/fp__user_center_account_icon_selected.png";
        }
        ImgLoader.load(settingIcon).asDrawable().into(ivSetting);
        tvAccount.setTextColor(tColor);
        ImgLoader.load(accountIcon).asDrawable().into(ivAccount);
        // A resource id of 0 removes the tab background, which is the unselected state.
        llAccountTab.setBackgroundResource(backGround);
    }

    /**
     * Scales a design-size value to pixels through the shared adapter; realSizeF below is the
     * float form, used with COMPLEX_UNIT_PX text sizes.
     */
    private int realSize(int pix) {
        return funSizeAdapter.realSize(pix);
    }

    private float realSizeF(int pix) {
        return funSizeAdapter.realSizeF(pix);
    }

    @Override
    public void updateGameList(List<FPGame> gameList) {

    }

    @Override
    public void updateRoleList(List<FPGameRole> roleList) {
        // Null or empty lists are ignored. Each list is cached under its first role's app_id, and
        // is shown (with the error overlay hidden) only while the role list is visible; otherwise
        // it just waits in mRoleMap.
        if (roleList != null && roleList.size() > 0) {
            mRoleMap.put(roleList.get(0).app_id, roleList);
            if (llRole.getVisibility() == View.VISIBLE) {
                netWorkErr.setVisibility(GONE);
                roleAdapter.updateList(roleList);
            }
        }
    }

    /**
     * Shows the error overlay and stores run on it; the overlay stays up until selectRightView, a
     * close tap while roles show, or a role update while roles show hides it.
     */
    @Override
    public void showErr(Runnable run) {
        netWorkErr.setVisibility(VISIBLE);
        netWorkErr.setRun(run);
    }


    /**
     * Reacts only to events tagged EVENT_BIND_ACTION_SUCCESS; any other tag is ignored.
     */
    private final EventHandler.Listener bindListener = event -> {
        if (event.tag().equals("EVENT_BIND_ACTION_SUCCESS")) {
            refreshBindInfo();
        }
    };

    private void registerEventHandler() {
        // Rebinding refreshes the account list in place. Events are handed on on the UI thread,
        // after the constructor has built the list.
        EventHandler.register(bindListener);
    }

    /**
     * Undoes the registration made in the constructor, so bind events no longer rebuild this
     * view's rows after it is detached.
     */
    @Override
    protected void onDetached() {
        EventHandler.unregister(bindListener);
    }

    /**
     * Reads bind info from AccountManager's current user rather than mUser, so a bind made after
     * construction shows up. Each row shows the bound displayName, or the unbind string when
     * getBindInfo returns null.
     */
    private void refreshBindInfo() {
        // Type 101 feeds the phone row, 102 the email row and 11 the wxData row; the same codes
        // pick rows from bindTypeList below.
        FPUser.BindInfo phoneInfo = AccountManager.getInstance().getFpUser().getBindInfo(101);
        FPUser.BindInfo emailInfo = AccountManager.getInstance().getFpUser().getBindInfo(102);
        FPUser.BindInfo wxInfo = AccountManager.getInstance().getFpUser().getBindInfo(11);
        String emailContent = FunResUtil.getString("fp_account_ui__unbind");
        if (emailInfo != null) {
            emailContent = emailInfo.displayName;
        }

        AccountData emailData = new AccountData(FunResUtil.getString("fp_account_ui__account_email"), emailContent, "android_asset://fp_res/fp__login_type_email.png");


        String phoneContent = FunResUtil.getString("fp_account_ui__unbind");
        if (phoneInfo != null) {
            phoneContent = phoneInfo.displayName;
        }

        AccountData phoneData = new AccountData(FunResUtil.getString("fp_account_ui__account_phone"), phoneContent, "android_asset://fp_res/fp__login_type_phone.png");


        String wxContent = FunResUtil.getString("fp_account_ui__unbind");
        if (wxInfo != null) {
            wxContent = wxInfo.displayName;
        }

        AccountData wxData = new AccountData("微信", wxContent, "android_asset://fp_res/fp__login_type_wx.png");
        // Rows are added in the fixed order phone, email, wxData, whatever the order of
        // bindTypeList, and each at most once: for bindTypeList [102, 11, 101] the list becomes
        // phone, email, then the type-11 row.
        accountList.clear();

        if (bindTypeList.contains(101)) {
            accountList.add(phoneData);
        }

        if (bindTypeList.contains(102)) {
            accountList.add(emailData);
        }

        if (bindTypeList.contains(11)) {
            accountList.add(wxData);
        }


        accountAdapter.updateList(accountList);
    }
}
