/*
 * Displays server errors, one row per entry showing when it happened, its code and its message.
 * The adapter keeps the caller's list reference and never changes it, so later changes by the
 * caller show up only after the adapter is notified.
 */
package com.briretix.hr.worktimemobilelan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.database.model.ServerError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ServerErrorsRVAdapter extends RecyclerView.Adapter<ServerErrorsRVAdapter.ViewHolder> {


    private LayoutInflater inflater;
    private List<ServerError> errors;
    private SimpleDateFormat sdf;
    private Map<Integer, Integer> statusIcons;
    private Map<Integer, Integer> statusDescriptions;


    // data is passed into the constructor
    public ServerErrorsRVAdapter(Context context, List<ServerError> errors) {
        this.inflater = LayoutInflater.from(context);
        this.errors = errors;
        // Times are rendered as day.month.year, then hours, minutes and seconds, then
        // milliseconds, using the device's default locale and time zone.
        sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss SSS");
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rva_server_errors, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getMillis is treated as milliseconds since the epoch, which is what java.util.Date
        // expects.
        holder.tvTime.setText(sdf.format(new Date(errors.get(position).getMillis())));
        // Appending "" yields a String, so a numeric code goes through the text overload of
        // setText rather than one that treats an int as a resource id.
        holder.tvCode.setText(errors.get(position).getCode()+"");
        holder.tvError.setText(errors.get(position).getText());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return errors.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvCode;
        TextView tvError;

        ViewHolder(View tv) {
            super(tv);
            tvTime = tv.findViewById(R.id.tv_time);
            tvCode = tv.findViewById(R.id.tv_code);
            tvError = tv.findViewById(R.id.tv_error);

        }

    }

}
