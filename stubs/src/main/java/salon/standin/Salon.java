package salon.standin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's data and actions. Everything lives in org.json objects in memory, in the
 * seed's own shapes (client references are "user_id" / "salon_user_id" keys, as in requests); times
 * are epoch seconds. Answers are built with exactly the keys the app's parsers read. Not thread
 * safe: StandInServer serializes the calls.
 */
class Salon {
    private static final Set<String> SEED_TIME_KEYS = Set.of(
            "birthdate", "start", "stop", "timestart", "timestop", "created", "date", "sale_date");
    private static final String EMAIL_PATTERN = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final int SLOT_MINUTES = 15;
    private static final int FIRST_DAY_SEARCH_DAYS = 60;
    private static final Comparator<JSONObject> NEWEST_FIRST = Comparator
            .comparingLong((JSONObject item) -> item.optLong("created"))
            .thenComparingLong(item -> item.optLong("id")).reversed();

    static class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final Reply reply;

        Failure(Reply reply) {
            this.reply = reply;
        }
    }

    private final JSONObject mSeed;
    private final JSONObject mAccount;
    private int mFirstHour;
    private int mLastHour;
    private final JSONArray mStylists;
    private final JSONArray mCategories;
    private final JSONArray mProducts;
    private final JSONArray mCampaigns;
    private final JSONArray mClients;
    private final JSONArray mAppointments;
    private final JSONArray mExtraTimes;
    private final JSONArray mPurchases;
    private final JSONArray mComments;
    private final JSONArray mMementos;
    private final JSONArray mMessages;
    private final JSONArray mHistory;
    private final Set<String> mTokens = new HashSet<>();
    private final Map<String, Map<String, String>> mDevices = new HashMap<>();

    Salon(JSONObject seed) throws JSONException {
        resolveTimes(seed);
        mSeed = seed;
        mAccount = seed.getJSONObject("account");
        mFirstHour = seed.getInt("first_hour");
        mLastHour = seed.getInt("last_hour");
        mStylists = seed.getJSONArray("stylists");
        mCategories = seed.getJSONArray("categories");
        mProducts = seed.getJSONArray("products");
        mCampaigns = seed.getJSONArray("campaigns");
        mClients = seed.getJSONArray("clients");
        mAppointments = seed.getJSONArray("appointments");
        mExtraTimes = seed.getJSONArray("extra_times");
        mPurchases = seed.getJSONArray("purchases");
        mComments = seed.getJSONArray("comments");
        mMementos = seed.getJSONArray("mementos");
        mMessages = seed.getJSONArray("messages");
        mHistory = seed.getJSONArray("history");
        // The seed lists each appointment-service by start and service ids; the stop time, prices
        // and products follow from the services, as when the app books them.
        for (JSONObject appointment : list(mAppointments)) {
            JSONArray groups = new JSONArray();
            for (JSONObject seeded : list(appointment.getJSONArray("groups"))) {
                JSONObject group = new JSONObject();
                group.put("id", seeded.getLong("id"));
                group.put("employe_id", seeded.getLong("employe_id"));
                long time = seeded.getLong("start");
                group.put("time_start", time);
                double price = 0;
                double productsPrice = 0;
                JSONArray services = new JSONArray();
                for (int i = 0; i < seeded.getJSONArray("services").length(); i++) {
                    JSONObject service = service(seeded.getJSONArray("services").getLong(i));
                    time += service.getInt("time") * 60L;
                    price += service.getDouble("price");
                    for (JSONObject use : list(service.getJSONArray("products"))) {
                        productsPrice += use.getInt("quantity") * product(use.getLong("id")).getDouble("price_for_use");
                    }
                    services.put(new JSONObject().put("id", service.getLong("id"))
                            .put("products", service.getJSONArray("products")));
                }
                group.put("time_stop", time);
                group.put("price", price);
                group.put("products_price", productsPrice);
                group.put("services", services);
                groups.put(group);
            }
            appointment.remove("groups");
            appointment.put("appointments_services", groups);
        }
    }

    static Reply error(int code, String error) {
        try {
            return new Reply(code, new JSONObject().put("status", "error").put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Failure fail(int code, String error) {
        return new Failure(error(code, error));
    }

    private static Reply ok() throws JSONException {
        return new Reply(200, new JSONObject().put("status", "ok"));
    }

    Reply call(String action, Map<String, String> p) throws JSONException {
        try {
            if (!action.equals("authentication") && !action.equals("recover_pass")
                    && !mTokens.contains(p.get("token"))) {
                return error(401, "invalid token");
            }
            return dispatch(action, p);
        } catch (Failure f) {
            return f.reply;
        } catch (NumberFormatException | JSONException e) {
            return error(400, "bad request: " + e.getMessage());
        }
    }

    private Reply dispatch(String action, Map<String, String> p) throws JSONException {
        switch (action) {
            case "authentication": return login(p);
            case "recover_pass": return recoverPassword(p);
            case "salon_stylists": return stylists();
            case "salon_products": return products();
            case "salon_services": return services();
            case "get_clients_for_marketing": return clientsForMarketing(p);
            case "get_marketing_history": return marketingHistory();
            case "get_marketing_history_user_details": return marketingHistoryDetails(p);
            case "get_program_stylist_per_7_days": return stylistWeek(p);
            case "get_stylists_by_date": return stylistsByDate(p);
            case "salon_get_users":
            case "salon_get_users_full": return clients();
            case "salon_users_client_add": return addClient(p);
            case "edit_user": return editClient(p);
            case "user_details":
            case "user_details_full": return new Reply(200, clientJson(requireClient(p, 404)));
            case "delete_user": return deleteClient(p);
            case "make_spendings_offer": return resetSpent(p);
            case "send_message_from_salon_to_list": return sendPushToList(p);
            case "send_email_messages": return sendEmailToList(p);
            case "send_email": return sendEmail(p);
            case "marketing_campaigns_get": return campaigns(p);
            case "appointment_add": return addAppointment(p);
            case "appointments_services_modify": return modifyAppointment(p);
            case "appointment_change_status_client": return changeClientStatus(p);
            case "additional_time_add": return addExtraTime(p);
            case "additional_time_delete": return deleteExtraTime(p);
            case "appointment_cancel": return cancelAppointment(p);
            case "appointments_services_delete": return cancelAppointmentService(p);
            case "salon_get_tab_comments": return commentsTab(p);
            case "get_first_day_stylists_by_date": return firstWorkingDays();
            case "salon_get_tab_memento": return mementoTab(p);
            case "salon_get_tab_messages": return messagesTab(p, "message", "messages", "number_messages");
            case "salon_get_tab_notifications":
                return messagesTab(p, "notification", "notifications", "number_notifications");
            case "salon_update_read_notifications": return markRead(p);
            case "appointment_details": return appointmentDetails(p);
            case "save_marketing_campaign_by_sms": return saveSmsCampaign(p);
            case "send_message": return sendSmsToList(p);
            case "send_message_private": return sendSms(p);
            case "register_device": return registerDevice(p);
            case "unregister_device": return unregisterDevice(p);
            case "salon_get_all_unread": return new Reply(200, unreadCounts(null));
            case "get_client_appointments": return appointmentHistory(p);
            case "get_products_for_sale_history": return purchaseHistory(p);
            case "get_products_for_sale": return productsForSale();
            case "add_products_sale": return sellProducts(p);
            default: throw fail(404, "unknown action " + action);
        }
    }

    // ---- account ----

    private Reply login(Map<String, String> p) throws JSONException {
        if (!mAccount.getString("email").equalsIgnoreCase(need(p, "email"))
                || !mAccount.getString("password").equals(need(p, "password"))) {
            return error(401, "invalid credentials");
        }
        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        return new Reply(200, new JSONObject().put("token", token));
    }

    private Reply recoverPassword(Map<String, String> p) throws JSONException {
        if (!mAccount.getString("email").equalsIgnoreCase(need(p, "email"))) {
            return new Reply(400, new JSONObject().put("error", "no such user"));
        }
        return new Reply(200, new JSONObject().put("sent", 1));
    }

    private Reply registerDevice(Map<String, String> p) {
        Map<String, String> device = new HashMap<>(p);
        device.remove("token");
        mDevices.put(need(p, "deviceuid"), device);
        return okReply();
    }

    Map<String, String> device(String deviceUid) {
        return mDevices.get(deviceUid);
    }

    void add(String list, JSONObject row) throws JSONException {
        resolveTimes(row);
        mSeed.getJSONArray(list).put(row);
    }

    private Reply unregisterDevice(Map<String, String> p) {
        mDevices.remove(need(p, "deviceuid"));
        return okReply();
    }

    // ---- catalogue ----

    private Reply stylists() throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject stylist : list(mStylists)) {
            answer.put(stylistJson(stylist).put("services", stylist.getJSONArray("services")));
        }
        return new Reply(200, answer);
    }

    private Reply products() throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject product : list(mProducts)) {
            answer.put(new JSONObject()
                    .put("id", product.getLong("id"))
                    .put("name", product.getString("name"))
                    .put("brand", product.getJSONObject("brand").getString("name"))
                    .put("measure_unit", product.getString("measure_unit"))
                    .put("price_for_use", product.getDouble("price_for_use")));
        }
        return new Reply(200, answer);
    }

    private Reply services() throws JSONException {
        DecimalFormat number = new DecimalFormat("0.##");
        JSONArray answer = new JSONArray();
        for (JSONObject category : list(mCategories)) {
            JSONArray services = new JSONArray();
            for (JSONObject service : list(category.getJSONArray("services"))) {
                services.put(new JSONObject()
                        .put("id", service.getLong("id"))
                        .put("name", service.getString("name"))
                        .put("price", service.getDouble("price"))
                        .put("time", service.getInt("time"))
                        .put("price_text", number.format(service.getDouble("price")) + " lei")
                        .put("time_text", service.getInt("time") + " min")
                        .put("products", service.getJSONArray("products")));
            }
            JSONObject json = new JSONObject().put("id", category.getLong("id"))
                    .put("name", category.getString("name")).put("services", services);
            if (category.has("image")) {
                json.put("image", category.getString("image"));
            }
            answer.put(json);
        }
        return new Reply(200, answer);
    }

    private Reply campaigns(Map<String, String> p) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject campaign : list(mCampaigns)) {
            if (p.containsKey("date")) {
                long date = Long.parseLong(p.get("date"));
                if (date < campaign.getLong("start") || date > campaign.getLong("stop")) {
                    continue;
                }
            }
            answer.put(new JSONObject().put("id", campaign.getLong("id")).put("name", campaign.getString("name")));
        }
        return new Reply(200, answer);
    }

    // ---- clients ----

    private Reply clients() throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject client : liveClients()) {
            answer.put(clientJson(client));
        }
        return new Reply(200, answer);
    }

    private Reply addClient(Map<String, String> p) throws JSONException {
        checkEmail(p);
        checkDuplicate(p, null);
        long id = 1;
        for (JSONObject client : list(mClients)) {
            if (client.getInt("from") == 2) {
                id = Math.max(id, client.getLong("id") + 1);
            }
        }
        JSONObject client = new JSONObject().put("from", 2).put("id", id)
                .put("first_name", need(p, "first_name")).put("last_name", need(p, "last_name"))
                .put("email", p.getOrDefault("email", "")).put("phone", p.getOrDefault("phone", ""))
                .put("gender", Integer.parseInt(p.getOrDefault("gender", "0")));
        copyOptional(p, client);
        mClients.put(client);
        return new Reply(200, new JSONObject().put("status", "ok").put("salon_user_id", id));
    }

    private Reply editClient(Map<String, String> p) throws JSONException {
        JSONObject client = requireClient(p, 404);
        checkEmail(p);
        // A platform user owns its name, phone and e-mail; the salon edits those only for its own
        // clients.
        if (client.getInt("from") == 2) {
            checkDuplicate(p, client);
            client.put("first_name", need(p, "first_name")).put("last_name", need(p, "last_name"));
            for (String key : new String[] {"email", "phone"}) {
                if (p.containsKey(key)) {
                    client.put(key, p.get(key));
                }
            }
            if (p.containsKey("gender")) {
                client.put("gender", Integer.parseInt(p.get("gender")));
            }
        }
        copyOptional(p, client);
        return ok();
    }

    private static void copyOptional(Map<String, String> p, JSONObject client) throws JSONException {
        if (p.containsKey("birthdate")) {
            client.put("birthdate", Long.parseLong(p.get("birthdate")));
        }
        for (String key : new String[] {"info", "address"}) {
            if (p.containsKey(key)) {
                client.put(key, p.get(key));
            }
        }
    }

    private static void checkEmail(Map<String, String> p) throws JSONException {
        String email = p.get("email");
        if (email != null && !email.isEmpty() && !email.matches(EMAIL_PATTERN)) {
            throw new Failure(new Reply(400, new JSONObject().put("email", "invalid")));
        }
    }

    /** 403 when another client has the same phone or e-mail. */
    private void checkDuplicate(Map<String, String> p, JSONObject self) throws JSONException {
        String email = p.getOrDefault("email", "");
        String phone = p.getOrDefault("phone", "");
        for (JSONObject client : liveClients()) {
            if (client != self && (!email.isEmpty() && email.equalsIgnoreCase(client.optString("email"))
                    || !phone.isEmpty() && phone.equals(client.optString("phone")))) {
                throw fail(403, "client exists");
            }
        }
    }

    private Reply deleteClient(Map<String, String> p) throws JSONException {
        JSONObject client = clientFrom(p);
        if (client == null || client.getInt("from") != 2) {
            throw fail(403, "no such user");
        }
        long now = now();
        for (JSONObject appointment : appointmentsOf(client)) {
            for (JSONObject group : groups(appointment)) {
                if (group.getLong("time_start") >= now) {
                    throw fail(403, "user have valid appointments");
                }
            }
        }
        // Kept, so that its past appointments, comments and reminders still show who it was.
        client.put("deleted", true);
        return ok();
    }

    private Reply resetSpent(Map<String, String> p) throws JSONException {
        requireClient(p, 404).put("last_offer", now());
        return ok();
    }

    private Reply clientsForMarketing(Map<String, String> p) throws JSONException {
        boolean push = "1".equals(p.get("push_notification"));
        boolean email = "1".equals(p.get("email"));
        boolean sms = "1".equals(p.get("sms"));
        JSONArray answer = new JSONArray();
        for (JSONObject client : liveClients()) {
            List<JSONObject> appointments = appointmentsOf(client);
            if (p.containsKey("appointments_number")
                    && appointments.size() < Integer.parseInt(p.get("appointments_number"))) {
                continue;
            }
            JSONObject json = clientJson(client);
            long last = json.getLong("last_appointment");
            if (p.containsKey("last_visit") && (last == 0 || last > Long.parseLong(p.get("last_visit")))) {
                continue;
            }
            if (p.containsKey("first_visit")) {
                long first = Long.MAX_VALUE;
                for (JSONObject appointment : appointments) {
                    for (JSONObject group : groups(appointment)) {
                        first = Math.min(first, group.getLong("time_start"));
                    }
                }
                if (first == Long.MAX_VALUE || first < Long.parseLong(p.get("first_visit"))) {
                    continue;
                }
            }
            if (p.containsKey("marketing_campaign_id") && !hadCampaign(appointments,
                    Long.parseLong(p.get("marketing_campaign_id")))) {
                continue;
            }
            if (p.containsKey("employe_id") && !hadStylist(json, Long.parseLong(p.get("employe_id")))) {
                continue;
            }
            if (p.containsKey("gender") && client.optInt("gender") != Integer.parseInt(p.get("gender"))) {
                continue;
            }
            if (p.containsKey("age_min") || p.containsKey("age_max") || p.containsKey("birthday")) {
                if (!client.has("birthdate")) {
                    continue;
                }
                Calendar birth = calendar(client.getLong("birthdate"));
                Calendar today = Calendar.getInstance();
                int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
                        - (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR) ? 1 : 0);
                if (p.containsKey("age_min") && age < Integer.parseInt(p.get("age_min"))
                        || p.containsKey("age_max") && age > Integer.parseInt(p.get("age_max"))
                        || p.containsKey("birthday")
                                && birth.get(Calendar.MONTH) + 1 != Integer.parseInt(p.get("birthday"))) {
                    continue;
                }
            }
            if ((push || email || sms) && !(push && canPush(client) || email && canEmail(client)
                    || sms && canSms(client))) {
                continue;
            }
            answer.put(json);
        }
        return new Reply(200, answer);
    }

    private static boolean hadCampaign(List<JSONObject> appointments, long campaignId) {
        for (JSONObject appointment : appointments) {
            if (appointment.optLong("marketing_campaign_id") == campaignId) {
                return true;
            }
        }
        return false;
    }

    private static boolean hadStylist(JSONObject clientJson, long stylistId) throws JSONException {
        for (JSONObject stylist : list(clientJson.getJSONArray("employes"))) {
            if (stylist.getLong("id") == stylistId) {
                return true;
            }
        }
        return false;
    }

    // ---- appointments ----

    private Reply addAppointment(Map<String, String> p) throws JSONException {
        JSONObject info = new JSONObject(need(p, "info"));
        JSONObject appointment = new JSONObject().put("id", nextId(mAppointments)).put("status", 1)
                .put("status_client", 0);
        setClientAndCampaign(appointment, info);
        JSONObject group = groupFrom(info.getJSONArray("appointments_services").getJSONObject(0));
        appointment.put("appointments_services", new JSONArray().put(group.put("id", nextGroupId())));
        mAppointments.put(appointment);
        return ok();
    }

    private Reply modifyAppointment(Map<String, String> p) throws JSONException {
        JSONObject info = new JSONObject(need(p, "info"));
        JSONObject appointment = find(mAppointments, info.getLong("id"), "no such appointment");
        appointment.put("status", info.optInt("status", appointment.getInt("status")));
        appointment.put("status_client", info.optInt("status_client", appointment.getInt("status_client")));
        setClientAndCampaign(appointment, info);
        JSONObject requested = info.getJSONArray("appointments_services").getJSONObject(0);
        JSONObject group = groupFrom(requested);
        JSONArray groups = appointment.getJSONArray("appointments_services");
        long groupId = requested.optLong("id");
        if (groupId == 0) {
            groups.put(group.put("id", nextGroupId()));
        } else {
            int index = indexOf(groups, groupId);
            if (index < 0) {
                throw fail(404, "no such appointment service");
            }
            groups.put(index, group.put("id", groupId));
        }
        return ok();
    }

    private void setClientAndCampaign(JSONObject appointment, JSONObject info) throws JSONException {
        boolean salon = info.has("salon_user_id");
        String key = salon ? "salon_user_id" : "user_id";
        if (findClient(salon, info.getLong(key), false) == null) {
            throw fail(400, "no such user");
        }
        appointment.remove("salon_user_id");
        appointment.remove("user_id");
        appointment.put(key, info.getLong(key));
        long campaignId = info.optLong("marketing_campaign_id");
        if (campaignId != 0) {
            find(mCampaigns, campaignId, "no such campaign");
        }
        appointment.put("marketing_campaign_id", campaignId);
    }

    /** An appointment-service as the app sends it, checked against the catalogue. */
    private JSONObject groupFrom(JSONObject requested) throws JSONException {
        find(mStylists, requested.getLong("employe_id"), "no such stylist");
        if (requested.getLong("time_stop") <= requested.getLong("time_start")) {
            throw fail(400, "time_stop must follow time_start");
        }
        JSONArray services = new JSONArray();
        for (JSONObject service : list(requested.getJSONArray("services"))) {
            service(service.getLong("id"));
            JSONArray products = new JSONArray();
            JSONArray requestedProducts = service.optJSONArray("products");
            for (int i = 0; requestedProducts != null && i < requestedProducts.length(); i++) {
                JSONObject product = requestedProducts.getJSONObject(i);
                product(product.getLong("id"));
                products.put(new JSONObject().put("id", product.getLong("id"))
                        .put("quantity", product.getInt("quantity")));
            }
            services.put(new JSONObject().put("id", service.getLong("id")).put("products", products));
        }
        return new JSONObject()
                .put("employe_id", requested.getLong("employe_id"))
                .put("time_start", requested.getLong("time_start"))
                .put("time_stop", requested.getLong("time_stop"))
                .put("price", requested.optDouble("price", 0))
                .put("products_price", requested.optDouble("products_price", 0))
                .put("services", services);
    }

    private Reply changeClientStatus(Map<String, String> p) throws JSONException {
        int status = Integer.parseInt(need(p, "status"));
        if (status != 1 && status != -1) {
            throw fail(400, "status must be 1 or -1");
        }
        find(mAppointments, Long.parseLong(need(p, "appointment_id")), "no such appointment")
                .put("status_client", status);
        return ok();
    }

    private Reply cancelAppointment(Map<String, String> p) throws JSONException {
        find(mAppointments, Long.parseLong(need(p, "appointment_id")), "no such appointment").put("status", -2);
        return ok();
    }

    /** Removes one appointment-service; the last one left cancels the whole appointment instead. */
    private Reply cancelAppointmentService(Map<String, String> p) throws JSONException {
        long groupId = Long.parseLong(need(p, "appointment_service_id"));
        for (JSONObject appointment : list(mAppointments)) {
            JSONArray groups = appointment.getJSONArray("appointments_services");
            int index = indexOf(groups, groupId);
            if (index >= 0) {
                if (groups.length() > 1) {
                    groups.remove(index);
                } else {
                    appointment.put("status", -2);
                }
                return ok();
            }
        }
        throw fail(404, "no such appointment service");
    }

    private Reply appointmentDetails(Map<String, String> p) throws JSONException {
        JSONObject appointment = find(mAppointments, Long.parseLong(need(p, "appointment_id")), "no such appointment");
        return new Reply(200, appointmentJson(appointment, groups(appointment), true));
    }

    private Reply appointmentHistory(Map<String, String> p) throws JSONException {
        JSONObject client = requireClient(p, 404);
        List<JSONObject[]> rows = new ArrayList<>();
        for (JSONObject appointment : list(mAppointments)) {
            if (belongs(appointment, client)) {
                for (JSONObject group : groups(appointment)) {
                    rows.add(new JSONObject[] {appointment, group});
                }
            }
        }
        rows.sort(Comparator.comparingLong((JSONObject[] row) -> row[1].optLong("time_start")).reversed());
        JSONArray answer = new JSONArray();
        for (JSONObject[] row : rows) {
            JSONObject group = row[1];
            JSONArray services = new JSONArray();
            for (JSONObject service : list(group.getJSONArray("services"))) {
                JSONArray products = new JSONArray();
                for (JSONObject use : list(service.getJSONArray("products"))) {
                    JSONObject product = product(use.getLong("id"));
                    products.put(new JSONObject().put("name", product.getString("name"))
                            .put("brand", product.getJSONObject("brand").getString("name"))
                            .put("quantity", use.getInt("quantity"))
                            .put("measure_unit", product.getString("measure_unit")));
                }
                services.put(new JSONObject().put("id", service.getLong("id")).put("products", products));
            }
            JSONObject item = new JSONObject()
                    .put("status", row[0].getInt("status"))
                    .put("status_client", row[0].getInt("status_client"))
                    .put("appointments_services", new JSONObject()
                            .put("employe_name", find(mStylists, group.getLong("employe_id"), "").getString("name"))
                            .put("price", group.getDouble("price"))
                            .put("products_price", group.getDouble("products_price"))
                            .put("time_start", group.getLong("time_start"))
                            .put("time_stop", group.getLong("time_stop"))
                            .put("services", services));
            long campaignId = row[0].optLong("marketing_campaign_id");
            if (campaignId != 0) {
                item.put("marketing_campaign", find(mCampaigns, campaignId, "").getString("name"));
            }
            answer.put(new JSONObject().put("appointments", item));
        }
        return new Reply(200, answer);
    }

    // ---- calendar ----

    void setHours(int firstHour, int lastHour) {
        mFirstHour = firstHour;
        mLastHour = lastHour;
    }

    private Reply stylistsByDate(Map<String, String> p) throws JSONException {
        long day = startOfDay(Long.parseLong(need(p, "date")));
        JSONArray answer = new JSONArray();
        for (JSONObject stylist : list(mStylists)) {
            JSONObject column = dayJson(stylist, day);
            JSONObject schedule = new JSONObject().put("hour_start", column.remove("hour_start"))
                    .put("hour_stop", column.remove("hour_stop"));
            answer.put(column.put("employe", stylistJson(stylist)).put("employee_schedule", schedule)
                    .put("first_hour", mFirstHour).put("last_hour", mLastHour));
        }
        return new Reply(200, answer);
    }

    private Reply stylistWeek(Map<String, String> p) throws JSONException {
        JSONObject stylist = find(mStylists, Long.parseLong(need(p, "employe_id")), "no such stylist");
        long day = startOfDay(Long.parseLong(need(p, "date")));
        JSONArray week = new JSONArray();
        for (int i = 0; i < 7; i++) {
            week.put(dayJson(stylist, addDays(day, i)));
        }
        return new Reply(200, new JSONObject().put("server_date", day).put("first_hour", mFirstHour)
                .put("last_hour", mLastHour).put("week_schedule", week));
    }

    /**
     * One stylist's day from {@code day} (local midnight): the appointments with only this
     * stylist's services of that day (canceled ones too; the app hides them), the extra times and
     * the working hours (JSON null on a day off).
     */
    private JSONObject dayJson(JSONObject stylist, long day) throws JSONException {
        long stylistId = stylist.getLong("id");
        long end = addDays(day, 1);
        JSONArray appointments = new JSONArray();
        for (JSONObject appointment : list(mAppointments)) {
            List<JSONObject> groups = new ArrayList<>();
            for (JSONObject group : groups(appointment)) {
                long start = group.getLong("time_start");
                if (group.getLong("employe_id") == stylistId && start >= day && start < end) {
                    groups.add(group);
                }
            }
            if (!groups.isEmpty()) {
                appointments.put(appointmentJson(appointment, groups, false));
            }
        }
        JSONArray extraTimes = new JSONArray();
        for (JSONObject extraTime : list(mExtraTimes)) {
            if (extraTime.getLong("employe_id") == stylistId && extraTime.getLong("timestart") < end
                    && extraTime.getLong("timestop") > day) {
                JSONObject json = new JSONObject().put("id", extraTime.getLong("id"))
                        .put("timestart", extraTime.getLong("timestart"))
                        .put("timestop", extraTime.getLong("timestop"))
                        .put("type", extraTime.getInt("type"));
                if (!extraTime.optString("title").isEmpty()) {
                    json.put("title", extraTime.getString("title"));
                }
                extraTimes.put(json);
            }
        }
        JSONArray hours = hours(stylist, day);
        return new JSONObject().put("appointments", appointments).put("additional_time", extraTimes)
                .put("hour_start", hours == null ? JSONObject.NULL : hours.getString(0))
                .put("hour_stop", hours == null ? JSONObject.NULL : hours.getString(1));
    }

    /** The ["HH:mm", "HH:mm"] working hours on that day's weekday, or null on a day off. */
    private static JSONArray hours(JSONObject stylist, long day) throws JSONException {
        int mondayFirst = (calendar(day).get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return stylist.getJSONArray("week").optJSONArray(mondayFirst);
    }

    /**
     * For each stylist, the first day from today with a free slot in the working hours, not taken
     * by an appointment or an absence.
     */
    private Reply firstWorkingDays() throws JSONException {
        long now = now();
        long today = startOfDay(now);
        JSONArray answer = new JSONArray();
        for (JSONObject stylist : list(mStylists)) {
            List<long[]> busy = new ArrayList<>();
            for (JSONObject appointment : list(mAppointments)) {
                if (!isCanceled(appointment)) {
                    for (JSONObject group : groups(appointment)) {
                        if (group.getLong("employe_id") == stylist.getLong("id")) {
                            busy.add(new long[] {group.getLong("time_start"), group.getLong("time_stop")});
                        }
                    }
                }
            }
            for (JSONObject extraTime : list(mExtraTimes)) {
                if (extraTime.getLong("employe_id") == stylist.getLong("id") && extraTime.getInt("type") == 0) {
                    busy.add(new long[] {extraTime.getLong("timestart"), extraTime.getLong("timestop")});
                }
            }
            Object firstDay = JSONObject.NULL;
            for (int i = 0; i < FIRST_DAY_SEARCH_DAYS && firstDay == JSONObject.NULL; i++) {
                long day = addDays(today, i);
                JSONArray hours = hours(stylist, day);
                if (hours != null && hasFreeSlot(busy, Math.max(now, day + minutes(hours.getString(0)) * 60),
                        day + minutes(hours.getString(1)) * 60)) {
                    firstDay = day;
                }
            }
            answer.put(new JSONObject().put("id", stylist.getLong("id")).put("first_day_work", firstDay)
                    .put("message", firstDay == JSONObject.NULL ? "Indisponibil" : ""));
        }
        return new Reply(200, answer);
    }

    private static boolean hasFreeSlot(List<long[]> busy, long from, long to) {
        for (long slot = from; slot + SLOT_MINUTES * 60 <= to; slot += SLOT_MINUTES * 60) {
            boolean free = true;
            for (long[] interval : busy) {
                if (interval[0] < slot + SLOT_MINUTES * 60 && interval[1] > slot) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return true;
            }
        }
        return false;
    }

    private Reply addExtraTime(Map<String, String> p) throws JSONException {
        long stylistId = Long.parseLong(need(p, "employe_id"));
        find(mStylists, stylistId, "no such stylist");
        long start = Long.parseLong(need(p, "timestart"));
        long stop = Long.parseLong(need(p, "timestop"));
        int type = Integer.parseInt(need(p, "type"));
        if (stop <= start || type != 0 && type != 1) {
            throw fail(400, "bad extra time");
        }
        // Only an absence clashes with booked work; extra presence may cover appointments.
        if (type == 0) {
            for (JSONObject appointment : list(mAppointments)) {
                if (!isCanceled(appointment)) {
                    for (JSONObject group : groups(appointment)) {
                        if (group.getLong("employe_id") == stylistId && group.getLong("time_start") < stop
                                && group.getLong("time_stop") > start) {
                            throw fail(409, "overlaps an appointment");
                        }
                    }
                }
            }
        }
        mExtraTimes.put(new JSONObject().put("id", nextId(mExtraTimes)).put("employe_id", stylistId)
                .put("timestart", start).put("timestop", stop).put("type", type)
                .put("title", p.getOrDefault("title", "")));
        return ok();
    }

    private Reply deleteExtraTime(Map<String, String> p) throws JSONException {
        int index = indexOf(mExtraTimes, Long.parseLong(need(p, "id")));
        if (index < 0) {
            throw fail(404, "no such extra time");
        }
        mExtraTimes.remove(index);
        return ok();
    }

    // ---- messages to clients and the marketing history ----

    private Reply sendPushToList(Map<String, String> p) throws JSONException {
        return listReply(deliver("push", p, need(p, "user_ids"), p.getOrDefault("salon_user_ids", "[]"),
                Salon::canPush));
    }

    private Reply sendEmailToList(Map<String, String> p) throws JSONException {
        return listReply(deliver("email", p, p.getOrDefault("user_ids", "[]"), p.getOrDefault("salon_user_ids", "[]"),
                Salon::canEmail));
    }

    /** ok when every recipient got it, else the ids (of both kinds) it did not reach. */
    private static Reply listReply(JSONArray failed) throws JSONException {
        if (failed.length() == 0) {
            return ok();
        }
        return new Reply(200, new JSONObject().put("status", "error").put("user_ids_failed", failed));
    }

    private Reply sendSmsToList(Map<String, String> p) throws JSONException {
        deliver("sms", p, need(p, "user_ids"), need(p, "salon_user_ids"), Salon::canSms);
        return ok();
    }

    private Reply sendEmail(Map<String, String> p) throws JSONException {
        JSONObject client = requireClient(p, 404);
        if (!canEmail(client)) {
            throw fail(403, "the client has no e-mail or does not accept e-mails");
        }
        deliverTo("email", p, client, Salon::canEmail);
        return ok();
    }

    private Reply sendSms(Map<String, String> p) throws JSONException {
        deliverTo("sms", p, requireClient(p, 404), Salon::canSms);
        return ok();
    }

    private void deliverTo(String type, Map<String, String> p, JSONObject client, Predicate<JSONObject> reaches)
            throws JSONException {
        String id = String.valueOf(client.getLong("id"));
        boolean salon = client.getInt("from") == 2;
        deliver(type, p, salon ? "[]" : id, salon ? id : "[]", reaches);
    }

    /**
     * Sends to the listed clients those the channel reaches, records the send in the marketing
     * history and returns the ids it did not reach.
     */
    private JSONArray deliver(String type, Map<String, String> p, String userIds, String salonUserIds,
            Predicate<JSONObject> reaches) throws JSONException {
        JSONObject sent = new JSONObject().put("users", new JSONArray()).put("salon_users", new JSONArray());
        JSONObject unsent = new JSONObject().put("users", new JSONArray()).put("salon_users", new JSONArray());
        JSONArray failed = new JSONArray();
        for (int kind = 0; kind < 2; kind++) {
            boolean salon = kind == 1;
            for (long id : ids(salon ? salonUserIds : userIds)) {
                JSONObject client = findClient(salon, id, false);
                boolean reached = client != null && reaches.test(client);
                (reached ? sent : unsent).getJSONArray(salon ? "salon_users" : "users").put(id);
                if (!reached) {
                    failed.put(id);
                }
            }
        }
        record(type, p, sent, unsent);
        return failed;
    }

    /** The app has already sent these SMS itself and reports who got them. */
    private Reply saveSmsCampaign(Map<String, String> p) throws JSONException {
        JSONObject sent = new JSONObject().put("users", new JSONArray(ids(need(p, "user_ids_sent"))))
                .put("salon_users", new JSONArray(ids(need(p, "salon_user_ids_sent"))));
        JSONObject unsent = new JSONObject().put("users", new JSONArray(ids(need(p, "user_ids_unsent"))))
                .put("salon_users", new JSONArray(ids(need(p, "salon_user_ids_unsent"))));
        record("sms", p, sent, unsent);
        return ok();
    }

    private void record(String type, Map<String, String> p, JSONObject sent, JSONObject unsent) throws JSONException {
        mHistory.put(new JSONObject().put("id", nextId(mHistory)).put("type", type)
                .put("message", need(p, "message")).put("created", now()).put("sent", sent).put("unsent", unsent));
    }

    private Reply marketingHistory() throws JSONException {
        List<JSONObject> entries = list(mHistory);
        entries.sort(NEWEST_FIRST);
        JSONArray answer = new JSONArray();
        for (JSONObject entry : entries) {
            JSONObject sent = entry.getJSONObject("sent");
            answer.put(new JSONObject().put("id", entry.getLong("id")).put("message", entry.getString("message"))
                    .put("created", entry.getLong("created")).put("type", entry.getString("type"))
                    .put("number_users_sent", sent.getJSONArray("users").length()
                            + sent.getJSONArray("salon_users").length()));
        }
        return new Reply(200, answer);
    }

    private Reply marketingHistoryDetails(Map<String, String> p) throws JSONException {
        JSONObject entry = find(mHistory, Long.parseLong(need(p, "marketing_history_id")), "no such message");
        JSONObject answer = new JSONObject();
        for (String part : new String[] {"sent", "unsent"}) {
            JSONObject recipients = new JSONObject();
            for (String kind : new String[] {"users", "salon_users"}) {
                JSONArray ids = entry.getJSONObject(part).getJSONArray(kind);
                JSONArray clients = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject client = findClient(kind.equals("salon_users"), ids.getLong(i), true);
                    if (client != null) {
                        clients.put(new JSONObject().put("id", client.getLong("id"))
                                .put("first_name", client.getString("first_name"))
                                .put("last_name", client.getString("last_name"))
                                .put("email", client.optString("email")).put("phone", client.optString("phone"))
                                .put("from", client.getInt("from")));
                    }
                }
                recipients.put(kind, clients);
            }
            answer.put(part, recipients);
        }
        return new Reply(200, answer);
    }

    private static boolean canPush(JSONObject client) {
        return client.optInt("from") != 2 && setting(client, 1);
    }

    private static boolean canEmail(JSONObject client) {
        return !client.optString("email").isEmpty() && (client.optInt("from") == 2 || setting(client, 2));
    }

    private static boolean canSms(JSONObject client) {
        return !client.optString("phone").isEmpty();
    }

    private static boolean setting(JSONObject client, int settingId) {
        JSONObject settings = client.optJSONObject("settings");
        return settings != null && "1".equals(settings.optString(String.valueOf(settingId)));
    }

    /** Both id list encodings the app sends: "[1,2]" and "[1, 2]". */
    private static List<Long> ids(String text) {
        List<Long> ids = new ArrayList<>();
        for (String id : text.replace("[", "").replace("]", "").split(",")) {
            if (!id.isBlank()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    // ---- notification tabs ----

    private Reply commentsTab(Map<String, String> p) throws JSONException {
        JSONArray comments = new JSONArray();
        for (JSONObject comment : inRange(mComments, p)) {
            comments.put(new JSONObject()
                    .put("comment", new JSONObject().put("id", comment.getLong("id"))
                            .put("created", comment.getLong("created")).put("type", comment.getInt("type"))
                            .put("rating", comment.getInt("rating")).put("comment", comment.getString("comment"))
                            .put("read", comment.getInt("read")).put("entitate", comment.getString("entitate")))
                    .put("user", clientJson(clientOf(comment))));
        }
        return new Reply(200, unreadCounts("number_comments").put("comments", comments));
    }

    private Reply mementoTab(Map<String, String> p) throws JSONException {
        JSONArray mementos = new JSONArray();
        for (JSONObject memento : inRange(mMementos, p)) {
            JSONObject json = new JSONObject().put("id", memento.getLong("id")).put("type", memento.getInt("type"))
                    .put("created", memento.getLong("created")).put("text", memento.getString("text"));
            if (memento.has("spent_value")) {
                json.put("spent_value", memento.getInt("spent_value")).put("date", memento.getLong("date"));
            }
            mementos.put(new JSONObject().put("memento", json).put("user", clientJson(clientOf(memento))));
        }
        return new Reply(200, unreadCounts("number_memento").put("memento", mementos));
    }

    private Reply messagesTab(Map<String, String> p, String kind, String listKey, String ownCount)
            throws JSONException {
        JSONArray messages = new JSONArray();
        for (JSONObject message : inRange(mMessages, p)) {
            if (!message.getString("kind").equals(kind) || p.containsKey("employe_id")
                    && message.optLong("employe_id") != Long.parseLong(p.get("employe_id"))) {
                continue;
            }
            JSONObject client = clientOf(message);
            messages.put(new JSONObject()
                    .put("notification", new JSONObject().put("id", message.getLong("id"))
                            .put("type", message.getInt("type")).put("created", message.getLong("created"))
                            .put("text", message.getString("text")).put("read", message.getInt("read")))
                    .put("user", client == null ? new JSONObject() : clientJson(client)));
        }
        return new Reply(200, unreadCounts(ownCount).put(listKey, messages));
    }

    private Reply markRead(Map<String, String> p) throws JSONException {
        for (JSONObject item : list(new JSONArray(need(p, "notification")))) {
            int index = indexOf(mMessages, item.getLong("id"));
            if (index >= 0) {
                String read = item.optString("read");
                mMessages.getJSONObject(index).put("read", read.equals("1") || read.equals("true") ? 1 : 0);
            }
        }
        return ok();
    }

    /**
     * The unread counts, leaving out {@code except} (each tab sends the other tabs' counts). A
     * reminder counts as unread on its day.
     */
    private JSONObject unreadCounts(String except) throws JSONException {
        int notifications = 0;
        int messages = 0;
        for (JSONObject message : list(mMessages)) {
            if (message.getInt("read") == 0) {
                if (message.getString("kind").equals("notification")) {
                    notifications++;
                } else {
                    messages++;
                }
            }
        }
        int comments = 0;
        for (JSONObject comment : list(mComments)) {
            comments += comment.getInt("read") == 0 ? 1 : 0;
        }
        int mementos = 0;
        long today = startOfDay(now());
        for (JSONObject memento : list(mMementos)) {
            mementos += startOfDay(memento.getLong("created")) == today ? 1 : 0;
        }
        JSONObject counts = new JSONObject().put("number_notifications", notifications)
                .put("number_messages", messages).put("number_memento", mementos).put("number_comments", comments);
        if (except != null) {
            counts.remove(except);
        }
        return counts;
    }

    /** Items created within the optional timestart / timestop, newest first. */
    private static List<JSONObject> inRange(JSONArray items, Map<String, String> p) throws JSONException {
        long from = Long.parseLong(p.getOrDefault("timestart", String.valueOf(Long.MIN_VALUE)));
        long to = Long.parseLong(p.getOrDefault("timestop", String.valueOf(Long.MAX_VALUE)));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(items)) {
            if (item.getLong("created") >= from && item.getLong("created") <= to) {
                found.add(item);
            }
        }
        found.sort(NEWEST_FIRST);
        return found;
    }

    // ---- products for sale ----

    private Reply productsForSale() throws JSONException {
        Map<Long, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject product : list(mProducts)) {
            JSONObject category = product.getJSONObject("category");
            JSONObject group = groups.get(category.getLong("id"));
            if (group == null) {
                group = new JSONObject().put("id", category.getLong("id")).put("name", category.getString("name"))
                        .put("products", new JSONArray());
                groups.put(category.getLong("id"), group);
            }
            group.getJSONArray("products").put(new JSONObject().put("id", product.getLong("id"))
                    .put("name", product.getString("name")).put("price_for_sale", product.getDouble("price_for_sale"))
                    .put("current_stock", product.getInt("current_stock"))
                    .put("brands", product.getJSONObject("brand")));
        }
        return new Reply(200, new JSONArray(groups.values()));
    }

    private Reply sellProducts(Map<String, String> p) throws JSONException {
        JSONObject client = requireClient(p, 400);
        List<JSONObject> lines = list(new JSONArray(need(p, "products")));
        if (lines.isEmpty()) {
            throw fail(400, "no products");
        }
        for (JSONObject line : lines) {
            product(line.getLong("id"));
            if (line.getInt("quantity") < 1) {
                throw fail(400, "bad quantity");
            }
        }
        // A sale beyond the stock is recorded as asked; the stock goes down to zero at most.
        String key = client.getInt("from") == 2 ? "salon_user_id" : "user_id";
        for (JSONObject line : lines) {
            JSONObject product = product(line.getLong("id"));
            product.put("current_stock", Math.max(0, product.getInt("current_stock") - line.getInt("quantity")));
            mPurchases.put(new JSONObject().put("id", nextId(mPurchases)).put(key, client.getLong("id"))
                    .put("product_id", line.getLong("id")).put("quantity", line.getInt("quantity"))
                    .put("price", line.getDouble("price")).put("sale_date", now()));
        }
        return ok();
    }

    private Reply purchaseHistory(Map<String, String> p) throws JSONException {
        JSONObject client = requireClient(p, 404);
        JSONArray answer = new JSONArray();
        for (JSONObject purchase : list(mPurchases)) {
            if (belongs(purchase, client)) {
                JSONObject product = product(purchase.getLong("product_id"));
                answer.put(new JSONObject().put("sale_date", purchase.getLong("sale_date"))
                        .put("categories", new JSONObject().put("name", product.getJSONObject("category").getString("name")))
                        .put("brands", new JSONObject().put("name", product.getJSONObject("brand").getString("name")))
                        .put("name", product.getString("name")).put("sale_quantity", purchase.getInt("quantity"))
                        .put("sale_price", purchase.getDouble("price")));
            }
        }
        return new Reply(200, answer);
    }

    // ---- JSON the app parses ----

    private static JSONObject stylistJson(JSONObject stylist) throws JSONException {
        JSONObject json = new JSONObject().put("id", stylist.getLong("id")).put("name", stylist.getString("name"));
        if (stylist.has("image")) {
            json.put("image", stylist.getString("image"));
        }
        return json;
    }

    /**
     * An appointment with the given appointment-services. Their services are ids for the
     * calendar, objects with product quantities for the details.
     */
    private JSONObject appointmentJson(JSONObject appointment, List<JSONObject> groups, boolean serviceObjects)
            throws JSONException {
        JSONArray services = new JSONArray();
        for (JSONObject group : groups) {
            JSONArray groupServices = group.getJSONArray("services");
            if (!serviceObjects) {
                groupServices = new JSONArray();
                for (JSONObject service : list(group.getJSONArray("services"))) {
                    groupServices.put(service.getLong("id"));
                }
            }
            services.put(new JSONObject().put("id", group.getLong("id")).put("services", groupServices)
                    .put("time_start", group.getLong("time_start")).put("time_stop", group.getLong("time_stop"))
                    .put("price", group.getDouble("price")).put("products_price", group.getDouble("products_price")));
        }
        return new JSONObject().put("id", appointment.getLong("id")).put("status", appointment.getInt("status"))
                .put("status_client", appointment.getInt("status_client"))
                .put("number_of_groups", appointment.getJSONArray("appointments_services").length())
                .put("marketing_campaign_id", appointment.optLong("marketing_campaign_id"))
                .put("users", clientJson(clientOf(appointment)))
                .put("appointments_services", services);
    }

    /**
     * The full client with what follows from its appointments and purchases: the last visit, the
     * services and stylists it had, and what it spent since the last spending offer.
     */
    private JSONObject clientJson(JSONObject client) throws JSONException {
        long now = now();
        long lastOffer = client.optLong("last_offer");
        long lastVisit = 0;
        double spent = 0;
        Set<Long> services = new LinkedHashSet<>();
        Set<Long> stylists = new LinkedHashSet<>();
        for (JSONObject appointment : appointmentsOf(client)) {
            for (JSONObject group : groups(appointment)) {
                for (JSONObject service : list(group.getJSONArray("services"))) {
                    services.add(service.getLong("id"));
                }
                stylists.add(group.getLong("employe_id"));
                long start = group.getLong("time_start");
                if (start <= now && appointment.getInt("status_client") != -1) {
                    lastVisit = Math.max(lastVisit, start);
                    if (start > lastOffer) {
                        spent += group.getDouble("price") + group.getDouble("products_price");
                    }
                }
            }
        }
        for (JSONObject purchase : list(mPurchases)) {
            if (belongs(purchase, client) && purchase.getLong("sale_date") > lastOffer) {
                spent += purchase.getDouble("price");
            }
        }
        JSONObject json = new JSONObject().put("id", client.getLong("id")).put("from", client.getInt("from"))
                .put("first_name", client.getString("first_name")).put("last_name", client.getString("last_name"))
                .put("email", client.optString("email")).put("phone", client.optString("phone"))
                .put("gender", client.optInt("gender"))
                .put("last_appointment", lastVisit).put("last_offer", lastOffer)
                .put("spent_value", Math.round(spent));
        for (String key : new String[] {"birthdate", "info", "address"}) {
            if (client.has(key)) {
                json.put(key, client.get(key));
            }
        }
        JSONObject settings = client.optJSONObject("settings");
        if (settings != null) {
            JSONArray list = new JSONArray();
            for (int id = 1; id <= 4; id++) {
                if (settings.has(String.valueOf(id))) {
                    list.put(new JSONObject().put("setting_id", id).put("value", settings.getString(String.valueOf(id))));
                }
            }
            json.put("settings", list);
        }
        JSONArray serviceIds = new JSONArray();
        for (long id : services) {
            serviceIds.put(new JSONObject().put("id", id));
        }
        JSONArray stylistIds = new JSONArray();
        for (long id : stylists) {
            stylistIds.put(new JSONObject().put("id", id));
        }
        return json.put("services", serviceIds).put("employes", stylistIds);
    }

    // ---- look-ups ----

    private List<JSONObject> liveClients() throws JSONException {
        List<JSONObject> clients = new ArrayList<>();
        for (JSONObject client : list(mClients)) {
            if (!client.optBoolean("deleted")) {
                clients.add(client);
            }
        }
        return clients;
    }

    private JSONObject findClient(boolean salon, long id, boolean withDeleted) throws JSONException {
        for (JSONObject client : list(mClients)) {
            if ((client.getInt("from") == 2) == salon && client.getLong("id") == id
                    && (withDeleted || !client.optBoolean("deleted"))) {
                return client;
            }
        }
        return null;
    }

    /** The client a request names: salon_user_id (unless the text "null"), else user_id. */
    private JSONObject clientFrom(Map<String, String> p) throws JSONException {
        String salonUserId = p.get("salon_user_id");
        if (salonUserId != null && !salonUserId.equals("null")) {
            return findClient(true, Long.parseLong(salonUserId), false);
        }
        return findClient(false, Long.parseLong(need(p, "user_id")), false);
    }

    private JSONObject requireClient(Map<String, String> p, int code) throws JSONException {
        JSONObject client = clientFrom(p);
        if (client == null) {
            throw fail(code, "no such user");
        }
        return client;
    }

    /** The client a stored item refers to (deleted ones too), or null if it names none. */
    private JSONObject clientOf(JSONObject item) throws JSONException {
        if (item.has("salon_user_id")) {
            return findClient(true, item.getLong("salon_user_id"), true);
        }
        return item.has("user_id") ? findClient(false, item.getLong("user_id"), true) : null;
    }

    private static boolean belongs(JSONObject item, JSONObject client) throws JSONException {
        String key = client.getInt("from") == 2 ? "salon_user_id" : "user_id";
        return item.has(key) && item.getLong(key) == client.getLong("id");
    }

    /** The client's appointments that are not canceled. */
    private List<JSONObject> appointmentsOf(JSONObject client) throws JSONException {
        List<JSONObject> appointments = new ArrayList<>();
        for (JSONObject appointment : list(mAppointments)) {
            if (belongs(appointment, client) && !isCanceled(appointment)) {
                appointments.add(appointment);
            }
        }
        return appointments;
    }

    private static boolean isCanceled(JSONObject appointment) throws JSONException {
        return appointment.getInt("status") == -1 || appointment.getInt("status") == -2;
    }

    private static List<JSONObject> groups(JSONObject appointment) throws JSONException {
        return list(appointment.getJSONArray("appointments_services"));
    }

    private JSONObject service(long id) throws JSONException {
        for (JSONObject category : list(mCategories)) {
            int index = indexOf(category.getJSONArray("services"), id);
            if (index >= 0) {
                return category.getJSONArray("services").getJSONObject(index);
            }
        }
        throw fail(400, "no such service " + id);
    }

    private JSONObject product(long id) throws JSONException {
        return find(mProducts, id, "no such product " + id);
    }

    private static JSONObject find(JSONArray items, long id, String error) throws JSONException {
        int index = indexOf(items, id);
        if (index < 0) {
            throw fail(404, error);
        }
        return items.getJSONObject(index);
    }

    private static int indexOf(JSONArray items, long id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static long nextId(JSONArray items) throws JSONException {
        long id = 0;
        for (JSONObject item : list(items)) {
            id = Math.max(id, item.getLong("id"));
        }
        return id + 1;
    }

    private long nextGroupId() throws JSONException {
        long id = 0;
        for (JSONObject appointment : list(mAppointments)) {
            id = Math.max(id, nextId(appointment.getJSONArray("appointments_services")));
        }
        return Math.max(id, 1);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) {
            throw fail(400, "missing " + key);
        }
        return value;
    }

    private static Reply okReply() {
        try {
            return ok();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- time: epoch seconds, days in the local time zone ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Calendar calendar(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        return c;
    }

    private static long startOfDay(long seconds) {
        Calendar c = calendar(seconds);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static long addDays(long seconds, int days) {
        Calendar c = calendar(seconds);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis() / 1000;
    }

    private static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Replaces the seed's relative times ("-3d 10:30", "-34y 3d": years and days from today, then
     * the time of day) with epoch seconds, wherever they sit in the seed.
     */
    private static void resolveTimes(Object node) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                resolveTimes(array.get(i));
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String key : new ArrayList<>(keys(object))) {
                Object value = object.get(key);
                if (SEED_TIME_KEYS.contains(key) && value instanceof String) {
                    object.put(key, relativeTime((String) value));
                } else {
                    resolveTimes(value);
                }
            }
        }
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static long relativeTime(String spec) {
        Calendar c = calendar(startOfDay(now()));
        for (String part : spec.trim().split("\\s+")) {
            if (part.endsWith("y")) {
                c.add(Calendar.YEAR, Integer.parseInt(part.substring(0, part.length() - 1)));
            } else if (part.endsWith("d")) {
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(part.substring(0, part.length() - 1)));
            } else {
                c.add(Calendar.MINUTE, minutes(part));
            }
        }
        return c.getTimeInMillis() / 1000;
    }
}
