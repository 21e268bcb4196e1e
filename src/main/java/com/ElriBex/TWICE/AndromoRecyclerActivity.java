/*
 * Builds a tile grid from two parallel string arrays, one of class names and one of titles.
 * onCreate inflates the layout, sets a ColumnGridLayoutManager with the configured column count
 * and hands both arrays to EntryAdapter. Each bound tile joins its class name to the app package
 * and starts that activity when tapped. Subclasses may override getActivityClassNames, but the
 * titles always come from the resource array, so both must match in length and order.
 */
package com.ElriBex.TWICE;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An {@code Activity} that shows the app's screen entries as a grid of tiles in a
 * {@code RecyclerView}; a tap on a tile opens that screen.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The base column count is read from an integer resource instead of being fixed in code.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.dashboard_column_count)));
        recyclerView.setAdapter(new EntryAdapter(getActivityClassNames(),
                getResources().getStringArray(R.array.activity_titles)));
    }

    /**
     * @return the class names of the app's screens, relative to the package
     */
    protected String[] getActivityClassNames() {
        // Each entry is a name relative to the package, such as "Foo", and not a fully qualified
        // class name.
        return getResources().getStringArray(R.array.activity_class_names);
    }

    /**
     * Binds one tile per entry, showing its title.
     */
    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;
        private final String[] titles;

        EntryAdapter(String[] classNames, String[] titles) {
            this.classNames = classNames;
            this.titles = titles;
        }

        /** {@inheritDoc} */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_tile, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed; the
            // tile keeps no child view references.
            return new RecyclerView.ViewHolder(view) { };
        }

        /** {@inheritDoc} */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // With package p and entry "Foo" the target is "p.Foo". The cast below needs the tile
            // layout's root to be a TextView.
            final String className = getPackageName() + "." + classNames[position];
            ((TextView) holder.itemView).setText(titles[position]);
            // The listener is set again on every bind, so a recycled view always opens the entry
            // it shows now; className is captured for this bind only.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className));
                }
            });
        }

        /** {@inheritDoc} */
        @Override
        public int getItemCount() {
            // Only classNames sets the count, so titles must hold at least as many entries.
            return classNames.length;
        }
    }
}
