/*
 * Android service that runs the REST API for as long as the service lives. onCreate builds a
 * single servlet context at /v1 and places shared objects in named context attributes, where
 * servlets can look them up: the service as Context, its ContentResolver, a PresenceService and
 * the SerialService. It then adds three filters ahead of every servlet, maps each servlet to a
 * path prefix and starts Jetty. onDestroy stops the server and then closes the serial line.
 */
package com.sollario.qjetty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.presence.PresenceService;
import com.sollario.qjetty.webapp.AudioVolumesServlet;
import com.sollario.qjetty.webapp.BeaconServlet;
import com.sollario.qjetty.webapp.EthernetServlet;
import com.sollario.qjetty.webapp.InfoServlet;
import com.sollario.qjetty.webapp.JsonFilter;
import com.sollario.qjetty.webapp.LedServlet;
import com.sollario.qjetty.webapp.PresenceEnabledServlet;
import com.sollario.qjetty.webapp.PresenceStatusServlet;
import com.sollario.qjetty.webapp.ProxyServlet;
import com.sollario.qjetty.webapp.PublicInfoServlet;
import com.sollario.qjetty.webapp.RebootServlet;
import com.sollario.qjetty.webapp.RemoteFilter;
import com.sollario.qjetty.webapp.SecureFilter;
import com.sollario.qjetty.webapp.SerialCommandServlet;
import com.sollario.qjetty.webapp.SerialEnabledServlet;
import com.sollario.qjetty.webapp.SettingsServlet;
import com.sollario.qjetty.webapp.TaskServlet;
import com.sollario.qjetty.webapp.TextMsgServlet;
import com.sollario.qjetty.webapp.UserServlet;
import com.sollario.qjetty.webapp.VideoWallServlet;
import com.sollario.qjetty.webapp.WifiConnectInfoServlet;
import com.sollario.qjetty.webapp.WifiNetworkServlet;
import com.sollario.qjetty.webapp.WifiScanResultsServlet;
import com.sollario.qjetty.webapp.WifiStateServlet;
import com.sollario.serial.SerialService;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the REST API: a Jetty server on QbicUtils.QJETTY_PORT with its servlets under /v1.
 */
public class QJettyService extends Service {
    private static final String TAG = "QJettyService";

    private Server mServer;
    private SerialService mSerialService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Unlike the PresenceService, the SerialService is kept in a field because onDestroy has
        // to close it. Its constructor opens the line right away when the enable property is true.
        mSerialService = new SerialService(this);

        // NO_SESSIONS means no HTTP sessions are created, so a request sees only these attributes
        // and its own contents.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/v1");
        // These attribute names must match the names servlets read; getAttribute returns null for
        // any name not set here.
        context.setAttribute("com.sollario.qjetty.context", this);
        context.setAttribute("com.sollario.qjetty.contentResolver", getContentResolver());
        context.setAttribute("com.sollario.presence.PresenceService", new PresenceService(this));
        context.setAttribute("com.sollario.serial.SerialService", mSerialService);

        // Filters apply to every path, /oauth2/token too, which no servlet serves.
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        // Filters run in the order they are added, before any servlet. Limiting them to REQUEST
        // dispatch means forwards, includes and error dispatches skip them.
        context.addFilter(RemoteFilter.class, "/*", request);
        context.addFilter(SecureFilter.class, "/*", request);
        context.addFilter(JsonFilter.class, "/*", request);

        context.addServlet(InfoServlet.class, "/info/*");
        context.addServlet(PublicInfoServlet.class, "/public/info/*");
        context.addServlet(LedServlet.class, "/led/*");
        context.addServlet(AudioVolumesServlet.class, "/audio_volumes/*");
        context.addServlet(BeaconServlet.class, "/beacon/*");
        context.addServlet(EthernetServlet.class, "/ethernet/*");
        context.addServlet(PresenceEnabledServlet.class, "/presence/enabled/*");
        context.addServlet(PresenceStatusServlet.class, "/presence/status/*");
        context.addServlet(ProxyServlet.class, "/proxy/*");
        context.addServlet(RebootServlet.class, "/reboot/*");
        context.addServlet(SerialCommandServlet.class, "/serial/command/*");
        context.addServlet(SerialEnabledServlet.class, "/serial/enabled/*");
        context.addServlet(SettingsServlet.class, "/settings/*");
        context.addServlet(TaskServlet.class, "/task/*");
        context.addServlet(TextMsgServlet.class, "/textmsg/*");
        context.addServlet(UserServlet.class, "/user/*");
        context.addServlet(VideoWallServlet.class, "/videowall/*");
        context.addServlet(WifiConnectInfoServlet.class, "/wifi/connect_info/*");
        context.addServlet(WifiNetworkServlet.class, "/wifi/network/*");
        context.addServlet(WifiScanResultsServlet.class, "/wifi/scan_results/*");
        context.addServlet(WifiStateServlet.class, "/wifi/state/*");

        mServer = new Server(QbicUtils.QJETTY_PORT);
        mServer.setHandler(context);
        try {
            // A start failure is only logged. The service stays alive without a listening server,
            // and onDestroy will still call stop on it.
            mServer.start();
        } catch (Exception e) {
            Log.e(TAG, "Unable to start the server", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The server is stopped before the serial line is closed.
            mServer.stop();
        } catch (Exception e) {
            Log.e(TAG, "Unable to stop the server", e);
        }
        mSerialService.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
