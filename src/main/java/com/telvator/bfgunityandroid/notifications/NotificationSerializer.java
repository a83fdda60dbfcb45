/*
 * Turns a notification into a JSON envelope holding its name and its payload serialized by Gson,
 * base64-encoding the payload JSON when the name matches the receipt notification.
 */
package com.telvator.bfgunityandroid.notifications;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

public class NotificationSerializer
{
  public static String notificationToJson(NSNotification notification)
  {
    // A null notification yields null rather than an envelope.
    if (notification == null) {
      return null;
    }
    String name = notification.getName();
    Object object = notification.getObject();
    Object arg = object;
    // A null payload becomes an empty string, so the envelope carries "arg":"" instead of null.
    if (object == null) {
      arg = "";
    }
    return notificationArgsToJson(name, arg);
  }
  
  private static String notificationArgsToJson(String name, Object arg)
  {
    // HTML escaping is off, so characters like < and = stay literal.
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    String json;
    if (!(gson instanceof Gson)) {
      json = gson.toJson(arg);
    } else {
      json = GsonInstrumentation.toJson((Gson)gson, arg);
    }
    // Receipt payloads are sent as a base64-encoded JSON string
    if (name.equalsIgnoreCase("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT")) {
      json = base64Encode(json);
    }
    // For example, name X with an empty-string payload gives {"name":"X", "arg":""}.
    return "{\"name\":\"" + name + "\", \"arg\":" + json + "}";
  }
  
  private static String base64Encode(String value)
  {
    // Quoting the base64 text makes it a JSON string value inside the envelope.
    return "\"" + Base64.encodeToString(value.getBytes(), 26) + "\"";
  }
}
