/*
 * Lets the user choose how invitations are ordered, kept in the default shared preferences under
 * "order_invitations" as "by_reputation" (the default) or "by_last_conn". onCreateDialog checks
 * the radio button that matches the stored value and saves every later change at once. Save closes
 * the dialog and asks the InvitationsFragment found in the PrincipalTabs host to reload. Because a
 * selection is written when it is made, Cancel leaves an already changed order in place.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.people.InvitationsFragment;
import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;

public class OrderInvitationsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setMessage(getActivity().getString(R.string.orderBy));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener below shares this one editor, and each apply writes asynchronously.
        final SharedPreferences.Editor editor = prefs.edit();

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.filters_inv_dialog, null);

        RadioGroup orderInvitations = linearLayout.findViewById(R.id.orderInvitation);

        // A stored value other than these two matches no case, so no button starts checked.
        switch(prefs.getString("order_invitations", "by_reputation")) {
            case "by_reputation":
                orderInvitations.check(R.id.byReputationInv);
                break;
            case "by_last_conn":
                orderInvitations.check(R.id.byLastConnInv);
                break;
        }

        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it again.
        orderInvitations.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                if (checkedId == R.id.byReputationInv) {
                    editor.putString("order_invitations", "by_reputation");
                    editor.apply();
                } else if (checkedId == R.id.byLastConnInv) {
                    editor.putString("order_invitations", "by_last_conn");
                    editor.apply();
                }
            }
        });

        builder.setView(linearLayout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The cast requires the host activity to be PrincipalTabs; the new order
                        // is already stored by the time the reload is requested.
                        dismiss();
                        ((InvitationsFragment) ((PrincipalTabs) getActivity()).findFragment(InvitationsFragment.class)).reloadRequests();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The dialog closes by default, and any order chosen in the meantime stays
                    // saved.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
