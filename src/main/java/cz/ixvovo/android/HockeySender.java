/*
 * Copies every field of a crash report into a JSON object keyed by the field's enum name. It posts
 * that object as UTF-8 to an address built from KJPda's server address and the ACRA form key.
 */
package cz.ixvovo.android;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts ACRA crash reports as JSON to the crash receiver of the web service, under the form key.
 */
public class HockeySender implements ReportSender {

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
            JSONObject body = new JSONObject();
            for (Map.Entry<ReportField, String> field : report.entrySet()) {
                body.put(field.getKey().name(), field.getValue());
            }
            URL url = new URL(KJPda.getServerAddress() + "crash/" + ACRA.getConfig().formKey());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any status other than 200 counts as a failure for ACRA.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ReportSenderException("Crash receiver answered " + code, null);
            }
        } catch (ReportSenderException e) {
            // Passed on unchanged so the status failure is not wrapped twice; other errors, such
            // as I/O, JSON or URL ones, are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new ReportSenderException("Crash report not sent", e);
        }
    }
}
