/*
 * Shows the stylists a client has visited as a grid of inflated cards, each with a name and a
 * photo. The client is read from the "client" argument in onCreate, and onCreateView builds one
 * card per stylist. An empty list hides the scroll area and shows a no-stylists message. A null
 * client or null list leaves the layout as inflated, and the back button pops the back stack.
 */
package com.solvebex.lasosalon.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Stylist;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ClientStylistsFragment extends ClientsBaseFragment {
    private Client mClient;

    public ClientStylistsFragment() { }

    /**
     * Arguments are attached only for a non-null client; with none, mClient stays null and no
     * cards are built.
     */
    public static ClientStylistsFragment newInstance(Client client) {
        ClientStylistsFragment fragment = new ClientStylistsFragment();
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
        View view = inflater.inflate(R.layout.fragment_visited_stylists, container, false);
        GridLayout stylistsGrid = (GridLayout) view.findViewById(R.id.stylists_grid);
        if(mClient != null && mClient.getStylists() != null) {
            if(mClient.getStylists().size() > 0) {

                // Leaves only the grid's first child, which comes from the layout, before adding
                // cards.
                while (stylistsGrid.getChildCount() > 1)
                    stylistsGrid.removeViewAt(1);

                for(Stylist stylist: mClient.getStylists()) {
                    LinearLayout stylistLayout = (LinearLayout) View.inflate(getActivity(), R.layout.client_visited_stylist, null);
                    TextView name = (TextView) stylistLayout.findViewById(R.id.client_stylist_name);
                    name.setText(stylist.getName());

                    // A null image reference leaves the card's image as the layout defines it.
                    if(stylist.getImage() != null) {
                        ImageView image = (ImageView) stylistLayout.findViewById(R.id.client_stylist_image);
                        // An empty string or the literal text "null" gets the default stylist
                        // drawable instead of a load.
                        if(!stylist.getImage().isEmpty() && !stylist.getImage().equals("null")) {
                            ImageLoader.getInstance().displayImage(stylist.getImage(), image);
                        } else {
                            FragmentActivity activity = getActivity();
                            // The default drawable is set only while the fragment is attached to
                            // an activity.
                            if(activity != null) {
                                image.setImageDrawable(activity.getResources().getDrawable(R.drawable.stilist_default_image));
                            }
                        }
                    }

                    // Every card gets the same "stylist" tag.
                    stylistLayout.setTag("stylist");

                    stylistsGrid.addView(stylistLayout);
                }
            } else {
                view.findViewById(R.id.no_stylists).setVisibility(View.VISIBLE);
                view.findViewById(R.id.scroll_layout).setVisibility(View.GONE);
            }
        }
        //go back
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current client under the same key used for the arguments.
        outState.putParcelable("client", mClient);
    }

    @Override
    public boolean allowChange() {
        return true;
    }
}
