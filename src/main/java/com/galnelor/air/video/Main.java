/*
 * Starts an embedded Jetty server for a folder named on the command line. createServer fills a
 * ClassRegistry with the model classes and ConversionRequest, and registers the snapshot and live
 * playback services in the shared ServiceRegistry. It then maps ServiceServlet to /service and
 * LivePlaybackFilter to every path under its prefix. main checks the arguments, starts the server
 * and blocks until it stops.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.ServiceServlet;
import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.model.BrowseService;
import com.galnelor.air.video.v0240.playback.live.LivePlaybackFilter;
import com.galnelor.air.video.v0240.playback.live.LivePlaybackService;
import com.galnelor.air.video.v0240.snapshot.ModelClassRegistry;
import com.galnelor.air.video.v0240.snapshot.SnapshotService;

import java.io.File;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the videos of a shared folder: remote service calls at /service and HLS under
 * LivePlaybackFilter.PREFIX.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // The first argument must name an existing directory; otherwise the usage line is printed
        // and the process exits with status 1.
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("Usage: java -jar <jar> <shared folder> [port]");
            System.exit(1);
        }
        // Without a second argument the port is 8080; a port that is not a number throws
        // NumberFormatException.
        Server server = createServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Listening on " + server.getURI());
        server.join();
    }

    /**
     * Registers the model classes and services and builds the server on the port (0 for any).
     */
    public static Server createServer(File folder, int port) {
        ClassRegistry classRegistry = new ClassRegistry();
        new ModelClassRegistry().register(classRegistry);
        // ConversionRequest is registered so that the parameter of initLivePlayback can be read
        // from a service call.
        classRegistry.registerClass(ConversionRequest.class);
        BrowseService browseService = new BrowseService(folder);
        ServiceRegistry.getInstance().registerService(new SnapshotService(browseService));
        // LivePlaybackService's constructor hands itself to LivePlaybackFilter through a static
        // setter, so it is built here, before the server takes requests.
        ServiceRegistry.getInstance().registerService(new LivePlaybackService(browseService));

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServiceServlet(classRegistry)), "/service");
        // The filter is added by class and runs only for direct requests, not for forwards or
        // includes.
        context.addFilter(LivePlaybackFilter.class, LivePlaybackFilter.PREFIX + "*", EnumSet.of(DispatcherType.REQUEST));
        Server server = new Server(port);
        server.setHandler(context);
        return server;
    }

}
