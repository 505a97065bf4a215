/*
 * Lets the user narrow the salon's client list with filter controls, pick clients from the result,
 * and open a send screen for an email, SMS or push message to them. Each filter control writes
 * into one shared Filters object through assignFiltersToParams. The Apply and Reset buttons
 * replace that object and start MarketingNewMessageTask, which sends its fields to
 * Connection.getClientsForMarketing and hands the parsed clients to refreshScreen. The list
 * adapter reads mClients and draws check marks from mSelection, the set changed by row clicks,
 * select all and the contextual action mode. A second task loads marketing campaigns once to fill
 * the campaign spinner, stylists come from the local database, and the send buttons copy the
 * selection into the App instance before starting the send activity.
 */
package com.solvebex.lasosalon.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.MarketingNewMessageSendActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.DatabaseHandler;
import com.solvebex.lasosalon.models.MarketingCampaign;
import com.solvebex.lasosalon.models.Stylist;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * Hosts the filter panel, the client list and the selection's action mode, and listens both for
 * row clicks and for dates picked in the shared date dialog.
 */
public class NewCommunicationFragment extends BaseMarketingFragment implements AdapterView.OnItemClickListener, DateDialogFragment.OnDateChangedListener {
    /**
     * Values of Client.getFrom that pick the registration icon in each row: 0 for web, 1 for app
     * and 2 for salon.
     */
    private static final int FROM_SALON = 2;
    private static final int FROM_APP = 1;
    private static final int FROM_WEB = 0;

    /**
     * Filter values sent with the next client load. Apply and Reset put a fresh instance here, so
     * fields that assignFiltersToParams writes only under a condition start again at zero.
     */
    private Filters mFilterParams;
    /**
     * Loaded clients. The same list object is kept for the fragment's life, so the adapter, which
     * reads it by index, sees each refill made by refreshScreen.
     */
    private ArrayList<Client> mClients = new ArrayList<>();
    private NewMessageAdapter mAdapter = new NewMessageAdapter();
    private List<Stylist> mStylists = new ArrayList<>();

    /**
     * Clients the user has checked. Row drawing, the action mode title and the send buttons all
     * read it; Apply, Reset, deselect and the end of the action mode empty it.
     */
    private Set<Client> mSelection = new HashSet<>();

    /**
     * Client load in flight, or null once a load has finished; onResume treats a non-null value as
     * a load to start again.
     */
    private MarketingNewMessageTask mMarketingNewMessageTask = new MarketingNewMessageTask();
    /**
     * One-shot campaign load, started from manageFilters while it is still pending and set to null
     * when it finishes.
     */
    private GetMarketingCampaigns mCampaignsTask = new GetMarketingCampaigns();
    /**
     * Campaigns shown in the campaign spinner, matched index for index, with a no-campaign entry
     * of id 0 at index 0; null until the load succeeds.
     */
    private MarketingCampaign[] mCampaigns;

    /**
     * Contextual action mode that shows how many clients are selected; null when none is open.
     */
    private android.view.ActionMode mMode;
    private LinearLayout mMainLayout;
    private LinearLayout mButtonLayout;

    private CheckBox mCheckAppoints;
    private EditText mNumberAppointsView;
    private CheckBox mCheckLastVisit;
    private EditText mLastVisitView;
    private CheckBox mCheckClientSince;
    private EditText mClientSinceView;
    private CheckBox mCheckAge;
    private EditText mAgeFromView;
    private EditText mAgeToView;
    private CheckBox mCheckBirthMonth;
    private Spinner mBirthMonthView;
    private CheckBox mCheckGender;
    private Spinner mGenderView;
    private CheckBox mCheckCampaign;
    private Spinner mCampaignView;
    private CheckBox mCheckStylist;
    private Spinner mStylistView;

    private Button mResetFiltersView;
    private Button mApplyFiltersView;
    /**
     * These flags drive updateFilterButtons. Any filter change raises mApplyFilters so Apply
     * shows, and Apply raises mResetFilters so Reset shows.
     */
    private boolean mApplyFilters;
    private boolean mResetFilters;

    /**
     * Local database, read in manageFilters for the stylist list.
     */
    protected DatabaseHandler mDBHandler;

    private CheckBox mCheckEmail;
    private CheckBox mCheckPushView;
    private CheckBox mCheckSmsView;
    /**
     * Request code for the send screen started in startNewMessagePopupActivity.
     */
    private static final int REQUEST_MESSAGE = 3;
    /**
     * Message kinds passed to MarketingNewMessageSendActivity.getActivityIntent by the three send
     * buttons.
     */
    private static final int MESSAGE_TYPE_EMAIL = 0;
    private static final int MESSAGE_TYPE_SMS = 1;
    private static final int MESSAGE_TYPE_PUSH = 2;
    private ListView mListView;
    /**
     * Pattern d.MM.yyyy, used for the dates in rows and for the text of a picked filter date.
     */
    private SimpleDateFormat mSdf;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Formatter for row dates and filter dates; rows and onDateChanged use it, and both are
        // reached only through views built here.
        mSdf = new SimpleDateFormat("d.MM.yyyy", Locale.getDefault());
        mDBHandler = App.getInstance().getDatabase();
        View view = inflater.inflate(R.layout.fragment_marketing_new_communication, container, false);

        setHasOptionsMenu(true);
        // Starts with no action mode, so the first selected row opens a new one.
        mMode = null;

        mMainLayout = view.findViewById(R.id.main_layout);
        mListView = view.findViewById(R.id.marketing_new_message_client_list);
        // Row clicks go to onItemClick, which keeps mSelection; the check boxes in rows are drawn
        // from mSelection, not from the list's own multiple choice state.
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Wires the filter controls and the Apply and Reset buttons. The Filters made on the next
        // line is the one their listeners write into until Apply or Reset replaces it.
        manageFilters(view);
        mFilterParams = new Filters();

        // Each send button passes its own message type, and all three share the selection check in
        // startNewMessagePopupActivity.
        final ImageButton sendEmailButton = view.findViewById(R.id.market_new_message_send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewMessagePopupActivity(MESSAGE_TYPE_EMAIL);
            }
        });

        final ImageButton sendPushButton = view.findViewById(R.id.market_new_message_send_push);
        sendPushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewMessagePopupActivity(MESSAGE_TYPE_PUSH);
            }
        });

        final ImageButton sendSmsButton = view.findViewById(R.id.market_new_message_send_sms);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewMessagePopupActivity(MESSAGE_TYPE_SMS);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Copies the selection into a new list, so later changes to mSelection do not reach what the
     * send screen gets. With nothing selected it shows a toast and stops. Otherwise the list goes
     * to the App instance, where the send activity can take it, and the activity is started with
     * messageType and REQUEST_MESSAGE.
     */
    private void startNewMessagePopupActivity(int messageType) {
        ArrayList<Client> clients = new ArrayList<>(mSelection);
        if (clients.isEmpty() || getActivity() == null) {
            Toast.makeText(getActivity(), getString(R.string.
                    marketing_new_message_send_message_toast_select_clients), Toast.LENGTH_SHORT).show();
            return;
        }
        App.getInstance().setClientsFromMarketing(clients);
        startActivityForResult(MarketingNewMessageSendActivity.getActivityIntent(getActivity().getBaseContext(), messageType), REQUEST_MESSAGE);
    }

    /**
     * Looks up each filter control and pairs it with a check box. The box stays disabled and
     * unchecked while its control holds no value, becomes enabled and checked when a value is
     * typed or picked, and clicking it clears that value. This method also fills the stylist
     * spinner, starts the campaign load and wires Apply and Reset.
     */
    private void manageFilters(View view) {
        mCheckAppoints = view.findViewById(R.id.market_new_message_filter_check_appoints);
        mCheckAppoints.setEnabled(false);
        // Clearing the text fires the watcher below, which unchecks and disables the box;
        // assignFiltersToParams then finds the box unchecked and writes 0 appointments.
        mCheckAppoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumberAppointsView.setText("");
                assignFiltersToParams();
            }
        });
        mNumberAppointsView = view.findViewById(R.id.market_new_message_filter_number_appoints);
        mNumberAppointsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The box is checked before assignFiltersToParams runs, because that method reads
                // the count only from a checked box; for example, typing 3 checks the box and then
                // writes 3. Emptying the field unchecks the box without rewriting the params, and
                // Apply rewrites them later.
                if (s.length() != 0) {
                    mCheckAppoints.setEnabled(true);
                    mCheckAppoints.setChecked(true);
                    assignFiltersToParams();
                } else {
                    mCheckAppoints.setChecked(false);
                    mCheckAppoints.setEnabled(false);
                }
            }
        });
        mCheckAge = view.findViewById(R.id.market_new_message_filter_check_client_age);
        mCheckAge.setEnabled(false);
        // Clears both age fields. Each field's watcher leaves the box alone while the other field
        // still has text, so the box is also reset here directly, and the assign that follows
        // writes 0 for both bounds.
        mCheckAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckAge.setEnabled(false);
                mCheckAge.setChecked(false);
                mAgeFromView.setText("");
                mAgeToView.setText("");
                assignFiltersToParams();
            }
        });
        mAgeFromView = view.findViewById(R.id.market_new_message_filter_age_from);
        mAgeFromView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Either bound alone turns the filter on; for example, from 25 with the other
                // field empty writes min 25 and max 0. The box is turned off only when this field
                // and the other one are both empty.
                if (s.length() != 0) {
                    mCheckAge.setEnabled(true);
                    mCheckAge.setChecked(true);
                    assignFiltersToParams();
                } else if (mAgeToView.getText().length() == 0) {
                        mCheckAge.setChecked(false);
                        mCheckAge.setEnabled(false);
                }
            }
        });
        mAgeToView = view.findViewById(R.id.market_new_message_filter_age_to);
        mAgeToView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    mCheckAge.setEnabled(true);
                    mCheckAge.setChecked(true);
                    assignFiltersToParams();
                } else if (mAgeFromView.getText().length() == 0) {
                    mCheckAge.setChecked(false);
                    mCheckAge.setEnabled(false);
                }
            }
        });
        mCheckBirthMonth = view.findViewById(R.id.market_new_message_filter_check_birthmonth);
        mCheckBirthMonth.setEnabled(false);
        mCheckBirthMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the spinner back to position 0 lets its listener disable the box;
                // position 0 is the placeholder.
                mBirthMonthView.setSelection(0);
                mCheckBirthMonth.setChecked(false);
                assignFiltersToParams();
            }
        });
        mBirthMonthView = view.findViewById(R.id.market_new_message_filter_birth_month);
        mBirthMonthView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no month; only other positions enable the box and rewrite
                // the params. The spinner position itself is sent as the birth month value, so the
                // entries have to be ordered with the placeholder first.
                if (position != 0) {
                    assignFiltersToParams();
                    mCheckBirthMonth.setEnabled(true);
                    mCheckBirthMonth.setChecked(true);
                } else {
                    mCheckBirthMonth.setChecked(false);
                    mCheckBirthMonth.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCheckGender = view.findViewById(R.id.market_new_message_filter_check_gender);
        mCheckGender.setEnabled(false);
        mCheckGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGenderView.setSelection(0);
                mCheckGender.setChecked(false);
                assignFiltersToParams();
            }
        });
        mGenderView = view.findViewById(R.id.market_new_message_filter_gender_spinner);
        mGenderView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Records that a real gender was picked, so a later return to position 0 rewrites the
            // params. The first callback at position 0, which a spinner makes when it is first
            // laid out, leaves the params and the Apply button alone.
            boolean selectionDone = false;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    selectionDone = true;
                    mCheckGender.setEnabled(true);
                    mCheckGender.setChecked(true);
                    assignFiltersToParams();
                } else {
                    mCheckGender.setChecked(false);
                    mCheckGender.setEnabled(false);
                    if (selectionDone) {
                        assignFiltersToParams();
                    }
                    selectionDone = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Started before the campaign spinner is looked up, once per fragment: a view made again
        // gets the campaigns already loaded from updateCampaigns below. The adapter is set from
        // onPostExecute through updateCampaigns, which skips while the spinner or the campaigns
        // are still null.
        if (mCampaignsTask != null && mCampaignsTask.getStatus() == AsyncTask.Status.PENDING) {
            mCampaignsTask.execute();
        }
        mCheckCampaign = view.findViewById(R.id.market_new_message_filter_check_campaign);
        mCheckCampaign.setEnabled(false);
        mCheckCampaign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCampaignView.setSelection(0);
                mCheckCampaign.setChecked(false);
                assignFiltersToParams();
            }
        });
        mCampaignView = view.findViewById(R.id.market_new_message_filter_campaign_spinner);
        // Fills the spinner now if an earlier view already loaded the campaigns; otherwise the
        // task's onPostExecute fills it.
        updateCampaigns();
        mCampaignView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the no-campaign entry added in GetMarketingCampaigns.
                // assignFiltersToParams reads the id at the selected position, so that entry sends
                // id 0.
                if (position != 0) {
                    assignFiltersToParams();
                    mCheckCampaign.setEnabled(true);
                    mCheckCampaign.setChecked(true);
                } else {
                    mCheckCampaign.setChecked(false);
                    mCheckCampaign.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCheckClientSince = view.findViewById(R.id.market_new_message_filter_check_client_since);
        mCheckClientSince.setEnabled(false);
        mCheckClientSince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts back the default text and the calendar icon that onDateChanged removed. If
                // the default text is not empty, the watcher below checks the box again, which is
                // why the box is unchecked and disabled only after the text is set.
                mClientSinceView.setText(getString(R.string.marketing_new_message_filter_client_edit_default_text));
                mClientSinceView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_marketing_month_birth_pick, 0, 0, 0);
                if (getActivity() != null) {
                    Resources resources = getActivity().getResources();
                    mClientSinceView.setCompoundDrawablePadding((int) resources.
                            getDimension(R.dimen.marketing_new_message_filter_date_drawable_padding));
                }
                // assignFiltersToParams writes a date only when it is non-null, so clearing it
                // here leaves the last value in the current Filters until Apply or Reset makes a
                // new one.
                mClientSinceDate = null;
                mCheckClientSince.setChecked(false);
                mCheckClientSince.setEnabled(false);
                assignFiltersToParams();
            }
        });
        mClientSinceView = view.findViewById(R.id.market_new_message_filter_clients_since);
        mClientSinceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text, including a date set by onDateChanged, enables and checks the box.
                if (s.length() != 0) {
                    assignFiltersToParams();
                    mCheckClientSince.setChecked(true);
                    mCheckClientSince.setEnabled(true);
                } else {
                    mCheckClientSince.setChecked(false);
                    mCheckClientSince.setEnabled(false);
                }
            }
        });
        mClientSinceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells onDateChanged which field the picked date belongs to.
                mCurrentDateView = v;
                showCalendarPicker();
                // Runs right after the dialog is asked to show, before any date is picked, so here
                // it only rewrites the params as they stand and raises the Apply button.
                assignFiltersToParams();

            }
        });

        mCheckLastVisit = view.findViewById(R.id.market_new_message_filter_check_last_visit);
        mCheckLastVisit.setEnabled(false);
        mCheckLastVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastVisitView.setText(getString(R.string.marketing_new_message_filter_client_edit_default_text));
                mLastVisitView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_marketing_month_birth_pick, 0, 0, 0);
                if (getActivity() != null) {
                    Resources resources = getActivity().getResources();
                    mLastVisitView.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.marketing_new_message_filter_date_drawable_padding));
                }
                mLastVisitDate = null;
                mCheckLastVisit.setChecked(false);
                mCheckLastVisit.setEnabled(false);
                assignFiltersToParams();
            }
        });
        mLastVisitView = view.findViewById(R.id.market_new_message_filter_last_visit);
        mLastVisitView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    assignFiltersToParams();
                    mCheckLastVisit.setChecked(true);
                    mCheckLastVisit.setEnabled(true);
                } else {
                    mCheckLastVisit.setChecked(false);
                    mCheckLastVisit.setEnabled(false);
                }
            }
        });
        // Unlike the client-since field, opening the picker here does not call
        // assignFiltersToParams; the date reaches the params through the text watcher or through
        // Apply.
        mLastVisitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDateView = v;
                showCalendarPicker();
            }
        });

        mCheckStylist = view.findViewById(R.id.market_new_message_filter_check_stylist);
        mCheckStylist.setEnabled(false);
        mCheckStylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStylistView.setSelection(0);
                mCheckStylist.setEnabled(false);
                mCheckStylist.setChecked(false);
                assignFiltersToParams();
            }
        });
        mStylistView = view.findViewById(R.id.market_new_message_filter_stylist_spinner);
        mStylistView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder stylist with id 0 added below. Returning to it
                // unchecks the box but leaves it enabled and does not rewrite the params.
                if (position != 0) {
                    mCheckStylist.setEnabled(true);
                    mCheckStylist.setChecked(true);
                    assignFiltersToParams();

                } else {
                    mCheckStylist.setChecked(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Stylists are read from the local database, and a placeholder with id 0 goes in at index
        // 0, so spinner positions match list indexes; assignFiltersToParams reads the stylist id
        // by that index.
        mStylists = mDBHandler.getStylists();
        Stylist noStylistItem = new Stylist(0, getString(R.string.
                marketing_new_message_filter_no_stylist_selected), null, null);
        mStylists.add(0, noStylistItem);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The spinner shows names only, while the Stylist list keeps the ids in the same
            // order.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
            for (int i = 0; i < mStylists.size(); i++) {
                adapter.add(mStylists.get(i).getName());
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mStylistView.setAdapter(adapter);
        }
        // The email, push and SMS boxes have no value to clear. Each click only rewrites the
        // params, as 1 when the box is checked and 0 when it is not.
        mCheckEmail = view.findViewById(R.id.market_new_message_filter_check_email);
        mCheckEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignFiltersToParams();
            }
        });
        mCheckPushView = view.findViewById(R.id.market_new_message_filter_check_push);
        mCheckPushView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignFiltersToParams();
            }
        });
        mCheckSmsView = view.findViewById(R.id.market_new_message_filter_check_sms);
        mCheckSmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignFiltersToParams();
            }
        });

        mButtonLayout = view.findViewById(R.id.button_layout);
        mApplyFiltersView = view.findViewById(R.id.marketing_new_message_filter_apply_filters);
        mApplyFiltersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open action mode, whose end also clears the selection, since the
                // client list is about to change.
                if (mMode != null) {
                    mMode.finish();
                }
                resetFocus();
                mSelection.clear();
                // A fresh Filters is filled from the controls as they stand now, so values left by
                // cleared dates do not carry over.
                mFilterParams = new Filters();
                assignFiltersToParams();
                reloadClients();
                // Once a load has started, Apply hides and Reset shows; assignFiltersToParams
                // above had raised mApplyFilters.
                mApplyFilters = false;
                mResetFilters = true;
                updateFilterButtons();
            }
        });

        mResetFiltersView = view.findViewById(R.id.marketing_new_message_filter_reset_filters);
        mResetFiltersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode != null) {
                    mMode.finish();
                }
                resetFocus();
                mSelection.clear();
                // Clears the controls first: their clear listeners still write a picked date
                // into the params. Then reloads with an empty Filters.
                resetFilters();
                mFilterParams = new Filters();
                reloadClients();
                updateFilterButtons();
            }
        });
    }

    private void resetFocus() {
        hideKeyboard();
        mMainLayout.requestFocus();
    }
    /**
     * Clears every filter control. performClick runs each check box's clear listener, and because
     * a CheckBox click also toggles the box, setChecked(false) follows each one. The three contact
     * boxes hold no value, so they are only unchecked. Both button flags are lowered last, because
     * the clear listeners raise mApplyFilters.
     */
    private void resetFilters() {
        mCheckEmail.setChecked(false);
        mCheckPushView.setChecked(false);
        mCheckSmsView.setChecked(false);
        mCheckAppoints.performClick();
        mCheckAppoints.setChecked(false);
        mCheckLastVisit.performClick();
        mCheckLastVisit.setChecked(false);
        mCheckClientSince.performClick();
        mCheckClientSince.setChecked(false);
        mCheckAge.performClick();
        mCheckAge.setChecked(false);
        mCheckGender.performClick();
        mCheckGender.setChecked(false);
        mCheckBirthMonth.performClick();
        mCheckBirthMonth.setChecked(false);
        mCheckStylist.performClick();
        mCheckStylist.setChecked(false);
        mCheckCampaign.performClick();
        mCheckCampaign.setChecked(false);
        mApplyFilters = false;
        mResetFilters = false;
    }

    /**
     * The bar holding both buttons hides when neither is needed; for example, after Apply only
     * Reset shows, and after a filter change only Apply shows.
     */
    private void updateFilterButtons() {
        mButtonLayout.setVisibility((mApplyFilters || mResetFilters) ? View.VISIBLE : View.GONE);
        mApplyFiltersView.setVisibility(mApplyFilters ? View.VISIBLE : View.GONE);
        mResetFiltersView.setVisibility(mResetFilters ? View.VISIBLE : View.GONE);
    }

    /**
     * Dates picked for the last visit and client-since filters; onDateChanged sets them and their
     * clear buttons null them.
     */
    Date mClientSinceDate;
    Date mLastVisitDate;
    /**
     * Copies the current controls into mFilterParams and raises the Apply button. Contact boxes
     * become 1 or 0, and dates go from milliseconds to whole seconds, so 90061500 ms gives 90061.
     * Campaign and stylist ids are read at the spinners' positions, while gender and birth month
     * send the spinner position itself. Empty age fields and an unchecked appointments box give 0.
     */
    private void assignFiltersToParams() {
        mApplyFilters = true;
        updateFilterButtons();
        if (mCheckPushView.isChecked()) {
            mFilterParams.mPushNotifParam = 1;
        } else {
            mFilterParams.mPushNotifParam = 0;
        }
        if (mCheckEmail.isChecked()) {
            mFilterParams.mEmailParam = 1;
        } else {
            mFilterParams.mEmailParam = 0;
        }
        if (mCheckSmsView.isChecked()) {
            mFilterParams.mSmsParam = 1;
        } else {
            mFilterParams.mSmsParam = 0;
        }
        if (mLastVisitDate != null) {
            mFilterParams.mLastVisitParam = mLastVisitDate.getTime() / 1000;
        }
        if (mClientSinceDate != null) {
            mFilterParams.mFirstVisitParam = mClientSinceDate.getTime() / 1000;
        }
        // Until the campaigns arrive the campaign id is not written, so a fresh Filters keeps 0.
        if (mCampaigns != null) {
            mFilterParams.mMarketingCampaignIdParam = mCampaigns[mCampaignView.getSelectedItemPosition()].getId();
        }
        mFilterParams.mEmployeIdParam = mStylists.get(mStylistView.getSelectedItemPosition()).getId();
        mFilterParams.mGenderParam = mGenderView.getSelectedItemPosition();
        mFilterParams.mBirthMonthParam = mBirthMonthView.getSelectedItemPosition();
        if (mCheckAppoints.isChecked()) {
            // The text is parsed with Integer.valueOf, so the field has to hold a plain int.
            mFilterParams.mAppointmentsNumberParam = Integer.valueOf(mNumberAppointsView.getText().toString());
        } else {
            mFilterParams.mAppointmentsNumberParam = 0;
        }
        if (mAgeFromView.getText().length() > 0) {
            mFilterParams.mAgeMinParam = Integer.valueOf(mAgeFromView.getText().toString());
        }else {
            mFilterParams.mAgeMinParam = 0;
        }
        if (mAgeToView.getText().length() > 0) {
            mFilterParams.mAgeMaxParam = Integer.valueOf(mAgeToView.getText().toString());
        }else {
            mFilterParams.mAgeMaxParam = 0;
        }
    }
    /**
     * Date picker made once and shown again for each date field, with this fragment as its
     * listener.
     */
    private DateDialogFragment mDateFragment;
    private View mCurrentDateView;
    private void showCalendarPicker() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (mDateFragment == null) {
                // Made on first use only, so later opens reuse the same dialog and listener.
                mDateFragment = DateDialogFragment.newInstance(0, null, null, null, null, false);
                mDateFragment.setOnDateChangedListener(this);
            }
            // Shown with no tag; when there is no FragmentManager, nothing is shown.
            mDateFragment.show(fragmentManager, null);
        }
    }

    /**
     * Sets the campaign spinner's adapter once both the spinner and the campaigns exist. Both
     * places that make one of them ready call it, so whichever comes second fills the spinner. The
     * labels come from each campaign's toString, which ArrayAdapter uses.
     */
    private void updateCampaigns() {
        if (mCampaignView != null && mCampaigns != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ArrayAdapter<MarketingCampaign> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mCampaigns);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mCampaignView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads when the list is empty or a load was cut short by the pause, so coming back from
        // the send screen keeps the current results and selection. An empty result reloads on
        // every resume.
        if (mClients.isEmpty() || mMarketingNewMessageTask != null) {
            reloadClients();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissLoadingDialog();
        // The running load is cancelled but kept, so onResume starts it again through
        // reloadClients.
        if (mMarketingNewMessageTask != null) {
            mMarketingNewMessageTask.cancel(true);
        }
    }

    /**
     * Cancels any load still running and starts a new one with the current mFilterParams. A
     * cancelled AsyncTask gets onCancelled rather than onPostExecute, so the old task cannot
     * replace the list or null the new task's field.
     */
    private void reloadClients() {
        if (mMarketingNewMessageTask != null) {
            mMarketingNewMessageTask.cancel(true);
        }
        mMarketingNewMessageTask = new MarketingNewMessageTask();
        mMarketingNewMessageTask.execute();
    }

    @Override
    public void reloadContent() {

    }

    /**
     * Replaces the contents of mClients with the loaded clients, keeping the list object the
     * adapter reads, and then redraws the rows. The data has to be a List of Client, as
     * MarketingNewMessageTask leaves it on success.
     */
    protected void refreshScreen(Object data) {
        List<Client> clients = (List<Client>) data;
        mClients.clear();
        mClients.addAll(clients);
        mListView.invalidateViews();
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // ModeCallback inflates the same menu, so select and deselect appear both in the options
        // menu and in the action mode.
        inflater.inflate(R.menu.market_new_message_activity_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.menu_marketing_select) {
            selectAll();
        } else if (item.getItemId() == R.id.menu_marketing_deselect) {
            mSelection.clear();
            if (mMode != null) {
                mMode.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Adds every loaded client to the selection, opens the action mode if none is open, and puts
     * the count in its title; for example, 12 loaded clients give 12 followed by the select label.
     */
    public void selectAll() {
        mSelection.addAll(mClients);
        mAdapter.notifyDataSetChanged();
        if (mMode == null) {
            if (getActivity() != null) {
                mMode = getActivity().startActionMode(new ModeCallback());
            }
        }

        mMode.setTitle(mSelection.size() + " " + getString(R.string.marketing_new_message_contextual_menu_select));
    }
    /**
     * Toggles the clicked client in mSelection. The first selected client opens the action mode
     * and removing the last one closes it; in between only the count in the title changes. Only
     * the clicked row is redrawn, through updateItemAtPosition.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Client client = (Client) parent.getItemAtPosition(position);

        if (!mSelection.contains(client)) {
            mSelection.add(client);
        } else {
            mSelection.remove(client);
        }

        if (mSelection.isEmpty() && mMode != null) {
            mMode.finish();
        } else if (!mSelection.isEmpty() && mMode == null) {
            if (getActivity() != null) {
                mMode = getActivity().startActionMode(new ModeCallback());
            }
        }

        if (mMode != null) {
            mMode.setTitle(mSelection.size() + " " + getString(R.string.marketing_new_message_contextual_menu_select));
        }

        updateItemAtPosition(position);

    }
    /**
     * Used to run the close button change after onCreateActionMode has returned.
     */
    Handler mHandler = new Handler();
    /**
     * Callbacks for the selection action mode. The mode shares mSelection with the fragment, and
     * ending the mode always clears the selection.
     */
    private final class ModeCallback implements android.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    customizeActionModeCloseButton("", R.drawable.ic_marketing_new_message_checked);
                }
            });
            mode.getMenuInflater().inflate(R.menu.market_new_message_activity_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            mSelection.clear();
            mAdapter.notifyDataSetChanged();
            // mMode is set to null only when it still refers to this mode, so a mode opened since
            // then keeps its reference.
            if (mode == mMode) {
                mMode = null;
            }
        }
        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
            // Select here adds every loaded client and updates the count; deselect clears the
            // selection and ends the mode.
            if (item.getItemId() == R.id.menu_marketing_select) {
                mSelection.addAll(mClients);
                mAdapter.notifyDataSetChanged();
                mMode.setTitle(mSelection.size() + " " + getString(R.string.marketing_new_message_contextual_menu_select));
            } else if (item.getItemId() == R.id.menu_marketing_deselect) {
                mSelection.clear();
                mAdapter.notifyDataSetChanged();
                mode.finish();
            }
            return true;
        }
    }
    /**
     * Redraws one row in place. The adapter's getView gets the row's current view as convertView,
     * so it rebinds that view instead of making a new one. The child index is the list position
     * minus the first visible position; for example, position 12 with first visible 10 gives child
     * 2.
     */
    private void updateItemAtPosition(int position) {
        int visiblePosition = mListView.getFirstVisiblePosition();
        View child = mListView.getChildAt(position - visiblePosition);
        mListView.getAdapter().getView(position, child, mListView);
    }
    /**
     * Finds the platform's action mode close button by resource name. It returns quietly when the
     * id or view is not there, or is not a layout (newer platforms have a lone image button). It
     * expects an image as the first child and a label as the second, and it hides the label.
     */
    private void customizeActionModeCloseButton(String title, int iconResId) {

        int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        if (getActivity() == null) {
            return;
        }
        View customClose = getActivity().findViewById(closeButtonId);

        if (!(customClose instanceof LinearLayout)) {
            return;
        }
        LinearLayout linearLayout = (LinearLayout) customClose;

        if (linearLayout.getChildCount() > 1 && linearLayout.getChildAt(1) != null) {
            ImageView img = (ImageView) linearLayout.getChildAt(0);
            img.setImageResource(iconResId);
            TextView textView = (TextView)linearLayout.getChildAt(1);
            textView.setText(title);
            textView.setTextColor(Color.WHITE);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDateChanged(Date date) {
        if (mCurrentDateView == null) {
            return;
        }
        ((EditText) mCurrentDateView).setText(mSdf.format(date));
        ((EditText) mCurrentDateView).setCompoundDrawables(null,null,null,null);
        if (mCurrentDateView.getId() == R.id.market_new_message_filter_last_visit) {
            mLastVisitDate = date;
        } else {
            mClientSinceDate = date;
        }
    }

    /**
     * Loads the clients that match mFilterParams, with a loading dialog shown for the duration.
     * The background step sends the twelve filter values and, on code 200, turns the JSON array
     * into Client objects.
     */
    private final class MarketingNewMessageTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... v) {
            ApiResponse response = Connection.getClientsForMarketing(
                    mFilterParams.mLastVisitParam,
                    mFilterParams.mFirstVisitParam,
                    mFilterParams.mMarketingCampaignIdParam,
                    mFilterParams.mEmployeIdParam,
                    mFilterParams.mAppointmentsNumberParam,
                    mFilterParams.mPushNotifParam,
                    mFilterParams.mEmailParam,
                    mFilterParams.mSmsParam,
                    mFilterParams.mAgeMinParam,
                    mFilterParams.mAgeMaxParam,
                    mFilterParams.mGenderParam,
                    mFilterParams.mBirthMonthParam);
            // A failure while parsing, even in one element, drops the whole result and leaves code
            // 0 with null data, which onPostExecute reports as a load error.
            if (response.code == 200) {
                try {
                    JSONArray array = (JSONArray) response.data;

                    List<Client> result = new ArrayList<>(array.length());

                    for (int i = 0; i < array.length(); i++) {
                        Client client = new Client(array.getJSONObject(i));
                        result.add(client);
                    }

                    response.data = result;
                } catch (Exception e) {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();

            // Marks the load as finished, so onResume does not start it again.
            mMarketingNewMessageTask = null;

            if (response.code != 200) {
                showInfoDialog(getString(R.string.marketing_new_message_error_load_clients_marketing));
            } else {
                try {
                    refreshScreen(response.data);
                    // If a filter changed during the load, the flag is lowered here and the dialog
                    // is dismissed once more.
                    if (mApplyFilters) {
                        mApplyFilters = false;
                        dismissLoadingDialog();
                    }
                } catch (Exception e) {
                    showInfoDialog(getString(R.string.marketing_new_message_error_load_clients_marketing));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads all campaigns once and stores them in mCampaigns with a no-campaign entry first. When
     * the load fails, mCampaigns stays null, the spinner gets no adapter and the campaign id is
     * never written.
     */
    private class GetMarketingCampaigns extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            ApiResponse response = Connection.getAllCampaigns();
            if (response.code == 200) {
                try {
                    JSONArray array = (JSONArray) response.data;
                    List<MarketingCampaign> list = new ArrayList<>(array.length());

                    for (int i = 0; i < array.length(); i++) {
                        MarketingCampaign campaign = new MarketingCampaign(array.getJSONObject(i));
                        list.add(campaign);
                    }
                    response.data = list;

                } catch (Exception e) {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Set to null so the check in manageFilters does not try to run the finished task
            // again.
            mCampaignsTask = null;
            if (response.code == 200) {
                try {
                    List<MarketingCampaign> list = (List<MarketingCampaign>) response.data;

                    // Placeholder with id 0 at index 0, matching the spinner's position 0, which
                    // means no campaign.
                    MarketingCampaign campaign = new MarketingCampaign();
                    campaign.setName(getString(R.string.no_marketing_campaign));
                    campaign.setId(0);
                    list.add(0, campaign);
                    mCampaigns = list.toArray(new MarketingCampaign[list.size()]);

                    updateCampaigns();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Values for one client query, in the types the server call takes: ids and dates as long, the
     * rest as int. Every field holds zero in a fresh instance.
     */
    private static class Filters {
        private long mLastVisitParam;
        private long mFirstVisitParam;
        private long mMarketingCampaignIdParam;
        private long mEmployeIdParam;
        private int mAppointmentsNumberParam;
        private int mPushNotifParam;
        private int mEmailParam;
        private int mSmsParam;
        private int mAgeMinParam;
        private int mAgeMaxParam;
        private int mGenderParam;
        private int mBirthMonthParam;

    }
    /**
     * Adapter over mClients in which each item's id is its position.
     */
    private class NewMessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mClients.size();
        }

        @Override
        public Object getItem(int position) {
            return mClients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A holder is inflated and tagged only for a new row, while recycled rows reuse
            // theirs. Without an activity no row is made and null is returned.
            if (convertView == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.marketing_new_message_client_row, parent, false);
                    ViewHolder holder = new ViewHolder();
                    convertView.setTag(holder);

                    holder.clientName = (TextView) convertView.findViewById(R.id.message_new_message_name);
                    holder.clientEmail = (TextView) convertView.findViewById(R.id.message_new_message_email);
                    holder.clientPhone = (TextView) convertView.findViewById(R.id.message_new_message_phone);
                    holder.clientBDay = (TextView) convertView.findViewById(R.id.message_new_message_bday);
                    holder.clientLastVisit = (TextView) convertView.findViewById(R.id.message_new_message_last_visit);

                    holder.clientFrom = (ImageView) convertView.findViewById(R.id.message_new_message_registration_method);
                    holder.clientCanEmail = (ImageView) convertView.findViewById(R.id.message_new_message_can_email);
                    holder.clientCanSms = (ImageView) convertView.findViewById(R.id.message_new_message_can_sms);
                    holder.clientCanPush = (ImageView) convertView.findViewById(R.id.message_new_message_can_push);
                    holder.clientChecked = (CheckBox)convertView.findViewById(R.id.message_new_message_select);
                }
            }
            if (convertView != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                Client client = (Client) getItem(position);


                // Rows are recycled, so the check state is set in both branches.
                if (mSelection.contains(client)) {
                    holder.clientChecked.setChecked(true);
                } else {
                    holder.clientChecked.setChecked(false);
                }
                holder.clientName.setText(client.getName());
                holder.clientEmail.setText(client.getEmail());
                holder.clientPhone.setText(client.getPhone());
                String birthDay;
                // A missing birth date shows a dash, and a missing last appointment shows the
                // no-appointment text.
                if (client.getBirthDate() == null) {
                    birthDay = "-";
                } else {
                    birthDay = mSdf.format(client.getBirthDate());
                }
                holder.clientBDay.setText(birthDay);
                if (client.getLastAppointment()  != null) {
                    holder.clientLastVisit.setText(mSdf.format(client.getLastAppointment()));
                } else{
                    holder.clientLastVisit.setText(getString(R.string.no_appointment));
                }

                // Picks the registration icon for FROM_WEB, FROM_APP or FROM_SALON.
                switch (client.getFrom()) {
                    case FROM_WEB:
                        holder.clientFrom.setBackgroundResource(R.drawable.ic_client_site);
                        break;
                    case FROM_APP:
                        holder.clientFrom.setBackgroundResource(R.drawable.ic_client_app);
                        break;
                    case FROM_SALON:
                        holder.clientFrom.setBackgroundResource(R.drawable.ic_client_salon);
                        break;
                }

                // INVISIBLE rather than GONE keeps each icon's space, so the icons stay aligned
                // from row to row.
                if (!client.canSendEmail()) {
                    holder.clientCanEmail.setVisibility(View.INVISIBLE);
                } else {
                    holder.clientCanEmail.setVisibility(View.VISIBLE);
                }
                if (!client.canSendSms()) {
                    holder.clientCanSms.setVisibility(View.INVISIBLE);
                } else {
                    holder.clientCanSms.setVisibility(View.VISIBLE);
                }
                if (!client.canSendPush()) {
                    holder.clientCanPush.setVisibility(View.INVISIBLE);
                } else {
                    holder.clientCanPush.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Row views looked up once per inflated row and kept in the row's tag.
     */
    private static class ViewHolder {
        TextView clientName;
        TextView clientEmail;
        TextView clientPhone;
        TextView clientBDay;
        TextView clientLastVisit;

        ImageView clientFrom;
        ImageView clientCanEmail;
        ImageView clientCanSms;
        ImageView clientCanPush;

        CheckBox clientChecked;
    }
}
