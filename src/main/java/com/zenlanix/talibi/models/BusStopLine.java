/*
 * Models a transit line with its colors, status and ordered stops, and moves it between processes
 * as a Parcelable and to and from Gson JSON. The parcel constructor and writeToParcel must handle
 * the same fields in the same order, and toJson and fromJson must agree on key names. The stops go
 * through BusStopLineStop in both forms: as a typed list in a parcel, or as the entries array in
 * JSON.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BusStopLine implements Parcelable {

  private int id;

  private int operator;

  private String name;

  private String type;

  private String status;

  private String bgColor;

  private String textColor;

  /**
   * Starts empty, so a line built with the no-argument constructor serializes with zero stops.
   */
  private ArrayList<BusStopLineStop> stops = new ArrayList<>();


  public BusStopLine () {

  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: two ints, five strings, then the
   * stop list. A change to one side must be mirrored on the other, or values shift into the wrong
   * fields.
   */
  protected BusStopLine(Parcel in) {
    id = in.readInt();
    operator = in.readInt();
    name = in.readString();
    type = in.readString();
    status = in.readString();
    bgColor = in.readString();
    textColor = in.readString();
    stops = in.createTypedArrayList(BusStopLineStop.CREATOR);
  }

  /**
   * Android uses this static field to rebuild lines and arrays of lines from a parcel.
   */
  public static final Creator<BusStopLine> CREATOR = new Creator<BusStopLine>() {
    @Override
    public BusStopLine createFromParcel(Parcel in) {
      return new BusStopLine(in);
    }

    @Override
    public BusStopLine[] newArray(int size) {
      return new BusStopLine[size];
    }
  };

  /**
   * Zero, since no field holds a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeInt(operator);
    dest.writeString(name);
    dest.writeString(type);
    dest.writeString(status);
    dest.writeString(bgColor);
    dest.writeString(textColor);
    dest.writeTypedList(stops);
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getOperator() {
    return operator;
  }

  public void setOperator(int operator) {
    this.operator = operator;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

  public String getTextColor() {
    return textColor;
  }

  public void setTextColor(String textColor) {
    this.textColor = textColor;
  }

  public ArrayList<BusStopLineStop> getStops() {
    return stops;
  }

  public void setStops(ArrayList<BusStopLineStop> stops) {
    this.stops = stops;
  }

  /**
   * Every stop's position must be set, because its JSON object is the base onto which the stop's
   * id, name and description are added.
   */
  private JsonArray getBusStopLines () {
    // Each stop in the flat form that BusStopLineStop.fromJson reads.
    JsonArray entries = new JsonArray();
    for (BusStopLineStop stop : getStops()) {
      JsonObject entry = stop.getPosition().toJson();
      entry.addProperty("id", stop.getId());
      entry.addProperty("name", stop.getName());
      // A null description is left out rather than written as JSON null.
      if (stop.getDescription() != null) entry.addProperty("description", stop.getDescription());
      entries.add(entry);
    }
    return entries;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  /**
   * Key names differ from field names: bgColor is written as color_bg, textColor as color_txt and
   * the stops as entries.
   */
  public JsonObject toJson() {
    JsonObject object = new JsonObject();
    object.addProperty("id", getId());
    object.addProperty("operator", getOperator());
    object.addProperty("type", getType());
    object.addProperty("name", getName());
    object.addProperty("color_bg", getBgColor());
    object.addProperty("color_txt", getTextColor());
    object.addProperty("status", getStatus());
    object.add("entries", getBusStopLines());
    return object;
  }

  /**
   * Every key must be present with a non-null value, because each is read with get and then getAs.
   * A missing or null entry makes the call throw instead of leaving a default.
   */
  public static BusStopLine fromJson(JsonObject object) {
    BusStopLine line = new BusStopLine();
    line.setId(object.get("id").getAsInt());
    line.setOperator(object.get("operator").getAsInt());
    line.setType(object.get("type").getAsString());
    line.setName(object.get("name").getAsString());
    line.setBgColor(object.get("color_bg").getAsString());
    line.setTextColor(object.get("color_txt").getAsString());
    line.setStatus(object.get("status").getAsString());
    line.setStops(BusStopLineStop.fromJsonArray(object.get("entries").getAsJsonArray()));
    return line;
  }


}
