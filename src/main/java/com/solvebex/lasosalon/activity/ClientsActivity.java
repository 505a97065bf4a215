/*
 * Hosts a stack of client screens in one container, beginning with the search screen and moving to
 * details, editing, messaging and history screens. Every move goes through startFragment, which
 * asks the current fragment's allowChange and, if it refuses, asks the user to confirm before
 * replacing it and adding a back stack entry. mFragment tracks the fragment in the container and
 * is reset whenever the back stack changes. After an email, SMS or push is sent, the composer is
 * popped and a fresh details screen is pushed. A back press is first offered to the fragment, and
 * the activity finishes once the back stack is empty.
 */
package com.solvebex.lasosalon.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.AppointmentHistoryFragment;
import com.solvebex.lasosalon.fragments.BuyProductFragment;
import com.solvebex.lasosalon.fragments.ClientDetailsFragment;
import com.solvebex.lasosalon.fragments.ClientEditFragment;
import com.solvebex.lasosalon.fragments.ClientEmailFragment;
import com.solvebex.lasosalon.fragments.ClientNotificationFragment;
import com.solvebex.lasosalon.fragments.ClientSearchFragment;
import com.solvebex.lasosalon.fragments.ClientServicesFragment;
import com.solvebex.lasosalon.fragments.ClientSmsFragment;
import com.solvebex.lasosalon.fragments.ClientStylistsFragment;
import com.solvebex.lasosalon.fragments.ClientsBaseFragment;
import com.solvebex.lasosalon.fragments.PurchaseHistoryFragment;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Client;

/**
 * The activity which manage the Clients.
 * It Starts The ClientSearchFragment and Then manage ClientDetails
 */
public class ClientsActivity extends BaseMenuActivity implements ClientSearchFragment.OnClientSelectedListener,
		ClientSearchFragment.OnClientAddListener, ClientDetailsFragment.OnClientEditListener,
		ClientDetailsFragment.OnClientEmailListener, ClientDetailsFragment.OnClientSmsListener,
		ClientDetailsFragment.OnClientPushListener, ClientDetailsFragment.OpenVisitedStylistsListener,
		ClientDetailsFragment.OpenServicesListener,ClientDetailsFragment.OpenAppointmentHistoryListener,
		ClientDetailsFragment.OpenBuyProductListener, ClientDetailsFragment.OpenPurchaseHistoryListener,
		ClientEditFragment.OnClientAddedListener, ClientEmailFragment.OnSendEmailListener,
		ClientSmsFragment.OnSendSmsListener, ClientNotificationFragment.OnSendNotifListener{

	/**
	 * Intent extra key for a serializable Client that the search fragment loads at startup.
	 */
	public static final String CLIENT_KEY = "client";

	/**
	 * The fragment in fragment_clients, whose allowChange and onBackPressed this activity
	 * consults.
	 */
	private ClientsBaseFragment mFragment;
	private FragmentManager mFragMan;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clients);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(getString(R.string.menu_clients));
		}

		mFragMan = getSupportFragmentManager();
		// After a recreation (rotation) the restored screen is the current one.
		mFragment = (ClientsBaseFragment) mFragMan.findFragmentById(R.id.fragment_clients);

		// A client passed in the intent is loaded by the search fragment
		Client clientToLoad = (Client)getIntent().getSerializableExtra(CLIENT_KEY);
		if (clientToLoad != null) {
			// This expects a fragment tagged "fragment_search" to be attached already, since it is
			// used without a null check.
			ClientSearchFragment searchFrag = (ClientSearchFragment ) mFragMan.findFragmentByTag("fragment_search");

			searchFrag.setClientToLoad(clientToLoad);
		}

		// Keep track of the current fragment when the back stack changes
		mFragMan.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Keeps mFragment correct after pops, which startFragment alone would not cover.
				mFragment = (ClientsBaseFragment) mFragMan.findFragmentById(R.id.fragment_clients);
			}
		});
	}

	/**
	 * Every client screen goes through here, so a fragment with unsaved input can veto a silent
	 * switch.
	 */
	public void startFragment(final ClientsBaseFragment fragment) {
		boolean allowChange = true;
		if (mFragment != null) {
			allowChange = mFragment.allowChange();
		}

		if (!allowChange) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(0, null, getString(R.string.cancel_current_selection), getString(R.string.yes), getString(R.string.no));
			dialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
				@Override
				public void onDialogDismiss(int requestCode, int button) {
					// Only the positive button switches screens, and any other dismissal keeps the
					// current one.
					if (button == AlertDialog.BUTTON_POSITIVE) {
						mFragment = fragment;

						FragmentTransaction transaction = mFragMan.beginTransaction();
						transaction.replace(R.id.fragment_clients, fragment);
						// Each screen gets its own entry, so back returns to the previous screen.
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			});

			dialog.show(mFragMan, null);
		} else {
			mFragment = fragment;

			FragmentTransaction transaction = mFragMan.beginTransaction();
			transaction.replace(R.id.fragment_clients, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// No menu is inflated, and super is not called.
		return true;
	}

	@Override
	public void onClientSelected(Client client){

		startFragment(ClientDetailsFragment.newInstance(client));
	}

	@Override
	public void onClientAddListener() {
		// A null client opens the editor for a new client.
		startFragment(ClientEditFragment.newInstance(null));
	}


	@Override
	public void onClientEditListener(Client client){
		startFragment(ClientEditFragment.newInstance(client));
	}

	@Override
	public void onClientEmailListener(Client client) {
		startFragment(ClientEmailFragment.newInstance(client));
	}

	@Override
	public void onClientSmsListener(Client client) {
		startFragment(ClientSmsFragment.newInstance(client));
	}

	@Override
	public void onClientPush(Client client) {
		startFragment(ClientNotificationFragment.newInstance(client));
	}

	@Override
	public void onStylistsVisitedListener(Client client) {
		startFragment(ClientStylistsFragment.newInstance(client));
	}

	@Override
	public void onOpenServicesListener(Client client) {
		startFragment(ClientServicesFragment.newInstance(client));
	}

	@Override
	public void onOpenPurchaseHistoryListener(Client client) {
		startFragment(PurchaseHistoryFragment.newInstance(client));
	}

	@Override
	public void onOpenBuyProductListener(Client client) {
		startFragment(BuyProductFragment.newInstance(client));
	}

	@Override
	public void onOpenAppointmentHistoryListener(Client client) {
		startFragment(AppointmentHistoryFragment.newInstance(client));
	}

	@Override
	public void onClientAdded(Client client, boolean newClient) {
		// After saving, a new details screen is pushed on top of the existing back stack entries.
		onClientSelected(client);
	}

	@Override
	public void onSendEmail(Client client) {
		// Pops the composer's entry and then pushes a new details screen, so back from it goes to
		// the earlier details entry.
		mFragMan.popBackStack();
		onClientSelected(client);
	}

	@Override
	public void onSendSms(Client client) {
		mFragMan.popBackStack();
		onClientSelected(client);
	}

	@Override
	public void onSendNotif(Client client) {
		mFragMan.popBackStack();
		onClientSelected(client);
	}

	@Override
	protected boolean shouldShowDrawerIcon() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume back, for example to close its own state, and only otherwise is
		// the stack popped.
		if (mFragment == null || !mFragment.onBackPressed()) {
			super.onBackPressed();

			// See if need to finish
			FragmentManager fragMan = getSupportFragmentManager();
			// super pops one entry. With a single entry, such as search then details, one back
			// press pops details and the activity then finishes.
			if (fragMan.getBackStackEntryCount() == 0) {
				finish();
			}
		}
	}
}
