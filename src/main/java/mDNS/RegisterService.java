/*
 * Advertises one service built from Constants through a JmDNS responder on the local host for
 * sixty seconds, then withdraws it and closes the responder.
 */
package mDNS;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterService.class);

  private static void register(final JmDNS jmdns) throws IOException {
    // Type, name, port 9999 and TXT text together define the single advertised record.
    final ServiceInfo serviceInfo = ServiceInfo.create(Constants.TYPE, Constants.NAME, Constants.PORT,
        Constants.TEXT);
    jmdns.registerService(serviceInfo);
  }

  private static void unRegisterAll(final JmDNS jmdns) {
    jmdns.unregisterAllServices();
  }

  public static void main(String[] args) throws InterruptedException {
        try {
            final JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost());
            register(jmdns);

            Thread.sleep(60000);

            // Unregistration comes before close, because it acts on the open responder.
            unRegisterAll(jmdns);
            jmdns.close();
        } catch (IOException e) {
            LOGGER.error("Error while registering service", e);
        }
    }
}
