/*
 * Runs one HTTP request off the main thread, either a GET or a form POST, with the app headers and
 * agent. It passes the body text, or an error string, to an optional AsyncResponse delegate on the
 * main thread. Callers pass the URL, a Context, a no-answer flag and, optionally, a POST body to
 * execute.
 */
package galvatro.box;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient extends AsyncTask<Object, Void, String> {
    AsyncResponse Delegate = null;

    @Override
    protected String doInBackground(Object... params) {
        // Expected params are a URL string, a Context, a Boolean no-answer flag and an optional
        // form body string. Any other count returns null without making a request.
        if (params.length == 3 || params.length == 4) {
            String mUrl = (String) params[0];
            Context mContext = (Context) params[1];
            Boolean mNotAnswer = (Boolean) params[2];
            String param = null;
            if (params.length > 3)
                param = (String) params[3];

            try {
                HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
                System.setProperty("http.agent", mContext.getString(R.string.SpecificAgent) + " " + mContext.getString(R.string.GenericAgent));
                for (Map.Entry<String, String> mentry : Utils.GetMapHeaders(mContext).entrySet()) {
                    con.setRequestProperty(mentry.getKey(), mentry.getValue());
                }
                if (param == null)
                    con.setRequestMethod("GET");
                else {
                    // A body switches the request to POST. Redirects are not followed, so a 3xx
                    // answer is read itself instead of its target.
                    con.setInstanceFollowRedirects(false);
                    con.setUseCaches(false);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
                    try(OutputStream os = con.getOutputStream()) {
                        byte[] input = param.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                }
                try {
                    // Sends the request and waits for the site's status
                    con.getResponseCode();
                    // No response wanted: skip reading the answer
                    if (mNotAnswer)
                        return null;
                    // A status of 400 or more makes getInputStream throw, so the caller gets the
                    // error string below. Lines are joined without separators, so "a\nb" comes
                    // back as "ab".
                    try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine);
                        }
                        return response.toString();
                    }
                }
                finally {
                    con.disconnect();
                }
            }catch (Exception ex){
                // Failures are reported only when an answer was wanted. The returned text is a
                // fixed marker followed by the exception message, which callers can test for.
                if (!mNotAnswer)
                    Utils.SendErrorToServer(ex.toString(), mContext);
                return "GalvaTroHttpClientretsuBdoWERROR:" + ex.getMessage();
            }
        }else
            return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (Delegate != null)
            Delegate.ProcessFinish(result);
    }
}
