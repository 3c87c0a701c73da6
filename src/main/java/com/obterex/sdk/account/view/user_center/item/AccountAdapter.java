package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;

/**
 * The account tab's rows: one a bind type, with the bound name or "unbind".
 */
public class AccountAdapter extends ItemAdapter<AccountData> {

    public interface AccountClickListener {
        void onAccountClick(AccountData accountData);
    }

    private final AccountClickListener mListener;

    public AccountAdapter(Context context, AccountClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    void onItemClick(AccountData data) {
        mListener.onAccountClick(data);
    }
}
