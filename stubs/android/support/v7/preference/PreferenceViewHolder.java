/*
 * Stand-in for the support library's PreferenceViewHolder, whose version the app uses is not
 * served: holds a preference's bound view and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
