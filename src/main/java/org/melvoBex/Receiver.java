/*
 * Polls servers for nearby pilot positions and weather-station readings around the current map
 * center, and shows them as markers on an osmdroid map. The constructor reads the map center and
 * then arms two Handler loops: one runs every minute and launches updateTask (plus
 * leonardoRequests when LT24 is enabled), and the other runs every ten minutes and launches
 * updateBaliseTask. The background tasks send POST or GET requests and parse the JSON replies into
 * customItem or BaliseItem entries. These are stored in concurrent maps, and onPostExecute
 * rebuilds the single SitesOverlay from those maps on the UI thread. The maps and the
 * latitude/longitude/degree fields are shared between the UI thread and the AsyncTask workers.
 */
package org.melvoBex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class Receiver {

  /**
   * Own-server pilots keyed by the JSON "cle" value; entries are mutated in place on each poll and
   * nothing in this class ever removes them.
   */
  public ConcurrentHashMap<String, customItem> listeItem = new ConcurrentHashMap<String, customItem>();
  /**
   * Stations keyed by the JSON "id"; `collection` is a live view of its values.
   */
  public ConcurrentHashMap<Integer,BaliseItem> listeBalises = new ConcurrentHashMap<Integer, BaliseItem>();
  /**
   * LT24 pilots keyed by username, filled only by leonardoRequests.
   */
  public ConcurrentHashMap<String, customItem> listeItemLeo = new ConcurrentHashMap<String, customItem>();
  /**
   * Assigned once in the constructor from values(), so it reflects later puts without being
   * reassigned.
   */
  public  Collection<BaliseItem> collection;
  /**
   * Map-center coordinates in degrees, written by updatePosition and sent as the "lat"/"lng" form
   * parameters.
   */
  private double latitude=0.0;
  private double longitude=0.0;
  /**
   * Becomes the visible longitude span in degrees after updatePosition; 1.0 is used only until the
   * first call.
   */
  private double degree=1.0;
  /**
   * Separate handlers let stopUpdate and stopUpdateBalises each clear only their own loop.
   */
  private Handler handler = new Handler();
  private Handler handlerBalises = new Handler();
  /**
   * Base sprite width in pixels before the altitude or speed scale factor is applied.
   */
  static int SPRITE_SIZE_MIN = 50;
    /**
     * Gains one point per updatePosition call, so it traces the history of the map center at each
     * poll.
     */
    public PathOverlay myPath;
    private final ApplicationContext _context;

  /**
   * The activity must be a MainActivity or the cast throws. _activity, _context and myPath must be
   * set before updatePosition runs, because it reads the map view and appends to myPath.
   */
  public Receiver (Activity activity, ApplicationContext context) {
    _activity = (MainActivity) activity;
    _context = context;
    collection = listeBalises.values();
    myPath = new PathOverlay(Color.BLUE, _context);
        updatePosition();
        startUpdate();
    startUpdateBalises();
      Log.i("melvobex", "Receiver constructor");
  }

  /**
   * The first run happens after 500 ms; the runnable then reposts itself, so each extra call
   * starts another chain.
   */
  public void startUpdate() {
    handler.postDelayed(updateRunnable, 500);
  }

  public void stopUpdate() {
    // A null token removes every pending callback and message on this handler, which ends the
    // loop.
    handler.removeCallbacksAndMessages(null);
  }

  public void startUpdateBalises() {
    handlerBalises.postDelayed(updateBaliseRunnable, 500);
  }

  public void stopUpdateBalises() {
    handlerBalises.removeCallbacksAndMessages(null);
  }

  /**
   * Tasks are launched only when state is -2 or 0, but the runnable always reschedules itself
   * 60000 ms later, so the loop keeps going through the other states until stopUpdate is called.
   */
  public Runnable updateRunnable = new Runnable()
  {
    public void run()
    {
        Log.d("melvobex", "updateRunnable");
        updateTask tache = new updateTask();
        if (_context.state == -2 || _context.state == 0) {
          tache.execute();
          if (_context.useLT24) {
            leonardoRequests tacheLeo = new leonardoRequests();
            tacheLeo.execute();
          }
        }
        handler.postDelayed(this, 60000);
          Log.i("melvobex", "receiver.updateRunnable");
    }
  };

  /**
   * Runs only when displayBalises is set and state is allowed; it reschedules every 600000 ms (ten
   * minutes) either way.
   */
  public Runnable updateBaliseRunnable = new Runnable()
  {
    public void run()
    {
      if(_context.displayBalises) {
        updateBaliseTask tache = new updateBaliseTask();
        if (_context.state == -2 || _context.state == 0) {
          tache.execute();
        }
      }
      handlerBalises.postDelayed(this, 600000);
    }
  };

  /**
   * dr must be a BitmapDrawable. The scale is altitude/4000 + 1.5, and the height keeps the
   * bitmap's aspect ratio. Example: altitude 2000 gives scale 2.0, so the width is 100 px, and a
   * bitmap twice as tall as wide comes out 200 px high. An altitude at or below -6000 yields a
   * width of 0 or less, which Bitmap.createScaledBitmap rejects.
   */
  public static Drawable scaleDrawable(Drawable dr, float altitude) {
    Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
    float scale = (float) (altitude / 4000.0f + 1.5);
    float rapport = (float) bitmap.getHeight() / (float) bitmap.getWidth();
    return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, (int) (SPRITE_SIZE_MIN * scale), (int) (SPRITE_SIZE_MIN * rapport * scale), true));
  }

  /**
   * The scale is speed/50 + 1; for example, speed 25 gives 1.5, so the sprite is 75 px wide. The
   * rescaled bitmap is copied as a mutable ARGB_8888 bitmap and erased so that it gives a
   * transparent canvas of the same size. The sprite is then drawn rotated by angle degrees about
   * the center. The canvas is not enlarged, so any corners rotated outside it are clipped.
   */
  public Drawable scaleAngleDrawable(Drawable dr, float vitesse, float angle) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
    float scale = vitesse / 50.0f + 1;
    float rapport = (float) bitmap.getHeight() / (float) bitmap.getWidth();
    Bitmap bitmapRescaled = Bitmap.createScaledBitmap(bitmap, (int) (SPRITE_SIZE_MIN * scale), (int) (SPRITE_SIZE_MIN * rapport * scale), true);
    Bitmap canvasBitmap = bitmapRescaled.copy(Bitmap.Config.ARGB_8888, true);
    canvasBitmap.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(canvasBitmap);
    Matrix rotateMatrix = new Matrix();
    rotateMatrix.setRotate(angle, canvas.getWidth() / 2, canvas.getHeight() / 2);
    canvas.drawBitmap(bitmapRescaled, rotateMatrix, paint);
    return new BitmapDrawable(canvasBitmap);
  }

  public void setLatitude(double lat) {
    latitude = lat;
  }

  public void setLongitude(double lon) {
    longitude = lon;
  }

  public void setDegree(double deg) {
    degree = deg;
  }

  /**
   * Fetches own-server pilots around the map center and merges them into listeItem.
   */
  private class updateTask extends AsyncTask<Void, Void, Void> {

    protected Void doInBackground(Void ... arg) {
      // Skips the request when state is -3 or -1, or when paused, even though the runnable has
      // already filtered by state.
      if((_context.state!=-3)&&(_context.state!=-1)) {
          if (!_context.pause) {
        // Refreshes the center and span first, so the request describes the current view.
        updatePosition();
              ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
              nameValuePairs.add(new BasicNameValuePair("lng", ""+longitude));
              nameValuePairs.add(new BasicNameValuePair("lat", ""+latitude));
              nameValuePairs.add(new BasicNameValuePair("degree", ""+degree));
              // This overload returns "" on any failure, never null, so the empty check below is
              // enough to skip parsing.
              String result = getInformations(_context.API+_context.API_GET, nameValuePairs);
              if (!result.equals("")) {
                    String cle;
                    try {
                        JSONArray jArray = new JSONArray(result);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            cle = json_data.getString("cle");
                            double altitude = json_data.getDouble("altitude");
                            customItem item;
                            Drawable dd;
                            // Existing items keep the drawable chosen when they were created
                            // (item.id) and are only rescaled for the new altitude, so a changed
                            // "action" does not change their icon.
                            if (listeItem.containsKey(cle)) {
                                item = listeItem.get(cle);
                                Drawable d = _activity.getResources().getDrawable(item.id);
                                dd = scaleDrawable(d, (float)altitude);
                                  item.setMarker(dd);
                            }
                            else {
                                // Only new items pick their icon from the JSON "action" value.
                                int id = BaseItem.getDrawableId(json_data.getInt("action"), true);
                                Drawable d = _activity.getResources().getDrawable(id);
                                dd = scaleDrawable(d, (float)altitude);
                                item = new customItem(
                                        json_data.getString("nickname"),
                                        json_data.getDouble("altitude") + " m",
                                        new GeoPoint(json_data.getDouble("latitude"), json_data.getDouble("longitude")),
                                        dd);
                                item.setId(id);
                            }
                            // Every field is overwritten on each poll, whether the item is new or
                            // already known.
                            item.cle = cle;
                            item.nickname = json_data.getString("nickname");
                            item.latitude = json_data.getDouble("latitude");
                            item.longitude = json_data.getDouble("longitude");
                            item.altitude = (int) json_data.getDouble("altitude");
                            Log.w("melvobex","altitude: "+item.altitude+" m");
                            item.speed = json_data.getDouble("speed");
                            item.action = json_data.getInt("action");
                            item.club = json_data.getString("groupe");
                            Log.d("receiver", item.club);
                            // Known keys are already in the map and have been mutated in place;
                            // only new ones need a put.
                            if (!listeItem.containsKey(cle)) {
                                listeItem.put(cle, item);
                            }
                        }
                    }
                    catch(JSONException e){
                        Log.e("log_tag", "Error parsing data "+e.toString());
                    }
                }
          }
      }
      return null;
    }

    /**
     * Runs on the UI thread, where the overlay can be rebuilt and the map redrawn.
     */
    protected void onPostExecute(Void result) {
      afficheIcones();
        _activity.mOsmv.invalidate();
    }
  }

  private class updateBaliseTask extends AsyncTask<Void, Void, Void> {

    protected Void doInBackground(Void ... arg) {
      // A pending reload flag forces the fetch even when state or pause would block it. The flag
      // is cleared before the request, so a failed request is not retried until something sets it
      // again.
      if (((_context.state!=-3)&&(_context.state!=-1)&&!_context.pause)||(_context.rechargementBalisesNecessaire)) {
        if(_context.displayBalises) {
          _context.rechargementBalisesNecessaire=false;
          updatePosition();
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("lng", ""+longitude));
            nameValuePairs.add(new BasicNameValuePair("lat", ""+latitude));
            // The span is fixed at "180" here instead of the visible span that pilot requests
            // send.
            nameValuePairs.add(new BasicNameValuePair("degree", "180"));
            Log.d("melvobex", "updateBalise");
            String result = getInformations(_context.API+_context.API_GET_BALISES, nameValuePairs);
            Log.d("melvobex: balises", result);
            if (!result.equals("")) {
                  int id;
                  try {
                      JSONArray jArray = new JSONArray(result);
                      for (int i = 0; i < jArray.length(); i++) {
                          JSONObject json_data = jArray.getJSONObject(i);
                          id = json_data.getInt("id");
                          // A fresh resource drawable is loaded for each entry, so scaling and
                          // rotation always start from the unmodified image.
                          Drawable d = _activity.getResources().getDrawable(R.drawable.balise);
                          BaliseItem item;
                          if (listeBalises.containsKey(id)) {
                              item = listeBalises.get(id);
                              item.vitesseMaxi = json_data.getDouble("vitesseMaxi");
                              item.vitesseMoyenne = json_data.getInt("vitesseMoyenne");
                              item.directionMaxi = json_data.getDouble("directionMaxi");
                              item.directionMoyenne = json_data.getInt("directionMoyenne");
                              item.temperature = json_data.getInt("temperature");
                              // The rotation is 90 plus the average direction; for example,
                              // direction 0 draws the sprite turned 90 degrees.
                              d = scaleAngleDrawable(d, (float)json_data.getDouble("vitesseMoyenne"), 90.f+item.directionMoyenne);
                              item.setMarker(d);
                          }
                          else {
                              d = scaleAngleDrawable(d, json_data.getInt("vitesseMoyenne"), 90.f+(float)json_data.getDouble("directionMoyenne"));
                              item = new BaliseItem(
                                      json_data.getString("nom"),
                                      "Vent maxi: "+ json_data.getDouble("vitesseMaxi"),
                                      new GeoPoint(json_data.getDouble("latitude"), json_data.getDouble("longitude")),
                                      d);
                            item.nickname = json_data.getString("nom");
                            item.latitude = json_data.getDouble("latitude");
                            item.longitude = json_data.getDouble("longitude");
                            item.altitude = json_data.getDouble("altitude");
                            item.vitesseMaxi = json_data.getDouble("vitesseMaxi");
                            item.vitesseMoyenne = json_data.getDouble("vitesseMoyenne");
                            item.directionMaxi = json_data.getDouble("directionMaxi");
                            item.directionMoyenne = json_data.getInt("directionMoyenne");
                            item.temperature = json_data.getInt("temperature");
                            item.id = id;
                            // Only new stations are put; known ones were updated in place above.
                            listeBalises.put(item.id, item);
                          }
                      }
                  }
                  catch(JSONException e){
                      Log.e("log_tag", "Error parsing data "+e.toString());
                  }
              }
            }
          }
      return null;
    }

    protected void onPostExecute(Void result) {
      Log.d("melvobex","updated balises");
    }
  }

  /**
   * Queries LiveTrack24 with a challenge-and-answer scheme. Each task instance starts with fresh
   * state (next_question "-1", reLogin true), and each response updates that state for the next
   * request.
   */
  public class leonardoRequests extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "LEO melvobex";
    private static final String LEO_API_SECRET = "YOUR_LEO_API_SECRET"; // TODO mettre ici la clef secrète de Leo
    private static final String HASH_ALGORITHM = "HmacSHA256";
    private static final String LEO_API_KEY = "YOUR_LEO_API_KEY"; // TODO mettre ici la clef API de Leo


    /**
     * The bytes are read as a positive BigInteger and zero-padded to two hex digits per byte, so a
     * 32-byte HMAC always gives 64 characters, including leading zero bytes.
     */
    public String toHex(byte[] tab)
    {
      BigInteger bi = new BigInteger(1, tab);
      return String.format("%0" + (tab.length << 1) + "x", bi);
    }

    /**
     * Computes an HMAC-SHA256 of data and returns the first 16 hex characters.
     */
    private String encode(String key, String data) {
      String encoded="-1";
      try {
        Mac sha256_HMAC = Mac.getInstance(HASH_ALGORITHM);
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
        sha256_HMAC.init(secret_key);
        encoded = toHex(sha256_HMAC.doFinal(data.getBytes()));
        Log.d("melvobex", "data: " + data +" -> string encoded: "+encoded);
      } catch (InvalidKeyException e) {
      } catch (NoSuchAlgorithmException e) {
      }
      return encoded.substring(0,16);
    }


    /**
     * Returns the first 16 hex characters (the first 8 bytes) of the HMAC-SHA256 of text, or null
     * when the algorithm or key is rejected.
     */
    public String hashMac(String secretKey, String text) {
      try {
        SecretKeySpec sk = new SecretKeySpec(secretKey.getBytes(), HASH_ALGORITHM);
        Mac mac = Mac.getInstance(sk.getAlgorithm());
        mac.init(sk);
        final byte[] hmac = mac.doFinal(text.getBytes());
        Log.d("melvobex", "data: " + text + " -> string encoded: " + toHex(hmac));
        return toHex(hmac).substring(0, 16);
      } catch (NoSuchAlgorithmException e1) {
        Log.e("melvobex","NoSuch Algorithm");
      } catch (InvalidKeyException e) {
        Log.e("melvobex","Invalid Key Exception");
      }
      return null;
    }

      /**
       * Maps an LT24 activity code to the action number used by BaseItem.getDrawableId; any
       * unlisted code maps to 0.
       */
      private int leoActivityToAction(int activity){
      int action;
      switch(activity){
        case 1: action = 1;break;
        case 2: action = 2;break;
        case 4: action = 2;break;
        case 8: action = 3;break;
        case 16: action = 1;break;
        case 32: action = 60; break;
        case 64: action = 7; break;
        case 128: action = 4; break;
        case 16385: action = 20; break;
        case 16386: action = 32; break;
        case 16388: action = 21; break;
        case 16400: action = 20; break;
        case 16401: action = 21; break;
        case 16402: action = 22; break;
        case 16403: action = 62; break;
        case 16500: action = 0; break;
        case 16501: action = 0; break;
        case 16502: action = 26; break;
        case 16600: action = 44; break;
        case 16601: action = 41; break;
        case 16602: action = 41; break;
        case 17100: action = 24; break;
        case 17101: action = 24; break;
        default: action = 0; break;
      }
      return action;
    }


    /**
     * Holds the last "qwe" challenge received; the next request's answer is computed from it.
     */
    private String next_question = "-1";
    /**
     * Set when a response carries "newqwe"; innerLiveTrack24 then retries once, and the next
     * request also sends the device id and token.
     */
    private boolean newqwe = false; // pass first login
    /**
     * Set when a response carries "reLogin"; it starts true, so the first call of each task is
     * followed by a login attempt unless the reply clears it.
     */
    private boolean reLogin = true; // changed when invalid session

    /**
     * Makes the call once. If reLogin is still set, it logs in with URI-encoded credentials, which
     * also sends the device id and token. After a login that succeeds, or that returns null, it
     * repeats the original call. The result may be null.
     */
    public JSONObject callLiveTrack24(String subURL) {

      JSONObject result = innerLiveTrack24(subURL, false);
      if(reLogin){
        //try to re-login
        result = innerLiveTrack24("login/username/"+Uri.encode(_context.LT24_username)+"/pass/"+Uri.encode(_context.LT24_password), true);
        if (result==null || !reLogin){//success
          result = innerLiveTrack24(subURL, false); // retries call
        } else {
          Log.d("melvobex", "you need to enter LT24 login credentials");
        }
      }
      return result;
    }

    private double longitude,latitude,radius;

    /**
     * The answer depends on next_question from the previous response, so requests must go through
     * one task instance in order.
     */
    String otpReply() {
      // appends the API key and the answer to the current OTP question
      return "/ak/" + LEO_API_KEY + "/vc/" + hashMac(LEO_API_SECRET, next_question);
    }

    /**
     * Clears the connection-error flag, then calls once. A "newqwe" reply has already stored the
     * new challenge, so one retry answers it. A second "newqwe" sets the error flag and returns
     * null.
     */
    private JSONObject innerLiveTrack24(String subURL, boolean isReLogin){
      //actually do the call, passing the OTP if needed
      String url = _context.LT24_API + subURL; // version 2
      _context.LT24_connectionerror = false;
      JSONObject result = otpLiveTrack24(url,isReLogin);
      if(result!=null && newqwe){
        // fail - try again
        result = otpLiveTrack24(url,isReLogin);
        if(result!=null && newqwe){
          Log.d("melvobex", "Error: could not pass the LT24 OTP");
          _context.LT24_connectionerror = true;
          result = null;
        }
      }
      return result;
    }

    /**
     * The device id and token are added only for logins or after a "newqwe" reply. A parsed reply
     * stores "ut" in _context, replaces next_question, and resets both flags to whether their keys
     * were present. A parse failure returns null and leaves the flags as they were.
     */
    private JSONObject otpLiveTrack24(String url, boolean isReLogin) {
      url +=otpReply();
      Log.d("melvobex","otpLT24");
      // The password segment is masked before logging.
      Log.d("melvobex", "url= "+url.replaceAll("/pass/[^/]*", "/pass/***"));
      String result=null;
      if(isReLogin||newqwe)
        result = getInformations(url+"/di/"+_context.LT24_DeviceID +"/ut/"+_context.LT24_ut);
      else
        result = getInformations(url);

      // getInformations(String) returns null on any network or read error.
      if (result==null) { // http error
        return null;
      }

      Log.d("melvobex","result:"+result);
      JSONObject jsonObj = null;
      try {
        jsonObj = new JSONObject(result);

        if (jsonObj.has("ut")) {
          _context.LT24_ut = jsonObj.getString("ut");
        }

        if (jsonObj.has("qwe")) {
          next_question=jsonObj.getString("qwe");
        }

        if (jsonObj.has("newqwe")) {
          newqwe = true;
        }
        else
          newqwe = false;

        if (jsonObj.has("reLogin")) {
          reLogin = true;
        }
        else
          reLogin = false;

      } catch (JSONException e) {
        e.printStackTrace();
        jsonObj = null;
      }
      return jsonObj;
    }

    @Override
    protected Void doInBackground(Void ... arg) {
      String subURL; JSONObject jsonObj;
      // method: explore
      subURL="30/lat/36/lon/-4/radius/100000/ago/10000/limit/500";

      jsonObj = callLiveTrack24(subURL);

      if(jsonObj!=null)
        try {
          JSONArray jArray = jsonObj.getJSONArray("userlist");
          for (int i=0; i<jArray.length(); i++) {
            JSONObject json_data = jArray.getJSONObject(i);
            int action = leoActivityToAction(json_data.getInt("activity"));
            int id = BaseItem.getDrawableId(action, true);
            double altitude = json_data.getDouble("alt");
            String userName = json_data.getString("username");
            customItem item;
            // Known LT24 users keep their first drawable; later polls update only the fields
            // below, not the icon.
            if (listeItemLeo.containsKey(userName)) {
              item = listeItemLeo.get(userName);
            }
            else {
              Drawable d = _activity.getResources().getDrawable(id);
              Drawable dd = scaleDrawable(d, (float)altitude);
              item = new customItem(
                  userName,
                  json_data.getDouble("alt") + " m",
                  new GeoPoint(json_data.getDouble("lat"), json_data.getDouble("lon")),
                  dd);
              item.setMarker(dd);
              item.setId(id);
            }
            item.cle = json_data.getString("username");
            item.nickname = item.cle;
            item.latitude = json_data.getDouble("lat");
            item.longitude = json_data.getDouble("lon");
            item.altitude = (int)json_data.getDouble("alt");
            item.action = action;

            Log.d("receiver", "LT24 user add:" + item.nickname);
            // nickname equals the username, so this replaces the entry under the same key each
            // poll.
            listeItemLeo.put(item.nickname, item);
          }//end for
        }
        catch(JSONException e){
          Log.e("log_tag", "Error parsing data "+e.toString());
        }
      return null;
    }

    /**
     * afficheIcones also invalidates the map, so no separate redraw is needed here.
     */
    protected void onPostExecute(Void result) {
      // show all icons
      afficheIcones();
    }


    /**
     * Shifts each character by the numeric value of the key character at i mod key.length(). The
     * shift is added at key position 0 or when the previous key character's code is odd, and
     * subtracted otherwise. Each result is appended as unpadded hex; for example, plain "A" with
     * key "5" gives 65+5=70, which is "46". An empty key throws ArithmeticException.
     */
    public String encryptWithApiKey (String plain, String key) {
      String fin = "";
      int N = plain.length();
      for (int i=0; i<N; i++) {
        int charcode = plain.charAt(i);
        int keypos = i % key.length();
        int sign;
        if ( keypos > 0) {
          if (key.charAt(keypos - 1) % 2 != 0) sign = 1; else sign = -1;
        }
        else sign=1;
          charcode += Character.getNumericValue(key.charAt(keypos)) * sign;
          String encryptedHex = Integer.toHexString(charcode);
          fin += encryptedHex;
      }
      return fin;
    }


    /**
     * GET with 5-second connect and read timeouts; returns the body with "\n" after every line, or
     * null on any failure, unlike the POST overload, which returns "".
     */
    public String getInformations(String url){
      Log.d("melvobex", "getInformations: "+url.replaceAll("/pass/[^/]*", "/pass/***"));

      String result = "";
      InputStream is = null;
      try{
        HttpGet httpget = new HttpGet(url);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();
        is = entity.getContent();
      }
      catch(Exception e){
        Log.d("log_tag", "receiver.update: Error in http connection "+e.toString());
        return null;
      }
      //convert response to string
      try{
        // The body is decoded with the charset configured in _context.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET),
            256);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
          while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
          }
        } finally {
          is.close();
        }
        result= sb.toString();
      }
      catch(Exception e){
        Log.d("log_tag", "Receiver: Error converting result: "+result);
        return null;
      }

      Log.d("log_receiver", result);
      return result;
    }

  }

  /**
   * Cached for the whole process; a failed fetch leaves it null, so the next call tries again.
   */
  public static String lastVersion=null;

  private MainActivity _activity;

    /**
     * Blocking network call with no timeouts set, so it must run off the main thread.
     */
    public static String getLastVersion() {
    if (lastVersion == null) {
      try {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(ApplicationContext.API_GET_VERSION);
        HttpResponse response = httpclient.execute(httpget);
        lastVersion = EntityUtils.toString(response.getEntity());
      } catch (Exception e) {
        Log.e("log_tag", "receiver.update: Error in http connection " + e.toString());
        return null;
      }
    }
    return lastVersion;
  }

  /**
   * Reads only the first line and parses it as an int. It returns 0 on any network error, an empty
   * body (readLine returns null and parseInt throws) or non-numeric text.
   */
  public int getNumberOfGliders() {
    String result = "";
    InputStream is = null;
    int gliders = 0;
    try{
      HttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet(_context.API+_context.API_GET_NUMBER);
      HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();
      is = entity.getContent();
    }
    catch(Exception e){
      Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
      return gliders;
    }
    try{
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET), 256);
      try {
        result = reader.readLine();
      } finally {
        is.close();
      }
      gliders = Integer.parseInt(result);
    }
    catch(Exception e){
      Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
      return gliders;
    }
    return gliders;
  }

  /**
   * Sends the pairs as a form-encoded POST. It returns "" on connection failure, and also on a
   * read failure because result is assigned only after the loop. Each line, including the last,
   * gets a trailing "\n".
   */
  public String getInformations(String api, ArrayList<NameValuePair> nameValuePairs){
    String result = "";
    InputStream is = null;
    try{
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(api);
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      HttpResponse response = httpclient.execute(httppost);
      HttpEntity entity = response.getEntity();
      is = entity.getContent();
    }
    catch(Exception e){
      Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
      return result;
    }
    try{
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET), 256);
      StringBuilder sb = new StringBuilder();
      String line = null;
      try {
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
      } finally {
        is.close();
      }
      result= sb.toString();
    }
    catch(Exception e){
      Log.e("log_tag", "Receiver: Error converting result: "+result);
    }
      Log.w("log_receiver", result);
    return result;
  }

  /**
   * Created lazily by the first afficheIcones call and then reused.
   */
  public SitesOverlay _sitesOverlay;

    /**
     * Must run on the UI thread. It empties the overlay and re-adds every item: own-server pilots
     * pass when filterGroup is off or their club equals _context.club, and LT24 and station items
     * are added only while their feature flags are set.
     */
    private void afficheIcones() {
    if (_sitesOverlay==null) {
      _sitesOverlay = new SitesOverlay(_activity,
          _activity.mResourceProxy, new ArrayList<OverlayItem>());
      _activity.mOsmv.getOverlays().add(_sitesOverlay);
    }
    _sitesOverlay.removeAllItems();
    for (customItem item : listeItem.values()) {
        // Logs under the item's club as the tag whether it matches the configured club.
        Log.d(item.club, "" + item.club.equals(_context.club));
        if ((_context.filterGroup && item.club.equals(_context.club))||(!_context.filterGroup)){
            _sitesOverlay.addItem(item);
        }
    }
    if(_context.useLT24)
      for (customItem item : listeItemLeo.values()) {
        _sitesOverlay.addItem(item);
      }
      if(_context.displayBalises)
        for (BaliseItem item : collection) {
          _sitesOverlay.addItem(item);
        }
      _activity.mOsmv.invalidate();
    }

  /**
   * Converts microdegree integers to degrees; for example, 45123456 becomes 45.123456. The span
   * becomes degree, and every call appends the center to myPath.
   */
  public void updatePosition() {
    IGeoPoint center = _activity.mOsmv.getMapCenter();
    setLatitude(center.getLatitudeE6() / 1e6);
    setLongitude(center.getLongitudeE6() / 1e6);
    setDegree(_activity.mOsmv.getLongitudeSpan() / 1e6);
      myPath.addPoint(center);
  }


}
