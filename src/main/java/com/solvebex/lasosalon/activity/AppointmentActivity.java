/*
 * Shows a dialog-styled screen for creating or editing one appointment service of a stylist. A
 * single left list holds a strip of category buttons, one row per chosen service and a block of
 * time, price, product and campaign fields, while a client fragment fills the right container.
 * onCreate receives or builds the AppointmentService and groups the stylist's services by
 * category; layout() and setAppointmentService() then fill the views. Popups and time dialogs
 * report edits back through the listener callbacks, which rewrite the shared service list and call
 * refreshServices(). Server work runs in AsyncTask subclasses that share the loading dialog and
 * clear their own field when they finish, and a successful save or client status change returns
 * RESULT_OK and closes the screen.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.AppointmentClientFragment;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.TimeDialogFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.MarketingCampaign;
import com.solvebex.lasosalon.models.Product;
import com.solvebex.lasosalon.models.Service;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.ProductsPopup;
import com.solvebex.lasosalon.popup.ServicesPopup;
import com.solvebex.lasosalon.view.HorizontalScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.activesoft.lasosalon.utils.DeepCopy;

/**
 * Implements the three listener interfaces so ServicesPopup, ProductsPopup and the client fragment
 * can hand their changes straight back to this activity.
 */
public class AppointmentActivity extends BaseActivity implements
		ServicesPopup.OnServicesModifiedListener,
		ProductsPopup.OnProductsModifiedListener,
		AppointmentClientFragment.OnClientChangedListener {

	/**
	 * Adapter of the one left list; calling notifyDataSetChanged on it is how a change to the
	 * service list reaches the screen.
	 */
	private LeftAdapter mLeftAdapter;

	/**
	 * Intent extra keys shared by getActivityIntent and onCreate; when EXTRA_APPOINTMENT is
	 * present the screen edits it, otherwise date and stylist are read to build a new one.
	 */
	private static final String EXTRA_DATE = "date";
	private static final String EXTRA_STYLIST = "stylist";
	private static final String EXTRA_APPOINTMENT = "appointment";

	/**
	 * Tag under which onCreate adds the client fragment and by which setAppointmentService and
	 * updateCanceledStatus look it up again.
	 */
	private static final String TAG_CLIENT = "client";

	private ListView mLeftList;
	/**
	 * The stylist's services grouped by category id; being a TreeMap, the category buttons are
	 * added in ascending id order.
	 */
	private Map<Long, List<Service>> mServices;
	private MarketingCampaign[] mCampaigns;
	/**
	 * Task fields are null while no such request is pending; changeStatus and the cancel dialog
	 * test them to avoid a second request, while saveAppointment cancels an older save instead.
	 */
	private GetMarketingCampaigns mCampaignsTask;
	private CancelAppointmentServiceTask mCancelAppointmentServiceTask;
	private ChangeAppointmentStatusTask mStatusTask;
	private CancelAppointmentTask mCancelTask;
	private SaveAppointmentTask mSaveTask;

	// Header
	private TextView mCurrentDate;
	private TextView mStylist;

	// Layout
	private AppointmentService mAppointmentService;
	/**
	 * These views are inflated lazily by LeftAdapter the first time their row is drawn, so they
	 * stay null until then; refreshMiddleFields and updateCampaigns check for that.
	 */
	private View mFieldsContainer;
	private View mServicesCell;
	private ImageView mArrowLeft, mArrowRight;
	private HorizontalScrollView mCategoriesScrollView;
	private LinearLayout mServicesContainer;
	private TextView mHourStart, mHourEnd;
	private EditText mCost;
	private EditText mProductCost;
	private TextView mCostLabel;
	private Spinner mMarketingCampaign;
	private TextView mProductsButton;
	// products nr
	private Integer countAllProducts = 0;
	private Integer countSelectedProducts = 0;
	private TextView mProductsCount;

	/**
	 * Generates the intent to open the an appointment from a stylist calendar.
	 * 
	 * @param date
	 *            The date for which the appointment should be created
	 * @param stylist
	 *            The stylist that should be used
	 * @param appointment
	 *            Used when editing an existing appointment
	 */
	public static Intent getActivityIntent(Context context, Date date,
			Stylist stylist, AppointmentService appointment) {
		// Null arguments are left out of the intent; onCreate reads the date and stylist only when
		// no appointment extra is present, so a new appointment needs both.
		Intent intent = new Intent(context, AppointmentActivity.class);
		if (date != null) {
			intent.putExtra(EXTRA_DATE, date);
		}
		if (stylist != null) {
			intent.putExtra(EXTRA_STYLIST, stylist);
		}
		if (appointment != null) {
			intent.putExtra(EXTRA_APPOINTMENT, (Serializable) appointment);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is added to the window, so the
		// window is configured ahead of everything else.
		configureDialogStyle();

		super.onCreate(savedInstanceState);

		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			// The custom action bar view carries the back button looked up just below.
			bar.setCustomView(R.layout.actionbar_back_button);
		}

		final ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a canceled appointment the back button returns RESULT_OK so the caller can
				// refresh; otherwise the normal back handling runs.
				if (mAppointmentService.getAppointment().isCanceled()) {
					setResult(RESULT_OK);
					finish();
				} else {
					onBackPressed();
				}
			}
		});
		boolean newAppointment = false;
		mAppointmentService = (AppointmentService) getIntent()
				.getSerializableExtra(EXTRA_APPOINTMENT);
		// No appointment extra means a new booking: an empty Appointment is created whose only
		// service is this one, and start and stop both equal the chosen date, giving zero duration
		// until services are added.
		if (mAppointmentService == null) {
			newAppointment = true;

			mAppointmentService = new AppointmentService();

			// create a dummy null appointment
			mAppointmentService.setAppointment(new Appointment());
			mAppointmentService.getAppointment().setServices(new AppointmentService[]{mAppointmentService});

			Date date = (Date) getIntent().getSerializableExtra(EXTRA_DATE);
			Stylist stylist = (Stylist) getIntent().getSerializableExtra(
					EXTRA_STYLIST);
			mAppointmentService.setTimeStart(date.getTime());
			mAppointmentService.setTimeStop(date.getTime());
			mAppointmentService.setStylist(stylist);
		}

		// The stylist is reloaded from the local database by id; if none is found, mServices stays
		// empty and the category strip has no buttons.
		final Stylist stylist = mDBHandler.getStylist(mAppointmentService
				.getStylist().getId());
		mServices = new TreeMap<Long, List<Service>>();
		if (stylist != null) {
			stylist.loadServices();
			for (Service service : stylist.getServices()) {
				// Groups by category id: services a and b in category 3 and c in category 5 give
				// {3: [a, b], 5: [c]}.
				List<Service> list = mServices.get(service.getCategoryId());
				if (list == null) {
					list = new ArrayList<Service>();
					mServices.put(service.getCategoryId(), list);
				}
				list.add(service);
			}
		}

		// The fragment is added only on a first creation; after a restore the fragment manager
		// brings back the earlier one under TAG_CLIENT.
		if (savedInstanceState == null) {
			AppointmentClientFragment f = AppointmentClientFragment
					.newInstance(mAppointmentService.getAppointment(),
							newAppointment);
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.replace(R.id.right_container, f, TAG_CLIENT).commit();
		}

		layout();

		// Runs after layout() because refreshHeader writes into the header views that layout()
		// looks up.
		setAppointmentService(mAppointmentService);

		updateCanceledStatus();
	}

	/**
	 * An appointment with a non-zero id starts GetAppointmentDetails to load product quantities;
	 * the task is not kept in a field, so onPause does not cancel it.
	 */
	private void setAppointmentService(AppointmentService appService) {
		mAppointmentService = appService;

		if (mAppointmentService.getAppointment().getId() != 0) {
			final GetAppointmentDetails task = new GetAppointmentDetails();
			task.execute();
		}

		final AppointmentClientFragment clientFragment = (AppointmentClientFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_CLIENT);
		if (clientFragment != null) {
			clientFragment.setClient(mAppointmentService.getAppointment()
					.getClient(), true, false);
		}
		refreshHeader();
		refreshServices();
	}

	private void refreshHeader() {
		Locale locale = Locale.getDefault();
		// Pattern gives the full weekday name, day of month and full month name in the device
		// language.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM", locale);

		mCurrentDate.setText(sdf.format(new Date(mAppointmentService
				.getTimeStart())));
		mStylist.setText(getString(R.string.to_stylist, mAppointmentService
				.getStylist().getName()));
	}

	/**
	 * Does nothing until the fields row has been inflated; otherwise asks the model to adjust
	 * price, product price and time before writing them into the fields.
	 */
	private void refreshMiddleFields() {

    if (mFieldsContainer != null) {
      mAppointmentService.adjustPrice();
      mAppointmentService.adjustProductPrice();
      mAppointmentService.adjustTime();

      // update price and duration fields
      mCost.setText(String
        .format(Locale.US, "%.02f", mAppointmentService.getPrice
          ()));
      float productCost = mAppointmentService.getProductsPrice();
      // The product cost field and its label show only when some product has a quantity; the value
      // is written either way.
      if(mAppointmentService.hasProductsSelected()) {
        // show product cost
        mCostLabel.setVisibility(View.VISIBLE);
        mProductCost.setVisibility(View.VISIBLE);
      } else {
        mCostLabel.setVisibility(View.GONE);
        mProductCost.setVisibility(View.GONE);
      }
      mProductCost.setText(String
        .format(Locale.US, "%.02f", productCost));


      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault
        ());
      mHourStart.setText(sdf.format(new Date(mAppointmentService.getTimeStart())));
      mHourEnd.setText(sdf.format(new Date(mAppointmentService.getTimeStop())));

      // Both branches write the same selected-of-total text; they differ only in hiding the
      // products button when the chosen services have no products at all.
      if(countAllProducts == 0) {
        if (mProductsButton.getVisibility() == View.VISIBLE)
          mProductsButton.setVisibility(View.GONE);
        mProductsCount.setText(String.format(Locale.getDefault(),
          getResources().getString(R.string.n_prducts_selected_from_m),
          countSelectedProducts, countAllProducts));
      }
      else{
        if (mProductsButton.getVisibility() == View.GONE)
          mProductsButton.setVisibility(View.VISIBLE);
        mProductsCount.setText(String.format(Locale.getDefault(),
          getResources().getString(R.string.n_prducts_selected_from_m),
          countSelectedProducts, countAllProducts));
      }

    }
	}

	/**
	 * Only the header views and the left list are looked up here; the fields and category views
	 * come later from LeftAdapter.
	 */
	private void layout() {
		setContentView(R.layout.activity_appointment);

		mCurrentDate = (TextView) findViewById(R.id.date);
		mStylist = (TextView) findViewById(R.id.stylist);
		mLeftList = (ListView) findViewById(R.id.left_list);

		mLeftAdapter = new LeftAdapter();

		mLeftList.setAdapter(mLeftAdapter);
	}

  /**
   * Passes the popup the list returned by DeepCopy.copy rather than the live list; the model only
   * changes when onProductsModified puts the popup's collection back.
   */
  private View.OnClickListener mProductClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // make  copy
      List<Service> copy = (List<Service>) DeepCopy.copy(mAppointmentService.getServices());
      ProductsPopup popup = new ProductsPopup(AppointmentActivity.this,
        copy);
      popup.setOnProductsModifiedListener(AppointmentActivity.this);
      popup.showOnView(view, mLeftList);
    }
  };

	/**
	 * The button's tag holds its category id; the popup gets that category's services and the
	 * currently chosen list, and is anchored on the category strip.
	 */
	private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final long categoryId = ((Long) view.getTag()).longValue();
			ServicesPopup popup = new ServicesPopup(AppointmentActivity.this,
					mServices.get(categoryId), mAppointmentService
							.getServices());
			popup.setOnServiceModifiedListener(AppointmentActivity.this);
			popup.showOnView(view, mServicesCell);
		}
	};

	/**
	 * The hour fields register the activity as their click listener, so their clicks arrive here;
	 * other ids go to the base class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hour_start:
			showTimeStartDialog();
			break;
		case R.id.hour_end:
			showTimeEndDialog();
			break;
		default:
			super.onClick(v);
		}
	}

	/**
	 * Moving the start shifts the stop by the same amount to keep the duration: start 10:00, stop
	 * 10:45 and a new start of 11:00 give a diff of one hour and a stop of 11:45.
	 */
	private void showTimeStartDialog() {
		TimeDialogFragment dialog = TimeDialogFragment.newInstance(0,
				getString(R.string.time_start_prompt),
				mAppointmentService.getTimeStart());
		dialog.setOnTimeChangedListener(new TimeDialogFragment.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(Date date) {
				Calendar currentDate = Calendar.getInstance();
				currentDate.setTime(date);

				long diff = date.getTime()
						- mAppointmentService.getTimeStart();

				mAppointmentService.setTimeStart(date.getTime());
				mAppointmentService.setTimeStop(mAppointmentService
						.getTimeStop()
						+ diff);

				refreshMiddleFields();
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * A stop earlier than the start is refused with a message and leaves the model unchanged; a
	 * stop equal to the start is accepted.
	 */
	private void showTimeEndDialog() {
		TimeDialogFragment dialog = TimeDialogFragment.newInstance(0,
				getString(R.string.time_stop_prompt),
				mAppointmentService.getTimeStop());
		dialog.setOnTimeChangedListener(new TimeDialogFragment.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(Date date) {
				Calendar currentDate = Calendar.getInstance();
				currentDate.setTime(date);

				if (date.before(new Date(mAppointmentService.getTimeStart()))) {
					showInfoDialog(getString(R.string.error_date_invalid));
					return;
				}

				mAppointmentService.setTimeStop(date.getTime());

				refreshMiddleFields();
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Called when the cost field loses focus or Done is pressed; unparseable text keeps the old
	 * price, shows an error and puts focus back on the field.
	 */
	private void saveCost() {
		try {
			float cost = Float.parseFloat(mCost.getText().toString());
			mAppointmentService.setPrice(cost);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			showInfoDialog(getString(R.string.error_invalid_value));
			mCost.requestFocus();
		}
	}
  /**
   * Same as saveCost but for the products price field.
   */
  private void saveProductCost() {
    try {
      float cost = Float.parseFloat(mProductCost.getText().toString());
      mAppointmentService.setProductPrice(cost);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      showInfoDialog(getString(R.string.error_invalid_value));
      mProductCost.requestFocus();
    }
  }

	/**
	 * Sizes the window from dimension resources and dims what lies behind it by half, so the
	 * activity shows as a floating panel over the previous screen.
	 */
	private void configureDialogStyle() {
		WindowManager.LayoutParams params;
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		params = getWindow().getAttributes();
		params.width = getResources().getDimensionPixelSize(
				R.dimen.appointment_width);
		params.height = getResources().getDimensionPixelSize(
				R.dimen.appointment_height);
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
	}

  /**
   * Refills the existing list rather than replacing it, since LeftAdapter and the category popup
   * read it through getServices().
   */
  @Override
  public void onProductsModified(Collection<Service> newCollection) {
    mAppointmentService.getServices().clear();
    System.gc();
    mAppointmentService.getServices().addAll(newCollection);

    refreshServices();

  }

	@Override
	public void onServicesModified(Collection<Service> newCollection) {
		mAppointmentService.getServices().clear();
		mAppointmentService.getServices().addAll(newCollection);

		refreshServices();
	}

	/**
	 * Reloads each service's products and counts them: two services with 3 and 2 products, one of
	 * which has a quantity above zero, give countAllProducts 5 and countSelectedProducts 1; then
	 * the fields and rows are redrawn.
	 */
	private void refreshServices() {
    countAllProducts=0;
    countSelectedProducts=0;
    for (Service s: mAppointmentService.getServices())
    {
      s.loadProducts();

      for(Product p: s.getProductsList())
      {
        if(s.getQuantity(p) > 0)
          countSelectedProducts++;
       countAllProducts++;
      }

    }
    refreshMiddleFields();
		mLeftAdapter.notifyDataSetChanged();
	}

	/**
	 * A saved appointment (id above zero) gets the edit menu unless it is canceled, when no menu
	 * is shown; a new one gets the add menu. updateCanceledStatus calls invalidateOptionsMenu so
	 * this runs again after a cancel.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mAppointmentService.getAppointment().getId() > 0) {
			if (!mAppointmentService.getAppointment().isCanceled()) {
				getMenuInflater().inflate(R.menu.appointment_edit, menu);
			}
		} else {
			getMenuInflater().inflate(R.menu.appointment_add, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			saveAppointment();
			return true;
		case R.id.menu_cancel:
			AlertDialogFragment cancel;
			// With more than one group the dialog gets a third button for canceling only this
			// appointment service.
			if (mAppointmentService.getAppointment().getNumberOfGroups() > 1) {
				cancel = AlertDialogFragment.newInstance(
						0,
						null,
						getString(R.string.confirm_cancel_appointment),
						getString(R.string.yes),
						getString(R.string.no),
						getString(R.string.cancel_current_appointment));
			} else {
				cancel = AlertDialogFragment.newInstance(0, null,
						getString(R.string.confirm_cancel_appointment),
						getString(R.string.yes), getString(R.string.no));
			}
			cancel.show(getSupportFragmentManager(), null);
			cancel.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
				@Override
				public void onDialogDismiss(int id, int selection) {
					// Positive cancels the whole appointment and neutral only this service; each
					// starts only when no task of its kind is pending.
					switch (selection) {
					// The negative button does nothing.
					case DialogInterface.BUTTON_POSITIVE:
						if (mCancelTask == null) {
							mCancelTask = new CancelAppointmentTask(
									mAppointmentService.getAppointment());
							mCancelTask.execute();
						}
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						if (mCancelAppointmentServiceTask == null) {
							mCancelAppointmentServiceTask = new CancelAppointmentServiceTask(
									mAppointmentService);
							mCancelAppointmentServiceTask.execute();
						}
						break;
					}
				}
			});
			return true;
		case R.id.menu_client_did_show:
			changeStatus(Appointment.CLIENT_STATUS_DID_SHOW);
			return true;
		case R.id.menu_client_did_not_show:
			changeStatus(Appointment.CLIENT_STATUS_DID_NOT_SHOW);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called both when campaigns arrive and when the fields row is built; whichever call comes
	 * second finds the spinner and the list both set and fills it, the other returns early.
	 */
	private void updateCampaigns() {
		if (mMarketingCampaign == null)
			return;

		if (mCampaigns == null)
			return;

		final ArrayAdapter<MarketingCampaign> adapter = new ArrayAdapter<MarketingCampaign>(
				this, android.R.layout.simple_spinner_item, mCampaigns);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMarketingCampaign.setAdapter(adapter);
		if (mAppointmentService.getAppointment().getMarketingCampaign() != null) {
			long id = mAppointmentService.getAppointment().getMarketingCampaign().getId();
			// Finds the index of the stored campaign by id; index 0 is the blank entry added by
			// GetMarketingCampaigns.
			int selected = 0;
			while (selected < mCampaigns.length) {
				if (id == mCampaigns[selected].getId()) {
					break;
				}
				selected++;
			}
			// A stored campaign that is not offered for this date leaves the blank entry selected.
			if (selected < mCampaigns.length)
				mMarketingCampaign.setSelection(selected);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCampaigns == null) {
			mCampaignsTask = new GetMarketingCampaigns();
			mCampaignsTask.execute();
		}
	}

	@Override
	protected void onPause() {
		if (mCampaignsTask != null) {
			mCampaignsTask.cancel(true);
			mCampaignsTask = null;
		}
		if (mSaveTask != null) {
			mSaveTask.cancel(false);
			mSaveTask = null;
		}
		if (mStatusTask != null) {
			mStatusTask.cancel(false);
			mStatusTask = null;
		}
		if (mCancelTask != null) {
			mCancelTask.cancel(false);
			mCancelTask = null;
		}
		if (mCancelAppointmentServiceTask != null) {
			mCancelAppointmentServiceTask.cancel(false);
			mCancelAppointmentServiceTask = null;
		}
		dismissLoadingDialog();
		super.onPause();
	}

	/**
	 * Moving focus off the cost fields fires their focus listeners first, so typed values are
	 * parsed into the model before it is checked and sent.
	 */
	private void saveAppointment() {
		if (mCost != null && mCost.hasFocus()) {
			mCost.clearFocus();
			mFieldsContainer.requestFocus();
		}
    if (mProductCost != null && mProductCost.hasFocus()) {
      mProductCost.clearFocus();
      mFieldsContainer.requestFocus();
    }

		if (mAppointmentService.getAppointment().getClient() == null) {
			showInfoDialog(getString(R.string.error_no_client));
			return;
		}
		if (mAppointmentService.getServices().isEmpty()) {
			showInfoDialog(getString(R.string.error_cannot_save_empty));
			return;
		}
		// The blank entry has id 0 and means no campaign; if the spinner was never inflated the
		// stored campaign is left as it is.
		if (mMarketingCampaign != null) {
			MarketingCampaign campaign;
			campaign = (MarketingCampaign) mMarketingCampaign.getSelectedItem();
			if (campaign != null) {
				if (campaign.getId() != 0) {
					mAppointmentService.getAppointment().setMarketingCampaign(campaign);
				} else {
					mAppointmentService.getAppointment().setMarketingCampaign(null);
				}
			} else {
				mAppointmentService.getAppointment().setMarketingCampaign(null);
			}
		}

		// Remembers the client id and its source as the last one used.
		mPrefs.put("last_used_client_id", mAppointmentService.getAppointment()
				.getClient().getId());
		mPrefs.put("last_used_client_from", mAppointmentService.getAppointment()
				.getClient().getFrom());

		// A newer save replaces a pending one, which is canceled.
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}
		mSaveTask = new SaveAppointmentTask(mAppointmentService);
		mSaveTask.execute();
	}

	/**
	 * Ignored while a status request is still pending.
	 */
	private void changeStatus(int newStatus) {
		if (mStatusTask != null)
			return;
		mStatusTask = new ChangeAppointmentStatusTask(mAppointmentService
				.getAppointment(), newStatus);
		mStatusTask.execute();
	}

	/**
	 * A canceled appointment blocks focus for the list's children, the menu is rebuilt through
	 * onCreateOptionsMenu and the client fragment refreshes its bar.
	 */
	private void updateCanceledStatus() {
		final Appointment appointment = mAppointmentService.getAppointment();
		final boolean isCanceled = appointment.isCanceled();

		mLeftList.setDescendantFocusability(isCanceled ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
		invalidateOptionsMenu();

		final AppointmentClientFragment clientFragment = (AppointmentClientFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_CLIENT);
		if (clientFragment != null) {
			clientFragment.updateBar(null);
		}
	}

	/**
	 * Only records the client on the appointment; saveAppointment later refuses to save without
	 * one.
	 */
	@Override
	public void onClientChanged(Client client) {
		mAppointmentService.getAppointment().setClient(client);
	}

	/**
	 * Cancels only this appointment service on the server; on an OK answer the appointment is
	 * marked canceled by the salon, which hides the menu and makes the back button return
	 * RESULT_OK.
	 */
	class CancelAppointmentServiceTask extends
			AsyncTask<Void, Void, ApiResponse> {

		private final AppointmentService mAppointmentService;

		CancelAppointmentServiceTask(AppointmentService appointmentService) {
			mAppointmentService = appointmentService;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.cancelAppointmentService(mAppointmentService);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mCancelAppointmentServiceTask = null;
			dismissLoadingDialog();

			// 200 with an OK answer succeeds, 200 without one or 500 shows a server error, and any
			// other code a connection error; the other tasks follow the same pattern.
			switch (result.code) {
			case 200: // HTTP_OK
				if (Connection.checkOkAnswer(result)) {
					// mark as canceled
					mAppointmentService.getAppointment().setStatus(Appointment.STATUS_CANCELED_BY_SALON);
					updateCanceledStatus();
				} else {
					showServerError();
				}
				break;
			case 500: // Internal Server Error
				showServerError();
				break;
			default:
				showConnectionError();
			}
		}

	}

	/**
	 * Cancels the whole appointment on the server; on success it is marked canceled by the salon
	 * and the screen stays open in its canceled state.
	 */
	class CancelAppointmentTask extends AsyncTask<Void, Void, ApiResponse> {

		private final Appointment mAppointment;

		CancelAppointmentTask(Appointment appointment) {
			mAppointment = appointment;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.cancelAppointment(mAppointment);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mCancelTask = null;

			dismissLoadingDialog();

			switch (result.code) {
			case 200: // HTTP_OK
				if (Connection.checkOkAnswer(result)) {
					// mark as canceled
					mAppointmentService.getAppointment().setStatus(Appointment.STATUS_CANCELED_BY_SALON);
					updateCanceledStatus();
				} else {
					showServerError();
				}
				break;
			case 500: // Internal Server Error
				showServerError();
				break;
			default:
				showConnectionError();
			}
		}

	}

	/**
	 * Sets the client's show status on the server; on success it records the status locally,
	 * returns RESULT_OK and closes.
	 */
	class ChangeAppointmentStatusTask extends
			AsyncTask<Void, Void, ApiResponse> {

		private final Appointment mAppointment;
		private final int mStatus;

		ChangeAppointmentStatusTask(Appointment appointment, int status) {
			mAppointment = appointment;
			mStatus = status;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.changeAppointmentStatus(mAppointment, mStatus);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mStatusTask = null;
			dismissLoadingDialog();
			switch (result.code) {
			case 200:
				if (Connection.checkOkAnswer(result)) {
					mAppointment.setClientStatus(mStatus);
					setResult(RESULT_OK);
					finish();
				} else {
					showServerError();
				}
				break;
			case 500: // Internal Server Error
				showServerError();
				break;
			default:
				showConnectionError();
			}
		}

	}

	/**
	 * Logs an analytics event, then sends the appointment service; an OK answer returns RESULT_OK
	 * and closes, and an exception while checking the answer counts as a server error.
	 */
	private class SaveAppointmentTask extends AsyncTask<Void, Void, ApiResponse> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		private final AppointmentService mAppService;

		SaveAppointmentTask(AppointmentService appService) {
			mAppService = appService;
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			Bundle bundle = new Bundle();
			// An id above zero means an existing appointment is modified, otherwise a new one is
			// added.
			bundle.putString("type",
					(mAppService.getAppointment().getId() > 0) ? "appointments_services_modify"
							: "appointment_add");
			mFirebaseAnalytics.logEvent("save_appointment", bundle);
			return Connection.saveAppointment(mAppService);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mSaveTask = null;
			dismissLoadingDialog();
			switch (result.code) {
			case 200: // HTTP_OK
				try {
					if (Connection.checkOkAnswer(result)) {
						setResult(RESULT_OK);
						finish();
					} else {
						showServerError();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showServerError();
				}
				break;
			case 500: // Internal Server Error
				showServerError();
				break;
			default:
				showConnectionError();
			}
		}

	}

	/**
	 * Parses the JSON array into campaigns on the worker thread and puts the list in result.data;
	 * a parse failure sets the code to 0 so onPostExecute shows the error toast.
	 */
	private class GetMarketingCampaigns extends
			AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			ApiResponse result = Connection.getCampaigns(new Date(
					mAppointmentService.getTimeStart()));
			if (result.code == 200) {
				try {
					JSONArray array = (JSONArray) result.data;
					List<MarketingCampaign> list = new ArrayList<MarketingCampaign>(
							array.length());
					for (int i = 0; i < array.length(); i++) {
						list.add(new MarketingCampaign(array
								.getJSONObject(i)));
					}
					result.data = list;
				} catch (Exception e) {
					result.code = 0;
					result.data = null;
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mCampaignsTask = null;

			if (result.code != 200) {
				Toast.makeText(AppointmentActivity.this,
						R.string.error_marketing_campaigns, Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					@SuppressWarnings("unchecked")
					List<MarketingCampaign> list = (List<MarketingCampaign>) result.data;
					// A blank entry with id 0 goes at index 0 so no campaign is a selectable
					// choice; saveAppointment maps id 0 to none.
					MarketingCampaign blank = new MarketingCampaign();
					blank.setName(getString(R.string.no_marketing_campaign));
					blank.setId(0);
					list.add(0, blank);
					mCampaigns = list.toArray(new MarketingCampaign[list
							.size()]);
					updateCampaigns();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the whole appointment, finds the entry whose id equals this appointment service and
	 * turns its services into a map of service id to product id to quantity, which onPostExecute
	 * applies.
	 */
	private class GetAppointmentDetails extends
			AsyncTask<Void, Void, ApiResponse> {
    private float mProductCost;
		@Override
		protected ApiResponse doInBackground(Void... params) {
			ApiResponse result = Connection
					.getAppointmentDetails(mAppointmentService.getAppointment()
							.getId());
			switch (result.code) {
			case 200: // HTTP_OK
				// transform return data
				JSONObject data = (JSONObject) result.data;
				JSONArray appointments_services = null;
				try {
					appointments_services = data
							.getJSONArray("appointments_services");
					// get appointment_service
					for (int i = 0; i < appointments_services.length(); i++) {
						JSONObject appointment_service = (JSONObject) appointments_services
								.get(i);
						if (appointment_service.getLong("id") == mAppointmentService
								.getId()) {
							JSONArray services = appointment_service
									.getJSONArray("services");
              // product_cost
              mProductCost = (float) appointment_service.optDouble("products_price", 0);
							// create a map with all returned services
							Map<Long, Map<Long, Integer>> returnedServices = new HashMap<>();
							for (int service_i = 0; service_i < services
									.length(); service_i++) {
								// add service and pass if it is empty set
								// from query
								if (!services.getString(service_i).equals("")) {
									Map<Long, Integer> productList = new HashMap<>();
									JSONObject service_detail = services
											.getJSONObject(service_i);
									JSONArray products = service_detail
											.getJSONArray("products");
									for (int v = 0; v < products.length(); v++) {
										JSONObject product = products
												.getJSONObject(v);
										productList.put(product.getLong("id"),
												product.getInt("quantity"));
									}
									returnedServices.put(
											service_detail.getLong("id"),
											productList);
								}
							}
							result.data = returnedServices;
						}
					}
				} catch (JSONException e) {
					showServerError();
					e.printStackTrace();
				}
				break;
			case 500: // Internal Server Error
				showServerError();
				break;
			default:
				showConnectionError();
			}

			return result;
		}

		/**
		 * Products of a returned service that are absent from the answer are set to zero, while
		 * services absent from the answer keep their quantities; the products price is then stored
		 * and the counts recomputed.
		 */
		@Override
		protected void onPostExecute(ApiResponse result) {
			// The data is still the raw answer when it did not parse or holds no entry for this
			// appointment service; the services are then left as they are.
			if (result.code == 200 && result.data instanceof Map) {
				Map<Long, Map<Long, Integer>> returnedServices = (Map<Long, Map<Long, Integer>>) result.data;
				List<Service> setupServices = mAppointmentService.getServices();
				for (int i = 0; i < setupServices.size(); i++) {
					Service s = setupServices.get(i);
					// check if services belongs to service
					if (returnedServices.containsKey(s.getId())) {
						Map<Long, Integer> sProducts = returnedServices.get(s
								.getId());
						// checkup the product
						for (Product product : s.getProductsMap().keySet()) {
							if (sProducts.containsKey(product.getId())) {
								s.setQuantity(product, sProducts.get(product
										.getId()));
							} else {
								s.setQuantity(product, 0);
							}
						}
					}
				}
        mAppointmentService.setProductPrice(mProductCost);
				refreshServices();

				mLeftAdapter.notifyDataSetChanged();

			}
      refreshMiddleFields();
		}
	}

	private class LeftAdapter extends BaseAdapter {

		/**
		 * Row kinds: the category strip, a chosen service and the fields block; getViewTypeCount
		 * reports TYPE_COUNT.
		 */
		private static final int TYPE_CATEGORIES = 0;
		private static final int TYPE_SERVICE = 1;
		private static final int TYPE_MIDDLE_FIELDS = 2;
    private static final int TYPE_COUNT = TYPE_MIDDLE_FIELDS + 2;

		private int getServicesCount() {
			return mAppointmentService == null ? 0 : (mAppointmentService
					.getServices() == null ? 0 : mAppointmentService
					.getServices().size());
		}

		@Override
		public int getCount() {
			// One category row, one row per service and one fields row: three services give 5
			// rows, at positions 0, 1 to 3 and 4.
			return 1 + getServicesCount() + 1;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is the category strip, 1 to n the services and n + 1 the fields; -1 only
			// comes for positions past getCount.
			if (position < 1)
				return TYPE_CATEGORIES;

			int service = position - 1;
			if (service < getServicesCount())
				return TYPE_SERVICE;

			if (service - getServicesCount() < 1)
				return TYPE_MIDDLE_FIELDS;

			return -1;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			switch (getItemViewType(i)) {
			case TYPE_CATEGORIES:
				return getCategoriesView(viewGroup);
			case TYPE_SERVICE:
				return getServiceView(i - 1, convertView, viewGroup);
			case TYPE_MIDDLE_FIELDS:
				return getMiddleFields(viewGroup);
			}
			return null;
		}

		/**
		 * Built once and cached in mServicesCell, so position 0 always gets the same view; each
		 * category gets an ImageButton showing the icon of its first service and tagged with its
		 * id.
		 */
		View getCategoriesView(ViewGroup parent) {
			if (mServicesCell == null) {
				mServicesCell = getLayoutInflater().inflate(
						R.layout.appointment_categories, parent, false);
				mCategoriesScrollView = (HorizontalScrollView) mServicesCell
						.findViewById(R.id.categories_scrollview);
				mArrowLeft = (ImageView) mServicesCell.findViewById(R.id.icon_left);
				mArrowLeft.setVisibility(View.INVISIBLE);
				mArrowRight = (ImageView) mServicesCell.findViewById(R.id.icon_right);
				mCategoriesScrollView
						.setOnScrollListener(new ViewTreeObserver.OnScrollChangedListener() {
							public void onScrollChanged() {
								// Left arrow shows once scrolled off the start; right arrow shows
								// while the visible edge is short of the content: width 300,
								// content 500 and scrollX 150 give 450 < 500, visible, while
								// scrollX 200 gives 500, hidden.
								final int scrollX = mCategoriesScrollView.getScrollX();
								mArrowLeft.setVisibility(scrollX == 0 ? View.INVISIBLE : View.VISIBLE);
								mArrowRight
										.setVisibility(scrollX
												+ mCategoriesScrollView.getWidth() < mServicesContainer
												.getWidth() ? View.VISIBLE
												: View.INVISIBLE);
							}
						});
				mServicesContainer = (LinearLayout) mServicesCell
						.findViewById(R.id.categories_list);
				ImageLoader imageLoader = ImageLoader.getInstance();
				for (long categoryId : mServices.keySet()) {
					Service s = mServices.get(categoryId).get(0);
					ImageButton button = new ImageButton(AppointmentActivity.this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					button.setLayoutParams(params);
					button.setBackgroundResource(R.drawable.service_category_back);
					button.setScaleType(ImageView.ScaleType.CENTER);
					button.setOnClickListener(mCategoryClickListener);
					imageLoader.displayImage(s.getCategoryIcon(), button);
					button.setTag(categoryId);
					mServicesContainer.addView(button);
				}
				// Posted so it runs after layout, when the widths are known, to set the arrows'
				// first state.
				mCategoriesScrollView.post(new Runnable() {
					public void run() {
						mCategoriesScrollView.getOnScrollListener()
								.onScrollChanged();
					}
				});
			}
			return mServicesCell;
		}

		/**
		 * Reuses the holder stored on a recycled view; the delete button is tagged with its
		 * service so the shared click listener knows which one to remove.
		 */
		View getServiceView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.service_appointment_add, parent, false);
				ServiceViewHolder holder = new ServiceViewHolder();
				convertView.setTag(holder);

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.category = (TextView) convertView
						.findViewById(R.id.category);
				holder.service = (TextView) convertView
						.findViewById(R.id.service);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.delete = (ImageButton) convertView
						.findViewById(R.id.btn_delete);
				holder.delete.setOnClickListener(mDeleteServiceClickListener);
			}
			final ServiceViewHolder holder = (ServiceViewHolder) convertView
					.getTag();
			final Service s = mAppointmentService.getServices().get(position);
			ImageLoader.getInstance()
					.displayImage(s.getCategoryIcon(), holder.icon);
			holder.category.setText(s.getCategoryName());
			holder.service.setText(s.getName());
			// The price is cut to a whole number for this label.
			holder.info.setText(getString(R.string.service_time_price,
					s.getTime(), (int) s.getPrice()));
			holder.delete.setTag(s);
			return convertView;
		}

		/**
		 * Built once; both cost fields save on focus loss and on Done, and returning false lets
		 * the default Done handling still run. updateCampaigns covers campaigns that arrived
		 * first, and refreshMiddleFields fills the new views.
		 */
		View getMiddleFields(ViewGroup parent) {
			if (mFieldsContainer == null) {
				mFieldsContainer = getLayoutInflater().inflate(
						R.layout.appointment_fields, parent, false);
				mHourStart = (TextView) mFieldsContainer
						.findViewById(R.id.hour_start);
				mHourEnd = (TextView) mFieldsContainer
						.findViewById(R.id.hour_end);

				mHourStart.setOnClickListener(AppointmentActivity.this);
				mHourEnd.setOnClickListener(AppointmentActivity.this);
        mCostLabel = (TextView) mFieldsContainer
          .findViewById(R.id.label_product_cost);
				mCost = (EditText) mFieldsContainer.findViewById(R.id.cost);
				mCost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							saveCost();
						}
					}
				});
				mCost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int actionId,
                                        KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              saveCost();
            }
            return false;
          }
        });
        mProductCost = (EditText) mFieldsContainer.findViewById(R
          .id.product_cost);
        mProductCost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
              saveProductCost();
            }
          }
        });
        mProductCost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int actionId,
                                        KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              saveProductCost();
            }
            return false;
          }
        });

				mMarketingCampaign = (Spinner) mFieldsContainer.findViewById(R.id.marketing);
				updateCampaigns();
        mProductsButton = (Button) mFieldsContainer.findViewById(R.id
          .btn_products);
        mProductsButton.setOnClickListener(mProductClickListener);
        mProductsCount = (TextView) mFieldsContainer.findViewById(R.id
        .label_products_counts);
				refreshMiddleFields();
			}
			return mFieldsContainer;
		}

		private class ServiceViewHolder {
			public ImageView icon;
			public TextView category;
			public TextView service;
			public TextView info;
			public ImageButton delete;
		}

		/**
		 * Removes the tagged service; removing the last one resets the price to zero and the stop
		 * to the start, so an empty appointment has zero duration.
		 */
		private View.OnClickListener mDeleteServiceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Service service = (Service) view.getTag();
				mAppointmentService.getServices().remove(service);
				if (mAppointmentService.getServices().isEmpty()) {
					mAppointmentService.setPrice(0);
					mAppointmentService.setTimeStop(mAppointmentService
							.getTimeStart());
				}
				refreshMiddleFields();
				mLeftAdapter.notifyDataSetChanged();
			}
		};
	}

}
