package com.weldanor.potati.security.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.adapter.array.PackagesSelectionAdapter;
import com.weldanor.potati.security.data.model.PackageVO;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the packages in a ListView backed by PackagesSelectionAdapter and reads the selection back
 * from the adapter when the dialog closes.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference {

    private PackagesSelectionAdapter adapter;


    public MultiSelectListPreference(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the entries to be shown in the list.
     *
     * @param packages packages to be set as the entries
     */
    public void setEntries(PackageVO[] packages) {
        // Call this before the dialog opens, because onDialogClosed uses the adapter; it starts
        // from the currently stored values.
        adapter = new PackagesSelectionAdapter(getContext(), R.layout.fragment_settings_user_list_package, packages, getValues());
    }

    public void setEntries(PackageVO[] packages, boolean inverse) {
        adapter = new PackagesSelectionAdapter(getContext(), R.layout.fragment_settings_user_list_package, packages, getValues(), inverse);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setValues(Set<String> values) {
        super.setValues(values);
        // Keeps the adapter's checked items in step with the stored values.
        if (null != adapter) adapter.setValues(values);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // super is not called, so the framework's own entry list is never set on the builder.
        // The dialog opens on the stored values, whatever a cancelled one left ticked.
        if (null != adapter) adapter.setValues(getValues());
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setAdapter(adapter);

        builder.setView(list);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Before its entries are set, the list shows nothing to save.
        if (positiveResult && null != adapter) {
            // A new set is saved, so later changes in the adapter do not change the stored values.
            Set<String> values = new HashSet<String>();
            values.addAll(adapter.getValues());
            if (callChangeListener(values)) {
                setValues(values);
            }
        }
    }

}
