package com.zenlanix.talibi.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class City {

    private int id;

    private String name;

    private long radius;

    private Position position;

    public JsonObject toJson () {
        final JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("name", getName());
        object.addProperty("radius", getRadius());
        // Position must be set before calling this, because its toJson is called directly.
        object.add("position", getPosition().toJson());
        return object;
    }

    /**
     * The string form is just the name, not JSON. toJsonString gives the JSON text.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * To json string string.
     *
     * @return the string
     */
    public String toJsonString () {
        return this.toJson().toString();
    }

    public static City fromJson (JsonObject object) {
        final City city = new City();
        city.setId(object.get("id").getAsInt());
        city.setName(object.get("name").getAsString());
        // Radius is optional, so a missing key or JSON null gives 0. The id, name and position
        // keys are required.
        city.setRadius((
          object.has("radius") &&
          !object.get("radius").isJsonNull()
        ) ? object.get("radius").getAsLong() : 0);
        city.setPosition(Position.fromJson(object.get("position").getAsJsonObject()));
        return city;
    }

    /**
     * Returns null for null input or for any parse or field error, and the exception is only
     * printed. For example, "{}" yields null because id is missing.
     */
    public static City fromString (String content) {
        City city = null;

        if (content != null) {
            try {
                JsonParser parser = new JsonParser();
                // A JSON array or primitive makes getAsJsonObject throw, and the catch turns that
                // into a null result.
                JsonObject object = parser.parse(content).getAsJsonObject();
                city = City.fromJson(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return city;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public int getId () {
        return id;

    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId (int id) {
        this.id = id;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName () {
        return name;

    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName (String name) {
        this.name = name;
    }

    /**
     * Gets position.
     *
     * @return the position
     */
    public Position getPosition () {
        return position;

    }

    /**
     * Sets position.
     *
     * @param position the position
     */
    public void setPosition (Position position) {
        this.position = position;
    }

    /**
     * Gets radius.
     *
     * @return the radius
     */
    public long getRadius () {
        return radius;

    }

    /**
     * Sets radius.
     *
     * @param radius the radius
     */
    public void setRadius (long radius) {
        this.radius = radius;
    }

}
