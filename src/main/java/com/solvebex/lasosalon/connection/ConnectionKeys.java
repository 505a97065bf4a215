/*
 * String keys and fixed values used by the connection layer when it builds request parameters and
 * reads JSON replies. The interface holds only constants, so any class that implements it can use
 * them unqualified. Several names share one value, some pairs differ only by letter case, and some
 * values are spelled differently from their names. Because org.json and String.equals match keys
 * exactly, the string value decides which field is read or sent, not the constant's name.
 */
package com.solvebex.lasosalon.connection;

/**
 * Every field in an interface is implicitly public, static and final, so the modifiers written
 * below add nothing.
 */
public interface ConnectionKeys {

    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String APPOINTMENTS = "appointments";
    public static final String APPOINTMENTS_NUMBER = "appointments_number";
    public static final String APPOINTMENTS_SERVICES = "appointments_services";
    public static final String TIME_START = "time_start";
    public static final String TIME_STOP = "time_stop";
    /**
     * The value is spelled "employe_id" and EMPLOYEES below uses "employes", while
     * EMPLOYEE_SCHEDULE uses "employee_schedule"; each key must be used with its exact spelling.
     */
    public static final String EMPLOYE_ID = "employe_id";
    public static final String EMPLOYE = "employe";
    public static final String SERVICES_PARENT = "ServicesParent";
    public static final String CATEGORIES = "categories";
    public static final String SERVICES = "services";
    public static final String FIRST_AVAILABLE = "first_available";
    public static final String PRODUCTS = "products";
    /**
     * SALON ("Salon") and sALON ("salon") differ only in case, so they name two distinct JSON
     * keys.
     */
    public static final String SALON = "Salon";
    public static final String sALON = "salon";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String PARTNER = "partner";
    public static final String FOR = "for";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String DESCRIPTION = "description";
    public static final String RATING = "rating";
    public static final String CITY_ID = "city_id";
    public static final String COUNTY_ID = "county_id";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    /**
     * ZERO is the one-character string "0", not a number, so it is compared with equals against
     * strings.
     */
    public static final String ZERO = "0";
    public static final String WORKING = "Working";
    public static final String HOURS = "hours";
    public static final String MEMENTO = "memento";
    public static final String EMPLOYEES = "employes";
    public static final String PICTURE = "picture";
    public static final String THUMB = "thumb";
    public static final String ERROR = "error";
    public static final String CODE = "code";
    public static final String TYPE = "type";
    public static final String STATUS_ID = "status_id";
    /**
     * ERROR_NO_USER and ERROR_USER_VALID hold whole phrases with spaces rather than single keys;
     * an equals check against them must match the text exactly, including case.
     */
    public static final String ERROR_NO_USER = "no such user";

    public static final String ERROR_USER_VALID = "user have valid appointments";
    public static final String PLATFORM = "platform";

    public static final String DEVICETOKEN = "devicetoken";

    /**
     * METHOD pairs with the three values below; METHOD_INVALID holds the same "invalid" string as
     * INVALID further down.
     */
    public static final String METHOD = "method";
    public static final String METHOD_ADD = "add";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_INVALID = "invalid";

    public static final String DEVELOPMENT = "development";
    /**
     * TYPE_SERVICES has the same value as SERVICES, so either constant yields the key "services".
     */
    public static final String TYPE_SERVICES = "services";
    public static final String USER = "user";
    public static final String USER_ID = "user_id";
    public static final String LAST_NAME = "last_name";
    public static final String FIRST_NAME = "first_name";
    public static final String BIRTHDATE = "birthdate";
    public static final String GENDER = "gender";
    public static final String IMAGE = "image";
    /**
     * ADRESS and ADDRESS both hold "address" and can be used interchangeably.
     */
    public static final String ADRESS = "address";
    public static final String CONFLICT = "conflict";
    public static final String INVALID = "invalid";
    public static final String STATUS = "status";
    public static final String STATUS_OK = "ok";
    public static final String TYPE_STYLIST = "stylist";
    public static final String ACTION = "action";
    public static final String SPENT = "spent_value";
    public static final String BRANDS = "brands";
    public static final String APPOINTMENT_ID = "appointment_id";
    public static final String EMPLOYE_NAME = "employe_name";
    /**
     * The value "entitate" is what goes on the wire, whatever the constant is named.
     */
    public static final String ENTITY = "entitate";
    public static final String DATE = "date";
    public static final String CREATED = "created";
    public static final String HOUR_START = "hour_start";
    public static final String HOUR_STOP = "hour_stop";
    public static final String SALON_ID = "salon_id";
    /**
     * Like SALON, SERVICES_PARENT, WORKING, COMMENT and USER_SETTINGS, this value starts with a
     * capital letter, and that case must be kept when keys are looked up.
     */
    public static final String SALON_SERVICES = "SalonServices";
    public static final String PRICE = "price";
    public static final String TIME = "time";
    public static final String PRICE_TEXT = "price_text";
    public static final String PRODUCTS_PRICE = "products_price";
    /**
     * TYPE_SALON holds the same "salon" as sALON, but not the capitalised SALON.
     */
    public static final String TYPE_SALON = "salon";
    public static final String ADDRESS = "address";
    public static final String SALONS = "salons";
    public static final String SERVER_DATE = "server_date";
    public static final String UNSENT = "unsent";
    public static final String COMMENTS = "comments";
    /**
     * COMMENT ("Comment") and cOMMENT ("comment") differ only in case and address different keys.
     */
    public static final String COMMENT = "Comment";
    public static final String cOMMENT = "comment";
    public static final String NR_COMMENTS = "nr_comments";
    public static final String SENT = "sent";
    public static final String CHANGED = "changed";
    public static final String FROM = "from";
    public static final String STOP = "stop";
    public static final String START = "start";
    public static final String NOTIFICATION = "notification";
    public static final String INFO = "info";
    public static final String MEASURE_UNIT = "measure_unit";
    public static final String CURRENT_STOCK = "current_stock";
    public static final String QUANTITY = "quantity";
    public static final String PRICE_FOR_SALE = "price_for_sale";
    public static final String SALE_DATE = "sale_date";
    public static final String PRICE_FOR_USE = "price_for_use";
    public static final String SALE_QUANTITY = "sale_quantity";
    public static final String SALE_PRICE = "sale_price";
    public static final String PROGRAM = "program";
    public static final String SETTINGS = "settings";
    public static final String GROUP = "group";
    public static final String GROUPS = "groups";
    /**
     * TIMESTART and TIMESTOP have no underscore, unlike TIME_START and TIME_STOP, so the two pairs
     * are separate keys.
     */
    public static final String TIMESTART = "timestart";
    public static final String TIMESTOP = "timestop";
    public static final String EXPIRES = "expires";
    public static final String TITLE = "title";
    public static final String SUBJECT = "subject";
    public static final String MESSAGE = "message";
    public static final String USER_IDS = "user_ids";
    public static final String USER_SPENDINGS = "user_spendings";
    public static final String USER_SETTINGS = "UserSettings";
    public static final String STATUS_CONFIRMED = "confirmed";
    public static final String STATUS_RESERVED = "reserved";
    public static final String SMS = "sms";
    public static final String STATUS_CLIENT = "status_client";
    public static final String SERVICE_TIME = "service_time";
    public static final String TIME_TEXT = "time_text";
    public static final String ADDITIONAL_TIME = "additional_time";
    /**
     * USERS_SENT and USERS_NOTSENT use the "user_ids_" prefix; the salon variants further down use
     * "salon_user_ids_".
     */
    public static final String USERS_SENT = "user_ids_sent";
    public static final String USERS_NOTSENT = "user_ids_unsent";
    public static final String USERS = "users";
    public static final String NUMBER_OF_GROUPS = "number_of_groups";
    public static final String PUSH_NOTIFICATION = "push_notification";
    /**
     * The value is "favorit", and that value, not the name FAVORITE, is the key that is matched.
     */
    public static final String FAVORITE = "favorit";
    public static final String AGE_MIN = "age_min";
    public static final String AGE_MAX = "age_max";
    public static final String RADIUS = "radius";
    public static final String USER_IDS_FAILED = "user_ids_failed";
    public static final String NUMBER_USERS_SENT = "number_users_sent";
    public static final String VALUE = "value";
    public static final String APPVERSION = "appversion";
    public static final String DEVICENAME = "devicename";
    public static final String DEVICEVERSION = "deviceversion";
    public static final String DEVICEUID = "deviceuid";
    public static final String DEVICEMODEL = "devicemodel";
    public static final String APPNAME = "appname";
    public static final String DISTANCE = "distance";
    /**
     * TYPE_CATEGORIES repeats the value of CATEGORIES.
     */
    public static final String TYPE_CATEGORIES = "categories";
    public static final String SERVICE_CATEGORY_ID = "service_category_id";
    public static final String APPOINTMENT_SERVICE_ID = "appointment_service_id";
    public static final String TEXT = "text";
    public static final String LAST_APPOINTMENT = "last_appointment";
    /**
     * The NO_ constants expand to "number_" keys, for example NO_MESSAGES is "number_messages".
     */
    public static final String NO_MESSAGES = "number_messages";
    public static final String NO_COMMENTS = "number_comments";
    public static final String NO_NOTIFICATIONS = "number_notifications";
    public static final String NO_MEMENTO = "number_memento";

    public static final String SALON_USERS = "salon_users";
    public static final String MESSAGES = "messages";

    public static final String EMPLOYEE_SCHEDULE = "employee_schedule";

    /**
     * Format pattern rather than a key: String.format(DAY_FORMAT, 3) gives "day3".
     */
    public static final String DAY_FORMAT = "day%d";
    public static final String LASO_WEBSITE = "laso_website";
    public static final String BRAND = "brand";
    public static final String NOTIFICATIONS = "notifications";
    public static final String READ = "read";
    public static final String SALON_NOTSENT = "salon_user_ids_unsent";
    public static final String SALON_SENT = "salon_user_ids_sent";
    public static final String WEBSITE = "website";
    public static final String LAST_VISIT = "last_visit";

    public static final String MARKETING_CAMPAIGN = "marketing_campaign";
    public static final String MARKETING_CAMPAIGN_ID = "marketing_campaign_id";

    /**
     * The value is "marketing_history_id", without the word "message" that the constant's name
     * contains.
     */
    public static final String MARKETING_HISTORY_MESSAGE_ID = "marketing_history_id";
    public static final String LAST_OFFER = "last_offer";
    public static final String LAST_HOUR = "last_hour";
    public static final String FIRST_HOUR = "first_hour";
    public static final String FIRST_DAY_WORK = "first_day_work";
    public static final String SALON_USER_ID = "salon_user_id";
    public static final String SALON_USER_IDS = "salon_user_ids";
    public static final String SETTING_ID = "setting_id";
    public static final String FIRST_VISIT = "first_visit";
    public static final String WEEK_SCHEDULE = "week_schedule";
    /**
     * BIRTHMONTH holds "birthday", which is a different key from BIRTHDATE's "birthdate".
     */
    public static final String BIRTHMONTH = "birthday";


}
