/*
 * Holds one shared table that pairs data classes with mix-in types, and applies that table to any
 * ObjectMapper passed to configure. The mix-ins' Jackson annotations rename, hide and convert the
 * data classes' JSON properties. The table is filled once, by the private constructor, when the
 * singleton is created. Every mix-in implements BaseMixIn, which marks the local id, server id and
 * sync status accessors as ignored. The nested converters write dates as RFC 3339 text and read
 * them back, with a sentinel that stands for an empty date. They also carry a list of sample
 * images as a string holding JSON array text.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.text.format.Time;
import android.util.Pair;

import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.Activity;
import co.midalor.sdk.internal.dao.Device;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.Resources;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserApplication;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetActivitiesByQueryResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.internal.net.proxy.ApplicationProxy;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;

public class RaveJsonMixInRegistry {
  private static final String TAG = "JsonMixInRegistry";

  /**
   * Created eagerly when the class is initialised, so the registry is already complete whenever
   * instance() returns it.
   */
  private static RaveJsonMixInRegistry instance = new RaveJsonMixInRegistry();

  /**
   * A set of (target, mix-in) pairs. Pair equality compares both members, so adding the same pair
   * twice keeps one entry. A HashSet also gives no fixed iteration order in configure.
   */
  private Set<Pair<Class<?>, Class<? extends BaseMixIn>>> mRegistry =
      new HashSet<Pair<Class<?>, Class<? extends BaseMixIn>>>();

  private RaveJsonMixInRegistry() {
    initRegistry();
  }

  public static RaveJsonMixInRegistry instance() {
    return instance;
  }

  /**
   * Each pair goes into both the serialization config and the deserialization config, so the same
   * names and converters apply when writing JSON and when reading it. The same mapper can be
   * configured more than once, and each call adds the same pairs again.
   */
  public void configure(ObjectMapper mapper) {
    for (Pair<Class<?>, Class<? extends BaseMixIn>> r : mRegistry) {
      mapper.getSerializationConfig().addMixInAnnotations(r.first, r.second);
      mapper.getDeserializationConfig().addMixInAnnotations(r.first, r.second);
    }

    // Turned off so that JSON fields matching no mapped property are skipped instead of failing
    // the whole read.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  private void initRegistry() {
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(User.class, UserMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Gift.class, GiftMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(GiftRequest.class,
        GiftRequestMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Device.class, DeviceMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Achievement.class,
        AchievementMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Leaderboard.class,
        LeaderboardMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Score.class, ScoreMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(FacebookEntity.class,
        FacebookEntityMixIn.class));
    mRegistry
        .add(new Pair<Class<?>, Class<? extends BaseMixIn>>(ApplicationProxy.class, ApplicationMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Resources.class,ResourcesMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(GiftType.class,GiftTypeMixIn.class));
    mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(ContainerForGetActivitiesByQueryResponseEntity.class, ContainerForGetActivitiesByQueryResponseEntityMixIn.class));
  }

  ///////////////////////////// Mix In Classes ///////////////////////////////////

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static interface BaseMixIn {

    /**
     * The four accessors below carry JsonIgnore. They are declared here once, and every registered
     * mix-in implements this interface.
     */
    @JsonIgnore
    public Long getServerId();

    @JsonIgnore
    public void setServerId(Long serverId);

    @JsonIgnore
    public Long getId();

    @JsonIgnore
    public Integer getSyncStatus();
  }

  /**
   * Null properties are left out when writing. created_at is tied to the date-time converters, and
   * can_gift and can_request give snake_case names to the two flag accessors.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class GiftTypeMixIn extends GiftType implements BaseMixIn {
    @JsonProperty("created_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setCreateAt(java.util.Date createAt);

    @JsonProperty("created_at")
    @Override
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract java.util.Date getCreateAt();

    @JsonProperty("can_gift")
    public abstract void setCanGift(Boolean canGift);

    @JsonProperty("can_gift")
    public abstract Boolean getCanGift();

    @JsonProperty("can_request")
    public abstract void setCanRequest(Boolean canRequest);

    @JsonProperty("can_request")
    public abstract Boolean getCanRequest();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class UserMixIn extends User implements BaseMixIn {
    /**
     * These three related lists are kept out of User JSON entirely. The user object is therefore
     * written and read without its activities, achievements or applications.
     */
    @JsonIgnore
    public abstract List<Activity> getActivityList();

    @JsonIgnore
    public abstract List<Achievement> getAchievementList();

    @JsonIgnore
    public abstract List<UserApplication> getUserApplications();

    // Property names function declarations
    @JsonProperty("created_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setCreateAt(Date createAt);

    @JsonProperty("created_at")
    @Override
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getCreateAt();

    @JsonProperty("updated_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setUpdateAt(Date updateAt);

    @JsonProperty("updated_at")
    @Override
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getUpdateAt();

    @JsonProperty("display_name")
    public abstract void setDisplayName(String displayName);

    @JsonProperty("display_name")
    public abstract String getDisplayName();

    /**
     * Birthdate is read with the date-time parser but written by GGDateSerializer, which keeps
     * only the date. For example, a birthdate on 17 May 1990 is written as "1990-05-17", and that
     * text parses back through parse3339.
     */
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract void setBirthdate(Date birthdate);

    @JsonSerialize(using = GGDateSerializer.class)
    public abstract Date getBirthdate();

    @JsonProperty("third_party_id")
    public abstract void setThirdPartyId(String thirdPartyId);

    @JsonProperty("third_party_id")
    public abstract String getThirdPartyId();

    @JsonProperty("is_confirmed")
    public abstract void setIsConfirmed(Boolean isConfirmed);

    @JsonProperty("is_confirmed")
    public abstract Boolean getIsConfirmed();

    /**
     * Only the getter is named for has_password. Every other User property in this mix-in names
     * both its getter and its setter.
     */
    @JsonProperty("has_password")
    public abstract Boolean getIsHasPassword();

    @JsonProperty("profile_image_url")
    public abstract String getPImageUrl();

    @JsonProperty("profile_image_url")
    public abstract void setPImageUrl(String profileImageUrl);

    @JsonProperty("profile_image_source")
    public abstract String getPImageSource();

    @JsonProperty("profile_image_source")
    public abstract void setPImageSource(String profileImageSource);

    @JsonProperty("username_state")
    public abstract String getUsernameState();

    @JsonProperty("username_state")
    public abstract void setUsernameState(String usernameState);

    @JsonProperty("google_uid")
    public abstract String getGoogleUid();

    @JsonProperty("google_uid")
    public abstract void setGoogleUid(String googleUid);

    @JsonProperty("tw_uid")
    public abstract String getTwUid();

    @JsonProperty("tw_uid")
    public abstract void setTwUid(String twUid);

    @JsonProperty("source_game_id")
    public abstract String getSourceGameId();

    @JsonProperty("source_game_id")
    public abstract void setSourceGameId(String sourceId);

    @JsonProperty("source_publisher_id")
    public abstract String getSourcePublisherId();

    @JsonProperty("source_publisher_id")
    public abstract void setSourcePublisherId(String sourceId);

    @JsonProperty("fb_uid")
    public abstract String getFbUid();

    @JsonProperty("fb_uid")
    public abstract void setFbUid(String fbUid);

  }

  /**
   * created_at and time_sent use the date-time converters, and the type key travels as gift_key.
   * This mix-in has no NON_NULL rule, so null properties are still written.
   */
  private static abstract class GiftRequestMixIn extends GiftRequest implements BaseMixIn {
    // Property names function declarations
    @JsonProperty("created_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setCreateAt(Date createAt);

    @JsonProperty("created_at")
    @Override
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getCreateAt();

    @JsonProperty("time_sent")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setTimeSent(Date sentAt);

    @JsonProperty("time_sent")
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getTimeSent();

    @JsonProperty("gift_key")
    @Override
    public abstract String getTypeKey();

    @JsonProperty("gift_key")
    public abstract void setTypeKey(String typeKey);
  }

  /**
   * Same mapping as GiftRequestMixIn, applied to Gift: date-time converters on created_at and
   * time_sent, and the type key under gift_key.
   */
  private static abstract class GiftMixIn extends Gift implements BaseMixIn {
    // Property names function declarations
    @JsonProperty("created_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setCreateAt(Date createAt);

    @JsonProperty("created_at")
    @Override
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getCreateAt();

    @JsonProperty("time_sent")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setTimeSent(Date sentAt);

    @JsonProperty("time_sent")
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getTimeSent();

    @JsonProperty("gift_key")
    @Override
    public abstract String getTypeKey();

    @JsonProperty("gift_key")
    public abstract void setTypeKey(String typeKey);
  }

  /**
   * The salt and verifier accessors travel as srp_salt and srp_verifier, and null values are
   * omitted when writing a Device.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class DeviceMixIn extends Device implements BaseMixIn {
    // Property names function declarations
    @JsonProperty("srp_salt")
    @Override
    public abstract String getSalt();

    @JsonProperty("srp_salt")
    public abstract void setSalt(String salt);

    @JsonProperty("srp_verifier")
    @Override
    public abstract String getVerifier();

    @JsonProperty("srp_verifier")
    public abstract void setVerifier(String verifier);
  }

  /**
   * Maps the image URL accessors to image_url, and null properties are omitted when writing.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class AchievementMixIn extends Achievement implements BaseMixIn {
    // Property names function declarations
    @JsonProperty("image_url")
    @Override
    public abstract String getImageUrl();

    @JsonProperty("image_url")
    public abstract void setImageUrl(String imageUrl);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class LeaderboardMixIn extends Leaderboard implements BaseMixIn {
    /**
     * Only setters carry names here, so these five snake_case names are bound on the setter side,
     * the side used when reading JSON into a Leaderboard.
     */
    @JsonProperty("global_position")
    public abstract void setGlobalPosition(Integer position);

    @JsonProperty("is_asc")
    public abstract void setIsAsc(Boolean isAsc);

    @JsonProperty("latest_version")
    public abstract void setLatestVersion(Integer version);

    @JsonProperty("contacts_position")
    public abstract void setContactsPosition(Integer position);

    @JsonProperty("high_score")
    public abstract void setHighScore(Integer score);
  }

  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class ScoreMixIn extends Score implements BaseMixIn {

    /**
     * The nested user object is read into a User, and User is itself registered with UserMixIn in
     * this table.
     */
    @JsonProperty("user")
    public abstract void setUser(User user);
  }

  /**
   * received_at and refreshed_at go through the date-time converters in both directions. Null
   * values are not written.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class FacebookEntityMixIn extends FacebookEntity implements BaseMixIn {

    // Property names function declarations
    @JsonProperty("received_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setReceivedAt(Date receivedAt);

    @JsonProperty("received_at")
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getReceivedAt();

    @JsonProperty("refreshed_at")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setRefreshedAt(Date refreshedAt);

    @JsonProperty("refreshed_at")
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getRefreshedAt();

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class ApplicationMixIn extends ApplicationProxy implements BaseMixIn {

    // Property names function declarations
    @JsonProperty("facebook_object_id")
    public abstract String getFacebookObjectId();

    @JsonProperty("facebook_object_id")
    public abstract void setFacebookObjectId(String fbObjectId);

    /**
     * The twitter handle accessors are bound to the JSON name twitter_secret as written here.
     */
    @JsonProperty("twitter_secret")
    public abstract String getTwitterHandle();

    @JsonProperty("twitter_secret")
    public abstract void setTwitterHandle(String twitterHandle);

    @JsonProperty("image_url")
    public abstract String getImageUrl();

    @JsonProperty("image_url")
    public abstract void setImageUrl(String imageUrl);

    /**
     * The nested resources object is mapped through ResourcesMixIn, which is also in this table.
     */
    @JsonProperty("resources")
    public abstract Resources getResources();

    @JsonProperty("resources")
    public abstract void setResources(Resources resources);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class ResourcesMixIn extends Resources implements BaseMixIn {
    @JsonProperty("promo_image")
    @Override
    public abstract String getPromoImageUrl();

    @JsonProperty("promo_image")
    public abstract void setPromoImageUrl(String promoImageUrl);

    /**
     * sample_images is held as a string containing JSON array text. DataToStringDeserializer reads
     * it and JSONArraySerializer writes it raw, so ["a","b"] is stored as the text ["a","b"] and
     * is written back as a real array, not as a quoted string.
     */
    @JsonProperty("sample_images")
    @Override @JsonSerialize(using = JSONArraySerializer.class)
    public abstract String getSmapleImageUrls();

    @JsonDeserialize(using = DataToStringDeserializer.class)
    @JsonProperty("sample_images")
    public abstract void setSmapleImageUrls(String sampleImageUrls);
  }

  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private static abstract class ContainerForGetActivitiesByQueryResponseEntityMixIn
                                                                  extends
      ContainerForGetActivitiesByQueryResponseEntity implements
      BaseMixIn {
    /**
     * current_time uses the same date-time converters as the other entities' timestamps.
     */
    @JsonProperty("current_time")
    @JsonSerialize(using = GGDateTimeSerializer.class)
    public abstract void setCurrentTime(Date currentTime);

    @JsonProperty("current_time")
    @JsonDeserialize(using = GGDateTimeDeserialization.class)
    public abstract Date getCurrentTime();
  }

  private static final class GGDateSerializer extends JsonSerializer<Date> {

    /**
     * A single Time is reused by every call on this serializer instance, and each call overwrites
     * it.
     */
    private Time mTime = new Time();

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {

      mTime.set(value.getTime());

      // format3339(true) writes only the date part, YYYY-MM-DD, taken in the Time object's time
      // zone.
      jgen.writeString(mTime.format3339(true));
    }
  }

  private static final class GGDateTimeSerializer extends JsonSerializer<Date> {

    /**
     * Each serializer instance keeps one Time and reuses it, as GGDateSerializer does.
     */
    private Time mTime = new Time();

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {

      mTime.set(value.getTime());

      // format3339(false) writes the full date and time with its zone offset, so the server
      // receives the instant and not just the day.
      jgen.writeString(mTime.format3339(false));
    }
  }

  private static final class GGDateTimeDeserialization extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext context)
        throws IOException {

      // The text is read before parsing so that the sentinel date can be caught first. Any other
      // text is parsed as RFC 3339.
      String dateStr = jsonParser.getText();

      // "1900-01-01" is treated as an empty date
      if (dateStr != null && dateStr.equals("1900-01-01")) {
        return null;
      }

      // A fresh Time is made for each call. Its parsed fields are then converted to epoch
      // milliseconds for the returned Date.
      Time time = new Time();
      time.parse3339(jsonParser.getText());

      return new Date(time.toMillis(false));
    }
  }

  private final static class JSONArraySerializer extends JsonSerializer<String> {

    @Override public void serialize(String value, JsonGenerator jgen,
        SerializerProvider provider) throws IOException {

      // The string is written unquoted and unescaped, so it must already be valid JSON, for
      // example text built by DataToStringDeserializer.
      jgen.writeRawValue(value);
    }
  }

  private final static class DataToStringDeserializer extends JsonDeserializer<String> {

    @Override public String deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException {

      String value;
      // Starts from the token the parser is on for this property, then turns whatever shape it has
      // into a String.
      JsonToken current = jp.getCurrentToken();

      switch (current) {
        case START_ARRAY: {
          JSONArray jsonarray = new JSONArray();

          // Each element is stored by its text, so [1,2] becomes the string ["1","2"]. The loop
          // stops at the first END_ARRAY it meets.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            jsonarray.put(jp.getText());
          }
          value = jsonarray.toString();
          break;
        }
        case VALUE_STRING:
          value = jp.getText();
          break;
        case VALUE_NUMBER_INT:
          // Scalars become their text form: 7 gives "7", 1.5 gives "1.5", and true gives "true".
          value = Long.toString(jp.getLongValue());
          break;
        case VALUE_NUMBER_FLOAT:
          value = Double.toString(jp.getDoubleValue());
          break;
        case VALUE_TRUE:
        case VALUE_FALSE:

          value = Boolean.toString(jp.getBooleanValue());
          break;
        case VALUE_NULL:
          // A JSON null leaves the property null rather than the text "null".
          value = null;
          break;
        default:
          // Any other token, such as the start of an object, gives an empty string.
          value = "";
          break;
      }
      return value;
    }
  }
}
