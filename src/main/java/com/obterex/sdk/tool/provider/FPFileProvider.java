/*
 * A FileProvider that, when the system creates it, hands its context to FPTool, and also stores it
 * as the application when it is an Application, before the normal provider setup. getAuthority
 * appends ".fp.tools.files" to the package name taken from that stored context, so it needs
 * onCreate to have run.
 */
package com.obterex.sdk.tool.provider;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.tool.util.FPTool;

public class FPFileProvider extends FileProvider {

    private final static String AUTHORITY_PATH = ".fp.tools.files";

    @Override
    public boolean onCreate() {
        FPTool.setContext(getContext());
        FunLog.e("=tool=  PictureSelector  getContext:" + getContext().getClass());
        if (getContext() instanceof Application) {
            FPTool.setApplication((Application) getContext());
        }
        return super.onCreate();
    }

    public static String getAuthority() {
        return FPTool.getContext().getPackageName() + AUTHORITY_PATH;
    }
}
