/*
 * Turns each salon operation into one HTTP call: each request method packs its arguments into
 * name-value pairs, sometimes with JSON text inside a value, and passes them with a URL from
 * buildURL to an HttpConnector.executeRequest overload, returning that ApiResponse as is. buildURL
 * combines the base URL, the action name and the fixed USER and PASSWORD path segments, while the
 * session token is kept by HttpConnector and set through setToken. Callers judge the result
 * themselves, for example with checkOkAnswer. Times are sent as whole seconds, and a client is
 * keyed as user_id or salon_user_id according to its getFrom() value.
 */
package com.solvebex.lasosalon.connection;

import android.text.TextUtils;

import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.ExtraTime;
import com.solvebex.lasosalon.models.MarketingCampaign;
import com.solvebex.lasosalon.models.Message;
import com.solvebex.lasosalon.models.Product;
import com.solvebex.lasosalon.models.Service;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never create instances; it holds
 * no mutable state of its own.
 */
public class Connection {
    /**
     * There is no trailing slash here because buildURL adds the separators. URL_CONTENT_BASE, by
     * contrast, ends with one. The system property "lasosalon.url_base" replaces it, so that a
     * run can point the app at another server.
     */
    private static final String URL_BASE = "https://www.salon-app.example/aplicatieSalon";
    public static final String URL_CONTENT_BASE = "https://www.salon-app.example/";

    public static final String EMAIL_ERRORS = "office@salon-app.example";

    /**
     * USER and PASSWORD are the last two path segments of every URL that buildURL produces, placed
     * after the action name, so every request carries them whatever the session token is.
     */
    private static final String USER = "API_USER_PLACEHOLDER";
    private static final String PASSWORD = "API_PASSWORD_PLACEHOLDER";

    /**
     * These are public codes for callers. The methods here forward any action int as its decimal
     * string and never check it against these values.
     */
    public static final int ACTION_CALENDAR = 1;
    public static final int ACTION_MARKETING = 3;
    public static final int ACTION_CRM = 4;

    /**
     * Passes the token straight to HttpConnector. This class keeps no copy, so any state the token
     * affects lives there.
     */
    public static void setToken(String token) {
        HttpConnector.setToken(token);
    }

    /**
     * Builds base/action/USER/PASSWORD, because the format indices reorder the arguments and put
     * the fourth one, the action, right after the base. For example, buildURL("salon_products")
     * gives the base, then "/salon_products/", then USER, "/", PASSWORD. If the property is unset,
     * URL_BASE is used, and its lack of a trailing slash keeps the separators single.
     */
    private static String buildURL(String action) {
        return String.format("%1$s/%4$s/%2$s/%3$s",
                System.getProperty("lasosalon.url_base", URL_BASE),
                USER, PASSWORD,
                action);
    }

    /**
     * Returns true only for HTTP 200 with a JSON object body whose "status" is exactly "ok". Any
     * other code gives false. A body that is not a JSONObject, is null or lacks "status" throws
     * inside the try and also ends as false. The response itself must be non-null, because
     * response.code is read outside the try.
     */
    public static boolean checkOkAnswer(ApiResponse response) {
        if (response.code == 200) {
            try {
                JSONObject object = (JSONObject)response.data;
                String status = object.getString("status");
                return "ok".equals(status);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Sends the account email and password as POST pairs to the "authentication" action. The fixed
     * USER/PASSWORD still travel in the URL path.
     */
    public static ApiResponse login(String email, String password) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("authentication"), params);
    }

    public static ApiResponse recoverPassword(String email) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("recover_pass"), params);
    }

    /**
     * This overload has no parameters and uses "salon_stylists". The Date overload below calls a
     * different action.
     */
    public static ApiResponse getStylists() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_stylists"), null);
    }

    public static ApiResponse getProducts() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_products"), null);
    }

    public static ApiResponse getServices() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_services"), null);
    }

    /**
     * Filters left at 0 are not sent; the channel flags are always sent.
     */
    public static ApiResponse getClientsForMarketing(
            long lastVisit,
            long firstVisit,
            long campaignId,
            long employeeId,
            int appointmentsNumber,
            int pushNotification,
            int email,
            int sms,
            int ageMin,
            int ageMax,
            int gender,
            int month
    ) {
        // Pairs are added in a fixed order, and only non-zero filters go in. For example, ageMin
        // 18 and every other filter 0 sends age_min=18 plus push_notification, email and sms.
        // Negative values count as set, because the tests are != 0.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (appointmentsNumber != 0) {
            params.add(new BasicNameValuePair("appointments_number", String.valueOf(appointmentsNumber)));
        }
        if (lastVisit != 0) {
            params.add(new BasicNameValuePair("last_visit", String.valueOf(lastVisit)));
        }
        if (firstVisit != 0) {
            params.add(new BasicNameValuePair("first_visit", String.valueOf(firstVisit)));
        }

        if (campaignId != 0) {
            params.add(new BasicNameValuePair("marketing_campaign_id", String.valueOf(campaignId)));
        }

        if (employeeId != 0) {
            params.add(new BasicNameValuePair("employe_id", String.valueOf(employeeId)));
        }

        if (ageMin != 0) {
            params.add(new BasicNameValuePair("age_min", String.valueOf(ageMin)));
        }
        if (ageMax != 0) {
            params.add(new BasicNameValuePair("age_max", String.valueOf(ageMax)));
        }

        if (gender != 0) {
            params.add(new BasicNameValuePair("gender", String.valueOf(gender)));
        }

        // The month argument goes out under the key "birthday", not "month".
        if (month != 0) {
            params.add(new BasicNameValuePair("birthday", String.valueOf(month)));
        }


        // The three channel flags are sent even when 0, so the server always receives an explicit
        // value for each channel.
        params.add(new BasicNameValuePair("push_notification", String.valueOf(pushNotification)));
        params.add(new BasicNameValuePair("email", String.valueOf(email)));
        params.add(new BasicNameValuePair("sms", String.valueOf(sms)));

        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_clients_for_marketing"),
            params
        );
    }

    public static ApiResponse getMarketingHistory() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_marketing_history"), null);
    }

    /**
     * The id is the only parameter, sent as its decimal string under marketing_history_id.
     */
    public static ApiResponse getMarketingHistoryMessageDetails(long id) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("marketing_history_id", String.valueOf(id)));

        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET,
            buildURL("get_marketing_history_user_details"),
            params
        );
    }


    /**
     * The Date becomes whole Unix seconds through integer division, so 1500 ms becomes "1". A null
     * date throws NullPointerException before any request is made.
     */
    public static ApiResponse getStylistProgram(long stylistId, Date date) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("employe_id", String.valueOf(stylistId)));
        params.add(new BasicNameValuePair("date", String.valueOf(date.getTime() / 1000)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET,
                buildURL("get_program_stylist_per_7_days"),
                params);
    }

    /**
     * Same seconds conversion as getStylistProgram, with no stylist filter.
     */
    public static ApiResponse getStylists(Date date) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("date", String.valueOf(date.getTime() / 1000)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET,
                buildURL("get_stylists_by_date"),
                params);
    }

    public static ApiResponse getClients() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_users"), null);
    }

    public static ApiResponse getClientsFull() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_users_full"), null);
    }

    /**
     * first_name and last_name are always added. Gender goes in only when non-zero. Phone, email,
     * address and info go in only when TextUtils.isEmpty is false, meaning neither null nor "".
     * Birthdate goes in only when non-null, as seconds. Empty fields are therefore left out rather
     * than sent blank.
     */
    public static ApiResponse addClient(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("first_name", client.getFirstName()));
        params.add(new BasicNameValuePair("last_name", client.getLastName()));
        if (client.getGender() != 0) {
            params.add(new BasicNameValuePair("gender", String.valueOf(client.getGender())));
        }
        if(!TextUtils.isEmpty(client.getPhone())){
            params.add(new BasicNameValuePair("phone", client.getPhone()));
        }
        if (!TextUtils.isEmpty(client.getEmail())) {
            params.add(new BasicNameValuePair("email", client.getEmail()));
        }
        if (!TextUtils.isEmpty(client.getAddress())) {
            params.add(new BasicNameValuePair("address", client.getAddress()));
        }
        if (client.getBirthDate() != null) {
            params.add(new BasicNameValuePair("birthdate", String.valueOf(client.getBirthDate().getTime() / 1000)));
        }
        if (!TextUtils.isEmpty(client.getInfo())) {
            params.add(new BasicNameValuePair("info", client.getInfo()));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("salon_users_client_add"), params);
    }

    /**
     * The id key depends on getFrom(): 2 selects salon_user_id and any other value user_id. The
     * same rule recurs in the methods below, so both kinds of client share one edit action. The
     * other fields follow addClient's rules, though in a different order.
     */
    public static ApiResponse editClient(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        params.add(new BasicNameValuePair("first_name", client.getFirstName()));
        params.add(new BasicNameValuePair("last_name", client.getLastName()));
        if (client.getGender() != 0) {
            params.add(new BasicNameValuePair("gender", String.valueOf(client.getGender())));
        }
        if(!TextUtils.isEmpty(client.getPhone())){
            params.add(new BasicNameValuePair("phone", client.getPhone()));
        }
        if (!TextUtils.isEmpty(client.getEmail())) {
            params.add(new BasicNameValuePair("email", client.getEmail()));
        }

        if (client.getBirthDate() != null) {
            params.add(new BasicNameValuePair("birthdate", String.valueOf(client.getBirthDate().getTime() / 1000)));
        }
        if (!TextUtils.isEmpty(client.getInfo())) {
            params.add(new BasicNameValuePair("info", client.getInfo()));
        }
        if (!TextUtils.isEmpty(client.getAddress())) {
            params.add(new BasicNameValuePair("address", client.getAddress()));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("edit_user"), params);
    }

    /**
     * Only the id pair is sent, keyed by the getFrom() rule. getClientDetailsFull differs only in
     * the action name.
     */
    public static ApiResponse getClientDetails(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("user_details"), params);
    }

    public static ApiResponse getClientDetailsFull(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("user_details_full"), params);
    }

    /**
     * Sent as GET with just the id pair keyed by the getFrom() rule, like the detail lookups.
     */
    public static ApiResponse deleteUser(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("delete_user"), params);
    }

    /**
     * Uses the "make_spendings_offer" action with the id pair keyed by the getFrom() rule.
     */
    public static ApiResponse resetClientSpent(Client client) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("make_spendings_offer"), params);
    }

    /**
     * Splits clients into two JSON arrays of ids by the getFrom() rule. Both arrays are always
     * sent, so an empty input list sends "[]" for each. sendEmailMessages drops an empty array
     * instead.
     */
    public static ApiResponse sendMessageToClientList(List<Client> clients, String text, int action) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        JSONArray userIds = new JSONArray();
        JSONArray salonUsers = new JSONArray();
        for (Client client : clients) {
            if (client.getFrom() == 2) {
                salonUsers.put(client.getId());
            } else {
                userIds.put(client.getId());
            }
        }
        params.add(new BasicNameValuePair("message", text));
        params.add(new BasicNameValuePair("user_ids", userIds.toString()));
        params.add(new BasicNameValuePair("salon_user_ids", salonUsers.toString()));
        params.add(new BasicNameValuePair("action", Integer.toString(action)));

        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("send_message_from_salon_to_list"), params);
    }

    /**
     * Unlike sendMessageToClientList, this method adds user_ids or salon_user_ids only when that
     * array has at least one id and uses POST. For example, two clients with getFrom() 2 send
     * salon_user_ids=[id1,id2] and no user_ids key. An empty list sends only message, subject and
     * action.
     */
    public static ApiResponse sendEmailMessages(List<Client> clients, String message, String header, int action) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("message", message));
        params.add(new BasicNameValuePair("subject", header));
        JSONArray userIds = new JSONArray();
        JSONArray salonUsers = new JSONArray();
        for (int i = 0; i < clients.size(); i ++) {
            if (clients.get(i).getFrom() == 2) {
                salonUsers.put(clients.get(i).getId());
            } else {
                userIds.put(clients.get(i).getId());
            }
        }
        if (userIds.length() > 0) {
            params.add(new BasicNameValuePair("user_ids", String.valueOf(userIds)));
        }
        if (salonUsers.length() > 0) {
            params.add(new BasicNameValuePair("salon_user_ids", String.valueOf(salonUsers)));
        }

        params.add(new BasicNameValuePair("action", Integer.toString(action)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("send_email_messages"), params);
    }


    /**
     * Single-recipient form. The client is keyed by the getFrom() rule, and header goes out as
     * "subject".
     */
    public static ApiResponse sendEmail(Client client, String header, String message, int action) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (client.getFrom() == 2) {
            params.add(new BasicNameValuePair("salon_user_id", String.valueOf(client.getId())));
        } else {
            params.add(new BasicNameValuePair("user_id", String.valueOf(client.getId())));
        }
        params.add(new BasicNameValuePair("subject", header));
        params.add(new BasicNameValuePair("message", message));
        params.add(new BasicNameValuePair("action", Integer.toString(action)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("send_email"), params);
    }

    /**
     * getCampaigns and getAllCampaigns call the same action. The only difference is whether a date
     * in seconds is included.
     */
    public static ApiResponse getCampaigns(Date date) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("date", String.valueOf(date.getTime() / 1000)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET,
                buildURL("marketing_campaigns_get"),
                params);
    }

    public static ApiResponse getAllCampaigns() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET,
                buildURL("marketing_campaigns_get"),
                null);
    }

    /**
     * Builds one nested JSON object sent as the single "info" pair. The appointment holds an
     * appointments_services array with exactly one entry for this service, that entry holds a
     * services array, and each service holds a products array of {id, quantity}. JSONException is
     * rethrown unchecked, so a build failure never sends a partial request.
     */
    public static ApiResponse saveAppointment(AppointmentService appointmentService) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        JSONObject appointmentJSON = new JSONObject();
        try {
            Appointment appointment = appointmentService.getAppointment();
            // Only an existing appointment, one with a positive id, carries id, status and
            // status_client. A new one with id 0 sends none of these, which matches the URL choice
            // further down.
            if (appointment.getId() > 0) {
                appointmentJSON.put("id", appointment.getId());
                appointmentJSON.put("status", appointment.getStatus());
                appointmentJSON.put("status_client", appointment.getClientStatus());

            }
            // The client and stylist must be non-null, since getFrom(), getId() and
            // getStylist().getId() are called without checks. The campaign is optional and is
            // included only when present.
            Client client = appointment.getClient();
            if (client.getFrom() == 2) {
                appointmentJSON.put("salon_user_id", client.getId());
            } else {
                appointmentJSON.put("user_id", client.getId());
            }
            MarketingCampaign campaign = appointment.getMarketingCampaign();
            if (campaign != null) {
                appointmentJSON.put("marketing_campaign_id", campaign.getId());
            }

            JSONArray appointmentsServices = new JSONArray();
            appointmentJSON.put("appointments_services", appointmentsServices);

            JSONObject appointmentServiceJSON = new JSONObject();
            appointmentsServices.put(appointmentServiceJSON);

            // Millisecond times are cut to whole seconds. For example, 1700000000999 ms becomes
            // 1700000000.
            appointmentServiceJSON.put("time_start", appointmentService.getTimeStart() / 1000);
            appointmentServiceJSON.put("time_stop", appointmentService.getTimeStop() / 1000);
            appointmentServiceJSON.put("price", appointmentService.getPrice());
            appointmentServiceJSON.put("products_price", appointmentService.getProductsPrice());
            appointmentServiceJSON.put("employe_id", appointmentService.getStylist().getId());
            // The service entry id is sent for new and existing appointments alike.
            appointmentServiceJSON.put("id", appointmentService.getId());

            JSONArray services = new JSONArray();
            appointmentServiceJSON.put("services", services);
            for (Service service : appointmentService.getServices()) {
                JSONObject serviceJSON = new JSONObject();
                services.put(serviceJSON);
                serviceJSON.put("id", service.getId());

                JSONArray products = new JSONArray();
                serviceJSON.put("products", products);

                for (Product product : service.getProductsList()) {
                    JSONObject productJSON = new JSONObject();
                    productJSON.put("id", product.getId());
                    // Each product's quantity is taken from the service that lists it. The same
                    // product under two services is therefore sent twice, each time with that
                    // service's own quantity.
                    productJSON.put("quantity", service.getQuantity(product));
                    products.put(productJSON);
                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        params.add(new BasicNameValuePair("info", appointmentJSON.toString()));
        String url;
        // This re-reads getAppointment().getId() with the same > 0 test used for the JSON. A
        // positive id goes to appointments_services_modify and 0 or a negative id to
        // appointment_add.
        if (appointmentService.getAppointment().getId() > 0) {
            url = buildURL("appointments_services_modify");
        } else {
            url = buildURL("appointment_add");
        }
        return HttpConnector.executeRequest(
                HttpConnector.HttpMethod.POST,
                url,
                params);
    }

    /**
     * Sends the appointment id and the new status as decimal strings. The status value is passed
     * through without checking.
     */
    public static ApiResponse changeAppointmentStatus(Appointment appointment, int status) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appointment_id", String.valueOf(appointment.getId())));
        params.add(new BasicNameValuePair("status", String.valueOf(status)));
        return HttpConnector.executeRequest(
                HttpConnector.HttpMethod.GET,
                buildURL("appointment_change_status_client"),
                params);
    }

    /**
     * The stylist must be non-null. Start and stop times go out in seconds, and the title is added
     * only when it is neither null nor "".
     */
    public static ApiResponse saveExtraTime(ExtraTime extraTime) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("employe_id", String.valueOf(extraTime.getStylist().getId())));
        params.add(new BasicNameValuePair("timestart", String.valueOf(extraTime.getTimeStart() / 1000)));
        params.add(new BasicNameValuePair("timestop", String.valueOf(extraTime.getTimeStop() / 1000)));
        params.add(new BasicNameValuePair("type", String.valueOf(extraTime.getType())));
        if (!TextUtils.isEmpty(extraTime.getTitle())) {
            params.add(new BasicNameValuePair("title", extraTime.getTitle()));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("additional_time_add"), params);

    }

    /**
     * Deletes by raw id. No ExtraTime object is needed.
     */
    public static ApiResponse deleteExtraTime(long timeId) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("id", String.valueOf(timeId)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("additional_time_delete"), params);
    }

    /**
     * cancelAppointment sends the appointment id, and cancelAppointmentService below sends the id
     * of a single service entry to a separate action.
     */
    public static ApiResponse cancelAppointment(Appointment appointment) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appointment_id", String.valueOf(appointment.getId())));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("appointment_cancel"), params);
    }

    public static ApiResponse cancelAppointmentService(AppointmentService appointmentService) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appointment_service_id", String.valueOf(appointmentService.getId())));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("appointments_services_delete"), params);
    }

    /**
     * Either bound may be null, and a null bound is omitted. With both null, the request carries
     * no parameters. The tab methods below use the same timestart/timestop rule.
     */
    public static ApiResponse getTabComments(Date begin, Date end) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (begin != null) {
            params.add(new BasicNameValuePair("timestart", String.valueOf(begin.getTime() / 1000)));
        }
        if (end != null) {
            params.add(new BasicNameValuePair("timestop", String.valueOf(end.getTime() / 1000)));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_tab_comments"), params);
    }

    public static ApiResponse getFirstDayForStylists() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_first_day_stylists_by_date"), null);
    }

    public static ApiResponse getTabMemento(Date begin, Date end) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (begin != null) {
            params.add(new BasicNameValuePair("timestart", String.valueOf(begin.getTime() / 1000)));
        }
        if (end != null) {
            params.add(new BasicNameValuePair("timestop", String.valueOf(end.getTime() / 1000)));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_tab_memento"), params);
    }

    public static ApiResponse getTabMessages(Date begin, Date end) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (begin != null) {
            params.add(new BasicNameValuePair("timestart", String.valueOf(begin.getTime() / 1000)));
        }
        if (end != null) {
            params.add(new BasicNameValuePair("timestop", String.valueOf(end.getTime() / 1000)));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_tab_messages"), params);
    }

    /**
     * Adds the employee filter only when employeeId is non-zero, as in the marketing query.
     */
    public static ApiResponse getTabNotifications(Date begin, Date end, long employeeId) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        if (begin != null) {
            params.add(new BasicNameValuePair("timestart", String.valueOf(begin.getTime() / 1000)));
        }
        if (end != null) {
            params.add(new BasicNameValuePair("timestop", String.valueOf(end.getTime() / 1000)));
        }
        if (employeeId != 0) {
            params.add(new BasicNameValuePair("employe_id", String.valueOf(employeeId)));
        }

        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_tab_notifications"), params);
    }

    /**
     * Wraps a single {id, read} object in a JSON array, so the server gets the same shape as the
     * batch version. If put throws, the exception is only printed, and the object is still sent
     * with whatever keys were set.
     */
    public static ApiResponse updateReadNotification(Message message) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        JSONArray notifications = new JSONArray();
        JSONObject notification = new JSONObject();
        try {
            notification.put("id", message.getId());
            notification.put("read", message.getReadString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifications.put(notification);
        params.add(new BasicNameValuePair("notification", notifications.toString()));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("salon_update_read_notifications"), params);
    }

    /**
     * Entries follow the set's iteration order. An empty set still makes a request with
     * notification=[].
     */
    public static ApiResponse updateReadNotifications(Set<Message> messages) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        JSONArray notifications = new JSONArray();
        for (Message message : messages) {
            JSONObject notification = new JSONObject();
            try {
                notification.put("id", message.getId());
                notification.put("read", message.getReadString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifications.put(notification);
        }
        params.add(new BasicNameValuePair("notification", notifications.toString()));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("salon_update_read_notifications"), params);
    }

    public static ApiResponse getAppointmentDetails(long appointmentId) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appointment_id", String.valueOf(appointmentId)));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("appointment_details"), params);
    }

    public static ApiResponse saveSmsCampaign(
            List<Long> sent_id,
            List<Long> sent_salonUserId,
            List<Long> unsent_id,
            List<Long> unsent_salonUserId,
            String message
    ) {
        // The lists are sent through List.toString, which for the standard list classes yields
        // text like "[1, 2]" with spaces after the commas. The JSON arrays built elsewhere in this
        // class write "[1,2]" instead.
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("user_ids_sent", sent_id.toString()));
        params.add(new BasicNameValuePair("user_ids_unsent", unsent_id.toString()));
        params.add(new BasicNameValuePair("salon_user_ids_sent", sent_salonUserId.toString()));
        params.add(new BasicNameValuePair("salon_user_ids_unsent", unsent_salonUserId.toString()));
        params.add(new BasicNameValuePair("message", message));

        return HttpConnector
                .executeRequest(HttpConnector.HttpMethod.POST, buildURL("save_marketing_campaign_by_sms"), params);
    }

    /**
     * Same list-to-text conversion as saveSmsCampaign, for a message sent to both id groups at
     * once.
     */
    public static ApiResponse registerSmsCampaign(List<Long> clients, List<Long> salonClients, String message) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("user_ids", clients.toString()));
        params.add(new BasicNameValuePair("salon_user_ids", salonClients.toString()));
        params.add(new BasicNameValuePair("message", message));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("send_message"), params);
    }

    /**
     * Both ids are always sent and formatted with %d under the default locale.
     */
    public static ApiResponse registerUserSms(Long userId, Long salonUserId, String message) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("user_id", String.format(Locale.getDefault(), "%d", userId)));
        params.add(new BasicNameValuePair("salon_user_id", String.format(Locale.getDefault(), "%d", salonUserId)));
        params.add(new BasicNameValuePair("message", message));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.POST, buildURL("send_message_private"), params);
    }

    /**
     * The caller's fields are sent as given. development is always "production" and platform
     * always "android".
     */
    public static ApiResponse registerDevice(String appName, int appVersion, String deviceUid, String deviceToken, String deviceName, String deviceModel, String deviceOsVersion) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("appname", appName));
        params.add(new BasicNameValuePair("appversion", String.valueOf(appVersion)));
        params.add(new BasicNameValuePair("deviceuid", deviceUid));
        params.add(new BasicNameValuePair("devicetoken", deviceToken));

        params.add(new BasicNameValuePair("devicename", deviceName));
        params.add(new BasicNameValuePair("devicemodel", deviceModel));
        params.add(new BasicNameValuePair("deviceversion", deviceOsVersion));
        params.add(new BasicNameValuePair("development", "production"));
        params.add(new BasicNameValuePair("platform", "android"));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("register_device"), params);
    }

    /**
     * Only the device uid is sent, so the server identifies the device registered under that uid.
     */
    public static ApiResponse unregisterDevice(String deviceUid) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("deviceuid", deviceUid));
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("unregister_device"), params);
    }

    public static ApiResponse getAllUnread() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("salon_get_all_unread"), null);
    }

    /**
     * Takes the client type as an int instead of a Client object. 2 selects salon_user_id and any
     * other value user_id, and the id is sent as decimal text.
     */
    public static ApiResponse getAppointmentHistory(long clientId, int clientType) {
        List<NameValuePair> params = new LinkedList<>();
        if (clientType == 2) {
            params.add(new BasicNameValuePair("salon_user_id", "" + clientId));
        } else {
            params.add(new BasicNameValuePair("user_id", "" + clientId));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_client_appointments"), params);
    }

    /**
     * Same client keying as getAppointmentHistory, for the product sale history action.
     */
    public static ApiResponse getPurchaseHistory(long clientId, int clientType) {
        List<NameValuePair> params = new LinkedList<>();
        if (clientType == 2) {
            params.add(new BasicNameValuePair("salon_user_id", "" + clientId));
        } else {
            params.add(new BasicNameValuePair("user_id", "" + clientId));
        }
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_products_for_sale_history"), params);
    }

    public static ApiResponse getProductsForSale() {
        return HttpConnector.executeRequest(HttpConnector.HttpMethod.GET, buildURL("get_products_for_sale"), null);
    }

    /**
     * The client id and the products JSON are built as two separate lists and passed to the
     * executeRequest overload that takes no HttpMethod. That overload receives the id list as its
     * second argument and the products list as its third.
     */
    public static ApiResponse buyProduct(long clientId, int clientType, JSONArray products) {
        List<NameValuePair> params = new LinkedList<>();
        if (clientType == 2) {
            params.add(new BasicNameValuePair("salon_user_id", "" + clientId));
        } else {
            params.add(new BasicNameValuePair("user_id", "" + clientId));
        }

        List<NameValuePair> postData = new LinkedList<>();
        postData.add(new BasicNameValuePair("products", products.toString()));
        return HttpConnector.executeRequest(buildURL("add_products_sale"), params, postData);
    }
}
