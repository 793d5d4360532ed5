/*
 * Describes a callable service by id, title and phone number, converts it to and from Gson JSON
 * objects, and finds an icon drawable whose resource name is built from the title. The array form
 * of fromJson hands each element to the single-object form.
 */
package com.zenlanix.talibi.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.zenlanix.talibi.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class CallService implements Serializable {

  private int id;

  private String title;

  private String number;

  public JsonObject toJson () {
    final JsonObject object = new JsonObject();
    object.addProperty("id", getId());
    object.addProperty("title", getTitle());
    object.addProperty("number", getNumber());
    return object;
  }

  /**
   * Keeps the array's order; an empty array gives an empty list, and every element must be a JSON
   * object.
   */
  public static ArrayList<CallService> fromJson (JsonArray objects) {
    ArrayList<CallService> values = new ArrayList<>();

    for (int i = 0; i < objects.size(); i++) {
      CallService value = CallService.fromJson(objects.get(i).getAsJsonObject());
      values.add(value);

    }

    return values;
  }

  /**
   * The keys id, title and number must all be present and non-null, or reading them throws.
   */
  public static CallService fromJson (JsonObject object) {
    final CallService callService = new CallService();
    callService.setId(object.get("id").getAsInt());
    callService.setTitle(object.get("title").getAsString());
    callService.setNumber(object.get("number").getAsString());
    return callService;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  public void setId (int id) {
    this.id = id;
  }

  public int getId () {
    return id;
  }

  public void setTitle (String title) {
    this.title = title;
  }

  public String getTitle () {
    return title;
  }

  public void setNumber (String number) {
    this.number = number;
  }

  public String getNumber () {
    return number;
  }

  /**
   * Builds the resource name from the lowercased title, so a title of Police looks up
   * ic_police_service; getIdentifier returns 0 if no drawable has that name.
   */
  public Drawable getIcon() {
    Context context = App.instance();
    int resourceId = context.getResources()
            .getIdentifier(
                    "ic_" + getTitle().toLowerCase() + "_service",
                    "drawable",
                    App.instance().getPackageName()
            );
    return ContextCompat.getDrawable(App.instance(), resourceId);
  }
}
