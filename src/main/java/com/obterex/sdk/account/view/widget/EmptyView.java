package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.view.Constant;
import com.obterex.sdk.img_loader.ImgLoader;

/**
 * What a list shows when it has nothing: the empty picture, at its own size.
 */
public class EmptyView extends ImageView {

    private EmptyView(Context context) {
        super(context);
    }

    public static EmptyView showEmpty(Context context, FunSizeAdapter adapter) {
        EmptyView view = new EmptyView(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(adapter.realSize(200), adapter.realSize(200)));
        ImgLoader.load(Constant.image.IMG_NETWORK_EMPTY).asDrawable().into(view);
        return view;
    }
}
