package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.view.View;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.DatabaseHandler;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ClientDetailsFragmentTest extends ClientsTestCase {

    private static final int[] ACTIONS = {R.id.client_details_send_email, R.id.client_details_send_push,
            R.id.client_details_send_sms, R.id.client_details_edit, R.id.client_details_delete,
            R.id.client_reset_spent, R.id.client_visited_btn, R.id.client_services_btn, R.id.buy_product_btn,
            R.id.appointment_history_btn, R.id.products_history_btn};

    private boolean listed(String name) {
        for (int i = 0; i < list().getCount(); i++) {
            if (row(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsAClientsCard() throws Exception {
        openClients();
        assertEquals("Maria Ionescu", text(R.id.client_details_name));
        assertEquals("0722 111 222", text(R.id.client_phone_number));
        assertEquals(string(R.string.birthdate_left) + " " + string(R.string.birthdate_days, 3),
                text(R.id.client_time_until_birthdate));
        assertEquals(string(R.string.no_offer_to_date), text(R.id.last_offer_date));
        for (int action : ACTIONS) {
            assertEquals(View.VISIBLE, view(action).getVisibility());
        }
        openClient("Andrei Georgescu");
        assertEquals("50 " + string(R.string.currency), text(R.id.client_money_spent));
    }

    @Test
    public void countsTheMonthsToTheBirthdayAndHidesAMissingOne() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        Period left = Period.between(LocalDate.now(), LocalDate.now().plusDays(40));
        assertEquals(string(R.string.birthdate_left) + " " + string(R.string.birthdate_months, left.getMonths()) + " "
                        + string(R.string.and) + " " + string(R.string.birthdate_days, left.getDays()),
                text(R.id.client_time_until_birthdate));
        openClient("Victor Marin");
        assertEquals(View.INVISIBLE, view(R.id.client_birtdate).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.client_time_until_birthdate).getVisibility());
    }

    @Test
    public void deleteAClient() throws Exception {
        openClients();
        openClient("Diana Constantin");
        click(R.id.client_details_delete);
        assertEquals(string(R.string.delete_confirmation), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list().getCount() == 5);
        assertEquals(false, listed("Diana Constantin"));
    }

    @Test
    public void keepsPlatformUsersAndClientsWithAppointments() throws Exception {
        openClients();
        click(R.id.client_details_delete);
        assertEquals(string(R.string.cant_delete), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);

        openClient("Elena Dumitru");
        DatabaseHandler db = App.getInstance().getDatabase();
        Appointment appointment = new Appointment();
        appointment.setClient(((ClientDetailsFragment) shown()).getArguments().getParcelable("client"));
        AppointmentService booked = new AppointmentService();
        booked.setAppointment(appointment);
        booked.setStylist(db.getStylist(1));
        booked.getServices().add(db.getService(12));
        booked.setTimeStart(System.currentTimeMillis() + 86400000L);
        booked.setTimeStop(booked.getTimeStart() + 1800000L);
        assertEquals(200, Connection.saveAppointment(booked).code);

        click(R.id.client_details_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.error_user_valid).equals(dialog()));
        assertEquals(true, listed("Elena Dumitru"));
    }

    @Test
    public void resetAClientsSpending() throws Exception {
        openClients();
        openClient("Andrei Georgescu");
        click(R.id.client_reset_spent);
        assertEquals(string(R.string.reset_confirmation), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(R.id.client_money_spent).equals("0 " + string(R.string.currency))
                && !text(R.id.last_offer_date).equals(string(R.string.no_offer_to_date)));
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date()),
                text(R.id.last_offer_date));
    }

    @Test
    public void nothingSpentNeedsNoReset() throws Exception {
        openClients();
        openClient("Cristina Vasile");
        click(R.id.client_reset_spent);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.no_reset_required), toast());
    }
}
