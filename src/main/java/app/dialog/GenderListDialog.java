/*
 * Shows a titled list of the strings passed as "listGenders", copies the tapped entry into the
 * activity's gender field and closes. onCreateView inflates the layout and keeps the ListView.
 * onActivityCreated, which the fragment lifecycle runs afterwards, fills that list and makes this
 * fragment its click listener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import beltavel.main.R;

public class GenderListDialog extends DialogFragment implements android.widget.AdapterView.OnItemClickListener {
    /**
     * The adapter is built from this same array, so a list position in onItemClick indexes it
     * directly.
     */
    private String[] genderNames;
    private ListView genderListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        genderNames = getArguments().getStringArray("listGenders");

        // Al adaptador le pasamos la lista de elementos que nos hemos creado
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, genderNames);

        genderListView.setAdapter(listAdapter);
        genderListView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.dialog_gender, null, false);

        genderListView = dialogView.findViewById(R.id.genderList);

        getDialog().setTitle(R.string.title_list_gender);

        return dialogView;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // The host activity's layout must contain R.id.gender.
        EditText vGender = getActivity().findViewById(R.id.gender);

        vGender.setText(genderNames[position]);
        dismiss();
    }
}
