package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.view.Constant;
import com.obterex.sdk.img_loader.ImgLoader;

/**
 * What a list shows when it could not be loaded: the network error picture, at its own size; a
 * tap on it runs the retry.
 */
public class NetWorkErrView extends ImageView {

    private Runnable mRun;

    private NetWorkErrView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (mRun != null) {
                mRun.run();
            }
        });
    }

    public static NetWorkErrView showNetWorkErr(Context context, FunSizeAdapter adapter, Runnable run) {
        NetWorkErrView view = new NetWorkErrView(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(adapter.realSize(200), adapter.realSize(200)));
        ImgLoader.load(Constant.image.IMG_NETWORK_ERR).asDrawable().into(view);
        view.setRun(run);
        return view;
    }

    public void setRun(Runnable run) {
        mRun = run;
    }
}
