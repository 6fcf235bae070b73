/*
 * Reports app errors and registers the push token with the server, both through GET requests built
 * on the general domain. CheckToken skips tokens already confirmed; otherwise an instance holding
 * the context and token becomes the request's Delegate, and ProcessFinish either stores the token
 * once the server echoes it back or schedules another CheckToken after an exponential delay.
 */
package galvatro.box;

import android.content.Context;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Utils implements AsyncResponse {

  static Boolean IsAppLive = false;

  /**
   * Returns null unchanged for null input, and the raw string if UTF-8 encoding throws.
   */
  static String ToUrl(String url) {
    String urlEncoded = url;
    try {
      if (null != url) {
        urlEncoded = URLEncoder.encode(url, "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      // Do nothing
    }
    return urlEncoded;
  }

  static String LastUrlLoaded;


  static void SendErrorToServer(Exception e, Context context) {
    SendErrorToServer(e.toString(), context);
  }

  static void SendErrorToServer(String error, Context context) {
    new HttpClient().execute(AppSettings.GetGeneralDomain(context) + "/handlers/mobileapperror.ashx?e=" + ToUrl(error), context,true);
  }

  /**
   * Identification headers taken from the app id, the app guid and the IdFireBase string resource.
   */
  static HashMap<String, String> GetMapHeaders(Context context) {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("tri", AppSettings.GetAppId(context));
    headers.put("trg", AppSettings.GetAppGuid(context));
    headers.put("trf", context.getString(R.string.IdFireBase));
    return headers;
  }

  static private String _sharedPreferencesCurrentToken = "CToken";
  /**
   * Consecutive failed confirmations, shared by every instance; it sets the retry delay and
   * returns to zero on success.
   */
  static private int ServerTokenErrors = 0;

  static void HandlerNewToken(Context context, String token) {
    CheckToken(context, token);
  }

  static void CheckToken(Context context, String token) {
    String currentToken = GetServerOkToken(context);
    // Null, empty, or already-confirmed tokens need no server call.
    if (token == null || token.isEmpty() || token.equals(currentToken))
    {
      return;
    }
    String tokenUrl = AppSettings.GetGeneralDomain(context) + "/handlers/mobileapptoken.ashx?t=" + ToUrl(token);
    HttpClient serverClient = new HttpClient();
    serverClient.Delegate = new Utils(context, token);
    serverClient.execute(tokenUrl, context, false);
  }

  static private String GetServerOkToken(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(_sharedPreferencesCurrentToken, null);
  }

  static private void SetServerOkToken(Context context, String token) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(_sharedPreferencesCurrentToken, token).apply();
  }

  @Override
  public void ProcessFinish(String result) {
    // The server confirms by replying with exactly the token sent; any other result, null
    // included, counts as a failure.
    if (_token != null && _token.equals(result)) {
      SetServerOkToken(_context, _token);
      ServerTokenErrors = 0;
    } else {
      ServerTokenErrors++;
      // The delay doubles per consecutive failure: one failure gives 2000 ms, three give 8000 ms.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          CheckToken(_context, _token);
        }
      }, (int) Math.pow(2, ServerTokenErrors) * 1000);
    }
  }

  private Context _context;

  private Utils (Context context, String token) {
    _context = context;
    _token = token;
  }
  private String _token;
}
