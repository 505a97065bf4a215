/*
 * Shows a client's services in a two-column grid grouped by category: column 0 holds a category
 * icon stretched over the rows of that category, and column 1 holds one text row per service. The
 * client comes in as a parcelable under the "client" argument key, is read in onCreate, and
 * onCreateView builds the grid from it. An empty service list hides the scroll area and shows a
 * no-services message instead, while a null client or null list leaves the inflated layout as it
 * is. The back button pops the fragment back stack.
 */
package com.solvebex.lasosalon.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Service;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ClientServicesFragment extends ClientsBaseFragment {
    private Client mClient;

    public ClientServicesFragment() { }

    /**
     * Arguments are attached only for a non-null client; otherwise mClient stays null and no rows
     * are built.
     */
    public static ClientServicesFragment newInstance(Client client) {
        ClientServicesFragment fragment = new ClientServicesFragment();
        if(client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
            mClient = getArguments().getParcelable("client");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_services, container, false);
        GridLayout servicesGrid = (GridLayout) view.findViewById(R.id.services_grid);
        if(mClient != null && mClient.getServices() != null) {
            if(mClient.getServices().size() > 0) {

                // Leaves only the grid's first child, which comes from the layout, before the
                // service rows are added.
                while (servicesGrid.getChildCount() > 1)
                    servicesGrid.removeViewAt(1);

                // Categories are visited in the key order of the returned map.
                Map<Long, List<Service>> servicesMap = mClient.getServicesByCategory();
                // Running row index across all categories, so each icon starts at the row of its
                // category's first service; with categories of 3 and 2 services the icons get row
                // spans (0, 3) and (3, 2).
                int rows = 0;
                for (Long key : servicesMap.keySet()) {
                    ImageView categoryImage = new ImageView(getActivity());
                    List<Service> services = servicesMap.get(key);
                    // The icon URL is taken from the group's first service, so each list in the
                    // map must hold at least one service.
                    String url = services.get(0).getCategoryIcon();
                    if (url != null) {
                        ImageLoader.getInstance().displayImage(url, categoryImage);
                    } else {
                        // With no icon URL the image is cleared, leaving an empty cell beside the
                        // services.
                        categoryImage.setImageDrawable(null);
                    }
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.columnSpec = GridLayout.spec(0);
                    params.rowSpec = GridLayout.spec(rows, services.size());
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.grid_spacing_left);
                    params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.grid_spacing_bottom);
                    params.setGravity(Gravity.TOP);
                    categoryImage.setLayoutParams(params);

                    int i = 0;
                    for (Service service : services) {
                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.grid_spacing_left);
                        // Only the last service of a category gets the bottom margin, matching the
                        // icon's bottom margin and setting a gap between category groups.
                        if(i == services.size() - 1)
                            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.grid_spacing_bottom);
                        lp.columnSpec = GridLayout.spec(1);
                        TextView name = new TextView(getActivity());
                        name.setText(service.getName());
                        name.setTextSize(16);
                        name.setLayoutParams(lp);
                        servicesGrid.addView(name);
                        rows++;
                        i++;
                    }
                    // The icon is added after its category's service rows; its position comes from
                    // its own row and column specs.
                    servicesGrid.addView(categoryImage);
                }
            } else {
                view.findViewById(R.id.no_services).setVisibility(View.VISIBLE);
                view.findViewById(R.id.scroll_layout).setVisibility(View.GONE);
            }
        }
        //go back
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getFragmentManager();
                if(manager != null) {
                    manager.popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current client under the same "client" key used for the arguments.
        outState.putParcelable("client", mClient);
    }

    @Override
    public boolean allowChange() {
        return true;
    }
}
