/*
 * A calendar item marked as canceled. Its constructor ignores its argument, so the item starts
 * with id 0, zero times and an empty services list.
 */
package com.solvebex.lasosalon.models;

public class CanceledAppointment extends AppointmentService {

    private static final long serialVersionUID = -6565417440111334166L;

    public CanceledAppointment(AppointmentService service) {
    }

    @Override
    public int getItemType() {
        return TYPE_CANCELED;
    }

}
