/*
 * Parses the server's bootstrap reply for the current week and replays it into the native trace
 * pipeline through PipelineFacade. On a 200 status, each entry of the JSON "segments" array is
 * handled in three steps: it is opened with startSegment, then filled with one insertSubsegment
 * call per entry of its "activities" array, then closed with closeSegment. After all segments are
 * replayed, the facade is marked bootstrapped and the pipeline is run. On a bad status or
 * malformed JSON, a failure event is sent and facade.bootstrapping is cleared.
 */
package com.allalix.trace;

import com.allalix.moves.response.BaseResponseHandler;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BootstrapResponseHandler extends BaseResponseHandler {

    final PipelineFacade facade;

    BootstrapResponseHandler(PipelineFacade f, int ... statuses)
    {
        super(statuses);
        facade = f;
    }

    @Override
    protected Object parseBody(HttpEntity entity, HttpResponse response) throws IOException {
        return parseBootstrapResponse(entity, response);
    }

    /**
     * Returns true only for a fully parsed 200 reply; statusCode is the inherited status of the
     * response being handled.
     */
    protected Boolean parseBootstrapResponse(HttpEntity entity, HttpResponse sresp) throws IOException
    {
        try {
            if (statusCode == 200) {

                // Start and end times are parsed as basic ISO date-times without milliseconds, and
                // the resulting millis are scaled by 0.001 to the seconds the pipeline takes.
                DateTimeFormatter dtf = ISODateTimeFormat.basicDateTimeNoMillis();

                String body = EntityUtils.toString(entity, Charset.forName("UTF-8"));

                JSONObject summary = new JSONObject(body);
                JSONArray segments = summary.getJSONArray("segments");
                int n = segments.length();

                LogHelper.logDebug("traceinphone", "Received bootstrap segments: " + n);

                for (int i = 0; i < n; i++) {
                    JSONObject seg = segments.getJSONObject(i);

                    JSONArray subsegs = seg.getJSONArray("activities");

                    // Stays 0 for any segment whose type is not "place", so 0 is what the pipeline
                    // receives when a segment has no place.
                    long placeId = 0;

                    if (seg.getString("type").equals("place")) {
                        placeId = seg.getJSONObject("place").getLong("id");
                    }

                    facade.startSegment(
                        seg.getString("type"),
                        dtf.parseDateTime(seg.getString("startTime")).getMillis()*0.001,
                        dtf.parseDateTime(seg.getString("endTime")).getMillis()*0.001,
                        seg.getBoolean("bridged"), placeId
                    );

                    // Each activity gets its start time in seconds, its numeric totals passed
                    // through as given, and its trackPoints array as JSON text.
                    for (int j = 0; j < subsegs.length(); j++) {
                        JSONObject ss = subsegs.getJSONObject(j);
                        facade.insertSubsegment(
                            ss.getString("activity"),
                            dtf.parseDateTime(ss.getString("startTime")).getMillis()*0.001,
                            ss.getDouble("totalTime"),
                            ss.getInt("steps"),
                            ss.getDouble("totalDistance"),
                            ss.getDouble("totalDistanceLoc"),
                            ss.getDouble("totalDistanceStep"),
                            ss.getBoolean("bridged"),
                            ss.getJSONArray("trackPoints").toString()
                        );
                    }

                    facade.closeSegment();
                }

                LogHelper.logDebug("traceinphone", "Finished bootstrapping");
                EventSender.send(Event.traceEvent("bootstrap_currentweek_success",""+n));

                // Must come before runPipelineAndStoreSummaries, which calls ensureBootstrapped
                // instead of running the pipeline while isBootstrapped is false.
                facade.markBootstrapped();

                PipelineSync.runPipelineAndStoreSummaries();

                return true;
            } else {
                EventSender.send(Event.traceEvent("bootstrap_currentweek_failure", "" + statusCode));
                LogHelper.logErrorMessage("traceinphone", "Got bad response when bootstrapping" + statusCode);
            }
        } catch (JSONException ex) {
            EventSender.send(Event.traceEvent("bootstrap_currentweek_failure", ex.getMessage()));
            LogHelper.logError("traceinphone", "Got json error when bootstrapping" + statusCode,ex);
        }

        // Reached only on failure; clearing the flag lets the next ensureBootstrapped start the
        // bootstrap over.
        facade.bootstrapping = false;
        return false;
    }
}
