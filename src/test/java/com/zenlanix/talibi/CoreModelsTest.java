/*
 * Checks, under Robolectric, the models that the bus and course screens rely on: their string,
 * JSON and Parcel forms, their SQLite rows through Database, and their Firebase copies under the
 * signed-in user. The @Before method signs in user 42 with Firebase id fid42. The SQLite queries
 * filter on user_id 42 and the Firebase reads go under fid42, so each store test depends on that
 * user. Each Firebase change is followed by idleMain before a listener's lists are read, and the
 * tests take the last list received because a listener can be called more than once. The settings
 * test checks the defaults and how App.getUrl adds the current city.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.BusStopLine;
import com.zenlanix.talibi.models.City;
import com.zenlanix.talibi.models.Client;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.FavoriteDriver;
import com.zenlanix.talibi.models.Itinerary;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.PlaceHistory;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.Route;
import com.zenlanix.talibi.models.RouteHistory;
import com.zenlanix.talibi.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The model forms, settings and stores that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreModelsTest {

    /** A get_route itinerary as the API sends it: flat places and legs, the bus operator as an id. */
    static final String ITINERARY = "{\"distance\":5400.5,\"duration\":1260,\"route\":[{"
            + "\"from\":{\"id\":\"12\",\"name\":\"Colobane\",\"latitude\":14.6862,\"longitude\":-17.4476},"
            + "\"to\":{\"id\":\"31\",\"name\":\"Liberté 6\",\"description\":\"Dakar/Sénégal\",\"latitude\":14.7253,\"longitude\":-17.4611},"
            + "\"bus\":{\"id\":7,\"name\":\"7\",\"color_bg\":\"E53935\",\"color_txt\":\"FFFFFF\",\"status\":\"active\",\"operator\":2,\"type\":\"Tata\"},"
            + "\"duration\":1260,\"distance\":5400.5,\"direction\":\"Liberté 6\",\"detail\":["
            + "{\"id\":12,\"name\":\"Colobane\",\"type\":1,\"latitude\":14.6862,\"longitude\":-17.4476},"
            + "{\"id\":0,\"name\":\"\",\"type\":0,\"latitude\":14.7001,\"longitude\":-17.4523},"
            + "{\"id\":31,\"name\":\"Liberté 6\",\"type\":1,\"latitude\":14.7253,\"longitude\":-17.4611}]}]}";

    /**
     * Signs in user 42 before each test. The course test shows that getStoredUser returns this
     * user, and the address and history stores are read under its id and Firebase id.
     */
    @Before
    public void signedInUser() {
        User user = new User();
        user.setId(42);
        user.setFirebaseId("fid42");
        user.setDisplayName("awa diop");
        App.instance().setUser(user);
    }

    /**
     * Runs the tasks queued on the main looper, so pending listener callbacks fire before the
     * assertions.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positionStringAndJsonFormsRoundTrip() {
        // toString and fromString round-trip with no loss (delta 0), and the text holds no "/".
        // toSimpleString is only checked to within 1e-6, so it may round the value.
        Position position = new Position(14.6937, -17.44406);
        String text = position.toString();
        assertFalse(text, text.contains("/"));
        Position back = Position.fromString(text);
        assertEquals(14.6937, back.getLatitude(), 0);
        assertEquals(-17.44406, back.getLongitude(), 0);
        assertEquals(-17.44406, Position.fromString(position.toSimpleString()).getLongitude(), 1e-6);

        // toJson followed by fromJson must give an equal LatLng, which compares both coordinates.
        Position fromJson = Position.fromJson(position.toJson());
        assertEquals(position.getLatLng(), fromJson.getLatLng());

        // A flat stop of the API, and a city of the shipped list, read the same keys.
        JsonObject stop = JsonParser.parseString("{\"id\":\"4\",\"name\":\"Sandaga\",\"latitude\":14.671,\"longitude\":-17.436}").getAsJsonObject();
        Place place = Place.fromJson(stop);
        assertEquals(14.671, place.getPosition().getLatitude(), 0);
        assertEquals(-17.436, place.getPosition().getLongitude(), 0);

        // fromLatLngString reads text of the form "lat/lng: (lat,lng)" and gives null when the
        // text has no such pair.
        Position mock = Position.fromLatLngString("lat/lng: (14.7167,-17.4677)");
        assertEquals(14.7167, mock.getLatitude(), 0);
        assertEquals(-17.4677, mock.getLongitude(), 0);
        assertNull(Position.fromLatLngString("no fix"));
    }

    @Test
    public void itineraryOfTheApiParsesWithItsRoutesAndLegs() {
        // The totals come from the top level. The one route holds the from and to places, the bus
        // whose operator 2 and type "Tata" become an operator named Tata, and the three detail
        // points as legs. The middle point (id 0, empty name, type 0) is kept as a leg like the
        // two named type 1 stops.
        Itinerary itinerary = Itinerary.fromJson(JsonParser.parseString(ITINERARY).getAsJsonObject());
        assertEquals(5400.5, itinerary.getDistance(), 0);
        assertEquals(1260, itinerary.getDuration());
        Route route = itinerary.getRoutes().get(0);
        assertEquals("Colobane", route.getStartPlace().getName());
        assertEquals("Dakar/Sénégal", route.getEndPlace().getDescription());
        assertEquals("Tata", route.getBus().getOperator().getName());
        assertEquals("E53935", route.getBus().getBgColor());
        assertEquals(3, route.getLegs().size());
        assertEquals(31, route.getLegs().get(2).getId());
        assertEquals(0, route.getLegs().get(1).getType());
        assertEquals(-17.4611, route.getLegs().get(2).getPosition().getLongitude(), 0);
    }

    /**
     * Builds a Place with a fixed description and the given id, name and coordinates.
     */
    private static Place place(String id, String name, double latitude, double longitude) {
        Place place = new Place();
        place.setId(id);
        place.setName(name);
        place.setDescription("Dakar");
        place.setPosition(new Position(latitude, longitude));
        return place;
    }

    @Test
    public void courseKeepsClientAndDriverThroughJsonAndParcel() {
        Course course = new Course();
        course.setId(9);
        course.setStartPlace(place("a", "Plateau", 14.67, -17.43));
        course.setEndPlace(place("b", "Ouakam", 14.72, -17.49));
        course.setPrice(2500);
        course.setDistance(7300);
        course.setDuration(1500);
        course.setDate(new Date(1_700_000_000_000L));
        // The client is built from the signed-in user at the start place, so its id is 42 and its
        // position and address come from Plateau, as the loop below checks.
        Client client = App.instance().getStoredUser().toClient(course.getStartPlace());
        course.setClient(client);
        Driver driver = Driver.fromJson(JsonParser.parseString("{\"id\":5,\"display_name\":\"moussa\",\"email\":null,"
                + "\"firebase_id\":\"drv5\",\"device_token\":\"tok5\",\"address\":\"Médina\","
                + "\"position\":{\"latitude\":14.69,\"longitude\":-17.45},"
                + "\"vehicle\":{\"brand\":\"Toyota\",\"model\":\"Corolla\",\"air_conditioned\":true}}").getAsJsonObject());
        course.setDriver(driver);

        // Here toString is the course's JSON text, so it parses back. The parcel is rewound with
        // setDataPosition(0) before reading; otherwise createFromParcel would start reading at the
        // end of the written data.
        Course fromJson = Course.fromJson(JsonParser.parseString(course.toString()).getAsJsonObject());
        Parcel parcel = Parcel.obtain();
        course.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Course fromParcel = Course.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Both copies must keep the same fields, down to the nested client, driver and vehicle.
        for (Course copy : new Course[] {fromJson, fromParcel}) {
            assertEquals(2500, copy.getPrice());
            assertEquals(course.getDate(), copy.getDate());
            assertEquals("Ouakam", copy.getEndPlace().getName());
            assertEquals(42, copy.getClient().getId());
            // The client's position is the place it asked from, not the phone's last fix.
            assertEquals(14.67, copy.getClient().getPosition().getLatitude(), 0);
            assertEquals("Plateau", copy.getClient().getAddress());
            assertEquals("tok5", copy.getDriver().getDeviceToken());
            assertEquals("Médina", copy.getDriver().getAddress());
            assertEquals(-17.45, copy.getDriver().getPosition().getLongitude(), 0);
            assertEquals("Corolla", copy.getDriver().getVehicle().getModel());
            assertTrue(copy.getDriver().getVehicle().isAirConditioned());
        }
    }

    /**
     * Every test address belongs to user 42 and shares the same position and type; only the id and
     * title differ.
     */
    private static Address address(int id, String title) {
        Address address = new Address();
        address.setId(id);
        address.setUserId(42);
        address.setTitle(title);
        address.setDescription("Maison");
        address.setType("main");
        address.setPosition(new Position(14.7, -17.46));
        return address;
    }

    /**
     * Reads user 42's address rows ordered by id, so index 0 is the lowest id.
     */
    private static List<Address> storedAddresses() {
        Address model = new Address();
        return model.fromCursor(com.zenlanix.talibi.helpers.database.Database.instance()
                .fetch(model.table(), null, "user_id=?", new String[] {"42"}, null, null, "id", null));
    }

    @Test
    public void addressesThroughSqliteAndFirebase() {
        // Saving id 1 a second time replaces its row: two rows remain, and row 0 (id 1) carries
        // the new title. Deleting row 1 (id 2) then leaves one.
        address(1, "Mermoz").save();
        address(2, "Plateau").save();
        Address renamed = address(1, "Sacré-Cœur");
        renamed.save();
        List<Address> stored = storedAddresses();
        assertEquals(2, stored.size());
        assertEquals("Sacré-Cœur", stored.get(0).getTitle());
        assertEquals(-17.46, stored.get(0).getPosition().getLongitude(), 0);
        stored.get(1).delete();
        assertEquals(1, storedAddresses().size());

        // The address is saved to Firebase before the listener is added, so the first callback
        // lists Yoff and the one after fireBaseDelete lists nothing. Each callback ends with "|",
        // which gives Yoff, |, | in all.
        Address offline = address(0, "Yoff");
        offline.fireBaseSave();
        final List<Object> seen = new ArrayList<>();
        App.instance().getDataBase().child("addresses").child("fid42").addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                for (com.google.firebase.database.DataSnapshot child : snapshot.getChildren())
                    seen.add(child.getValue(Address.class).getTitle());
                seen.add("|");
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        idleMain();
        offline.fireBaseDelete();
        idleMain();
        assertEquals(java.util.Arrays.asList("Yoff", "|", "|"), seen);
    }

    @Test
    public void routeHistoryThroughSqliteAndFirebase() {
        RouteHistory history = new RouteHistory();
        history.setId(3);
        history.setUserId(42);
        history.setStartPlace(place("12", "Colobane", 14.6862, -17.4476));
        history.setEndPlace(place("31", "Liberté 6", 14.7253, -17.4611));
        ArrayList<Itinerary> itineraries = new ArrayList<>();
        itineraries.add(Itinerary.fromJson(JsonParser.parseString(ITINERARY).getAsJsonObject()));
        history.setItineraries(itineraries);

        history.save();
        // find reads the row back by id together with its nested itineraries, down to the bus
        // operator's name.
        RouteHistory stored = history.find(3);
        assertEquals("Liberté 6", stored.getEndPlace().getName());
        assertEquals("Tata", stored.getItineraries().get(0).getRoutes().get(0).getBus().getOperator().getName());

        final List<ArrayList<RouteHistory>> loads = new ArrayList<>();
        // The listener is registered before the save so it sees the saved history. The last list
        // it receives has the one entry with its legs, including the unnamed middle point.
        RouteHistory.load(new RouteHistory.OnFireBaseRouteHistoryDataEvent() {
            @Override
            public void onRouteHistoryDataLoaded(ArrayList<RouteHistory> routeHistories) {
                loads.add(routeHistories);
            }
        });
        history.fireBaseSave();
        idleMain();
        ArrayList<RouteHistory> loaded = loads.get(loads.size() - 1);
        assertEquals(1, loaded.size());
        Itinerary itinerary = loaded.get(0).getItineraries().get(0);
        assertEquals(1260, itinerary.getDuration());
        assertEquals("Liberté 6", itinerary.getRoutes().get(0).getLegs().get(2).getName());
        assertEquals(14.7001, itinerary.getRoutes().get(0).getLegs().get(1).getPosition().getLatitude(), 0);

        // Deleting the loaded copy removes it from Firebase, which leaves the last list empty, and
        // from SQLite, where find(3) then returns null.
        loaded.get(0).delete();
        idleMain();
        assertTrue(loads.get(loads.size() - 1).isEmpty());
        assertNull(history.find(3));
    }

    @Test
    public void favoriteDriverKeepsItsPushKeyThroughFirebaseParcelAndJson() {
        // The saved favourite and its loaded copy must carry the same push key.
        FavoriteDriver favorite = new FavoriteDriver();
        favorite.setId(5);
        favorite.setDriverId(5);
        final List<ArrayList<FavoriteDriver>> loads = new ArrayList<>();
        FavoriteDriver.load(new FavoriteDriver.OnFireBaseDataEvent() {
            @Override
            public void onDataLoaded(ArrayList<FavoriteDriver> favoriteDrivers) {
                loads.add(favoriteDrivers);
            }
        });
        favorite.fireBaseSave();
        idleMain();
        FavoriteDriver loaded = loads.get(loads.size() - 1).get(0);
        assertEquals(favorite.getPushKey(), loaded.getPushKey());

        // The copy passed through a Parcel keeps the key, so saving it again updates the same
        // entry and the count stays at 1. Deleting that copy then empties the list.
        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FavoriteDriver passed = FavoriteDriver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        passed.fireBaseSave();
        idleMain();
        assertEquals(1, loads.get(loads.size() - 1).size());
        passed.fireBaseDelete();
        idleMain();
        assertTrue(loads.get(loads.size() - 1).isEmpty());
    }

    /**
     * No id is set here. The test reads each row's id with getId after save and finds the row by
     * it, so each saved row must get its own id.
     */
    private static PlaceHistory placeHistory(int userId, String name) {
        PlaceHistory history = new PlaceHistory();
        history.setUserId(userId);
        history.setPlace(place("1", name, 14.7, -17.4));
        history.save();
        return history;
    }

    /**
     * Closes the open Database and clears its private static sInstance by reflection, so the next
     * Database.instance() opens the database again. The field name must match Database's, or
     * getDeclaredField throws.
     */
    private static void reopenDatabase() throws Exception {
        java.lang.reflect.Field instance = Database.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Database.instance().close();
        instance.set(null, null);
    }

    @Test
    public void localRowsStayApartCountedAndKeptOverANewAppVersion() throws Exception {
        reopenDatabase();
        PlaceHistory first = placeHistory(42, "Colobane");
        PlaceHistory second = placeHistory(42, "Yoff");
        placeHistory(7, "Fann");
        // There are three rows in all, two for user 42: the count filter keeps the users apart,
        // and each id finds its own place.
        assertEquals(2, Database.instance().count("place_histories", "user_id = 42", null));
        assertEquals("Colobane", first.find(first.getId()).getPlace().getName());
        assertEquals("Yoff", second.find(second.getId()).getPlace().getName());

        // Raising the package versionCode to 2 and reopening makes the database see a newer app
        // version, and all three rows must still be there.
        shadowOf(App.instance().getPackageManager()).getInternalMutablePackageInfo(App.instance().getPackageName()).versionCode = 2;
        reopenDatabase();
        assertEquals(3, Database.instance().count("place_histories", null, null));
    }

    @Test
    public void userFormsLeaveThePasswordOut() {
        // The password set on the stored user must appear in neither the map form nor the string
        // form.
        User user = App.instance().getStoredUser();
        user.setPassword("dakar2024");
        assertFalse(user.toMap().containsValue("dakar2024"));
        assertFalse(user.toString().contains("dakar2024"));
    }

    @Test
    public void busLineRoundTripsThroughJson() {
        // Stops are read from "entries", and toJson must write them back so that a second fromJson
        // gives the same name and stop position.
        BusStopLine line = BusStopLine.fromJson(JsonParser.parseString("{\"id\":7,\"operator\":2,\"type\":\"Tata\","
                + "\"name\":\"7\",\"color_bg\":\"E53935\",\"color_txt\":\"FFFFFF\",\"status\":\"active\",\"entries\":["
                + "{\"id\":12,\"name\":\"Colobane\",\"latitude\":14.6862,\"longitude\":-17.4476}]}").getAsJsonObject());
        BusStopLine back = BusStopLine.fromJson(line.toJson());
        assertEquals("7", back.getName());
        assertEquals("Colobane", back.getStops().get(0).getName());
        assertEquals(-17.4476, back.getStops().get(0).getPosition().getLongitude(), 0);
    }

    @Test
    public void settingsDefaultsAndTheCityOfEveryUrl() {
        // Defaults with no stored settings: empty language, history on with option 5, Wi-Fi only
        // off, course mode on, and no show-case seen.
        assertEquals("", SettingsHelper.getLanguage());
        assertTrue(SettingsHelper.isHistoryEnabled());
        assertFalse(SettingsHelper.isUseOnlyWifiEnabled());
        assertEquals(5, SettingsHelper.getHistoryOptions());
        assertFalse(SettingsHelper.isShowCase("mainActivity"));
        assertTrue(SettingsHelper.isCourseModeEnabled());

        // The current city defaults to the first in the list. A URL that already has a query gets
        // "&city_id=1" appended.
        ArrayList<City> cities = SettingsHelper.getCities();
        assertEquals(cities.get(0).getId(), SettingsHelper.getCurrentCity().getId());
        assertTrue(App.getUrl("http://api.example/api/search_bus?q=7"), App.getUrl("http://api.example/api/search_bus?q=7").endsWith("&city_id=1"));

        // With the third city chosen (index 2, saint-louis), a URL with no query gets "?" followed
        // by the os_version, api_version, debug and city_id=3 parameters.
        SettingsHelper.setCurrentCity(cities.get(2));
        assertEquals("saint-louis", SettingsHelper.getCurrentCity().getName());
        assertTrue(App.getUrl("http://api.example/api/get_feeds").contains("?os_version=1&api_version=1&debug=1&city_id=3"));

        // resetShowCase clears a flag that was set, so the show-case counts as not seen again.
        SettingsHelper.setShowCase("mainActivity", true);
        SettingsHelper.resetShowCase();
        assertFalse(SettingsHelper.isShowCase("mainActivity"));
    }
}
