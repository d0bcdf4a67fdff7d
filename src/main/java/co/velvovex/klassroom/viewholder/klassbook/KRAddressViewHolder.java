/*
 * Shows one delivery address in a row and wires its delete, edit and dispatch actions. Delete asks
 * for confirmation in a dialog before asking the address to delete itself. Edit opens the
 * add-address screen with the address id and the group-order flag. Dispatch marks the address as
 * default and sends it through addAddress. On success it hands the id back to the hosting activity
 * as an OK result and closes that activity. The holder casts its context to Activity for
 * transitions and results, so it relies on being inflated from an activity context.
 */
package co.velvovex.klassroom.viewholder.klassbook;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.devilery_address.KRAddAddressActivity;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.views.KRDeliveryAddressView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class KRAddressViewHolder extends RecyclerView.ViewHolder {

    /**
     * Row view that draws the address and exposes the delete, edit and dispatch click hooks that
     * this holder fills in.
     */
    public KRDeliveryAddressView davAddress;
    
    /**
     * Read inside the edit lambda when the tap happens, so whatever setGroupOrder last stored is
     * what goes into the intent.
     */
    private boolean isGroupOrder;

    public KRAddressViewHolder(@NonNull View itemView) {
        super(itemView);
        davAddress = itemView.findViewById(R.id.davAddress);
    }

    /**
     * isSelectable goes to the view together with the address's own default flag. Each call
     * replaces all three listeners, so a recycled holder always acts on the address bound last.
     */
    public void initWithAddress(KRDeliveryAddress address, boolean isSelectable) {
        davAddress.initSelectableAddress(address, address.isDefault(), isSelectable);

        setOnDeleteClickListener(view -> deleteAddress(address));

        setOnEditClickListener(view -> {
            Intent i = new Intent(itemView.getContext(), KRAddAddressActivity.class);
            i.putExtra("addressId", address.getId());
            i.putExtra("groupOrder", isGroupOrder);
            itemView.getContext().startActivity(i);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

        setOnDispatchClickListener(view -> {
            // An intent with no target, used only as result data for the calling screen.
            Intent i = new Intent();
            i.putExtra("addressId", address.getId());
            address.setDefault(true);
            // Only onSuccess is overridden here, and the OK result, finish and exit transition are
            // all issued from it.
            address.addAddress(itemView.getContext(), new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ((Activity) itemView.getContext()).setResult(Activity.RESULT_OK, i);
                    ((Activity) itemView.getContext()).finish();
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.noanim, R.anim.slide_right_leave);
                }
            });
        });
    }

    /**
     * Nothing is deleted until OK is tapped. A null handler is passed, so this holder itself does
     * nothing once the delete completes.
     */
    private void deleteAddress(KRDeliveryAddress address) {
        ArrayList<DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogButton(itemView.getContext().getText(R.string.str_btn_ok), false, view -> address.deleteAddress(itemView.getContext(), null)));
        buttons.add(new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

        new CustomAlertDialog.Builder(itemView.getContext())
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_remove_address)
                .setButtonsVertical(buttons)
                .setCancelable(true)
                .show();
    }

    /**
     * A null listener is ignored, which leaves any listener already on the view in place; the same
     * holds for the edit and dispatch setters.
     */
    public void setOnDeleteClickListener(View.OnClickListener clickListener) {
        if (clickListener != null)
            davAddress.setOnDeleteClickListener(clickListener);
    }

    public void setOnEditClickListener(View.OnClickListener clickListener) {
        if (clickListener != null)
            davAddress.setOnEditClickListener(clickListener);
    }

    public void setOnDispatchClickListener(View.OnClickListener clickListener) {
        if (clickListener != null)
            davAddress.setOnDispatchClickListener(clickListener);
    }

    public void setGroupOrder(boolean groupOrder) {
        isGroupOrder = groupOrder;
    }
}
