package com.obterex.sdk.img_loader;

/**
 * The account views' image loader: the tools' ImgLoader, under the name these views use.
 * ImgLoader.load("android_asset://...").asDrawable().autoMirrored().into(view).
 */
public final class ImgLoader {

    private ImgLoader() {
    }

    public static com.lorlabex.tools.imgloader.ImgLoader load(String source) {
        return com.lorlabex.tools.imgloader.ImgLoader.load(source);
    }
}
