/*
 * Shows a class's availabilities in a RecyclerView and either hands a tapped one back to the
 * caller or deletes one through the class. In select mode, a tap serializes the item into an OK
 * result and pops the hosting activity. Deletion asks twice, first to confirm and then whether to
 * notify, before it calls the class and refreshes. setAvailabilities must be called before the
 * RecyclerView asks for the item count.
 */
package co.velvovex.klassroom.activity.availability;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.viewholder.KRAvailabilityViewHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.ArrayList;

public class KRAvailabilityListAdapter extends RecyclerView.Adapter<KRAvailabilityViewHolder> {
    /**
     * This must be a BaseActivity, because the select path casts it to set a result and to pop
     * navigation.
     */
    private Context context;
    private ArrayList<KRAvailability> arrItems;
    /**
     * When true, each row gets the continue icon tinted with the primary colour, and the view
     * holder is told about the mode.
     */
    private boolean selectMode;

    private KRKlass klass;


    public KRAvailabilityListAdapter(Context context,boolean selectMode, KRKlass klass) {
        this.context = context;
        this.selectMode = selectMode;
        this.klass = klass;
    }

    @NonNull
    @Override
    public KRAvailabilityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_availability_element,parent, false);
        return new KRAvailabilityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KRAvailabilityViewHolder holder, int position) {
        KRAvailability availlbility = arrItems.get(position);

        holder.initWithAvailability(availlbility, selectMode);
        if (selectMode) {
            holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_continue));
            holder.imgIcon.setImgColor(ContextCompat.getColor(context, R.color.krPrimary));
        }

        // A new listener is attached on every bind, so a recycled holder reports the item now at
        // its position.
        holder.setOnSelectListener(new KRAvailabilityViewHolder.OnSelectListener() {
            @Override
            public void onSelect(KRAvailability availlbility) {
                Intent intent = new Intent();
                // The item is passed back serialized by AppUtil under the key "availability". The
                // receiver has to reverse that same serialization.
                intent.putExtra("availability", AppUtil.serializeObject(availlbility));
                ((BaseActivity)context).setResult(Activity.RESULT_OK, intent);
                NavigationContoller.getInstance().pop(((BaseActivity) context).navigationName, (BaseActivity) context);
            }

            @Override
            public void onDelete(KRAvailability availlbility) {
                MessageDialog.showAlertMsg(context, context.getString(R.string.app_name), context.getString(R.string.remove_timeslot), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the first confirmation. In the second dialog, the first
                        // listener removes the item with notification and the second removes it
                        // without.
                        MessageDialog.showAlertMsg(context, context.getString(R.string.app_name), context.getString(R.string.notify_about_timeslots), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeAvailability(availlbility, true);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeAvailability(availlbility, false);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    // Declining the first dialog does nothing, so the item stays.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });
    }
    private void removeAvailability(KRAvailability availlbility, boolean notify) {
        // The progress dialog is closed in both the success and the error callback, so it does not
        // outlive the request's reply.
        ProgressDlg.showProcess(context, context.getString(R.string.removing_timeslot));
        klass.removeAvailability(availlbility.getId(), notify,new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(context);
                // Redraws from arrItems as they are. Nothing here removes the item from the list,
                // so the row disappears only if the list held in arrItems reflects the removal.
                notifyDataSetChanged();
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(context);
                MessageDialog.showErrorAlert(context, exception);
            }
        });
    }
    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    public void setAvailabilities(ArrayList<KRAvailability> arrItems) {
        // Keeps the caller's list reference rather than a copy and does not notify the
        // RecyclerView. Replacing the list after the first layout needs a refresh from the caller.
        this.arrItems = arrItems;

    }
}
