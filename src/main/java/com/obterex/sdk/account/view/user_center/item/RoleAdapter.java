package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.account.view.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * The role list of the user center: a row a role, by its game.
 */
public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final FunSizeAdapter mSize = FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT);
    private final List<FPGameRole> mList = new ArrayList<>();

    /**
     * roleID: the player's current role.
     */
    public RoleAdapter(Context context, long roleID) {
        mContext = context;
    }

    public void updateList(List<FPGameRole> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(mContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.parseColor("#333333"));
        row.setBackgroundColor(Color.WHITE);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSize.realSize(96)));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(mList.get(position).app_id);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
