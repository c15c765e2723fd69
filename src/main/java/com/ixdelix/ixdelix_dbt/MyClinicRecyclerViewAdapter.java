/*
 * Binds a list of ProfessionalItem values to rows inflated from R.layout.fragment_clinic, one row
 * per item, and passes the tapped row's item to the OnListFragmentInteractionListener it was built
 * with. onCreateViewHolder only inflates the row and looks up its two text views. onBindViewHolder
 * fills them and sets the click handler for that position. In MainActivity the listener opens the
 * item's url in a viewer.
 */
package com.ixdelix.ixdelix_dbt;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelix.ixdelix_dbt.ClinicFragment.OnListFragmentInteractionListener;
import com.ixdelix.ixdelix_dbt.professional.Professional.ProfessionalItem;

import java.util.List;

/**
 * Shows each linked professional (name and city) and tells the listener which one was tapped.
 */
public class MyClinicRecyclerViewAdapter extends RecyclerView.Adapter<MyClinicRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is kept as given, not copied, so the item count and the rows follow whatever it
     * holds when RecyclerView asks for them.
     */
    private final List<ProfessionalItem> mValues;
    private final OnListFragmentInteractionListener mListener;

    public MyClinicRecyclerViewAdapter(List<ProfessionalItem> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_clinic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click handler reads holder.mItem only when tapped, so it reports whatever item this
        // holder shows at that moment.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.name);
        holder.mCityView.setText(holder.mItem.city);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener leaves taps with no effect.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mCityView;
        /**
         * Set on each bind and null until the first one.
         */
        public ProfessionalItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.clinic_name);
            mCityView = view.findViewById(R.id.clinic_city);
        }
    }
}
