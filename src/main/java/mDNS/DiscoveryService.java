/*
 * Starts a JmDNS responder on the local host's address, keeps it alive for sixty seconds, then
 * closes it.
 */
package mDNS;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryService.class);

  public static void main(String[] args) throws InterruptedException {
        try {
            LOGGER.info("Starting JmDNS instance...");
            // An IOException from creation or from close below is logged by the catch.
            final JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost());
            LOGGER.info("JmDNS instance created successfully.");

            LOGGER.info("Running discovery for 60 seconds...");
            // This sleep is the whole active period; an interruption propagates out of main, since
            // only IOException is caught.
            Thread.sleep(60000);  // Run for 60 seconds
            LOGGER.info("Finished discovery period. Shutting down.");
            jmdns.close();

        } catch (IOException e) {
            LOGGER.error("Error while running discovery service", e);
        }
    }
}
