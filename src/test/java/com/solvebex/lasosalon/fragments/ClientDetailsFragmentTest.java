/*
 * Checks the client card: name, grouped phone, money spent, time to the birthday in days or in
 * months and days, and the last offer date. It also checks deleting a client, refusing to delete a
 * platform user or a client with a future appointment, and resetting a client's spending. The
 * client list opened by openClients is the shared fixture, and list() and row() read it to see the
 * effect of each delete.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.view.View;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ClientDetailsFragmentTest extends ClientsTestCase {

    @Test
    public void showsAClientsCard() throws Exception {
        openClients();
        // No client is picked here: openClients alone leaves a card showing, and its fields are
        // read directly.
        assertEquals("Maria Ionescu", text(R.id.client_details_name));
        // The number is shown grouped as four, three and three digits.
        assertEquals("0722 111 222", text(R.id.client_phone_number));
        assertEquals(string(R.string.birthdate_left) + " " + string(R.string.birthdate_days, 3),
                text(R.id.client_time_until_birthdate));
        assertEquals(string(R.string.no_offer_to_date), text(R.id.last_offer_date));
        openClient("Andrei Georgescu");
        assertEquals("50 " + string(R.string.currency), text(R.id.client_money_spent));
    }

    @Test
    public void countsTheMonthsToTheBirthdayAndHidesAMissingOne() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        // Period.between splits 40 days from today into months and days, for example one month and
        // about ten days depending on month lengths, so the expected text holds on any run date.
        Period left = Period.between(LocalDate.now(), LocalDate.now().plusDays(40));
        assertEquals(string(R.string.birthdate_left) + " " + string(R.string.birthdate_months, left.getMonths()) + " "
                        + string(R.string.and) + " " + string(R.string.birthdate_days, left.getDays()),
                text(R.id.client_time_until_birthdate));
        openClient("Victor Marin");
        // INVISIBLE rather than GONE, so the missing birthday keeps its place in the layout.
        assertEquals(View.INVISIBLE, view(R.id.client_time_until_birthdate).getVisibility());
    }

    @Test
    public void deleteAClient() throws Exception {
        openClients();
        openClient("Diana Constantin");
        confirm(R.id.client_details_delete, R.string.delete_confirmation);
        // The delete takes the list from six clients to five, and the last row then belongs to the
        // last client left.
        waitFor(() -> list().getCount() == 5);
        assertEquals("Victor Marin", row(4).getName());
    }

    @Test
    public void keepsPlatformUsersAndClientsWithAppointments() throws Exception {
        openClients();
        // The card shown first belongs to a platform user, so delete is refused at once with
        // cant_delete instead of asking to confirm.
        confirm(R.id.client_details_delete, R.string.cant_delete);

        openClient("Elena Dumitru");
        // Booked for tomorrow
        AppointmentService booked = new AppointmentService();
        booked.setAppointment(new Appointment());
        booked.getAppointment().setClient(row(3));
        booked.setStylist(App.getInstance().getDatabase().getStylist(2));
        // 86400000 ms is one day and 1800000 ms is thirty minutes, so the booking starts tomorrow
        // and lasts half an hour.
        booked.setTimeStart(System.currentTimeMillis() + 86400000L);
        booked.setTimeStop(booked.getTimeStart() + 1800000L);
        assertEquals(200, Connection.saveAppointment(booked).code);

        click(R.id.client_details_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The server refuses the delete, the error dialog appears, and all six clients stay in the
        // list.
        waitFor(() -> string(R.string.error_user_valid).equals(dialog()));
        assertEquals(6, list().getCount());
    }

    @Test
    public void resetAClientsSpending() throws Exception {
        openClients();
        openClient("Andrei Georgescu");
        confirm(R.id.client_reset_spent, R.string.reset_confirmation);
        // The card updates after the reset returns, so the wait needs both the amount at 0 and the
        // last offer date changed from its no-offer text.
        waitFor(() -> text(R.id.client_money_spent).equals("0 " + string(R.string.currency))
                && !text(R.id.last_offer_date).equals(string(R.string.no_offer_to_date)));
        // The new last offer date is today, formatted as dd MMMM yyyy in the default locale, as
        // the card shows it.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date()),
                text(R.id.last_offer_date));
    }

    @Test
    public void nothingSpentNeedsNoReset() throws Exception {
        openClients();
        openClient("Cristina Vasile");
        click(R.id.client_reset_spent);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A client who spent nothing gets a toast instead of a reset, even after the confirmation
        // is accepted.
        assertEquals(string(R.string.no_reset_required), toast());
    }
}
