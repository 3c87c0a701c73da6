/*
 * Account page view that sets its layout direction from the current language, then through
 * ThreadUtil builds a two-pane layout whose second pane, contentLayout, is the grey area left to
 * subclasses. In landscape the first pane is a slogan or blank view over a full-size background
 * image; in portrait it is a blank placeholder. pageId, taken from the concrete view class, is
 * registered once in the constructor.
 */
package com.obterex.sdk.account.view.base;

import static com.obterex.sdk.account.view.Constant.color.COLOR_GREY;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.presenter.FPUserBaseView;
import com.obterex.sdk.account.view.Constant.image;
import com.obterex.sdk.account.view.widget.SloganView;
import com.obterex.sdk.img_loader.ImgLoader;

public class IBackContentView<T extends FPUserBaseView<T>> extends FPUserBaseView<T> {
    protected RelativeLayout contentLayout;

    /**
     * Field initializers run after super(context) returns but before the constructor body, so
     * getPageId() below already sees this value: "class " plus the full class name, from
     * Class.toString().
     */
    protected String pageId = viewImpl().getClass().toString();

    public IBackContentView(Context context, boolean showSlogan) {
        super(context);
        this.setGroupAndViewId("fp-user-center", getPageId());
        if (FunLanguageUtils.isLTR()) {
            this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            this.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        setCancelable(true);
        // contentLayout stays null until this task has run, so any code using it must run
        // afterwards.
        ThreadUtil.runOnUI(() -> {
            initView(showSlogan);
        }, true);
    }

    protected void initView(boolean showSlogan) {
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (isLandscape()) {
            container.setOrientation(LinearLayout.HORIZONTAL);
            // Called before addView(container), so the background is drawn beneath the container
            // and shows through the blank or slogan pane.
            createLandscapeSloganView();
            View sloganView;
            if (showSlogan) {
                sloganView = new SloganView().create(getContext(), getSizeAdapter());
            } else {
                sloganView = new View(getContext());
            }
            LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Slogan and content panes both ask for MATCH_PARENT with weight 1, so the row splits
            // evenly, e.g. a 1000px width gives 500px to each.
            sloganParams.weight = 1;
            container.addView(sloganView, sloganParams);
        } else {
            createPortraitSloganView();
            container.setOrientation(LinearLayout.VERTICAL);
            View slogan = new View(getContext());//占位
            LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Both children ask for MATCH_PARENT, so LinearLayout shares the negative leftover by
            // weight and the split inverts: with a 1000px height each asks 1000, and the -1000
            // overflow leaves the placeholder 1000-800=200 and the content 1000-200=800.
            sloganParams.weight = 4;
            container.addView(slogan, sloganParams);
            createPortraitCloseView();
        }

        contentLayout = new RelativeLayout(getContext());
        contentLayout.setBackgroundColor(Color.parseColor(COLOR_GREY));
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentParams.weight = 1;
        container.addView(contentLayout, contentParams);
        addView(container);
    }

    private void createLandscapeSloganView() {
        ImageView background = getImageView();
        addView(background);
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            ImgLoader.load(image.IMG_BACKGROUND_CN).asDrawable().autoMirrored().into(background);
        } else {
            ImgLoader.load(image.IMG_BACKGROUND).asDrawable().autoMirrored().into(background);
            ImageView logoIcon = new ImageView(getContext());
            // The 262x66 logo size and its margins are all converted through realSize.
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(getSizeAdapter().realSize(262f), getSizeAdapter().realSize(66f));
            logoParams.setMarginStart(getSizeAdapter().realSize(40f));
            logoParams.bottomMargin = getSizeAdapter().realSize(25f);
            // START rules follow the layout direction set in the constructor, so in RTL the logo
            // sits at the bottom right.
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addView(logoIcon, logoParams);
            ImgLoader.load(image.IMG_ICON).asDrawable().into(logoIcon);
        }
    }

    private ImageView getImageView() {
        ImageView background = new ImageView(getContext());
        background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (FunLanguageUtils.isLTR()) {
            background.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            background.setScaleType(ImageView.ScaleType.FIT_END);
        }
        // CN replaces the direction-based choice with FIT_XY, stretching the image to fill both
        // axes.
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            background.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return background;
    }


    public String getPageId() {
        return pageId;
    }

    /**
     * Changing pageId here does not update the id already passed to setGroupAndViewId in the
     * constructor.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

}
